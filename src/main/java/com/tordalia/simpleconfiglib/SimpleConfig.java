/*
 * Drives Wi-Fi provisioning of devices in three parts. First it scans for access points whose SSID
 * starts with "@RSC" and that the native library accepts, records up to eight of them in the
 * static ConfigData tables and posts their names to the handler. Then it sends credentials to a
 * device through the native SendConfigSoftAP call. Last, a receive thread parses UDP responses,
 * stores one acknowledgement per device MAC and answers each with an ACK packet. The caller, scan
 * and receive threads share state through plain boolean flags and ConfigData. sendConfig or reset
 * must create wifi before any wifi-backed method runs, and the handler must be set before scanning
 * or receiving.
 */
package com.tordalia.simpleconfiglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SimpleConfig {
	static 	{
		// Runs once when the class is first initialized, so the native library is loaded before
		// any SCJNI method is called.
		System.loadLibrary("simpleconfiglib");
	}
	
	/**
	 * Used both by registerScanReceiver in startConfig and as the filter argument handed to
	 * countScanDevices.
	 */
	private IntentFilter scanFilter = new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	/**
	 * Stays null until sendConfig or resetNative creates it, so registerWifiReceiver, startScan,
	 * getScanResults, getWifiState and startConfig depend on one of those having run first.
	 */
	private WifiHelper wifi = null;
	
	private SCJNI nativeLib = new SCJNI();
	/**
	 * Both parameter objects are reused across calls, and their fields are overwritten before each
	 * native call: configParams in sendConfig and ssidParams in isValidSsid.
	 */
	private SCJNI.ConfigParams configParams = nativeLib.new ConfigParams();
	private SCJNI.SsidParams ssidParams = nativeLib.new SsidParams();
	
	private Thread recvThread;
	private Thread scanThread;

	/**
	 * The caller, scan and receive threads all read and write these flags. Setting scanning or
	 * recvRunning to false ends the matching loop at its next check.
	 */
	private boolean configAcked = false;
	private boolean sending = false;
	private boolean paused = false;
	private boolean recvRunning = false;
	private boolean scanning = false;
	/**
	 * An empty string means no successful send. sendConfig sets this to the soft AP BSSID only
	 * when the native send returns 1.
	 */
	private String connectedBssid = "";
	/**
	 * Holds accepted scan results in the order they were found. It grows in step with the
	 * scanBuffer table, getFirstScanResult reads index 0, and removeOldConfigs matches saved
	 * networks against it.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();

	/**
	 * Receives what codes 240 (comma-separated SSID list), 0 (one new device acknowledged), 6
	 * (acknowledged count reached cfgCount) and 1 to 4 (other response types).
	 */
	public Handler handler;
	public static int configTimeoutMs = 120000;
	public static int retryIntervalMs = 30000;
	public static byte wifiState = 0;	
	public static int sendMode = 0;
	public static int configCount = 0;
	public static byte protocolVersion = 1;

	/**
	 * All four methods below delegate directly to wifi and need it to be non-null.
	 */
	public void registerWifiReceiver(Context context) {
		wifi.registerReceiver(context);
	}
	
	public void startScan() {
		wifi.startScan();
	}
	
	public List<ScanResult> getScanResults() {
		return wifi.getScanResults();
	}
	
	public String getWifiState() {
		return wifi.getWifiState();
	}
	/**
	 * start configuration 
	 * @param cfgNum		: number of devices to configure
	 * @param ip_by_homeAP	: is assigning IP address below by Home Ap automatically or not
	 * @return
	 */
	public int startConfig(int cfgNum ,int ip_by_homeAP) {
		// Always returns 1, because that is the only value initConfigTables returns, and the scan
		// itself is still running in the background.
		int ret = -1;
		connectedBssid = "";
		if (scanResults != null) {
			scanResults.clear();
		} else {
			scanResults = new ArrayList<ScanResult>();
			scanResults.clear();
		}
		Log.d("SCLibrary", "ip_by_homeAP:"+ip_by_homeAP);
		nativeLib.PrepareConfigSoftAP(cfgNum,ip_by_homeAP);
		// The receiver is registered before the scan thread starts, so results from its first scan
		// request can be picked up.
		wifi.registerScanReceiver(scanFilter);
		ret = initConfigTables(cfgNum);
		return ret;
	}
	
	/**
	 * Initialize configuration table and start to scan for new devices. 
	 * @param cfgNum : number of devices to configure
	 * @return
	 */
	private int initConfigTables(int cfgNum) {
		// A count of 0 makes collectDevices refill the tables from slot 0 and makes isNewBssid
		// treat every BSSID as new.
		ConfigData.cfgCount = cfgNum;
		ConfigData.scanBuffer.cfgNum = cfgNum;
		ConfigData.scanBuffer.count = 0;
		
		// clear ssid table
		for(int i=0; i<8; i++) {
			ConfigData.scanBuffer.ssids[i] = "";
		}
		// clear bssid table
		for(int i=0; i<8; i++) {
			ConfigData.scanBuffer.bssids[i] = "";
		}

		// The scan thread runs with a 30-second limit, and this method returns without waiting for
		// any result.
		startScanThread(30);
		return 1;
	}
	
	public void stopScan() {
		// The interrupt only wakes a sleeping scan thread. Its InterruptedException is caught and
		// printed, so the loop actually ends when it next reads the cleared flag.
		scanning = false;
		if (scanThread != null)
			scanThread.interrupt();
	}
	/**
	 * start scan thread (wait scan event) 
	 * @param timeout_sec 
	 */
	private void startScanThread(final int timeout_sec) {		
		scanThread = new Thread(new Runnable() {
			public void run() {
				List mScanResults = null;
				/* first time , check already got scan results */
				int DUTnum=0 ,retry=0 ;
				// The first pass uses results the system already holds. If a device is found,
				// collectDevices calls stopScan, which clears scanning and skips the loop below.
				scanning = true;				
				mScanResults = getScanResults();
				if (mScanResults != null) {
					DUTnum = collectDevices(mScanResults);
				}
				//not found yet 
				if (scanning && DUTnum==0) {
					// Each round requests a scan, waits 2 s, then polls every 500 ms. retry is
					// never reset, so the first round polls up to five times and each later round
					// polls once.
					Long startTime = System.currentTimeMillis();
					do {
					    Log.i("SCLibrary", "WifiStartScan");
					    startScan();
					    try {
							Thread.sleep(2000);//sleep for 2s for scan result
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					    do{				//retry 4times ,sleep 500ms every time if DTU number was 0
					    	try {
					    		Thread.sleep(500);
					    	} catch (InterruptedException e) {
					    		e.printStackTrace();
					    	}
					    	// The empty receiver and the filter have no effect, because
					    	// countScanDevices ignores both and simply reads the current results.
					    	DUTnum = countScanDevices(new BroadcastReceiver(){
							@Override
							public void onReceive(Context context, Intent intent) {
							}}, scanFilter);
					    }while(retry++<4 && DUTnum==0);
					    Long nowTime = System.currentTimeMillis();
						Long spentTime;
						// When the clock appears to go backwards, the difference is computed as a
						// wrap around Long.MAX_VALUE instead of going negative.
						if (nowTime >= startTime) {
							spentTime = nowTime - startTime;
						} else {
							spentTime = Long.MAX_VALUE - startTime + nowTime;
						}
						// With timeout_sec 30 the limit is 30000 ms. It is checked only after a
						// full round, so the run can overrun it by roughly one 2.5-second round.
						if (spentTime > timeout_sec*1000) {
							scanning = false;
							break;
						}
					} while (scanning);
				}
				// Runs on every exit path, so scanning always ends false and the thread interrupts
				// itself just before finishing.
				stopScan();
			}
			/**
			 * check DTU number after start scan
			 * @param broadcastReceiver
			 * @param scanfilter
			 * @return number of device want to search.
			 */
			private int countScanDevices(BroadcastReceiver broadcastReceiver, IntentFilter scanfilter) {
				int DUTnum=0;
				List mScanResults = null;
				mScanResults = getScanResults();
				if (mScanResults != null) {
					DUTnum = collectDevices(mScanResults);
				}
				return DUTnum;
			}
		});
		scanThread.start();
	}
	/**
	 * Transform channel number from wireless frequency
	 * @param freq	: wireless frequency
	 * @return
	 */
	int channelFromFreq(int freq) {
		// In the 2.4 GHz band, 2437 gives (2437-2407)/5 = 6, and 2484 is special-cased to 14.
		// Above that band, 5180 gives 5180/5-1000 = 36. The result is only logged.
		int i = 0;
		if (freq == 2484)
			i = 14;
		else if (freq < 2484)
			i = (freq - 2407) / 5;
		else
			i = freq / 5 - 1000;
		return i;
	}

	
	/**
	 * Collect devices of scan results
	 * tell notifySsidList()  to pop-up DTU SSID list, if found Valid device 
	 * and stop scanning.
	 * @param mScanResults
	 */
	protected int collectDevices(List<ScanResult> mScanResults) {

		ScanResult mScanResult = null;
		boolean isVaildSSID = false;
		boolean isDifferentMac = false;
		int DUT_num = 0;
		int channel = 0;
		
		Log.i("SCLibrary", "ScanResults.size : " + mScanResults.size());
		// An entry is taken only if isValidSsid accepts its SSID and its BSSID is not already in
		// the table. Once eight slots are full, further matches are dropped silently.
		for (int num = 0; num < mScanResults.size(); num++) {
			mScanResult = (ScanResult) mScanResults.get(num);
			if (mScanResult == null) {
				continue;
			}
			isVaildSSID = isValidSsid(mScanResult);
			isDifferentMac = isNewBssid(mScanResult);

			if (isVaildSSID && isDifferentMac) {
				if (ConfigData.scanBuffer.count < 8) {
					channel = channelFromFreq(mScanResult.frequency);
					// DUT_num serves here only as the slot index. The method returns
					// scanBuffer.count, which counts everything stored since initConfigTables, not
					// just this call.
					DUT_num = ConfigData.scanBuffer.count;
					ConfigData.scanBuffer.ssids[DUT_num] = mScanResult.SSID;
					ConfigData.scanBuffer.bssids[DUT_num] = mScanResult.BSSID;
					ConfigData.scanBuffer.count ++;
					Log.w("SCLibrary", "Add " + mScanResult.SSID +" "+"channel("+channel+")");
					scanResults.add(mScanResult);
				}
			}
		}
		// notify device list
		if (ConfigData.scanBuffer.count >= 1) {
			notifySsidList();
			stopScan();
		}
		return ConfigData.scanBuffer.count;
	}
	/**
	 * Send the found SSIDs, comma separated, to the handler.
	 */
	private void notifySsidList() {
		String s_SSID="";
		String tmp ="";
		//- notify DeviceLists.
		for (int scanIndex=0;scanIndex< ConfigData.scanBuffer.count;scanIndex++) {
			if (ConfigData.scanBuffer.ssids[scanIndex].length()>0) {
				tmp = ConfigData.scanBuffer.ssids[scanIndex];
				 s_SSID += tmp;
				if (scanIndex!= ConfigData.scanBuffer.count-1)
					s_SSID += ",";
			}
		}
		if (s_SSID.length() == 0)
			s_SSID = "ERROR";
		
		Message msg = Message.obtain();
		msg = Message.obtain();
		msg.obj = s_SSID ;
		msg.what = 240;
		// The handler must be non-null here, because this runs on the scan thread.
		handler.sendMessage(msg);
	}
	/**
	 * check scan new BSSID
	 * @param mScanResult
	 * @return
	 */
	private boolean isNewBssid(ScanResult mScanResult) {
		// deal with multiple AP with same SSID name
		boolean isTheSame = false; 
		int scanIndex = 0;
		// Compares exactly and case-sensitively, and only against the first count slots, so stale
		// entries past count are ignored.
		for(scanIndex = 0; scanIndex < ConfigData.scanBuffer.count; scanIndex++) {
			if (mScanResult.BSSID.equals(ConfigData.scanBuffer.bssids[scanIndex])) {
				isTheSame = true;
				break;
			}			
		}
		if (isTheSame) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * check scan's Valid device
	 * @param mScanResult
	 * @return
	 */
	protected boolean isValidSsid(ScanResult mScanResult) {
		int  ret =-1;
		byte[] bytes = null;
		// Only SSIDs beginning "@RSC" reach the native check, and only a native return of 1
		// accepts them. SSIDs beginning "RSC" are merely logged, and everything else is rejected.
		if (mScanResult.SSID.indexOf("@RSC") == 0) {
			Log.d("SCLibrary","checkVaildScanSSID  " + mScanResult.SSID + "  len:" + mScanResult.SSID.length());
				try {
					// The native side receives the UTF-8 bytes with their length cast to a byte.
					bytes = mScanResult.SSID.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ssidParams.ssid = bytes;
				ssidParams.ssidLen = (byte) bytes.length;
				ret = nativeLib.isMySSID(ssidParams);//問JNI是否可以接受此SSID
				if (ret != 1) {
					Log.i("SCLibrary", mScanResult.SSID + " " + "isMySSID:" + ret);
				}
				if(ret==1) {
					return true;
				}
		} else if (mScanResult.SSID.indexOf("RSC") == 0) {
			Log.e("SCLibrary", "1 mScanResult.SSID: " + mScanResult.SSID);
		} else if (mScanResult.SSID.length()==0) {
			
		} else {
			
		}
	return  false;
	}
	/**
	 * Clearing scanning also stops the scan loop at its next check. Returns null when nothing was
	 * accepted.
	 */
	public ScanResult getFirstScanResult() {
		int num = 0;
		scanning = false;
		
		num = scanResults.size();
		if (num == 0) return null;
		return scanResults.get(0);
	}
	/**
	 * For each accepted scan result, removes at most one saved network: the first that matches it.
	 */
	private void removeOldConfigs() {
		int index = 0;
		int  i_conf =0;
		List list = null;
		WifiConfiguration wifiConfig = null;
		String s_SSID = "";
		ScanResult s_result = null;

		list = wifi.getConfiguredNetworks();
		if (list == null || scanResults == null) return ;

		for (index=0;index<scanResults.size();index++) {
			s_SSID = "";
			s_result = (ScanResult) scanResults.get(index);
			if (s_result == null) continue;
			for (i_conf=0;i_conf<list.size();i_conf++) {
				wifiConfig = (WifiConfiguration) list.get(i_conf);
				
				if (wifiConfig.SSID != null) {
					// A saved SSID wrapped in double quotes, such as "\"Home\"", is compared with
					// the quotes stripped, as "Home".
					if (wifiConfig.SSID.indexOf("\"") == 0) {
						s_SSID = wifiConfig.SSID.substring(1, wifiConfig.SSID.length()-1);
					} else {
						s_SSID=wifiConfig.SSID; 
					}
				}
				// A saved network pinned to a BSSID other than "any" matches by case-insensitive
				// BSSID, with its SSID either empty or equal. Any other saved network needs a
				// non-empty SSID equal to the scan result's.
				if ((wifiConfig.BSSID != null) && !wifiConfig.BSSID.equalsIgnoreCase("any")) {
					if (wifiConfig.BSSID.equalsIgnoreCase(s_result.BSSID)
							&& ((s_SSID.length()<=0) || s_SSID.equals(s_result.SSID))) break;
				} else {
					if ((s_SSID.length()>0) && s_SSID.equals(s_result.SSID)) break;
				}
				// Nulling wifiConfig here means it is non-null after the loop only when a break
				// found a match.
				wifiConfig = null;
			}
			if (wifiConfig != null) {
				s_SSID = wifiConfig.SSID;
				if (!wifi.removeNetwork(wifiConfig.networkId)) {
					Log.e("SCLibrary", "removeWifiConfig fail!!! " + s_SSID);
				}
			}
		}			
	}
	/**
	 * @param SSID
	 * @param pwd
	 * @param bssid
	 * @param user_pinCode
	 * @param DUTserverAddress
	 * @return
	 */
	public String sendConfig(String SSID, String pwd, String bssid, String user_pinCode ,int DUTserverAddress,String softAp_bssid) {
		// Returns softAp_bssid if the native send returned 1, and "" otherwise. SSID, pwd, bssid
		// and softAp_bssid must be non-null, because each is dereferenced.
		int i=0, ret=0;
		if (wifi == null) {
			wifi = new WifiHelper();
		}
		
		int recv_len=0;
		String recvData="", pin="";
		NetworkInterface networkInterface = null;
		
		// A null or empty PIN falls back to ConfigData.defaultPin.
		if (user_pinCode != null && user_pinCode.length() > 0) {
			pin = user_pinCode;
		} else {
			pin = ConfigData.defaultPin;
		}
		
		sending = true;
		Enumeration<NetworkInterface> networkInterfaces = null;
		String interfaceName = "";
		try {
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		// Keeps the display name of the last interface whose name starts with "wlan", falling back
		// to "wlan0". The loop also stops early if another thread clears sending.
		while (networkInterfaces != null && sending && networkInterfaces.hasMoreElements()) {
			networkInterface = networkInterfaces.nextElement();
			if (networkInterface != null) {
				if (networkInterface.getName().startsWith("wlan")) {
					interfaceName = networkInterface.getDisplayName();				    
					System.out.println("Interface: " + networkInterface.getDisplayName());
				}
			}
			
		}
		if (interfaceName.length()==0) {
			interfaceName = "wlan0";
		}
		//- setup AP port
		ConfigData.PortSettings.localPort = 18875;
		ConfigData.PortSettings.remotePort = 18875;
		wifi.openConfigSocket();
		// These strings are encoded with the platform default charset, unlike isValidSsid, and
		// each length is cast to a byte. If no MAC address is found, interfaceMac is empty with
		// length 0.
		configParams.ssid = SSID.getBytes();
		configParams.ssidLen = (byte) SSID.getBytes().length;
		configParams.password = pwd.getBytes();
		configParams.passwordLen = (byte) pwd.getBytes().length;
		configParams.pin = pin.getBytes();
		configParams.pinLen = (byte) pin.getBytes().length;
		configParams.bssid = bssid.getBytes();
		configParams.bssidLen = (byte) bssid.getBytes().length;
		configParams.softApBssid= softAp_bssid.getBytes();
		configParams.softApBssidLen= (byte) softAp_bssid.getBytes().length;
		configParams.interfaceMac= NetworkAddress.getMacAddress(interfaceName).getBytes();
		configParams.interfaceMacLen= (byte) NetworkAddress.getMacAddress(interfaceName).getBytes().length;
		configParams.wifiMode = 1;
		configParams.ackMode = 0;
		configParams.channel = 6;
		configParams.dhcpFlag= (byte) 1;
		configParams.encryptFlag= (byte) 1;
		configParams.retryCount= (byte) 16;
		
		configParams.retries = 4;

		connectedBssid = "";

		// stopConfig or stopConfigNow may have cleared sending while interfaces were being listed.
		// In that case the socket is closed and nothing is sent.
		if (!sending) {
			wifi.closeConfigSocket();
			return "";
		}

		Log.d("SCLibrary", "Send to " + NetworkAddress.ipToString(DUTserverAddress));
		ret = nativeLib.SendConfigSoftAP(configParams, DUTserverAddress);
		if (ret == 1) {
			connectedBssid = softAp_bssid ;
		}else{//sendConfigSoftAP failed
			// A failed send is not retried. The method waits 200 ms, then closes the socket and
			// returns "".
			Log.d("SCLibrary","SendConfigSoftAP FAIL > wait 200ms");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
		}

		wifi.closeConfigSocket();
		// Runs whether or not the send succeeded, removing saved networks that match the scanned
		// devices.
		removeOldConfigs();
		if (connectedBssid.length()==0) {
			return "";
		}
		return connectedBssid;
	}
	/**
	 * Set the source and destination ports 
	 * and initialize broadcast & unicast. 
	 */
  private void resetNative() {
	// Creates a fresh helper, then sets broadcast ports to 18864 and unicast ports to 8864, each
	// before its socket is opened.
	wifi = new WifiHelper();
	ConfigData.BroadcastSend.srcPort = 18864;
	ConfigData.BroadcastSend.dstPort = 18864;
	wifi.openBroadcastSocket();
	ConfigData.UnicastSend.srcPort = 8864;
	ConfigData.UnicastSend.dstPort = 8864;
	wifi.openUnicastSocket();
  }

  /**
   * Zeroes all 32 slots. ips and names become new arrays of nulls, so handleCfgAck treats every
   * slot as having no IP.
   */
  public void clearDeviceTable() {
		configAcked = false;
		ConfigData.AckBuffer.count = 0;
		Arrays.fill(ConfigData.AckBuffer.flags, (byte)0);
		for (int i=0; i<32; i++) {
			Arrays.fill(ConfigData.AckBuffer.macs[i], (byte)0);
			Arrays.fill(ConfigData.AckBuffer.ports[i], (byte)0);
			Arrays.fill(ConfigData.AckBuffer.ipBytes[i], (byte)0);
			Arrays.fill(ConfigData.AckBuffer.nameBytes[i], (byte)0);
		}
		ConfigData.AckBuffer.ips = new String[32];
		ConfigData.AckBuffer.names = new String[32];
  }

  /**
   * clear setting of config and re-bind socket.
   */
	public void reset() {
		// The order matters: sockets are opened before the receive thread starts, because that
		// thread immediately calls wifi.receiveUnicast.
		resetNative();
		clearDeviceTable();
		startRecvThread();
	}

	/**
	 * recvThread must already exist, so this needs reset or startRecvThread to have run first.
	 * Clearing recvRunning ends the receive loop after its current receive.
	 */
	public void stopConfig() {
		wifi.closeBroadcastSocket();
		wifi.closeUnicastSocket();
		sending = false;
		nativeLib.StopConfig();
		recvRunning = false;
		configAcked = false;
		recvThread.interrupt();
	}
	
	public void setPassword(String passwd) {
		// A null argument is ignored and the previous value is kept; setBssid does the same, but
		// logs first.
		if (passwd == null) return;
		ConfigData.password = passwd;
	}
	
	public void setBssid(String bssid) {
		if (bssid == null) {
			Log.e("SCLibrary", "BSSID is null\n");
			return;
		}
		ConfigData.bssid = bssid;
	}
	
	public void onIdle() {
	}
	
	/**
	 * Unlike stopConfig, leaves the sockets open and the receive thread running.
	 */
	public void stopConfigNow() {
		sending = false;
		nativeLib.StopConfig();
		configAcked = false;
	}
	
	/**
	 *Get wait time
	 * @param recv_buf
	 * @return
	 */
	public int getWaitTime(byte[] recv_buf) {
		// Reads a big-endian length from bytes 1 and 2, so 0x00,0x05 gives 5, and anything under 5
		// returns -1. Otherwise it starts at 8, adds 1 for each of mask bits 0 to 3 and 6 for bit
		// 4. For example, mask 0x13 gives 8+1+1+6 = 16, and the maximum is 18.
		int needWaitUI=20;
		int	count=8;
		int	length=0;
		int status=0;
		
		length = ((recv_buf[1] << 8) & 0xFF00) | (recv_buf[2] & 0xFF);
		if (length < 5) {
			Log.e("SCLibrary", "Received format error\n");
			return -1; 
		}

		status =(recv_buf[3]&0xFF);
		byte audioServiceMask = recv_buf[4];		
		if ((audioServiceMask&1) == 1) count++;
		if ((audioServiceMask&2) == 2) count++;
		if ((audioServiceMask&4) == 4) count++;
		if ((audioServiceMask&8) == 8) count++;
		if ((audioServiceMask&0x10) == 0x10) count+=6;

	needWaitUI = count;
       return needWaitUI;
	}
	
	/**
	 * Store a configuration success ACK of a device.
	 * @param recv_buf
	 * @return
	 */
	public int  handleCfgAck(byte[] recv_buf) {
		int cfgIndex=0;
		int	MacEqualCnt=0;
		int	length=0;
		

		// The length is capped at the bytes actually present after the 3-byte header. The layout
		// is MAC at 3-8, flag at 9, port at 10-11, IP at 12-15, name at 16-79 and enabled at 80.
		length =  ((recv_buf[1] << 8) & 0xFF00) | (recv_buf[2] & 0xFF);
		length = Math.min(length, recv_buf.length - 3);
		
		if (length < 13) {
			Log.e("SCLibrary", "Received format error\n");
			return -1; 
		}

		// When 32 devices are stored, the packet is rejected before any ACK reply is sent.
		if (ConfigData.AckBuffer.count >= 32) {
			Log.e("SCLibrary", "Receive buf is full\n");
			return -1;
		}
		if (ConfigData.AckBuffer.count > 0) {
			// On a MAC match, cfgIndex stops at that slot. Without a match it ends equal to count,
			// which is the slot a new device will fill.
			for(cfgIndex=0; cfgIndex<ConfigData.AckBuffer.count; cfgIndex++) {
				for(int i=0; i<6; i++) {
					if (recv_buf[3+i]== ConfigData.AckBuffer.macs[cfgIndex][i]) MacEqualCnt++;
				}
				if (MacEqualCnt==6) break;
				else MacEqualCnt = 0;
			}
		} 
		
		byte[] ip_buf = new byte[4];
		System.arraycopy(recv_buf, 12, ip_buf, 0, 4);
		String IPStr = String.format("%d.%d.%d.%d", ip_buf[0]&0xFF, ip_buf[1]&0xFF, ip_buf[2]&0xFF, ip_buf[3]&0xFF);
		// Only a known device whose stored IP differs from the packet's has its MAC and IP
		// rewritten. A new slot's IP is normally null, so this is skipped for new devices.
		if((ConfigData.AckBuffer.ips[cfgIndex]!=null) && (ConfigData.AckBuffer.ips[cfgIndex].length()>0) && !ConfigData.AckBuffer.ips[cfgIndex].equals(IPStr)) {
			System.arraycopy(recv_buf, 3, ConfigData.AckBuffer.macs[cfgIndex], 0, 6);					
			String MacStr = new String();
			for (int i=0; i<6; i++) {
				MacStr += String.format("%02x", ConfigData.AckBuffer.macs[cfgIndex][i]);						
				if (i<5) {
					MacStr += ":";
				}
			}					
			System.arraycopy(recv_buf, 12, ConfigData.AckBuffer.ipBytes[cfgIndex], 0, 4);
			ConfigData.AckBuffer.ips[cfgIndex] = String.format("%d.%d.%d.%d", ConfigData.AckBuffer.ipBytes[cfgIndex][0]&0xFF, ConfigData.AckBuffer.ipBytes[cfgIndex][1]&0xFF, ConfigData.AckBuffer.ipBytes[cfgIndex][2]&0xFF, ConfigData.AckBuffer.ipBytes[cfgIndex][3]&0xFF);					
			Log.i("SCLibrary", "Refresh IP: " + ConfigData.AckBuffer.ips[cfgIndex] + " of MAC: " + MacStr);
		}				
		// Every accepted packet gets an ACK reply, including a repeat from a known device, which
		// then returns 0 without being counted again.
		sendAckRequest(cfgIndex);
		if (MacEqualCnt == 6) {
			return 0;
		}
		System.arraycopy(recv_buf, 3, ConfigData.AckBuffer.macs[ConfigData.AckBuffer.count], 0, 6);					
		String MacStr = new String();
		for (int i=0; i<6; i++) {
			MacStr += String.format("%02x", ConfigData.AckBuffer.macs[ConfigData.AckBuffer.count][i]);						
			if (i<5) {
				MacStr += ":";
			}
		}					
		Log.i("SCLibrary", "Added MAC: " +  MacStr);
		// These first three checks always hold once length is at least 13. The name needs length
		// 77 (3+77 = 80 bytes) and the enabled byte needs 78.
		if (length >= 7) {
			ConfigData.AckBuffer.flags[ConfigData.AckBuffer.count] = recv_buf[9];
		}
		if (length >= 9) {
			System.arraycopy(recv_buf, 10, ConfigData.AckBuffer.ports[ConfigData.AckBuffer.count], 0, 2);
		}
		if (length >= 13) {
			System.arraycopy(recv_buf, 12, ConfigData.AckBuffer.ipBytes[ConfigData.AckBuffer.count], 0, 4);
			ConfigData.AckBuffer.ips[ConfigData.AckBuffer.count] = String.format("%d.%d.%d.%d", ConfigData.AckBuffer.ipBytes[ConfigData.AckBuffer.count][0]&0xFF, ConfigData.AckBuffer.ipBytes[ConfigData.AckBuffer.count][1]&0xFF, ConfigData.AckBuffer.ipBytes[ConfigData.AckBuffer.count][2]&0xFF, ConfigData.AckBuffer.ipBytes[ConfigData.AckBuffer.count][3]&0xFF);
			Log.i("SCLibrary", "IP: " + ConfigData.AckBuffer.ips[ConfigData.AckBuffer.count]);
		}
		if (length >= 77) {
			System.arraycopy(recv_buf, 16, ConfigData.AckBuffer.nameBytes[ConfigData.AckBuffer.count], 0, 64);
			String name = null;
			try {
					name = new String(ConfigData.AckBuffer.nameBytes[ConfigData.AckBuffer.count], "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
					Log.e("SCLibrary", "Get device's name error");
					e.printStackTrace();
			}
			// A name that is blank after trimming is stored as null.
			if (name.length() > 0) {
				ConfigData.AckBuffer.names[ConfigData.AckBuffer.count] = name;
			} else {
				ConfigData.AckBuffer.names[ConfigData.AckBuffer.count] = null;
			}
			Log.i("SCLibrary", "Name: " + ConfigData.AckBuffer.names[ConfigData.AckBuffer.count]);
		}
		if (length >= 78) {
			ConfigData.AckBuffer.enabled[ConfigData.AckBuffer.count] =(recv_buf[80] > 0);
		}				
		ConfigData.AckBuffer.count ++;				
		Message msg = Message.obtain();
		msg.obj = null;
		msg.what = 0;
		handler.sendMessage(msg);
		Log.d("SCLibrary","CfgSuccessACK: "+ConfigData.AckBuffer.count+"/"+ConfigData.cfgCount);
		// Code 6 is sent again for each further new device once count is at or past cfgCount.
		if(ConfigData.AckBuffer.count>=ConfigData.cfgCount) {
			Log.d("SCLibrary","CfgSuccessACKFinish");
			msg = Message.obtain();
			msg.obj = null;
			msg.what = 6;
			handler.sendMessage(msg);			
		}
		return 0;
	}
	/**
	 * send ACK command to device_ip and as broadcast 
	 * @param cfgIndex : index of list
	 */
	public void sendAckRequest(int cfgIndex) {		
		// Builds a 92-byte command in which byte 0 ends as 4, bytes 1 and 2 hold the big-endian
		// value 0x5A (90), and the rest is zero.
		byte[] CmdBuf = new byte[0x5C];
		Arrays.fill(CmdBuf, (byte)0);
		CmdBuf[0] += 0;
		CmdBuf[0] += 0;
		CmdBuf[0] += 4;
		CmdBuf[1] = 0;
		CmdBuf[2] = 0x5A;
		CmdBuf[3] = 0;
		if ((ConfigData.AckBuffer.ips[cfgIndex] != null) && (ConfigData.AckBuffer.ips[cfgIndex].length() > 0) && !ConfigData.AckBuffer.ips[cfgIndex].equals("0.0.0.0")) {
			ConfigData.UnicastSend.address = ConfigData.AckBuffer.ips[cfgIndex];
			ConfigData.UnicastSend.sendLen = CmdBuf.length;
			ConfigData.UnicastSend.sendBuf = CmdBuf;
			Log.d("SCLibrary", "UDP Unicast Send CFG ACK: " + ConfigData.UnicastSend.address);
			for(int i=0; i<2; i++) {
				wifi.sendUnicast();
			}
		}
		ConfigData.BroadcastSend.address = "255.255.255.255";
		ConfigData.BroadcastSend.sendLen = CmdBuf.length;
		ConfigData.BroadcastSend.sendBuf = CmdBuf;
		for(int i=0; i<2; i++) {
			wifi.sendBroadcast();
		}
	}

	/**
	 * Handle a received response packet.  
	 * @return
	 * 		-1 on a malformed packet, the result of handleCfgAck()
	 * 		for a configuration success ACK, else 0.
	 */
	private int parseAck() {
		Message msg = null;
		byte[] recv_buf ;
		int	ret=0, recv_len=0, needWaitUI=20;
		// Copies only recvLen bytes out of the shared receive buffer, so later receives cannot
		// change this packet.
		recv_len = ConfigData.UnicastSend.recvLen;
		recv_buf= new byte[recv_len];
		System.arraycopy(ConfigData.UnicastSend.recvBuf, 0, recv_buf, 0, recv_len);
		
		if (recv_len < 9) {
			Log.e("SCLibrary", "ACK too short\n");
			return -1;
		}
		
		byte flag = recv_buf[0];
		// Flag bits 7 and 6 must both be clear, and the response bit must compare equal to 32.
		if ((flag & (ConfigData.bit(7) | ConfigData.bit(6))) != 0) { 
			Log.e("SCLibrary", "ACK version not match\n");
			return -1;
		}

		if ((flag & (ConfigData.bit(5))) != 32) {
			Log.e("SCLibrary", "Not response ACK\n");
			return -1; 
		}
		msg = Message.obtain();

		// The low five bits select the type, so flag 0x23 gives 3 (wait time in arg1) and 0x20
		// gives 0 (configuration ACK). Types 5 to 31 send nothing and return 0.
		switch (flag & 0x1F){
		case 1:
			msg.obj = recv_buf;
			msg.what = 1;
			handler.sendMessage(msg);
			break;
		case 2:
			msg.obj = recv_buf;
			msg.what = 2;
			handler.sendMessage(msg);
			break;
		case 3:
			needWaitUI = getWaitTime(recv_buf);
			msg.arg1 = needWaitUI;
			msg.what = 3;
			handler.sendMessage(msg);
			break;
		case 4:
			msg.obj = recv_buf;
			msg.what = 4;
			handler.sendMessage(msg);
			break;
		case 0 :
			// A configuration ACK also ends sending, so a sendConfig still listing interfaces
			// stops early.
			sending = false;
			configAcked = true;
			ret = handleCfgAck(recv_buf);
			return ret;
		}
		return 0;
	}
	/**
	 * Start the thread that receives and parses responses.
	 */
	public void startRecvThread() {
		recvRunning = true;
		recvThread = new Thread(new Runnable() {
			public void run() {
				boolean ret = false;
				// An exception from receiveUnicast is printed and the loop carries on. An
				// exception while parsing ends the thread even though recvRunning stays true, and
				// parseAck's return value is ignored.
				while (recvRunning) {
					ret = false;
					try {
						ret = wifi.receiveUnicast();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (ret) {
						try {
							parseAck();				
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("SCLibrary", "Parse Result Error");
							break;
						}
					}
				}
			}
		});
		recvThread.start();
	}

  public static class NetworkAddress { 

        /**
         * Takes the lowest byte as the first octet, as the example at the send log shows.
         */
        private static String ipToString(int i) {
            return new StringBuilder()
                    .append(i & 0x00FF).append(".")
                    .append((i >> 8) & 0x00FF).append(".")
                    .append((i >> 16) & 0x00FF).append(".")
                    .append((i >> 24) & 0x00FF).toString();
        }

        /**
         * Returns the MAC of the first interface named interfaceName (case-insensitive), or of the
         * first interface of all when interfaceName is null, formatted as uppercase
         * colon-separated hex such as "AA:BB:CC:01:02:03". If that interface has no hardware
         * address the result is "" without trying others, and no match or any exception also gives
         * "".
         */
        public static String getMacAddress(final String interfaceName) {
			 try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) { 
					if (interfaceName != null) {
						if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
					}
					byte[] mac = intf.getHardwareAddress();
					if (mac==null) { 
						Log.e("SCLibrary", "mac==null");
						return "";
					}
					StringBuilder buf = new StringBuilder();
					for (int idx=0; idx<mac.length; idx++) 
						buf.append(String.format("%02X:", mac[idx])); 
					if (buf.length()>0)
						buf.deleteCharAt(buf.length()-1);
					return buf.toString();
				}
			} catch (Exception ex) { 
			}
			return "";
       }
    } 
	
}
