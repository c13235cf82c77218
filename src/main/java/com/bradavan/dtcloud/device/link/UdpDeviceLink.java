/*
 * Broadcasts a fixed discovery packet and listens for device replies on one UDP socket. The
 * constructor builds the packet once and opens the socket: a 13-byte header, then the UTF-8
 * payload "cmd$2&user$" followed by the given user. start launches two threads. A sender
 * rebroadcasts those bytes to port 8090 every 2 s. A receiver parses each reply into a DeviceInfo,
 * reports it to PacketDispatcher and forwards non-null results to the callback. stop flags both
 * threads, closes the socket and nulls all three, so an instance cannot be restarted.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.device.packet.UdpReceivePacket;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.LogBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpDeviceLink {
    private final String logTag = UdpDeviceLink.class.getSimpleName();
    private final String broadcastAddress = "255.255.255.255";
    private final int controlPort = 8090;
    private final int sendIntervalMs = 2000;              // 2000ms
    /**
     * Added to the payload byte count to form the length field.
     */
    private final int headerLength = 13;                  // Packet Header Length

    private short command = 0x0001;                       // Send Command
    private String user = "cmd$2&user$";                  // Payload
    private int version = 1;                              // Version
    /**
     * Written as 0 and never changed in this class, so every broadcast carries identical bytes.
     */
    private int sequence = 0;

    private InetAddress broadcastAddr;
    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private DatagramSocket socket;
    private ByteArrayOutputStream packetBuffer;
    private DataOutputStream packetOutput;

    private DeviceConnectCallback callback;

    class SendThread extends Thread {
        private volatile boolean stopped = false;

        public SendThread() {
            setName("DeviceConnect-SendThread");
        }

        public void cancel() {
            stopped = true;
        }

        @Override
        public void run() {
            // The packet bytes are taken once here, so the packet must be fully built before
            // start.
            byte[] b1 = packetBuffer.toByteArray();
            while (!stopped) {
                try {
                    DatagramPacket packet = new DatagramPacket(b1, b1.length, broadcastAddr, controlPort);
                    socket.send(packet);
                    AppLog.print(logTag, "Send Packet OK, data length is " + b1.length);

                    // The stop flag is seen only after this sleep, so the sender can outlive stop
                    // by up to 2 s.
                    Thread.sleep(sendIntervalMs);
                } catch (Exception e) {
                    AppLog.print(logTag, "Send Packet Error ");
                }
            }
        }
    }

    class ReceiveThread extends Thread {
        private volatile boolean stopped = false;

        public void cancel() {
            stopped = true;
        }

        public ReceiveThread() {
            setName("DeviceConnect-ReceiveThread");
        }

        @Override
        public void run() {
            DatagramPacket inPacket = null;
            while (!stopped) {
                try {
                    // A fresh 1024-byte buffer on each pass; the socket truncates longer datagrams
                    // to this size.
                    byte[] dataBuffer = new byte[1024];
                    inPacket = new DatagramPacket(dataBuffer, dataBuffer.length);

                    // Blocks until a datagram arrives. Closing the socket in stop makes this
                    // throw; the catch logs it, and the loop then sees stopped and exits.
                    socket.receive(inPacket);
                    if (stopped) {
                        // 释放
                        break;
                    }

                    LogBuffer logTrackingObject = new LogBuffer(logTag);

                    // Trims to the received length so the parser never sees leftover buffer bytes.
                    byte[] data = Arrays.copyOf(inPacket.getData(), inPacket.getLength());

                    UdpReceivePacket receivePacket = new UdpReceivePacket(data, logTrackingObject);
                    receivePacket.parse();

                    DeviceInfo deviceBasicInfo = receivePacket.parseDeviceInfo(receivePacket.body);
                    PacketDispatcher.getInstance().reportDeviceInfo(deviceBasicInfo);
                    if (deviceBasicInfo != null && callback != null) {
                        callback.onDeviceConnected(deviceBasicInfo);
                    }

                    logTrackingObject.flush();
                } catch (Throwable e) {
                    // inPacket is null only if the first pass fails before assignment. Otherwise
                    // the whole 1024-byte buffer is dumped as hex, including bytes past the
                    // received length.
                    if (inPacket == null || inPacket.getData() == null) {
                        AppLog.print(logTag, "DeviceConnect Packet Reciver data is null, Error : " + e.toString());
                    } else {
                        byte[] data = inPacket.getData();
                        String dataHex = ByteUtils.toHex(data);
                        AppLog.print(logTag, "DeviceConnect Packet Reciver data is " + dataHex + ", Error : " + e.toString());
                    }
                }
            }
        }
    }


    /**
     * Any failure here is only logged. If it happens before the threads are created, they stay
     * null and start has nothing to run. The user is appended to the payload prefix before the
     * packet is built because the length and checksum depend on it.
     */
    public UdpDeviceLink(String user) {
        try {
            this.user = this.user + user;
            packetBuffer = new ByteArrayOutputStream();
            packetOutput = new DataOutputStream(packetBuffer);

            broadcastAddr = InetAddress.getByName(broadcastAddress);
            initPacket();

            socket = new DatagramSocket();
            receiveThread = new ReceiveThread();
            sendThread = new SendThread();
        } catch (Exception e) {
            AppLog.print(logTag, "Init Error");
        }
    }

    private void initPacket() {
        try {
            writeHeader();
            writeBody();
        } catch (Exception e) {
            AppLog.print(logTag, "Init PacketData Error");
        }
    }

    /**
     * Field order is the wire order: command, version, length, checksum, sequence, followed by the
     * body from writeBody.
     */
    private void writeHeader() throws IOException {
        writeCommand();
        writeVersion();
        writeLength();
        writeChecksum();
        writeSequence();
    }

    private void writeBody() throws IOException {
        byte[] data = user.getBytes("utf-8");
        packetOutput.write(data);
    }

    private void writeCommand() throws IOException {
        byte[] data = ByteUtils.shortToBytes(command);
        packetOutput.write(data);
    }

    /**
     * The length counts header plus UTF-8 payload: for user "abc", the payload "cmd$2&user$abc" is
     * 14 bytes, giving 14 + 13 = 27.
     */
    private void writeLength() throws IOException {
        byte[] data = user.getBytes("utf-8");
        int len = data.length + headerLength;
        byte[] bytes = ByteUtils.intToBytes(len);
        packetOutput.write(bytes);
    }

    private void writeVersion() throws IOException {
        packetOutput.writeByte(version);
    }

    private void writeSequence() throws IOException {
        byte[] bytes = ByteUtils.intToBytes(sequence);
        packetOutput.write(bytes);
    }

    /**
     * Keeps the first two bytes of the payload's hex digest, decoded back to bytes; if the digest
     * decodes to fewer, the rest stay zero.
     */
    private void writeChecksum() throws IOException {
        String digest = ByteUtils.digest(user, "utf-8");
        byte[] b1 = ByteUtils.hexToBytes(digest);

        byte[] bytes = new byte[2];
        for(int i=0; i<b1.length; i++) {
            if(i >= 2) {
                break;
            }
            bytes[i] = b1[i];
        }

        packetOutput.write(bytes);
    }

    public void setCallback(DeviceConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * Each thread can be started once; a second call makes Thread.start throw, which is caught and
     * printed. After stop both fields are null, so this does nothing.
     */
    public void start() {
        if(sendThread != null) {
            try {
                sendThread.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if(receiveThread != null) {
            try {
                receiveThread.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancelling before closing lets the receiver, woken by the close, exit instead of waiting on
     * the socket again.
     */
    public void stop() {
        if(receiveThread != null) {
            receiveThread.cancel();
        }
        if(sendThread != null) {
            sendThread.cancel();
        }
        if(socket != null) {
            socket.close();
        }
        receiveThread = null;
        sendThread = null;
        socket = null;
    }
}
