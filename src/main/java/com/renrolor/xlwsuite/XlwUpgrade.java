/*
 * Runs a device upgrade over UDP and reports its state through the static m_iProgress. The caller
 * sets m_ip and m_url, then run() schedules ThreadUpgrade on a shared single-thread executor. That
 * thread turns the http URL into a "host=,port=,file=" command and resends it to port 25000 of
 * m_ip every half second until a tag 123 reply moves progress off 1; after that it sends tag 321
 * status polls. The loop ends on negative progress, on progress of 100 or above, after 10 s
 * without any datagram, or when cancel() clears m_runFlag and interrupts the task.
 */
package com.renrolor.xlwsuite;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class XlwUpgrade {
	private static XlwUpgrade m_instance = null;

	public volatile boolean m_runFlag = false;
	private ScheduledFuture<?> future = null;

	public static volatile int m_iProgress = 0;
	public static String m_ip;
	public static String m_url;

	/**
	 * Because there is one thread, a task scheduled after cancel() waits until the interrupted
	 * task returns.
	 */
	private static ScheduledExecutorService service = Executors
			.newSingleThreadScheduledExecutor();

	public static XlwUpgrade getInstance() {
		if (m_instance == null) {
			m_instance = new XlwUpgrade();
		}
		return m_instance;
	}

	/**
	 * The interrupt is what stops the task, since ThreadUpgrade checks the interrupt flag on every
	 * pass and the 1 ms receive timeout keeps each pass short.
	 */
	public void cancel() {
		m_runFlag = false;
		if (future != null)
			future.cancel(true);

		future = null;
	}

	/**
	 * Runs on a single shared thread, and any exception thrown by ThreadUpgrade ends the run with
	 * progress -1, unless the run was cancelled.
	 */
	public void run() {
		m_iProgress = 0;
		m_runFlag = true;
		future = service.schedule(new Runnable() {
			public void run() {
				try {
					ThreadUpgrade();
				} catch (Exception ex) {
					// As at the end of ThreadUpgrade, a cancelled run leaves both to its successor.
					if (!Thread.currentThread().isInterrupted()) {
						m_iProgress = -1;
						m_runFlag = false;
					}
				}
			}
		}, 1, TimeUnit.MILLISECONDS);
	}

	private String GetCmdDataFromUrl(String url) {
		if (url.startsWith("http://") == false) {
			m_iProgress = -1;
			return "";
		}

		url = url.substring(7);
		Log.v("xlw", "url=" + url);

		int iPosFile = url.indexOf("/");
		int iPosPort = url.indexOf(":");
		Log.v("xlw", String.format("iPosFile=%d, iPosPort=%d\uff0clength=%d",
				iPosFile, iPosPort, url.length()));

		if (iPosFile < 0) {
			m_iProgress = -2;
			return "";
		}

		// Treats a colon after the first slash as part of the path, not a port.
		if (iPosPort > iPosFile)
			iPosPort = -1;

		int port;
		String host;
		String file = url.substring(iPosFile, url.length());
		if (iPosPort < 0) {
			host = url.substring(0, iPosFile);
			port = 80;
		} else {
			host = url.substring(0, iPosPort);
			port = Integer.parseInt(url.substring(iPosPort + 1, iPosFile));
		}

		return String.format("host=%s,port=%d,file=%s", host, port, file);
	}

	private void ThreadUpgrade() {
		byte buff_recv[] = new byte[512];
		DatagramPacket packet = new DatagramPacket(buff_recv, buff_recv.length);

		String cmdData = GetCmdDataFromUrl(m_url);

		if (cmdData.length() <= 0)
			return;

		m_iProgress = 1;
		DatagramSocket udp;
		// If this returns null, sends fail quietly and the receive call throws
		// NullPointerException, which run() reports as -1.
		udp = SocketUdpInit();

		// Starts at zero so the first pass sends at once.
		long iTickSend = 0;
		long iTickActive = System.currentTimeMillis();
		while (m_runFlag && !Thread.currentThread().isInterrupted()) {
			long iTickNow = System.currentTimeMillis();
			// Any received datagram resets iTickActive, so this check measures 10 s of silence
			// since the start or since the last reply.
			if (iTickNow - iTickActive >= 10000) {
				m_iProgress = -100;
			}

			if (m_iProgress < 0 || m_iProgress >= 100) {
				SocketUdpClose(udp);
				break;
			}

			if (iTickNow - iTickSend > 500) {
				iTickSend = iTickNow;
				// Progress stays 1 until the device answers the upgrade request; from then on only
				// status polls are sent.
				if (m_iProgress == 1) {
					SocketUdpSend(udp, String.format(
							"xcmd_req:123:cmd=upgrade,%s\r\n", cmdData), m_ip,
							25000);
				} else {
					SocketUdpSend(udp, "xcmd_req:321:cmd=upgradestatus\r\n",
							m_ip, 25000);
				}
			}

			int iRecvLen = 0;
			try {
				udp.receive(packet);
				iRecvLen = packet.getLength();
			} catch (IOException e) {

			}

			// A receive timeout leaves the length at 0, which skips parsing.
			if (iRecvLen <= 0)
				continue;

			iTickActive = System.currentTimeMillis();
			DoResponse(packet.getAddress().getHostAddress(), packet.getPort(),
					new String(buff_recv, 0, iRecvLen));
		}

		// Closing again after the break does no harm, because closing an already-closed
		// DatagramSocket does nothing.
		SocketUdpClose(udp);
		// A cancelled run leaves the flag to the run that replaced it.
		if (!Thread.currentThread().isInterrupted())
			m_runFlag = false;
	}

	private DatagramSocket SocketUdpInit() {
		try {
			DatagramSocket aSocket;
			aSocket = new DatagramSocket();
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
			// Clears only the parameter; the caller's variable still refers to the closed socket.
			socket = null;
		} catch (Exception ex) {
		}
	}

	private boolean SocketUdpSend(DatagramSocket socket, byte[] data,
			int length, String host, int port) {
		try {
			if (socket == null)
				return false;

			InetAddress peerAddr = InetAddress.getByName(host);
			DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr,
					port);
			socket.send(aPacket);

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean SocketUdpSend(DatagramSocket socket, String cmd,
			String host, int port) {
		Log.v("xlw", cmd);
		byte[] bytes = cmd.getBytes();
		return SocketUdpSend(socket, bytes, bytes.length, host, port);
	}

	/**
	 * Expects "xcmd_rsp:<tag>:key=value,...". Tag 123 answers the upgrade request: a negative ret
	 * becomes the progress, and any other value sets 2. Tag 321 answers a status poll: only status
	 * values above 2 are applied, so "xcmd_rsp:321:status=57\r\n" gives 57 and values 0..2 never
	 * move progress back. Trimming strips the trailing CRLF before parseInt, and a non-numeric
	 * value throws, ending the run with -1.
	 */
	private void DoResponse(String ip, int port, String response) {
		XlwString.StrRet ret = XlwString.StrGetHeadAndCut(response, ":");
		if (ret.key.equals("xcmd_rsp") == false)
			return;

		ret = XlwString.StrGetHeadAndCut(ret.left, ":");
		if (ret.key.equals("123")) {
			while (true) {
				ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
				// Stops at an empty key, which marks the end of the list or an empty pair within
				// it.
				if (ret.key.length() <= 0)
					break;

				if (ret.key.equals("ret")) {
					int iValue = Integer.parseInt(ret.value);
					if (iValue < 0)
						m_iProgress = iValue;
					else
						m_iProgress = 2;
				}
			}
		} else if (ret.key.equals("321")) {
			while (true) {
				ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
				if (ret.key.length() <= 0)
					break;
				if (ret.key.equals("status")) {
					int iValue = Integer.parseInt(ret.value);
					if (iValue > 2)
						m_iProgress = iValue;
				}
			}
		}
	}
}
