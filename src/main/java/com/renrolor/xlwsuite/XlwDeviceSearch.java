/*
 * Finds devices on the local network by UDP broadcast. run schedules ThreadSearch on a static
 * single-thread executor. ThreadSearch sends the request on a timer and polls the socket with a 1
 * ms timeout so it can keep checking the time and the run flag, handing each datagram to
 * DoResponse. DoResponse parses the reply and posts one Message per new mac to the XlwSuite
 * handler. XlwSmartResponse calls DoResponse as well, with what 10000 and tag 456.
 */
package com.renrolor.xlwsuite;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Broadcasts the search request to the device port every m_iSearchInterval ms, m_iSearchMaxCount
 * times, and posts each answering mac once per run as what 10001.
 */
public class XlwDeviceSearch {
	private static XlwDeviceSearch m_instance = null;

	/**
	 * With the defaults the request goes out at about 0, 1 and 2 s, and the loop stops at about 3
	 * s.
	 */
	public int m_iSearchInterval = 1000;
	public int m_iSearchMaxCount = 3;

	/**
	 * Volatile so that the search thread sees the false value cancel writes from another thread.
	 */
	private volatile boolean m_runFlag = false;
	private ScheduledFuture<?> future = null;

	/**
	 * One thread for all runs, so a search waits for any earlier one still running on it.
	 */
	private static ScheduledExecutorService service = Executors
			.newSingleThreadScheduledExecutor();

	public static XlwDeviceSearch getInstance() {
		if (m_instance == null) {
			m_instance = new XlwDeviceSearch();
		}
		return m_instance;
	}

	public void cancel() {
		m_runFlag = false;
		// Passing true interrupts the search thread, and the loop ends when it next checks
		// isInterrupted.
		if (future != null)
			future.cancel(true);

		future = null;
	}

	public void run() {
		m_runFlag = true;
		future = service.schedule(new Runnable() {
			public void run() {
				try {
					ThreadSearch();
				} catch (Exception ex) {

				}
			}
		}, 1, TimeUnit.MILLISECONDS);
	}

	/**
	 * Ends one interval after the last request, so late answers are still taken.
	 */
	private void ThreadSearch() {
		byte buff_recv[] = new byte[512];
		DatagramPacket packet = new DatagramPacket(buff_recv, buff_recv.length);
		Set<String> found = new HashSet<String>();

		DatagramSocket udp;
		try {
			udp = new DatagramSocket();
			udp.setBroadcast(true);
			// A 1 ms timeout makes receive return almost at once; the timeout is caught and leaves
			// the length at 0, so the loop goes round again.
			udp.setSoTimeout(1);
		} catch (IOException e) {
			return;
		}

		int iCount = 0;
		// Starting at 0 makes the first pass send at once, because the current time minus 0 is far
		// above the interval.
		long iTickSend = 0;
		while (m_runFlag && !Thread.currentThread().isInterrupted()) {
			long iTickNow = System.currentTimeMillis();
			if (iTickNow - iTickSend >= m_iSearchInterval) {
				// The count is checked only when a send is due, so after the last request the loop
				// keeps receiving for one more interval.
				if (iCount >= m_iSearchMaxCount)
					break;

				iTickSend = iTickNow;
				iCount++;
				try {
					byte[] bytes = "xcmd_req:789:cmd=search\r\n".getBytes();
					udp.send(new DatagramPacket(bytes, bytes.length,
							InetAddress.getByName("255.255.255.255"), 25000));
					Log.v("xlw", "search send " + iCount);
				} catch (IOException e) {

				}
			}

			int iRecvLen = 0;
			try {
				udp.receive(packet);
				iRecvLen = packet.getLength();
			} catch (IOException e) {

			}

			if (iRecvLen <= 0)
				continue;

			// found lives only for this run, so each mac is posted once per run but again on the
			// next run.
			DoResponse(10001, "789", found,
					packet.getAddress().getHostAddress(),
					new String(buff_recv, 0, iRecvLen));
		}

		udp.close();
	}

	/**
	 * Expects "xcmd_rsp:<tag>:mac=..,ver=..,cap=..,ext=..". The sender's address is the ip; a key
	 * left out is an empty string. Posts what to XlwSuite.MsgHandle once per mac in found.
	 */
	static void DoResponse(int what, String tag, Set<String> found, String ip,
			String response) {
		// A reply whose first field is not xcmd_rsp, or whose second field is not the tag, is
		// dropped without a message.
		XlwString.StrRet ret = XlwString.StrGetHeadAndCut(response, ":");
		if (ret.key.equals("xcmd_rsp") == false)
			return;

		ret = XlwString.StrGetHeadAndCut(ret.left, ":");
		if (ret.key.equals(tag) == false)
			return;

		Bundle data = new Bundle();
		data.putString("ip", ip);
		// The defaults make every key the reply leaves out read as an empty string.
		data.putString("mac", "");
		data.putString("ver", "");
		data.putString("cap", "");
		data.putString("ext", "");
		while (true) {
			ret = XlwString.StrGetKeyValueAndCut(ret.left, "=", ",");
			// An empty key ends the loop; keys other than these four are skipped.
			if (ret.key.length() <= 0)
				break;

			if (ret.key.equals("mac") || ret.key.equals("ver")
					|| ret.key.equals("cap") || ret.key.equals("ext"))
				data.putString(ret.key, ret.value);
		}

		// add returns false for a mac already in found. A reply with no mac counts as mac "", so
		// only the first such reply in a run is posted.
		if (!found.add(data.getString("mac")))
			return;

		// The message goes to the XlwSuite handler, which receives it on its own thread.
		Message msg = XlwSuite.getInstance().MsgHandle.obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
	}
}
