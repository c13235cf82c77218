/*
 * Base for Wi-Fi provisioning strategies. Subclasses send credentials in startLink, while this
 * class runs a UDP device search watched by a 45-second timeout thread. startSearch replaces any
 * running searcher, starts the watchdog if none exists and sets linking. Found devices reach the
 * listener only while linking is set, and a true answer calls stopSearch. stopSearch clears
 * linking, drops the searcher and flags the watchdog, so the next startSearch gets a fresh one.
 * enable and disable only toggle the connecting flag in DeviceCallbackManager.
 */
package com.bradavan.dtcloud.device.link;

import android.content.Context;

import com.bradavan.dtcloud.device.DeviceCallbackManager;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.scan.DeviceSearchListener;
import com.bradavan.dtcloud.device.scan.DeviceSearcher;
import com.bradavan.dtcloud.util.AppLog;

public abstract class LinkManipulator implements DeviceConnectCallback {

	/**
	 * 启动配置
	 */
	public abstract void startLink(Context context, String ssid, String password, String appKey, String deviceType);

	private DeviceSearcher searcher;

	private volatile boolean linking = false;
	public LinkListener listener;
	private SearchTimeoutThread timeoutThread;

	public void enable() {
		DeviceCallbackManager.setConnectingDevice(true);
	}

	public void disable() {
		DeviceCallbackManager.setConnectingDevice(false);
	}

	public void setListener(LinkListener listener) {
		this.listener = listener;
	}


	/**
	 * 开始设备搜索
	 */
	public synchronized void startSearch() {
		if (searcher != null) {
			searcher.stopSearch();
		}
		searcher = new DeviceSearcher("100");
		searcher.setCallback(new DeviceSearchListener() {
			@Override
			public void onDeviceFound(DeviceInfo deviceBasicInfo) {
				if (linking) {
					// 如果已经注册了该设备，需要停止设备搜索
					boolean connected = false;
					if (listener != null) {
						connected = listener.onDeviceFound(deviceBasicInfo);
					}
					if (connected) {
						stopSearch();
					}
				}
			}
		});

		// The watchdog is created only when none exists; stopSearch nulls it, so each new search
		// gets a full 45-second window.
		if (timeoutThread == null) {
			timeoutThread = new SearchTimeoutThread();
			timeoutThread.start();
		}
		linking = true;
		searcher.startSearch();
	}

	/**
	 * 终止设备搜索
	 */
	public synchronized void stopSearch() {
		linking = false;

		if (searcher != null) {
			searcher.stopSearch();
			searcher = null;
		}

		if (timeoutThread != null) {
			timeoutThread.stopped = true;
			timeoutThread = null;
		}
	}

	/**
	 * 设备搜索超时线程
	 */
	class SearchTimeoutThread extends Thread {
		public volatile boolean stopped = false;
		public int timeoutMs   = 45000;        // 45000ms

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			long totalTime = 0;
			try {
				while (totalTime < timeoutMs) {
					if (stopped) {
						return;
					}
					// Stop is polled every 2 s, so with 45000 ms the loop ends after the 23rd
					// sleep, about 46 s in; an interrupt falls through to the timeout report
					// below.
					Thread.sleep(2000);
					totalTime = System.currentTimeMillis() - startTime;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (stopped) {
				return;
			}

			AppLog.print("LinkManipulator", "search time out");
			// Rechecking linking skips the report if the search ended after the last poll.
			if (linking) {
				if (listener != null) {
					listener.onTimeout();
				}
				stopSearch();
			}
		}
	}

}
