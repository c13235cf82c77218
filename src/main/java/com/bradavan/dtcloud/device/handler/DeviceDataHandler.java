/*
 * Turns category-2 device data packets from UDP, TCP and MQTT into ParsedPacket objects and passes
 * them to callbacks. Each transport method picks a decoding by frame type, parses the result and
 * sends it to a shared dispatch step. Frame 101 bodies arrive as hex text; the other frame types
 * arrive as raw bytes. The dispatch step logs the packet, reports firmware upgrade results and
 * forwards every message with a source label. Only the UDP path marks the device online.
 */
package com.bradavan.dtcloud.device.handler;

import com.bradavan.dtcloud.device.DeviceCallbackManager;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.dispatch.ParsedPacket;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.device.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.packet.TcpPacket;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.LogBuffer;

import java.util.Arrays;

public class DeviceDataHandler extends PacketHandler {

	@Override
	public void handleUdp(LogBuffer logObject, UdpReceivePacket receivePacket) {
		if (receivePacket.category != 2) {
			return;
		}
		
		byte[] contentData = null;
		int deviceInfoVersion = 0;
		// Frame 101 bodies are hex text, so "0A1B" becomes the two bytes 0x0A and 0x1B before
		// parsing. Frame 102 bodies are already binary.
		if (receivePacket.frameType == 101) {
			deviceInfoVersion = 101;
			String hexData = new String(receivePacket.body);
			contentData = ByteUtils.hexToBytes(hexData);
		} else if (receivePacket.frameType == 102) {
			deviceInfoVersion = 102;
			contentData = receivePacket.body;
		}
		
		ParsedPacket deviceInfoAndUartData = new ParsedPacket(contentData, deviceInfoVersion);
		deviceInfoAndUartData.parse();
		// Any broadcast data frame counts as a sign the device is reachable. No address is passed
		// here, so null is given for it.
		DeviceStateManager.getInstance().markOnline(deviceInfoAndUartData.mac, null);
		
		dispatch(logObject, deviceInfoAndUartData, "广播");
	}

	@Override
	public void handleTcp(LogBuffer logObject, TcpPacket receivePacket) {
		if (receivePacket.category != 2) {
			return;
		}
		
		byte[] contentData = null;
		int deviceInfoVersion = 0;
		// Decodes frame types the same way as the UDP path, but TCP data does not change online
		// state here.
		if (receivePacket.frameType == 101) {
			deviceInfoVersion = 101;
			String hexData = new String(receivePacket.data);
			contentData = ByteUtils.hexToBytes(hexData);
		} else if (receivePacket.frameType == 102) {
			deviceInfoVersion = 102;
			contentData = receivePacket.data;
		}
		ParsedPacket deviceInfoAndUartData = new ParsedPacket(contentData, deviceInfoVersion);
		deviceInfoAndUartData.parse();
		dispatch(logObject, deviceInfoAndUartData, "tcp");
	}
	@Override
	public void handleMqtt(String topic, LogBuffer logObject, MqttReceivePacket receivePacket) {
		if (receivePacket.packetType != 2) {
			return;
		}
		
		byte[] contentData = null;
		int deviceInfoVersion = 0;
		if (receivePacket.frameType == 101) {
			deviceInfoVersion = 101;
			String hexData = new String(receivePacket.data);
			contentData = ByteUtils.hexToBytes(hexData);
		} else if (receivePacket.frameType == 102) {
			deviceInfoVersion = 102;
			contentData = receivePacket.data;
		} else if (receivePacket.frameType == 103) {
			deviceInfoVersion = 103;
			contentData = receivePacket.data;
			int head_length = 2;
			int model_length = 1;
			
			// 设备类型
			int modelType = Arrays.copyOfRange(contentData, head_length, head_length + model_length)[0] & 0xff;
			if (modelType != 1 && modelType != 2) {
				return;
			}
		} else if (receivePacket.frameType == 104) {
			deviceInfoVersion = 104;
			contentData = receivePacket.data;
		}
		
		// MQTT packets also hand the topic to the parser, which the other transports do not.
		ParsedPacket deviceInfoAndUartData = new ParsedPacket(topic, contentData, deviceInfoVersion);
		deviceInfoAndUartData.parse();
		
		DeviceStateManager.getInstance().getDeviceState(deviceInfoAndUartData.mac);
		
		dispatch(logObject, deviceInfoAndUartData, "mqtt");
		
	}
	
	/**
	 * Synchronized so that packets from different transports are logged and dispatched one at a
	 * time on this handler. Firmware upgrade replies, message types 7801 and 7802, go to the
	 * dispatcher's callbacks first. Then, like every other message, they go to
	 * DeviceCallbackManager under the device MAC.
	 */
	private synchronized void dispatch(LogBuffer logObject,ParsedPacket deviceInfoAndUartData,String dataSource){
		String dataHext = ByteUtils.bytesToHex(deviceInfoAndUartData.rawData);
		AppLog.log("DTDevice", "receive data: " + dataHext);
		AppLog.log("DTDevice", "msgType:" + deviceInfoAndUartData.msgTypeHex + " msgBody:" + ByteUtils.bytesToHex(deviceInfoAndUartData.payloadBytes));
		// 固件升级结果
		if(deviceInfoAndUartData.msgTypeHex.equals("7801") || deviceInfoAndUartData.msgTypeHex.equals("7802")){
			DTFirmwareUpgradeResult upgradeResult = DTFirmwareUpgradeResult.instance(deviceInfoAndUartData.mac, deviceInfoAndUartData.msgTypeHex, deviceInfoAndUartData.payloadBytes);
			PacketDispatcher.getInstance().notifyCallbacks(upgradeResult);
		
		}
		
		DeviceCallbackManager.dispatchMessage(deviceInfoAndUartData.mac, deviceInfoAndUartData.msgTypeHex, deviceInfoAndUartData.payloadBytes , dataSource);
	}
}
