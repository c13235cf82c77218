/*
 * Stand-in for the vendor's HF (Hi-Flying) SmartLink SDK: the device that answered.
 */
package com.hiflying.smartlink;

public class SmartLinkedModule {
}
