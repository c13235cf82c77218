/*
 * Handles key-value text packets. UDP protocol-type-9 replies are parsed into a DeviceInfo and
 * only update the device's online state. TCP category-1 and MQTT type-1 packets are parsed into a
 * KeyValueMap and forwarded as "k_type" messages, keyed by the map's primary value. On a parse
 * failure the stack trace is printed and the packet is dropped.
 */
package com.bradavan.dtcloud.device.handler;

import com.bradavan.dtcloud.device.DeviceCallbackManager;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.dispatch.KeyValueMap;
import com.bradavan.dtcloud.device.packet.TcpPacket;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;
import com.bradavan.dtcloud.util.LogBuffer;
import com.bradavan.dtcloud.util.StringUtil;
import com.bradavan.dtcloud.device.packet.MqttReceivePacket;

public class DeviceInfoHandler extends PacketHandler {

	private String TAG = DeviceInfoHandler.class.getSimpleName();

	@Override
	public void handleUdp(LogBuffer logObject, UdpReceivePacket receivePacket) {
		if (receivePacket.protocolType != 9) {
			return;
		}

		DeviceInfo deviceBasicInfo = null;
		try {
			deviceBasicInfo = receivePacket.parseDeviceInfo(receivePacket.body);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// A failed or null parse ends here, so a malformed reply never marks a device online.
		if (deviceBasicInfo == null) {
			return;
		}
		DeviceStateManager.getInstance().markOnline(deviceBasicInfo.getMac(), deviceBasicInfo.getModuleIp());
		DeviceStateManager.getInstance().markOnline(deviceBasicInfo.getMac(), null);

	}
	
	@Override
	public void handleTcp(LogBuffer logObject,TcpPacket receivePacket) {
		if (receivePacket.category != 1) {
			return;
		}
		KeyValueMap deviceKData = null;
		
		try {
			deviceKData = KeyValueMap.parse(new String(receivePacket.data));
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (deviceKData == null || StringUtil.isEmpty(deviceKData.getPrimaryValue())) {
			return;
		}
		// The raw bytes are forwarded, not the parsed map. A packet with an empty primary value
		// was dropped above, because that value is the routing key.
		DeviceCallbackManager.dispatchMessage(deviceKData.getPrimaryValue(), "k_type", receivePacket.data, "tcp");
	}
	@Override
	public void handleMqtt(String topic, LogBuffer logObject, MqttReceivePacket receivePacket) {
		if (receivePacket.packetType != 1) {
			return;
		}
		KeyValueMap deviceKData = null;
		try {
			// Parses and filters the same way as the TCP path; only the source label differs.
			deviceKData = KeyValueMap.parse(new String(receivePacket.data));
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (deviceKData == null || StringUtil.isEmpty(deviceKData.getPrimaryValue())) {
			return;
		}
		DeviceCallbackManager.dispatchMessage(deviceKData.getPrimaryValue(), "k_type",receivePacket.data, "mqtt");
	}

}
