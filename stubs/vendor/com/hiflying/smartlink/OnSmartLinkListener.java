/*
 * Stand-in for the vendor's HF (Hi-Flying) SmartLink SDK: what MulticastSmartLinker reports.
 */
package com.hiflying.smartlink;

public interface OnSmartLinkListener {

    /** A device answered the credentials. */
    void onLinked(SmartLinkedModule module);

    /** Linking ended after a device answered. */
    void onCompleted();

    /** No device answered in time. */
    void onTimeOut();
}
