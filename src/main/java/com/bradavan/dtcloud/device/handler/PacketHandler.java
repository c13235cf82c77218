/*
 * Common contract for handlers that take one packet per call from UDP, TCP or MQTT. Each subclass
 * shown checks the packet's category or type first and returns on any it does not handle.
 */
package com.bradavan.dtcloud.device.handler;

import com.bradavan.dtcloud.device.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.packet.TcpPacket;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;
import com.bradavan.dtcloud.util.LogBuffer;

public abstract class PacketHandler {
	
	
	public abstract void handleUdp(LogBuffer logObject,UdpReceivePacket data);
	public abstract void handleTcp(LogBuffer logObject,TcpPacket data);
	
	
	public abstract void handleMqtt(String topic,LogBuffer logObject,MqttReceivePacket data);
	

}
