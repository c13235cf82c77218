/*
 * Converts firmware check and upgrade replies from three sources into one type, MAC and result
 * code. The sources are a raw device message, a DeviceInfo, or a key-value reply string. Each
 * factory maps its own raw status onto the shared RESULT_ constants, and TYPE_ tells whether the
 * reply came from a version check or an upgrade.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.util.StringUtil;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.dispatch.KeyValueMap;

public class DTFirmwareUpgradeResult {

    public static final int TYPE_CHECK_VERSION = 1;
    public static final int TYPE_UPGRADE       = 2;

    public static final int RESULT_NO_ACCESS = -2;//不允许访问
    public static final int RESULT_ERROR_NO_NETWORK = -1;//没有网络
    public static final int RESULT_ERROR_OTHER = 0;//固件检查结果错误(其它原因)
    public static final int RESULT_HAS_NEW_VERSION = 1;//有新固件版本
    public static final int RESULT_NO_NEW_VERSION = 2;//没有新固件版本
    public static final int RESULT_DOWNLOAD_START = 3;//开始下载固件
    public static final int RESULT_DOWNLOADING = 4;//正在下载固件
    public static final int RESULT_DOWNLOAD_OK = 5;//下载完成(没有下载错误)
    public static final int RESULT_DOWNLOAD_FAILED = 6;//下载失败

    private int type;
    private String mac;
    private int result;

    /**
     * data must hold at least one byte; its first byte is the raw status. For message type "7801"
     * that status is mapped as a version check, and for "7802" as an upgrade. For any other
     * message type, type stays 0 and result keeps the raw byte.
     */
    public static DTFirmwareUpgradeResult instance(String mac, String msgType, byte[] data) {
        DTFirmwareUpgradeResult upgradeResult = new DTFirmwareUpgradeResult();
        upgradeResult.mac = mac;
        upgradeResult.result = data[0];
        if (msgType.equals("7801")) {
            upgradeResult.type = TYPE_CHECK_VERSION;
            // Any raw value other than 1, including 0 or negative bytes, is reported as no new
            // version.
            if (upgradeResult.result == 0x01) {
                upgradeResult.result = RESULT_HAS_NEW_VERSION;
            }
            else {
                upgradeResult.result = RESULT_NO_NEW_VERSION;
            }
        }
        else if (msgType.equals("7802")) {
            upgradeResult.type = TYPE_UPGRADE;
            // Only the raw values 1, 2 and 0 are mapped; any other byte value stays in result
            // unchanged.
            if (upgradeResult.result == 0x01) {
                upgradeResult.result = RESULT_DOWNLOAD_START;
            }
            else if (upgradeResult.result == 0x02) {
                upgradeResult.result = RESULT_DOWNLOAD_OK;
            }
            else if (upgradeResult.result == 0x00) {
                upgradeResult.result = RESULT_DOWNLOAD_FAILED;
            }
        }
        return upgradeResult;
    }

    /**
     * Always an upgrade result: a firmware result of 1 means the download completed, and every
     * other value counts as failed.
     */
    public static DTFirmwareUpgradeResult instance(DeviceInfo info) {
        DTFirmwareUpgradeResult upgradeResult = new DTFirmwareUpgradeResult();
        upgradeResult.type = TYPE_UPGRADE;
        upgradeResult.mac = info.getMac();
        upgradeResult.result = info.getFirmwareResult();
        if (upgradeResult.result == 0x01) {
            upgradeResult.result = RESULT_DOWNLOAD_OK;
        }
        else {
            upgradeResult.result = RESULT_DOWNLOAD_FAILED;
        }
        return upgradeResult;
    }

    /**
     * Parses a key-value reply. k1 is the MAC, k7 an error code and k11 a state bitmask. The
     * caller's type is stored as given and decides the final success code.
     */
    public static DTFirmwareUpgradeResult instance(String data, int type) {
        KeyValueMap kData = KeyValueMap.parse(data);
        DTFirmwareUpgradeResult upgradeResult = new DTFirmwareUpgradeResult();
        upgradeResult.type = type;
        upgradeResult.mac = kData.get("k1");
        // A reply without a MAC is reported as an other error, and the access and state fields are
        // not read.
        if (StringUtil.isEmpty(upgradeResult.mac)) {
            upgradeResult.result = RESULT_ERROR_OTHER;
        }
        else {
            String error = kData.get("k7");
            // The access check runs before the state check, so a k7 of "2" wins even when k11 is
            // present.
            if (error != null && error.equals("2")) {//此账号没有对应mac地址的权限
                upgradeResult.result = RESULT_NO_ACCESS;
                return upgradeResult;
            }
            String stateStr = kData.get("k11");
            if (StringUtil.isEmpty(stateStr)) {
                upgradeResult.result = RESULT_ERROR_OTHER;
                return upgradeResult;
            }
            try {
                // A non-numeric k11 throws here and is caught below as an other error.
                int state = Integer.valueOf(stateStr);
                // The bits are tested in order 1, 2, 4, and the first clear bit decides. State 0
                // or 6 gives no network, 5 gives downloading, 3 gives no new version, and 7 gives
                // has new version for a check or download start otherwise.
                int stateBit = state & 1;
                if (stateBit == 0) {//检查固件版本,互联网断开
                    upgradeResult.result = RESULT_ERROR_NO_NETWORK;
                    return upgradeResult;
                }
                stateBit = state & 2;
                if (stateBit == 0) {//正在下载固件
                    upgradeResult.result = RESULT_DOWNLOADING;
                    return upgradeResult;
                }
                stateBit = state & 4;
                if (stateBit == 0) {//没有新固件版本
                    upgradeResult.result = RESULT_NO_NEW_VERSION;
                    return upgradeResult;
                }
                if (TYPE_CHECK_VERSION == type) {//有新固件版本
                    upgradeResult.result = RESULT_HAS_NEW_VERSION;
                }
                else {//开始下载固件
                    upgradeResult.result = RESULT_DOWNLOAD_START;
                }
                return upgradeResult;
            } catch (Throwable e) {
                upgradeResult.result = RESULT_ERROR_OTHER;
                return upgradeResult;
            }

        }
        // Reached only on the empty-MAC branch; every other branch returns earlier.
        return upgradeResult;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
