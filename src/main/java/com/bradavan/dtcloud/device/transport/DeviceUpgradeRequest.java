/*
 * Runs one firmware upgrade query or download against a device over local TCP, and reports to a
 * single DTIOperateCallback on the main thread. Each start method stores the callback, clears
 * finished, registers this object for firmware pushes, sends a command built for the protocol
 * version, and arms a timeout. The request ends when a terminal push arrives, when a protocol-1
 * direct reply ends it, or when the timeout fires; stop sets finished and unregisters this object.
 * Under protocol 1, text commands go in a DevicePacket whose version field is the remapped type.
 * Under protocol 2, binary PacketEncoder messages get a user header and go in a version-15 packet,
 * and only pushes through onFirmwareData can answer them.
 */
package com.bradavan.dtcloud.device.transport;

import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.util.MainThreadRunner;
import com.bradavan.dtcloud.util.PacketEncoder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 固件升级及下载进度的请求
 */

public class DeviceUpgradeRequest implements DTIFirmwareUpgradeCallback {
    /**
     * The constructor always overwrites this value, so 180 s never applies.
     */
    long timeout = 180 * 1000;
    String mac;
    String ip;
    String cmdUser;
    /**
     * Under protocol 1 this is remapped to 13 or 11. It then serves both as the packet version in
     * sendPacket and as the switch for the timeout message.
     */
    int type = 1;
    int protocolVersion = DeviceManager.defaultVersion;
    /**
     * Written and read from the main thread, the timer thread and the push-delivery thread; every
     * path checks it before touching the callback.
     */
    volatile boolean finished = false;

    DTIOperateCallback<DTFirmwareUpgradeResult> callback;

    Timer timer = new Timer();

    /**
     * Example: type 2 under protocol 1 gives this.type 13 and a 60000 ms timeout. Type 1 under
     * protocol 2 keeps type 1 and waits the TCP timeout plus 1000 ms.
     */
    public DeviceUpgradeRequest(String deviceMac, String ip, String cmdUser, int type, int protocolVersion) {
        this.mac = deviceMac;
        this.ip = ip;
        this.cmdUser = cmdUser;
        this.type = type;
        if (protocolVersion == 1) {
            if (type == 2) {
                this.type = 13;// 协议版本1中下载类型为13，其余版本为2
            } else {
                this.type = 11;
            }
        }
        this.protocolVersion = protocolVersion;

        // Uses the caller's type, before the version 1 remap: 2 waits 60 s, others wait one second
        // past the TCP timeout.
        if (type == 2) {
            this.timeout = 60 * 1000;
        } else {
            this.timeout = DtCloudManager.getTcpTimeOut() + 1000;
        }
    }

    /**
     * Under protocol 1, the direct reply is parsed as a type-1 result and ends the request, on
     * success and on failure alike. Under protocol 2, the reply handlers ignore the direct reply.
     */
    public void startUpgrade(DTIOperateCallback<DTFirmwareUpgradeResult> operateCallback) {
        this.callback = operateCallback;

        finished = false;

        // Registering before sending means a push that arrives right after the send already finds
        // this listener in place.
        DeviceManager.registerFirmwareUpgradeCallback(this);

        byte[] msgData = PacketEncoder.getStatusRequest();
        if (protocolVersion == 1) {
            String cmd = DeviceCommands.buildUserResetCommand(cmdUser);
            msgData = cmd.getBytes();
        } else if (protocolVersion == 2) {
            msgData = PacketEncoder.getStatusRequest();
        }

        send(msgData, new DTIOperateCallback() {

            @Override
            public void onSuccess(final Object value, int code) {
                if (protocolVersion == 1) {
                    if (finished || callback == null) {
                        return;
                    }
                    final DTFirmwareUpgradeResult result = DTFirmwareUpgradeResult.instance(value.toString(), 1);

                    MainThreadRunner.post(new Runnable() {

                        @Override
                        public void run() {
                            // stop runs inside the posted runnable, just before the caller is
                            // told, so finished stays false until the main thread gets there.
                            stop();
                            callback.onSuccess(result, 0);
                        }
                    });
                }
            }

            @Override
            public void onFail(final Object error, final int code, final String info) {
                if (protocolVersion == 1) {
                    if (finished || callback == null) {
                        return;
                    }

                    MainThreadRunner.post(new Runnable() {

                        @Override
                        public void run() {
                            stop();
                            callback.onFail(error, code, info);
                        }
                    });
                }
            }

        });

        startTimeout();
    }

    /**
     * 开始下载固件
     */
    public void startDownload(DTIOperateCallback<DTFirmwareUpgradeResult> operateCallback) {
        this.callback = operateCallback;

        finished = false;

        DeviceManager.registerFirmwareUpgradeCallback(this);

        byte[] msgData = PacketEncoder.getSyncRequest();
        if (protocolVersion == 1) {
            String cmd = DeviceCommands.buildUserStatusCommand(this.cmdUser);
            msgData = cmd.getBytes();
        } else if (protocolVersion == 2) {
            msgData = PacketEncoder.getSyncRequest();
        }

        send(msgData, new DTIOperateCallback() {

            @Override
            public void onSuccess(final Object value, final int code) {
                if (protocolVersion == 1) {
                    if (finished || callback == null) {
                        return;
                    }

                    final DTFirmwareUpgradeResult result = DTFirmwareUpgradeResult.instance(value.toString(), 2);

                    if (result.getResult() == 3 || result.getResult() == 4) {
                        MainThreadRunner.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.onSuccess(result, 0);
                            }
                        });
                    } else {
                        onFail("固件下载失败", result.getResult(), null);
                        stop();
                    }
                }
            }

            @Override
            public void onFail(final Object error, final int code, final String info) {
                if (protocolVersion == 1) {
                    if (finished || callback == null) {
                        return;
                    }

                    MainThreadRunner.post(new Runnable() {

                        @Override
                        public void run() {
                            stop();
                            callback.onFail(error, code, info);
                        }
                    });
                }
            }

        });

        startTimeout();
    }

    /**
     * Can be called more than once. It does not cancel the scheduled timer task; that task sees
     * finished and returns.
     */
    public void stop() {
        this.finished = true;
        DeviceManager.unregisterFirmwareUpgradeCallback(this);
    }

    /**
     * Each start call schedules a new task on this object's single Timer. The failure message
     * depends on type: 2 or 13 report a download timeout, and any other type reports a request
     * timeout.
     */
    private void startTimeout() {

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (finished || callback == null) {
                    return;
                }

                // Cancels only this task, not the Timer. stop follows so that a push arriving late
                // is dropped by the finished check.
                cancel();
                stop();

                MainThreadRunner.post(new Runnable() {

                    @Override
                    public void run() {
                        if (type == 2 || type == 13) {// 13: the download type under protocol 1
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
            // 结果为3时继续接收设备的进度推送，其余结果结束监听。
            if (upgradeResult.getResult() != 3) {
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
     * A protocol version other than 1 or 2 sends nothing, so only the timeout can end the request.
     */
    private void send(byte[] msg, DTIOperateCallback callback) {
        if (protocolVersion == 1) {
            sendPacket(msg, callback);
        } else if (protocolVersion == 2) {
            sendWrapped(msg, callback);
        }
    }

    /**
     * Only protocol 1 reaches this method, so the packet version is 11 or 13. Reply bytes are
     * decoded with the platform default charset.
     */
    private void sendPacket(final byte[] msg, final DTIOperateCallback callback) {
        DevicePacket packet = new DevicePacket();
        packet.version = (short) type;
        packet.payload = msg;
        byte[] contentData = packet.toBytes();
        NearSocketSender.getInstance().send(mac, this.ip, contentData, new NearSocketSender.NearMsgListener() {

            @Override
            public void onData(String mac, byte[] data) {
                callback.onSuccess(new String(data), 0);
            }

            @Override
            public void onError(int value) {
                callback.onFail("执行错误", value, null);
            }

        });
    }

    /**
     * 对消息加上用户信息头后转发
     */
    private void sendWrapped(final byte[] msg, final DTIOperateCallback callback) {
        byte[] data = null;

        byte[] uidBytes = cmdUser.getBytes();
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

        DevicePacket packet = new DevicePacket();
        // Version 15 is used whatever the type.
        packet.version = (short) 15;
        packet.payload = data;
        byte[] contentData = packet.toBytes();
        NearSocketSender.getInstance().send(mac, this.ip, contentData, new NearSocketSender.NearMsgListener() {

            @Override
            public void onData(String mac, byte[] data) {
                callback.onSuccess(new String(data), 0);
            }

            @Override
            public void onError(int value) {
                callback.onFail("执行错误", value, null);
            }
        });
    }

}
