package com.tordalia.simpleconfiglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Wi-Fi access (scan, saved networks, state) through WifiManager, and the UDP sockets of a
 * configuration run on the ConfigData ports. Context and sockets are static: SimpleConfig makes a
 * new helper on every reset, and SCJNI sends the config datagrams through the config socket.
 */
public class WifiHelper {

	private static Context context;
	private static WifiManager wifiManager;
	private static BroadcastReceiver wifiReceiver;
	private static BroadcastReceiver scanReceiver;
	private static String wifiState;
	private static List<ScanResult> lastScanResults;

	static DatagramSocket configSocket;
	private static DatagramSocket broadcastSocket;
	private static DatagramSocket unicastSocket;

	/** receiveUnicast returns false after this long, so the receive loop can check its flag */
	private static final int RECV_TIMEOUT_MS = 1000;

	/**
	 * Keeps the context for WifiManager and follows the Wi-Fi and connection state.
	 */
	public void registerReceiver(Context ctx) {
		if (wifiReceiver != null) {
			context.unregisterReceiver(wifiReceiver);
		}
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					wifiState = stateName(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
				} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (info != null) {
						wifiState = info.getDetailedState().name();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(wifiReceiver, filter);
	}

	/**
	 * Keeps the results each finished scan delivers.
	 */
	public void registerScanReceiver(IntentFilter filter) {
		if (context == null) return;
		if (scanReceiver != null) {
			context.unregisterReceiver(scanReceiver);
		}
		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				lastScanResults = wifiManager.getScanResults();
			}
		};
		context.registerReceiver(scanReceiver, filter);
	}

	public void startScan() {
		if (wifiManager == null) return;
		lastScanResults = null;
		wifiManager.startScan();
	}

	/**
	 * The results of the last finished scan, or what WifiManager holds until one finishes.
	 */
	public List<ScanResult> getScanResults() {
		if (lastScanResults != null) return lastScanResults;
		if (wifiManager == null) return null;
		return wifiManager.getScanResults();
	}

	public String getWifiState() {
		if (wifiState == null && wifiManager != null) {
			wifiState = stateName(wifiManager.getWifiState());
		}
		return wifiState;
	}

	private static String stateName(int state) {
		switch (state) {
		case WifiManager.WIFI_STATE_DISABLING: return "DISABLING";
		case WifiManager.WIFI_STATE_DISABLED: return "DISABLED";
		case WifiManager.WIFI_STATE_ENABLING: return "ENABLING";
		case WifiManager.WIFI_STATE_ENABLED: return "ENABLED";
		default: return "UNKNOWN";
		}
	}

	public List<WifiConfiguration> getConfiguredNetworks() {
		if (wifiManager == null) return null;
		return wifiManager.getConfiguredNetworks();
	}

	public boolean removeNetwork(int networkId) {
		if (wifiManager == null) return false;
		return wifiManager.removeNetwork(networkId);
	}

	/**
	 * Binds a UDP socket to port on all addresses. SO_REUSEADDR lets a socket bound to one
	 * address of this host (a device on the same machine) share the port.
	 */
	private static DatagramSocket bind(int port) {
		try {
			DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
			return socket;
		} catch (Exception e) {
			Log.e("SCLibrary", "bind port " + port + " fail: " + e);
			return null;
		}
	}

	private static void close(DatagramSocket socket) {
		if (socket != null) {
			socket.close();
		}
	}

	private static boolean send(DatagramSocket socket, String address, int port, byte[] buf, int len) {
		if (socket == null) return false;
		try {
			socket.send(new DatagramPacket(buf, len, InetAddress.getByName(address), port));
			return true;
		} catch (Exception e) {
			Log.e("SCLibrary", "send to " + address + ":" + port + " fail: " + e);
			return false;
		}
	}

	public void openConfigSocket() {
		close(configSocket);
		configSocket = bind(ConfigData.PortSettings.localPort);
	}

	public void closeConfigSocket() {
		close(configSocket);
		configSocket = null;
	}

	public void openBroadcastSocket() {
		close(broadcastSocket);
		broadcastSocket = bind(ConfigData.BroadcastSend.srcPort);
		try {
			if (broadcastSocket != null) broadcastSocket.setBroadcast(true);
		} catch (Exception e) {
			Log.e("SCLibrary", "setBroadcast fail: " + e);
		}
	}

	public void closeBroadcastSocket() {
		close(broadcastSocket);
		broadcastSocket = null;
	}

	public boolean sendBroadcast() {
		return send(broadcastSocket, ConfigData.BroadcastSend.address, ConfigData.BroadcastSend.dstPort,
				ConfigData.BroadcastSend.sendBuf, ConfigData.BroadcastSend.sendLen);
	}

	public void openUnicastSocket() {
		close(unicastSocket);
		unicastSocket = bind(ConfigData.UnicastSend.srcPort);
		try {
			if (unicastSocket != null) unicastSocket.setSoTimeout(RECV_TIMEOUT_MS);
		} catch (Exception e) {
			Log.e("SCLibrary", "setSoTimeout fail: " + e);
		}
	}

	public void closeUnicastSocket() {
		close(unicastSocket);
		unicastSocket = null;
	}

	public boolean sendUnicast() {
		return send(unicastSocket, ConfigData.UnicastSend.address, ConfigData.UnicastSend.dstPort,
				ConfigData.UnicastSend.sendBuf, ConfigData.UnicastSend.sendLen);
	}

	/**
	 * Waits for one datagram on the unicast port (which also gets broadcasts to it) and leaves
	 * it in UnicastSend.recvBuf / recvLen.
	 * @return false if nothing came within the receive timeout or the socket is closed
	 */
	public boolean receiveUnicast() throws Exception {
		DatagramSocket socket = unicastSocket;
		if (socket == null || socket.isClosed()) {
			Thread.sleep(RECV_TIMEOUT_MS);
			return false;
		}
		byte[] buf = new byte[ConfigData.UnicastSend.recvBuf.length];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return false;
		} catch (SocketException e) {
			// closed by closeUnicastSocket while waiting
			if (socket.isClosed()) return false;
			throw e;
		}
		ConfigData.UnicastSend.recvBuf = buf;
		ConfigData.UnicastSend.recvLen = packet.getLength();
		return true;
	}
}
