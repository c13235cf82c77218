/*
 * Runs a firmware upgrade query or download by publishing a message through DTService instead of a
 * socket. No direct reply comes back, so results arrive only through onFirmwareData pushes or the
 * timeout. Each start method stores the callback, clears finished, registers for pushes, sends an
 * EE packet with an empty body, and arms the timeout; stop unregisters. A download push ends the
 * request only on result 5 or 6, while the TCP variant ends on any result other than 3.
 */
package com.bradavan.dtcloud.device.transport;

import android.content.Intent;

import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTService;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.MainThreadRunner;
import com.bradavan.dtcloud.util.PacketEncoder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 通过 DTService 发布消息查询固件升级及下载进度的请求
 */

public class GprsUpgradeRequest implements DTIFirmwareUpgradeCallback {
    /**
     * The constructor always replaces this value.
     */
    long timeout = 60 * 1000;
    String mac;
    String cmdUser;
    int type = 1;

    boolean finished = false;

    DTIOperateCallback<DTFirmwareUpgradeResult> callback;

    Timer timer = new Timer();

    /**
     * Unlike the TCP variant, type is not remapped, so only type 2 gets the download timeout
     * message.
     */
    public GprsUpgradeRequest(String deviceMac, String cmdUser, int type) {
        this.mac = deviceMac;
        this.cmdUser = cmdUser;
        this.type = type;

        // Type 2 (download) waits 60 s. Any other type waits one second past
        // the TCP timeout.
        if (type == 2) {
            this.timeout = 60 * 1000;
        } else {
            this.timeout = DtCloudManager.getTcpTimeOut() + 1000;
        }

    }

    public void startUpgrade(DTIOperateCallback<DTFirmwareUpgradeResult> operateCallback) {
        this.callback = operateCallback;

        finished = false;

        DeviceManager.registerFirmwareUpgradeCallback(this);

        // The message type string and an empty body are built into an EE packet string, which
        // ByteUtils.toBytes turns into the bytes that are published.
        String msgType = "7001";
        String msg = PacketEncoder.buildEEPacket(msgType, "");

        byte[] msgData = ByteUtils.toBytes(msg);

        sendToDevice(mac, msgData);

        startTimeout();
    }


    /**
     * 开始下载固件
     */
    public void startDownload(DTIOperateCallback<DTFirmwareUpgradeResult> operateCallback) {
        this.callback = operateCallback;

        finished = false;

        DeviceManager.registerFirmwareUpgradeCallback(this);

        String msgType = "7002";

        String msg = PacketEncoder.buildEEPacket(msgType, "");

        byte[] msgData = ByteUtils.toBytes(msg);

        sendToDevice(mac, msgData);
        startTimeout();
    }

    /**
     * Later pushes for this device are ignored once this has run, because onFirmwareData checks
     * finished first.
     */
    public void stop() {
        finished = true;
        DeviceManager.unregisterFirmwareUpgradeCallback(this);
    }

    private void startTimeout() {

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (finished || callback == null) {
                    return;
                }
                // Ends the request, so a late push no longer reaches onFirmwareData.
                cancel();
                stop();
                MainThreadRunner.post(new Runnable() {

                    @Override
                    public void run() {
                        if (type == 2) {
                            callback.onFail("固件下载失败", -1, "下载超时");
                        } else {
                            callback.onFail("设备请求超时", -1, "");
                        }
                    }
                });


            }
        }, timeout);
    }


    @Override
    public void onFirmwareData(final DTFirmwareUpgradeResult upgradeResult) {
        if (finished || callback == null) {
            return;
        }

        if (upgradeResult.getMac().equals(mac) == false) {
            return;
        }

        if (upgradeResult.getType() == 1) {
            // 升级请求收到结果即结束监听
            stop();
        } else if (upgradeResult.getType() == 2) {
            // 只有结果为5或6时才结束，其余状态需要继续接收设备的进度推送。
            if (upgradeResult.getResult() == 5 || upgradeResult.getResult() == 6) {
                stop();
            }
        }

        MainThreadRunner.post(new Runnable() {

            @Override
            public void run() {
                callback.onSuccess(upgradeResult, 0);
            }
        });

    }

    /**
     * The header is built from the logged-in uid, not from cmdUser. It has the same layout as the
     * local sender's: two 84 bytes, a length byte, the uid bytes and a trailing 1. A 4-byte uid
     * gives a 6-byte block and 2 + 6 + msg.length bytes in total. Sending means starting DTService
     * with a publish intent that carries the MAC and the bytes; startService returns before the
     * message is sent.
     */
    private static void sendToDevice(String mac, byte[] msg) {

        byte[] data = null;

        byte[] uidBytes = UserManager.getUid().getBytes();
        int uidLength = uidBytes.length;
        int userInfoBytesLength = 1 + uidLength + 1;
        byte[] userInfoBytes = new byte[userInfoBytesLength];
        userInfoBytes[0] = (byte) userInfoBytesLength;
        System.arraycopy(uidBytes, 0, userInfoBytes, 1, uidLength);
        userInfoBytes[userInfoBytesLength - 1] = (byte) 1;

        data = new byte[2 + userInfoBytesLength + msg.length];
        data[0] = (byte) 84;
        data[1] = (byte) 84;
        System.arraycopy(userInfoBytes, 0, data, 2, userInfoBytesLength);
        System.arraycopy(msg, 0, data, 2 + userInfoBytesLength, msg.length);

        Intent service = new Intent(DtCloudManager.getApplicationContex(), DTService.class);
        service.putExtra(DTService.EXTRA_KEY_TYPE, DTService.TYPE_PUBLISH);
        service.putExtra(DTService.EXTRA_KEY_MAC, mac);
        service.putExtra(DTService.EXTRA_KEY_PUBLISH_DATA, data);
        DtCloudManager.getApplicationContex().startService(service);
    }

}
