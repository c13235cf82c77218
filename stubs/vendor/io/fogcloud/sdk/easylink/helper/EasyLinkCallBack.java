/*
 * Stand-in for the vendor's MXCHIP FogCloud EasyLink SDK: the callback of EasylinkP2P's start and
 * stop.
 */
package io.fogcloud.sdk.easylink.helper;

public interface EasyLinkCallBack {

    void onSuccess(int code, String message);

    void onFailure(int code, String message);
}
