package com.bradavan.dtcloud.device.scan;

import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.LogBuffer;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class DeviceSearcher {

	private final String logTag = DeviceSearcher.class.getSimpleName();

	// ---------------------------udp scan-------------------------------------
	private final String broadcastAddress = "255.255.255.255";
	private final int devicePort = 8090;
	private final int sendIntervalMs = 2 * 1000;
	
	private final int headerLength = 13;
	
	private short cmdType = 0x08;
	private String commandBody = "cmd$3&user$";
	private int version = 0x01;
	private int sequenceNumber = 0;
	
	private InetAddress broadcastAddr;
	private DatagramSocket socket;
	private SearchSendThread sendThread;
	private SearchReceiveThread receiveThread;
	
	private ByteArrayOutputStream packetBuffer;
	private DataOutputStream packetWriter;

	private DeviceSearchListener searchCallback;

	public DeviceSearcher(String userName) {
		try {
			// User "abc" gives "cmd$3&user$abc", a 14-byte body and a length field of 27; a null
			// name appends the text "null".
			this.commandBody = this.commandBody + userName;
			
			this.packetBuffer = new ByteArrayOutputStream();
			this.packetWriter = new DataOutputStream(packetBuffer);
			
			this.broadcastAddr = InetAddress.getByName(broadcastAddress);
			
			// Built once here, so the packet already holds the user name before the socket and
			// threads exist.
			this.buildPacketData();

			this.socket = new DatagramSocket();
			
			this.receiveThread = new SearchReceiveThread();
			this.sendThread = new SearchSendThread();
		} catch (Exception e) {
			// Any failure leaves the remaining fields unset; startSearch skips a null thread.
			AppLog.log(logTag, "Init Error");
		}
	}

	private void buildPacketData() {
		try {
			this.writeHeaders();
			this.writeBody();
		} catch (Exception e) {
			AppLog.log(logTag, "Init PacketData Error");
		}
	}
	
	private void writeHeaders() throws IOException {
		this.writeCmdType();
		this.writeVersion();
		this.writeLength();
		this.writeChecksum();
		this.writeSequence();
	}
	
	private void writeBody() throws IOException {
		byte[] bodyBytes = commandBody.getBytes("utf-8");
		this.packetWriter.write(bodyBytes);
	}
	
	private void writeCmdType() throws IOException {
		this.packetWriter.write(ByteUtils.shortToBytes(cmdType));
	}
	
	private void writeLength() throws IOException {
		byte[] bodyBytes = commandBody.getBytes("utf-8");
		int totalLength = headerLength + bodyBytes.length;

		byte[] buffer = ByteUtils.intToBytes(totalLength);
		this.packetWriter.write(buffer);
	}

	private void writeVersion() throws IOException {
		this.packetWriter.writeByte(version);//版本号
	}
	
	private void writeSequence() throws IOException {
		byte[] buffer = ByteUtils.intToBytes(sequenceNumber);
		this.packetWriter.write(buffer);
	}
	
	/**
	 * The checksum covers the full body including the user name, keeping at most its first two
	 * bytes.
	 */
	private void writeChecksum() throws IOException {
		// 计算校验和
		String checksum = ByteUtils.checksumHex(commandBody, "utf-8");
		byte[] sumBytes = ByteUtils.hexToBytes(checksum);
		
		byte[] bytes = new byte[2];
		for (int i = 0; i < sumBytes.length; i++){
			if (i == 2) {
				break;
			}
			bytes[i] = sumBytes[i];
		}
		
		this.packetWriter.write(bytes);
	}
	
	/**
	 * Read for each received packet, so a listener set after startSearch hears only devices found
	 * from then on.
	 */
	public void setCallback(DeviceSearchListener callback) {
		this.searchCallback = callback;
	}

	/**
	 * A second call throws from Thread.start and is only printed; after stopSearch both threads
	 * are null and nothing starts.
	 */
	public void startSearch() {
		if (sendThread != null) {
			try{
				this.sendThread.start();
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (receiveThread != null) {
			try{
				this.receiveThread.start();
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closing the socket frees a receive thread blocked in receive; it then sees its stop flag and
	 * ends.
	 */
	public void stopSearch() {
		if (receiveThread != null) {
			this.receiveThread.requestStop();
		}
		if (sendThread != null) {
			this.sendThread.requestStop();
		}
		if (socket != null) {
			this.socket.close();
		}
		
		this.receiveThread = null;
		this.sendThread = null;
		this.socket = null;
	}

	// ------------------thread--------------------
	// send thread
	class SearchSendThread extends Thread {

		private volatile boolean stopRequested = false;

		public SearchSendThread() {
			setName("DeviceSearch-SendThread");
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			// The same bytes are sent every time; the sequence field stays 0.
			byte [] b1 = packetBuffer.toByteArray();
			while (this.stopRequested == false) {
				try {
					DatagramPacket packet = new DatagramPacket(b1, b1.length, broadcastAddr, devicePort);
					socket.send(packet);
					
					AppLog.log(logTag, "Send Packet OK, body is " + commandBody + ", data length is " + b1.length);
					
					Thread.sleep(sendIntervalMs);
				} catch (Exception e) {
					AppLog.log(logTag, "Send Packet Error ");
				}
			}
		}
	}

	// receive thread
	class SearchReceiveThread extends Thread {

		private volatile boolean stopRequested = false;

		public void requestStop() {
			this.stopRequested = true;
		}

		public SearchReceiveThread() {
			setName("DeviceSearch-ReceiveThread");
		}

		@Override
		public void run() {
			DatagramPacket inPacket = null;
			
			while (this.stopRequested == false) {
				try {
					inPacket = new DatagramPacket(new byte[1024], 1024);
					// Blocks until a reply or a socket close; the flag check after it drops a
					// datagram that lands after stopSearch.
					socket.receive(inPacket);
					
					if (this.stopRequested) break;
					
					LogBuffer logTrackingObject = new LogBuffer(logTag);
					byte[] data = Arrays.copyOf(inPacket.getData(), inPacket.getLength());
					
					// The received bytes are split into header and body, and the body is then read
					// into a DeviceInfo, which may be null.
					UdpReceivePacket receivePacket = new UdpReceivePacket(data,logTrackingObject);
					receivePacket.parse();

					DeviceInfo deviceBasicInfo = receivePacket.parseDeviceInfo(receivePacket.body);
					// The listener hears only parsed devices, and only once setCallback has run.
					if (deviceBasicInfo != null && searchCallback != null) {
						searchCallback.onDeviceFound(deviceBasicInfo);
					}
					logTrackingObject.flush();
					// The dispatcher gets the same DeviceInfo after the log buffer is flushed.
					PacketDispatcher.getInstance().reportDeviceInfoDirect(deviceBasicInfo);

				} catch (Throwable e) {
					// The error log holds the hex of the whole receive buffer, not only the
					// received length.
					if (inPacket != null && inPacket.getData() != null) {
						byte[] data = inPacket.getData();
						String dataHex = ByteUtils.bytesToHex(data);
						
						AppLog.log(logTag, "DeviceSearch Packet Reciver data is " + dataHex + ", Error : " + e.toString());
					}else {
						AppLog.log(logTag, "DeviceSearch Packet Reciver data is null, Error : " + e.toString());
					}
					
				}
			}
		}
	}
	// ------------------thread--------------------
}
