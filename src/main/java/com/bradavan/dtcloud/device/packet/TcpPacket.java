package com.bradavan.dtcloud.device.packet;

import com.bradavan.dtcloud.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A device's reply on the TCP port. Same 13-byte header as UdpReceivePacket: protocol type (2),
 * version (1), total length (4), checksum (2), extend (4); the body is kept in data.
 */
public class TcpPacket extends ReceivePacket {

	public byte[] data;

	private DataInputStream stream;

	public TcpPacket(byte[] dataStream) {
		stream = new DataInputStream(new ByteArrayInputStream(dataStream));
	}

	public void parse() throws IOException {
		int protocolType = ByteUtils.bytesToShort(readBytes(2));
		if (protocolType == 9) {
			category = 1;
		} else if (protocolType == 14) {
			category = 2;
		}

		stream.readUnsignedByte(); // version
		int totalLength = ByteUtils.bytesToInt(readBytes(4));
		readBytes(2); // checksum
		readBytes(4); // extend

		int bodyLength = totalLength - 13;
		if (bodyLength < 0 || bodyLength > stream.available()) {
			throw new IOException("invalid body length: " + bodyLength);
		}
		data = readBytes(bodyLength);

		if (data.length > 1 && data[0] == 84 && data[1] == 84) { // "TT"
			frameType = 102;
		} else {
			frameType = 101;
		}
	}

	private byte[] readBytes(int count) throws IOException {
		byte[] buffer = new byte[count];
		stream.readFully(buffer);
		return buffer;
	}
}
