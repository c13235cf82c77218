package com.renrolor.xlwsuite;

import java.util.HashSet;
import java.util.Set;

/**
 * Listens on UDP port 25010 for devices answering smart config with
 * "xcmd_rsp:456:mac=..,ver=..,cap=..,ext=.." and posts each mac once per run as what 10000.
 */
public class XlwSmartResponse implements XlwUdp.XlwUdpListener {
	private static XlwSmartResponse m_instance = null;

	private XlwUdp m_udp = null;
	private Set<String> m_found = new HashSet<String>();

	public static XlwSmartResponse getInstance() {
		if (m_instance == null) {
			m_instance = new XlwSmartResponse();
		}
		return m_instance;
	}

	/**
	 * Restarts the listener; false when port 25010 cannot be opened.
	 */
	public boolean run() {
		cancel();
		m_found = new HashSet<String>();

		XlwUdp udp = new XlwUdp();
		udp.BindPort(25010);
		if (!udp.SocketOpen())
			return false;

		udp.SetXlwUdpListener(this);
		udp.start();
		m_udp = udp;
		return true;
	}

	/**
	 * Waits for the receive thread to close its socket, so the port is free on return.
	 */
	public void cancel() {
		if (m_udp == null)
			return;

		m_udp.SetRunning(false);
		try {
			m_udp.join(1000);
		} catch (InterruptedException e) {

		}
		m_udp = null;
	}

	public void onReceive(String peerHost, int peerPort, byte[] buffer,
			int iLength) {
		XlwDeviceSearch.DoResponse(10000, "456", m_found, peerHost,
				new String(buffer, 0, iLength));
	}
}
