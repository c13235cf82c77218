/*
 * Classifies an MQTT payload by its first bytes, and parseHeader must run before packetType or
 * frameType are read. Text starting with 'k' is type 1, or type 3 if it starts with "k0$6".
 * Anything else is binary type 2 with a frame type.
 */
package com.bradavan.dtcloud.device.packet;

public class MqttReceivePacket extends ReceivePacket {
	public byte[] data;
	public int packetType;
	public MqttReceivePacket(byte[] data) {
		this.data = data;
	}
	public void parseHeader() {
		if (data[0] == 107) { // 'k'
			packetType = 1; 
			String strData = new String(data);
			if (strData.startsWith("k0$6")) {
				packetType = 3;
			}
		} else {
			packetType = 2;
			if (data[0] == 84 && data[1] == 84) {
				frameType = 102; // "TT"
			} else if (data[0] == 84 && data[1] == 71) {
				frameType = 103; // "TG"
			} else if (data[0] == -18 && data[1] == -18) {
				frameType = 104; // 0xEE 0xEE
			} else {
				frameType = 101;
			}
		}
	}
}
