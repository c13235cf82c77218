/*
 * Stand-in for the vendor's LX SmartLink SDK (smartlinklib): the device that answered.
 */
package com.example.smartlinklib;

public class ModuleInfo {
}
