package com.bradavan.dtcloud.device.scan;

import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.LogBuffer;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class DeviceScanner {

	private final String logTag = DeviceScanner.class.getSimpleName();

	// ---------------------------udp scan-------------------------------------
	private final String broadcastAddress = "255.255.255.255";
	/**
	 * Devices are addressed on this port; replies are read from the socket's own local port,
	 * chosen by the system.
	 */
	private final int devicePort = 8090;
	private final int sendIntervalMs = 5 * 1000;
	
	/**
	 * Bytes before the body; the length field adds the UTF-8 body size, so "cmd$1" gives 13 + 5 =
	 * 18.
	 */
	private final int headerLength = 13;
	
	private short cmdType = 0x05;
	private String commandBody = "cmd$1";
	private int version = 0x01;
	private int sequenceNumber = 0;
	
	private InetAddress broadcastAddr;
	private DatagramSocket socket;
	private ScanSendThread sendThread;
	private ScanReceiveThread receiveThread;
	
	private ByteArrayOutputStream packetBuffer;
	private DataOutputStream packetWriter;

	public DeviceScanner() {
		try {
			this.packetBuffer = new ByteArrayOutputStream();
			this.packetWriter = new DataOutputStream(packetBuffer);
			
			this.broadcastAddr = InetAddress.getByName(broadcastAddress);

			this.socket = new DatagramSocket();
			this.socket.setBroadcast(true);

			this.receiveThread = new ScanReceiveThread();
			this.sendThread = new ScanSendThread();
		} catch (Exception e) {
			// A failure here leaves later fields null; startScan then skips any thread that was
			// not created.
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
	
	/**
	 * Fields are written in wire order; the length field is computed from the body size before the
	 * body itself is written.
	 */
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
		this.packetWriter.writeByte(version);//版本
	}
	
	private void writeSequence() throws IOException {
		byte[] buffer = ByteUtils.intToBytes(sequenceNumber);
		this.packetWriter.write(buffer);
	}
	
	/**
	 * The checksum covers only the body; its first two bytes are kept, and a shorter result leaves
	 * the rest zero, so a one-byte sum s is sent as s, 0.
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
	 * Thread.start on a started thread throws; the catches keep a repeated startScan from failing
	 * the caller, and after stopScan both threads are null so nothing starts.
	 */
	public void startScan() {
		synchronized (this){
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
	}

	/**
	 * Closing the socket is what frees a receive thread blocked in receive; the flags alone would
	 * leave it waiting for a datagram.
	 */
	public void stopScan() {
		synchronized (this){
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
	}

	// ------------------thread--------------------
	// send thread
	class ScanSendThread extends Thread {

		private volatile boolean stopRequested = false;

		public ScanSendThread() {
			setName("DeviceScan-SendThread");
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			AppLog.log(logTag, this.hashCode() + " DeviceScan Send Start; broadAddress is " + (broadcastAddr == null ? "" : broadcastAddr.toString()));
			
			byte [] b1 = null;
			String ip = null;
			// The packet is built once per run into the buffer, and the same bytes, with sequence
			// 0, are resent every time.
			buildPacketData();
			b1 = packetBuffer.toByteArray();

			while (this.stopRequested == false) {
				try {
					DatagramPacket packet = new DatagramPacket(b1, b1.length, broadcastAddr, devicePort);
					socket.send(packet);
					
					AppLog.log(logTag, this.hashCode() + " DeviceScan Send Packet OK, body is " + commandBody + ", length is " + b1.length);
					
					Thread.sleep(sendIntervalMs);
				} catch (Throwable e) {
					// The thread still waits the interval after an error, so a lasting failure
					// retries every 5 seconds instead of looping at once.
					AppLog.log(logTag, this.hashCode() + " DeviceScan Send Packet Error: " + e.toString());
					try {
						Thread.sleep(sendIntervalMs);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
			}
			AppLog.log(logTag, this.hashCode() + " DeviceScan Send Stop");
		}
	}

	// receive thread
	class ScanReceiveThread extends Thread {

		private volatile boolean stopRequested = false;

		public ScanReceiveThread() {
			setName("DeviceScan-ReceiveThread");
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			AppLog.log(logTag, this.hashCode() + " DeviceScan Receive Start");

			while (this.stopRequested == false) {
				try {
					DatagramPacket inPacket = new DatagramPacket(new byte[1024], 1024);
					// Blocks until a datagram arrives or the socket closes; a close throws, is
					// logged, and the loop then exits on the flag.
					socket.receive(inPacket);
					
					// A datagram that lands after stopScan is dropped unparsed.
					if (this.stopRequested) break;
					
					LogBuffer logTrackingObject = new LogBuffer(logTag);
					// Only the received bytes are passed on; a datagram over 1024 bytes arrives
					// truncated to 1024.
					byte[] data = Arrays.copyOf(inPacket.getData(), inPacket.getLength());
					
					PacketDispatcher.getInstance().dispatchUdpDeviceInfo(data, logTrackingObject);
					logTrackingObject.flush();

				} catch (Throwable e) {
					AppLog.log(logTag, this.hashCode() + " DeviceScan Receive Packet Error : " + e.toString());
				}
			}
			AppLog.log(logTag, this.hashCode() + " DeviceScan Receive Stop");
		}
	}
	// ------------------thread--------------------
}
