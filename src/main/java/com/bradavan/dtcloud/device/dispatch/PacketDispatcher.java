/*
 * A process-wide singleton that routes raw device packets arriving over UDP, TCP and MQTT. A UDP
 * packet with protocolType 12 becomes a firmware upgrade result and is passed to every registered
 * callback. An MQTT packet with packetType 3 is parsed as key-value text and handed to
 * DeviceStateManager. Every other packet goes to the two PacketHandlers in order,
 * DeviceInfoHandler before DeviceDataHandler. The report methods and dispatchUdpDeviceInfo mark a
 * device online by its MAC and module IP. Each public method catches Throwable and prints it, so a
 * malformed packet does not propagate to the thread that delivered it.
 */
package com.bradavan.dtcloud.device.dispatch;

import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.handler.DeviceDataHandler;
import com.bradavan.dtcloud.device.handler.DeviceInfoHandler;
import com.bradavan.dtcloud.device.handler.PacketHandler;
import com.bradavan.dtcloud.device.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.packet.TcpPacket;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.LogBuffer;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacketDispatcher {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile PacketDispatcher instance = null;

    public static PacketDispatcher getInstance() {

        if (null == instance) {

            synchronized (PacketDispatcher.class) {

                if (null == instance) {
                    instance = new PacketDispatcher();
                }
            }
        }

        return instance;
    }

    /**
     * Copy-on-write lets notifyCallbacks iterate while other threads add or remove callbacks, with
     * no ConcurrentModificationException. Each notification pass sees a snapshot of the list.
     */
    private CopyOnWriteArrayList<DTIFirmwareUpgradeCallback> firmwareCallbacks = new CopyOnWriteArrayList<DTIFirmwareUpgradeCallback>();

    /**
     * Filled only in the private constructor, so the dispatch methods only read it afterwards.
     */
    private ArrayList<PacketHandler> dataFilters = null;

    private PacketDispatcher() {
        dataFilters = new ArrayList<PacketHandler>();
        dataFilters.add(new DeviceInfoHandler());
        dataFilters.add(new DeviceDataHandler());
    }

    public void addCallback(DTIFirmwareUpgradeCallback callback) {
        // A callback already present by equals is ignored, so it receives each result once.
        if (firmwareCallbacks.contains(callback)) {
            return;
        }
        firmwareCallbacks.add(callback);
    }

    public void removeCallback(DTIFirmwareUpgradeCallback callback) {
        firmwareCallbacks.remove(callback);
    }

    public void notifyCallbacks(DTFirmwareUpgradeResult upgradeResult) {
        // A callback that throws is logged and skipped, so the remaining callbacks still receive
        // the result.
        for (DTIFirmwareUpgradeCallback callback : firmwareCallbacks) {
            try {
                callback.onFirmwareData(upgradeResult);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void dispatchUdp(byte[] data, LogBuffer logTrackingObject) {
        try {
            final UdpReceivePacket udpReceivePacket = new UdpReceivePacket(data,
                    logTrackingObject);

            udpReceivePacket.parse();

            // 固件升级结果上报
            if (udpReceivePacket.protocolType == 12) {

                try {

                    // If the body yields no DeviceInfo, handling stops without notifying anyone.
                    // The body is decoded as UTF-8 only for the debug log.
                    DeviceInfo deviceBasicInfo = udpReceivePacket.parseDeviceInfo(udpReceivePacket.body);

                    if (deviceBasicInfo == null) {
                        return;
                    }

                    String body = new String(udpReceivePacket.body, "utf-8");

                    AppLog.debug("onFirmwareData", "Firmware Data: " + body);

                    DTFirmwareUpgradeResult upgradeResult = DTFirmwareUpgradeResult.instance(deviceBasicInfo);
                    notifyCallbacks(upgradeResult);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } else {
                // Every handler receives every non-firmware UDP packet, in registration order.
                for (PacketHandler dataFilter : dataFilters) {
                    dataFilter.handleUdp(logTrackingObject, udpReceivePacket);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void dispatchTcp(byte[] data, LogBuffer logTrackingObject) {

        try {

            TcpPacket tcpReceivePacket = new TcpPacket(data);

            tcpReceivePacket.parse();

            for (PacketHandler dataFilter : dataFilters) {
                dataFilter.handleTcp(logTrackingObject, tcpReceivePacket);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void dispatchMqtt(String topic, byte[] data, LogBuffer logTrackingObject) {

        try {

            MqttReceivePacket mqttReceivePacket = new MqttReceivePacket(data);

            mqttReceivePacket.parseHeader();

            // For packetType 3, the whole raw data, not just a parsed body, is decoded with the
            // platform charset and parsed as k$v&k$v text. It bypasses the handlers.
            if (mqttReceivePacket.packetType == 3) {
                DeviceResult receiveData = DeviceResult.parse(new String(data));
                DeviceStateManager.getInstance().onDeviceData(receiveData);
            } else {

                for (PacketHandler dataFilter : dataFilters) {

                    dataFilter.handleMqtt(topic, logTrackingObject, mqttReceivePacket);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void reportDeviceInfo(DeviceInfo deviceInfo) {

        try {
            // A null deviceInfo is ignored. Otherwise its MAC is marked online at its module IP.
            if (deviceInfo != null) {
                DeviceStateManager.getInstance().markOnline(deviceInfo.getMac(), deviceInfo.getModuleIp());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void dispatchUdpDeviceInfo(byte[] data, LogBuffer logTrackingObject) {
        try {
            UdpReceivePacket udpReceivePacket = new UdpReceivePacket(data,
                    logTrackingObject);

            udpReceivePacket.parse();

            // No firmware check and no handler runs on this path. The body is read only for device
            // info, and a null result is skipped.
            DeviceInfo deviceInfo = udpReceivePacket.parseDeviceInfo(udpReceivePacket.body);

            if (deviceInfo != null) {
                DeviceStateManager.getInstance().markOnline(deviceInfo.getMac(), deviceInfo.getModuleIp());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void reportDeviceInfoDirect(DeviceInfo deviceInfo) {
        try {
            if (deviceInfo != null) {
                DeviceStateManager.getInstance().markOnline(deviceInfo.getMac(), deviceInfo.getModuleIp());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
