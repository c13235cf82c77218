package com.tordalia.simpleconfiglib;

/**
 * Shared state of a configuration run: the soft AP scan table, the socket settings and buffers
 * WifiHelper works on, and the table of devices that acknowledged their configuration.
 */
public class ConfigData {

	/** number of devices to configure */
	public static int cfgCount = 1;
	public static String defaultPin = "12345678";
	public static String password = "";
	public static String bssid = "";

	public static int bit(int n) {
		return 1 << n;
	}

	/** device soft APs found by the scan */
	public static class ScanBuffer {
		public int cfgNum = 0;
		public int count = 0;
		public String[] ssids = new String[8];
		public String[] bssids = new String[8];
	}

	public static ScanBuffer scanBuffer = new ScanBuffer();

	/** config socket: local port it is bound to, port of the device it sends to */
	public static class PortSettings {
		public static int localPort = 18875;
		public static int remotePort = 18875;
	}

	public static class BroadcastSend {
		public static int srcPort = 18864;
		public static int dstPort = 18864;
		public static String address = "255.255.255.255";
		public static int sendLen = 0;
		public static byte[] sendBuf = new byte[0];
	}

	public static class UnicastSend {
		public static int srcPort = 8864;
		public static int dstPort = 8864;
		public static String address = "";
		public static int sendLen = 0;
		public static byte[] sendBuf = new byte[0];
		public static int recvLen = 0;
		public static byte[] recvBuf = new byte[1024];
	}

	/** devices that sent a configuration success ACK */
	public static class AckBuffer {
		public static int count = 0;
		public static byte[] flags = new byte[32];
		public static byte[][] macs = new byte[32][6];
		public static byte[][] ports = new byte[32][2];
		public static byte[][] ipBytes = new byte[32][4];
		public static byte[][] nameBytes = new byte[32][64];
		public static String[] ips = new String[32];
		public static String[] names = new String[32];
		public static boolean[] enabled = new boolean[32];
	}
}
