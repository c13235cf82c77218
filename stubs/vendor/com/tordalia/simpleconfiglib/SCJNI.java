/*
 * Stand-in for SCJNI, the JNI binding of the vendor's native Simple Config library
 * (libsimpleconfiglib) that SimpleConfig drives. Written as plain Java from SimpleConfig's calls:
 * it checks device soft AP names and sends the configuration to the device in plain datagrams.
 *
 * Config datagram, UDP from the phone's config socket (ConfigData.PortSettings.localPort, 18875)
 * to the device's soft AP address (serverAddress) port ConfigData.PortSettings.remotePort (18875),
 * sent ConfigParams.retries times, 100 ms apart:
 *   byte 0      flag 0x00: bits 7-6 version 0, bit 5 clear (request), bits 4-0 type 0 (config)
 *   bytes 1-2   length of the bytes after byte 2, big endian
 *   byte 3      number of devices to configure (PrepareConfigSoftAP)
 *   byte 4      1 if the device takes its IP from the home AP (PrepareConfigSoftAP)
 *   bytes 5-10  wifiMode, ackMode, channel, dhcpFlag, encryptFlag, retryCount
 *   then ssid, password, pin, bssid (home AP), softApBssid, interfaceMac (phone), each as one
 *   length byte and that many bytes, as given (not encrypted)
 * The device answers later with its configuration ACK to the phone's port 8864 (see SimpleConfig).
 */
package com.tordalia.simpleconfiglib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SCJNI {

	private int cfgNum = 1;
	private int ipByHomeAp = 1;
	private volatile boolean stopped = false;

	public class ConfigParams {
		public byte[] ssid;
		public byte ssidLen;
		public byte[] password;
		public byte passwordLen;
		public byte[] pin;
		public byte pinLen;
		public byte[] bssid;
		public byte bssidLen;
		public byte[] softApBssid;
		public byte softApBssidLen;
		public byte[] interfaceMac;
		public byte interfaceMacLen;
		public int wifiMode;
		public int ackMode;
		public int channel;
		public byte dhcpFlag;
		public byte encryptFlag;
		public byte retryCount;
		public int retries;
	}

	public class SsidParams {
		public byte[] ssid;
		public byte ssidLen;
	}

	public void PrepareConfigSoftAP(int cfgNum, int ipByHomeAp) {
		this.cfgNum = cfgNum;
		this.ipByHomeAp = ipByHomeAp;
		stopped = false;
	}

	/**
	 * @return 1 if the SSID is a device soft AP ("@RSC" followed by the device's name), else 0
	 */
	public int isMySSID(SsidParams params) {
		if (params.ssid == null || params.ssidLen <= 4 || params.ssidLen > 32) return 0;
		String ssid = new String(params.ssid, 0, params.ssidLen);
		return ssid.startsWith("@RSC") ? 1 : 0;
	}

	/**
	 * @param serverAddress the device's address on its soft AP, low byte first (DhcpInfo form)
	 * @return 1 if every datagram went out, 0 if sending failed or StopConfig came first
	 */
	public int SendConfigSoftAP(ConfigParams params, int serverAddress) {
		DatagramSocket socket = WifiHelper.configSocket;
		if (socket == null) return 0;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(cfgNum);
			body.write(ipByHomeAp);
			body.write(params.wifiMode);
			body.write(params.ackMode);
			body.write(params.channel);
			body.write(params.dhcpFlag);
			body.write(params.encryptFlag);
			body.write(params.retryCount);
			writeField(body, params.ssid, params.ssidLen);
			writeField(body, params.password, params.passwordLen);
			writeField(body, params.pin, params.pinLen);
			writeField(body, params.bssid, params.bssidLen);
			writeField(body, params.softApBssid, params.softApBssidLen);
			writeField(body, params.interfaceMac, params.interfaceMacLen);

			byte[] b = body.toByteArray();
			byte[] packet = new byte[3 + b.length];
			packet[0] = 0x00;
			packet[1] = (byte) (b.length >> 8);
			packet[2] = (byte) b.length;
			System.arraycopy(b, 0, packet, 3, b.length);

			InetAddress address = InetAddress.getByAddress(new byte[] {(byte) serverAddress,
					(byte) (serverAddress >> 8), (byte) (serverAddress >> 16), (byte) (serverAddress >> 24)});
			int port = ConfigData.PortSettings.remotePort;
			for (int i = 0; i < Math.max(1, params.retries); i++) {
				if (stopped) return 0;
				socket.send(new DatagramPacket(packet, packet.length, address, port));
				Thread.sleep(100);
			}
			return 1;
		} catch (Exception e) {
			Log.e("SCJNI", "SendConfigSoftAP: " + e);
			return 0;
		}
	}

	private static void writeField(ByteArrayOutputStream out, byte[] value, byte len) {
		int n = value == null ? 0 : Math.min(len & 0xFF, value.length);
		out.write(n);
		if (n > 0) out.write(value, 0, n);
	}

	public void StopConfig() {
		stopped = true;
	}
}
