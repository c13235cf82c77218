package com.renrolor.xlwsuite;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Broadcasts ssid and pass to the device port every 200 ms until timeOut ms after timeStart or
 * cancel(). status: 0 is running or done, negative is an error (-1 the request could not be sent,
 * otherwise the ret a device answered).
 */
public class XlwSmart {
	private static XlwSmart m_instance = null;

	public static String ssid = "";
	public static String pass = "";
	public static int timeOut = 60000;
	public static long timeStart = 0;
	public static long timeProgress = 0;
	public static int status = 0;

	private volatile boolean m_runFlag = false;
	private ScheduledFuture<?> future = null;

	private static ScheduledExecutorService service = Executors
			.newSingleThreadScheduledExecutor();

	public static XlwSmart getInstance() {
		if (m_instance == null) {
			m_instance = new XlwSmart();
		}
		return m_instance;
	}

	public void cancel() {
		m_runFlag = false;
		if (future != null)
			future.cancel(true);

		future = null;
	}

	public void run() {
		status = 0;
		timeProgress = timeStart;
		m_runFlag = true;
		future = service.schedule(new Runnable() {
			public void run() {
				try {
					ThreadSmart();
				} catch (Exception ex) {

				}
			}
		}, 1, TimeUnit.MILLISECONDS);
	}

	/**
	 * ssid and pass go as hex of their UTF-8 bytes, so commas and colons survive, and crc is
	 * XlwString.GetCrc8 over the ssid bytes followed by the pass bytes.
	 */
	private String GetCmdData() {
		byte[] bSsid = ssid.getBytes(StandardCharsets.UTF_8);
		byte[] bPass = pass.getBytes(StandardCharsets.UTF_8);
		byte[] bAll = new byte[bSsid.length + bPass.length];
		System.arraycopy(bSsid, 0, bAll, 0, bSsid.length);
		System.arraycopy(bPass, 0, bAll, bSsid.length, bPass.length);

		return String.format("ssid=%s,pass=%s,crc=%02x",
				XlwString.Bin2HexStr(bSsid, 0, bSsid.length),
				XlwString.Bin2HexStr(bPass, 0, bPass.length),
				XlwString.GetCrc8(bAll, bAll.length) & 0xff);
	}

	private void ThreadSmart() {
		byte buff_recv[] = new byte[512];
		DatagramPacket packet = new DatagramPacket(buff_recv, buff_recv.length);

		String cmd = String.format("xcmd_req:456:cmd=smartconfig,%s\r\n",
				GetCmdData());

		Log.v("xlw", "smartconfig ssid=" + ssid);
		DatagramSocket udp = SocketUdpInit();
		if (udp == null) {
			status = -1;
			return;
		}

		long iTickSend = 0;
		while (m_runFlag && !Thread.currentThread().isInterrupted()) {
			long iTickNow = System.currentTimeMillis();
			timeProgress = iTickNow;
			if (status < 0 || iTickNow - timeStart >= timeOut)
				break;

			if (iTickNow - iTickSend > 200) {
				iTickSend = iTickNow;
				if (!SocketUdpSend(udp, cmd, "255.255.255.255", 25000))
					status = -1;
			}

			int iRecvLen = 0;
			try {
				udp.receive(packet);
				iRecvLen = packet.getLength();
			} catch (IOException e) {

			}

			if (iRecvLen <= 0)
				continue;

			DoResponse(new String(buff_recv, 0, iRecvLen));
		}

		SocketUdpClose(udp);
	}

	private DatagramSocket SocketUdpInit() {
		try {
			DatagramSocket aSocket;
			aSocket = new DatagramSocket();
			aSocket.setBroadcast(true);
			aSocket.setSoTimeout(1);
			return aSocket;
		} catch (IOException e) {
			return null;
		}
	}

	private void SocketUdpClose(DatagramSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception ex) {
		}
	}

	private boolean SocketUdpSend(DatagramSocket socket, String cmd,
			String host, int port) {
		try {
			byte[] bytes = cmd.getBytes();
			InetAddress peerAddr = InetAddress.getByName(host);
			socket.send(new DatagramPacket(bytes, bytes.length, peerAddr, port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Expects "xcmd_rsp:456:ret=<n>" from a device that read the request; only a negative ret is
	 * taken, and it ends the run.
	 */
	private void DoResponse(String response) {
		XlwString.StrRet ret = XlwString.StrGetHeadAndCut(response, ":");
		if (ret.key.equals("xcmd_rsp") == false)
			return;

		ret = XlwString.StrGetHeadAndCut(ret.left, ":");
		if (ret.key.equals("456") == false)
			return;

		while (true) {
			ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
			if (ret.key.length() <= 0)
				break;

			if (ret.key.equals("ret")) {
				int iValue = Integer.parseInt(ret.value);
				if (iValue < 0)
					status = iValue;
			}
		}
	}
}
