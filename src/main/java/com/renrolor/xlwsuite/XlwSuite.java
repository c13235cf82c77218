/*
 * Acts as the facade the app calls, forwarding search, upgrade and configuration requests to the
 * singleton workers XlwDeviceSearch, XlwUpgrade, XlwSmart and XlwSmartResponse. Most start methods
 * cancel the worker, write its static settings and then call run(). Found-device messages posted
 * to MsgHandle become listener callbacks, while progress is polled through the Progress methods.
 */
package com.renrolor.xlwsuite;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class XlwSuite {
	public interface XlwSuiteListener {
		void onSmartFound(String mac, String ip, String ver, String cap,
				String ext);
		void onSearchFound(String mac, String ip, String ver, String cap,
				String ext);
	}

	public void SetXlwSuiteListener(XlwSuiteListener value) {
		m_listener = value;
	}

	private static final String LIB_VER = "3.5.1";
	private XlwSuiteListener m_listener = null;

	private static XlwSuite m_inst = null;

	public XlwSuite() {
		Init();
	}

	/**
	 * Creates the instance on the first call and returns it afterwards. The constructor is public,
	 * so other instances, each with its own listener and MsgHandle, can still exist.
	 */
	public static XlwSuite getInstance() {
		if (m_inst == null)
			m_inst = new XlwSuite();

		return m_inst;
	}

	public void Init() {
		Log.v("xlw", String.format("XlwSuite library %s init...", LIB_VER));
	}

	public String GetLibraryVersion() {
		return LIB_VER;
	}

	/**
	 * Uses the no-argument Handler constructor, so messages are handled on the Looper of the
	 * thread that built this object. Both message kinds carry the Bundle strings "ip", "mac",
	 * "ver", "cap" and "ext": 10000 goes to onSmartFound and 10001 to onSearchFound. Without a
	 * listener, the message is dropped.
	 */
	public Handler MsgHandle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10000) {
				String ip = msg.getData().getString("ip");
				String mac = msg.getData().getString("mac");
				String ver = msg.getData().getString("ver");
				String cap = msg.getData().getString("cap");
				String ext = msg.getData().getString("ext");

				if (m_listener != null)
					m_listener.onSmartFound(mac, ip, ver, cap, ext);
			}
			if (msg.what == 10001) {
				String ip = msg.getData().getString("ip");
				String mac = msg.getData().getString("mac");
				String ver = msg.getData().getString("ver");
				String cap = msg.getData().getString("cap");
				String ext = msg.getData().getString("ext");

				if (m_listener != null)
					m_listener.onSearchFound(mac, ip, ver, cap, ext);
			}
		}
	};

	public void DeviceSearch() {
		XlwDeviceSearch.getInstance().cancel();
		XlwDeviceSearch.getInstance().run();
	}

	public void DeviceSearchSetProperty(int interval, int maxCount) {
		XlwDeviceSearch.getInstance().m_iSearchInterval = interval;
		XlwDeviceSearch.getInstance().m_iSearchMaxCount = maxCount;
	}

	/**
	 * Cancels the worker before changing the statics, because the new run reads m_ip and m_url on
	 * its own thread; they must be set before run().
	 */
	public void DeviceUpgrade(String ip, String url) {
		XlwUpgrade.getInstance().cancel();
		XlwUpgrade.m_ip = ip;
		XlwUpgrade.m_url = url;
		XlwUpgrade.getInstance().run();
	}

	/**
	 * Returns the value the upgrade thread writes: 0 before start, 1 while requesting, 2 once the
	 * device accepts, higher values from status replies (100 or more ends the run), and negative
	 * values for errors.
	 */
	public int DeviceUpgradeProgress() {
		return XlwUpgrade.m_iProgress;
	}

	public void SmartConfigStop() {
		XlwSmart.getInstance().cancel();
	}

	/**
	 * Returns a negative status unchanged. Otherwise it scales the time since timeStart to a
	 * percentage of timeOut and caps it at 100; for example, 30000 elapsed of a 60000 timeOut
	 * gives 50.
	 */
	public int SmartConfigProgress() {
		if (XlwSmart.status < 0) {
			return XlwSmart.status;
		} else {
			int iProgress = (int) ((XlwSmart.timeProgress - XlwSmart.timeStart)
					* 100 / XlwSmart.timeOut);
			if (iProgress > 100)
				iProgress = 100;

			return iProgress;
		}
	}

	public int SmartConfigOnlineListen(int listenPort) {
		XlwSmart.getInstance().cancel();
		SystemClock.sleep(10);

		XlwSmartResponse.getInstance().run();

		return 25010;
	}

	public void SmartConfigV5_Start(String ssid, String pass, int timeOut) {
		XlwSmart.getInstance().cancel();
		SystemClock.sleep(50);

		XlwSmart.ssid = ssid;
		XlwSmart.pass = pass;
		XlwSmart.timeOut = timeOut;
		XlwSmart.timeStart = System.currentTimeMillis();

		XlwSmart.getInstance().run();
	}

	public void SmartConfigV5_Append(byte[] data, int length) {

	}

	public void SmartConfigV5_SetProperty(byte[] data, int length) {

	}

	public void SmartConfigV5_MixV3Enable(boolean bEnable) {

	}

	/**
	 * Restarts the response listener first, and if its run() reports failure, returns before any
	 * XlwSmart setting is touched.
	 */
	public void SmartConfigV3_Start(String ssid, String pass, int timeOut) {
		XlwSmartResponse.getInstance().cancel();
		XlwSmart.getInstance().cancel();
		SystemClock.sleep(50);

		if (!XlwSmartResponse.getInstance().run())
			return;

		XlwSmart.ssid = ssid;
		XlwSmart.pass = pass;
		XlwSmart.timeOut = timeOut;
		XlwSmart.timeStart = System.currentTimeMillis();

		XlwSmart.getInstance().run();
	}

}
