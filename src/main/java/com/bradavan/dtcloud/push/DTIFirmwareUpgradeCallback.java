package com.bradavan.dtcloud.push;

/**
 * Told of each firmware check or download result a device reports.
 */
public interface DTIFirmwareUpgradeCallback {

    void onFirmwareData(DTFirmwareUpgradeResult upgradeResult);
}
