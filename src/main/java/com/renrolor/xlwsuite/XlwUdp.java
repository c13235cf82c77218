/*
 * Provides a UDP endpoint with its own receive thread: SocketSend opens the socket on demand, and
 * run() receives datagrams on that same socket and passes each to the listener. run() never opens
 * the socket itself, so nothing arrives until a send or SocketOpen creates it; meanwhile the loop
 * idles in 10 ms sleeps while the socket or listener is missing. BindPort closes the socket so
 * that the next open binds the new port. SetRunning(false) ends the loop, which closes the socket
 * on exit.
 */
package com.renrolor.xlwsuite;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class XlwUdp extends Thread {

	public interface XlwUdpListener {
		void onReceive(String peerHost, int peerPort, byte[] buffer,
				int iLength);
	}

	public void SetXlwUdpListener(XlwUdpListener value) {
		m_listener = value;
	}

	private XlwUdpListener m_listener = null;

	private DatagramSocket m_socketUdp = null;
	private volatile Boolean m_bRunning = true;
	private int m_localPort = 0;
	private String m_tempStr = "";

	public void SetRunning(Boolean value) {
		m_bRunning = value;
	}

	void BindPort(int port) {
		m_localPort = port;
		SocketClose();
	}

	/**
	 * Port 0 lets the system pick a free port. On failure, the socket is left null and the method
	 * returns false.
	 */
	boolean SocketOpen() {
		try {
			if (m_socketUdp != null)
				m_socketUdp.close();

			if (m_localPort == 0)
				m_socketUdp = new DatagramSocket();
			else
				m_socketUdp = new DatagramSocket(m_localPort);

			// A 1 ms timeout lets receive return often so the loop can see m_bRunning. A timeout
			// keeps the socket and its port; other receive errors reopen it in run().
			m_socketUdp.setSoTimeout(1);
			return true;
		} catch (IOException e) {
			SocketClose();
			return false;
		}
	}

	private void SocketClose() {
		try {
			if (m_socketUdp != null)
				m_socketUdp.close();

			m_socketUdp = null;
		} catch (Exception ex) {

		}
	}

	/**
	 * Returns false if the socket cannot be opened, the host cannot be resolved or the send fails.
	 */
	public boolean SocketSend(String peerHost, int peerPort, byte[] data,
			int length) {
		try {
			if (m_socketUdp == null)
				SocketOpen();

			if (m_socketUdp == null)
				return false;

			InetAddress peerAddr = InetAddress.getByName(peerHost);
			DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr,
					peerPort);
			m_socketUdp.send(aPacket);

			return true;
		} catch (IOException e) {
			return false;
		}

	}

	public boolean SocketSend(String peerHost, int peerPort, String cmd) {
		byte[] bytes = cmd.getBytes();
		return SocketSend(peerHost, peerPort, bytes, bytes.length);
	}

	public void run() {
		// Reuses one buffer for every receive, so a listener that keeps data must copy the first
		// iLength bytes before returning. Datagrams longer than 2048 bytes arrive cut to that
		// size.
		byte buffer_recv[] = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer_recv,
				buffer_recv.length);
		while (m_bRunning) {
			if (m_socketUdp == null || m_listener == null) {
				SystemClock.sleep(10);
				continue;
			}

			try {
				m_socketUdp.receive(packet);
				String peerHost = packet.getAddress().getHostAddress();
				int peerPort = packet.getPort();
				if (m_listener != null)
					m_listener.onReceive(peerHost, peerPort, buffer_recv,
							packet.getLength());
			} catch (SocketTimeoutException e) {
				// nothing arrived yet
			} catch (IOException e) {
				// Replaces the socket on other I/O errors, reusing the same port when one was
				// bound.
				SocketClose();
				SocketOpen();
			}
		}

		SocketClose();
	}
}
