/*
 * Runs one network-pairing session for a device. startLink stores the Wi-Fi credentials and user
 * name, and enable packs them with the two domains into a request. enable then opens TCP to the
 * Wi-Fi gateway on port 18111 and sends that request six times, 3 seconds apart. A reply of type
 * 7807 carries the device MAC; the linker then subscribes to that device, starts a UDP search,
 * registers a message callback and acknowledges. The UDP callback or a 6812 message hands the
 * device to the listener, and a true answer ends the session through disable. A watcher thread
 * reports a timeout after 45 seconds, and the shared started flag is checked on the device-found,
 * broadcast and timeout paths.
 */
package com.bradavan.dtcloud.device.link;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.PacketEncoder;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.dispatch.DeviceResult;
import com.bradavan.dtcloud.device.dispatch.ParsedPacket;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class DeviceLinker extends LinkManipulator {

    private final String logTag = DeviceLinker.class.getSimpleName() + " ";
    /**
     * Created lazily by getInstance; with the private constructor this is the only DeviceLinker.
     */
    private static DeviceLinker instance = null;

    private String wifiSsid;
    private String wifiPassword;
    private String userName;

    /**
     * Set by enable and cleared by disable; the broadcast thread, both device-found paths and the
     * timeout watcher check it, so work arriving after disable is ignored.
     */
    private boolean started = false;

    private Context context = null;

    private GatewayConnector gatewayConnector;
    private UdpDeviceLink broadcastSearcher = null;

    private LinkTimeoutWatcher timeoutWatcher = null;
    /**
     * 45000 ms; the watcher compares elapsed time against it every 3 seconds, so the timeout fires
     * at the first check at or past this mark.
     */
    private final long timeoutMs = 45 * 1000;

    /**
     * A gateway reply is acted on only when its parsed type equals responseCode; ackCode is sent
     * back as an acknowledgement with an empty body.
     */
    private String requestCode = "7007";
    private String responseCode = "7807";
    private String ackCode = "7008";

    private int protocolVersion = 2;
    /**
     * Already hex text, so it is appended between the hex-encoded fields as is.
     */
    private String separator = "2F";

    private String mqttDomain = "api.devicecloud.example";

    private String otaDomain = "api.devicecloud.example";

    private byte[] requestBytes;

    private byte[] responseBytes;

    private DTIDeviceMessageCallback messageCallback;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner one stops two threads that both saw null from creating two linkers.
     */
    public static DeviceLinker getInstance() {
        if (instance == null) {
            synchronized (DeviceLinker.class) {
                if (instance == null) {
                    instance = new DeviceLinker();
                }
            }
        }
        return instance;
    }

    private DeviceLinker() {

    }


    /**
     * Only stores the inputs; enable reads them in buildRequest, so this must run first or
     * getBytes fails on a null field.
     */
    @Override
    public void startLink(Context ctx, String ssid, String password, String user, String deviceType) {
        this.context = ctx;
        this.userName = user;
        this.wifiSsid = ssid;
        this.wifiPassword = password;
    }

    public void setDomains(String mqttDomain, String otaDomain) {
        this.mqttDomain = mqttDomain;
        this.otaDomain = otaDomain;
    }

    private void buildRequest() {
        // The version is written as two decimal digits and later read as hex, so version 2 becomes
        // the byte 0x02.
        String hexBody = String.format("%02d", protocolVersion);
        hexBody += separator;
        // Each text field is converted with the default charset and hex-encoded; an ssid "ab"
        // becomes the hex of bytes 0x61 0x62.
        hexBody += ByteUtils.bytesToHex(this.wifiSsid.getBytes());
        hexBody += separator;
        hexBody += ByteUtils.bytesToHex(this.wifiPassword.getBytes());
        hexBody += separator;
        hexBody += ByteUtils.bytesToHex(this.userName.getBytes());
        hexBody += separator;
        hexBody += ByteUtils.bytesToHex(this.mqttDomain.getBytes());
        hexBody += separator;
        hexBody += ByteUtils.bytesToHex(this.otaDomain.getBytes());

        // Both packets are framed and wrapped here, so the gateway threads only write prepared
        // bytes.
        String reqMsg = PacketEncoder.buildEEPacket(this.requestCode, hexBody);
        byte[] reqBytes = ByteUtils.hexToBytes(reqMsg);
        requestBytes = PacketEncoder.wrapUserInfo(reqBytes);

        String respMsg = PacketEncoder.buildEEPacket(this.ackCode, "");
        byte[] respBytes = ByteUtils.hexToBytes(respMsg);
        responseBytes = PacketEncoder.wrapUserInfo(respBytes);
    }

    @Override
    public void enable() {
        // A second enable during a running session is ignored, so a session has one connector and
        // one watcher.
        if (started) {
            return;
        }
        started = true;

        // 创建 数据包
        buildRequest();

        // 连接网关，进行 设备连接
        gatewayConnector = new GatewayConnector();
        // Returns at once; connecting, sending and reading run on the connector's own threads.
        gatewayConnector.startConnect();

        //超时取消 连接
        if (timeoutWatcher == null) {
            // disable nulls the watcher, so each new session starts a fresh one.
            timeoutWatcher = new LinkTimeoutWatcher();
            timeoutWatcher.start();
        }
    }

    @Override
    public void disable() {
        // started is cleared before anything is torn down so late callbacks drop out; every step
        // is null-guarded, so a repeated call does nothing more.
        super.disable();
        started = false;

        if (null != this.gatewayConnector) {
            this.gatewayConnector.stop();
            this.gatewayConnector = null;
        }

        if (broadcastSearcher != null) {
            this.broadcastSearcher.stop();
            this.broadcastSearcher = null;
        }

        // The watcher is not interrupted; it sees cancelled at its next 3-second check and returns
        // without reporting a timeout.
        if (timeoutWatcher != null) {
            this.timeoutWatcher.cancelled = true;
            this.timeoutWatcher = null;
        }

        // Unregistered so messages from the paired device no longer reach connectDevice after the
        // session ends.
        if (messageCallback != null) {
            DeviceManager.unregisterDeviceMessageCallback(messageCallback);
            messageCallback = null;
        }

    }

    /**
     * stopApModeMatchingNetwork stops AP mode with stopSearch(): it ends the link as disable() does.
     */
    @Override
    public void stopSearch() {
        super.stopSearch();
        disable();
    }

    /**
     * The loop body runs at most once because of the break; it creates the UDP searcher on first
     * use and starts it only while started is set.
     */
    private void startBroadcast() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasDisconnected = false;
                    boolean flag = true;
                    while (flag && started) {
                        // An existing searcher is reused; disable stops and nulls it.
                        if (broadcastSearcher == null) {
                            broadcastSearcher = new UdpDeviceLink(userName);
                            broadcastSearcher.setCallback(DeviceLinker.this);
                        }
                        broadcastSearcher.start();
                        System.out.println(logTag + "broadcast start ");
                        break;
                    }
                } catch (Throwable e) {
                    System.out.println(logTag + "broadcast exception: " + e.toString());
                }
            }
        }).start();
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        System.out.println(logTag + "broadcast ret type =" + deviceBasicInfo.getType() + ", mac=" + deviceBasicInfo.getMac());
        if (started) {
            boolean connectFlag = false;
            if (listener != null) {
                connectFlag = listener.onDeviceFound(deviceBasicInfo);
            }
            if (connectFlag) {
                disable();
            }
        }
    }

    /**
     * Same decision as onDeviceConnected, for a device known only by the MAC and type taken from a
     * device message.
     */
    private void connectDevice(String deviceMac, String deviceType) {
        if (started) {
            boolean connectFlag = false;
            if (listener != null) {
                DeviceInfo deviceBasicInfo = new DeviceInfo();
                deviceBasicInfo.setMac(deviceMac);
                deviceBasicInfo.setType(deviceType);
                connectFlag = listener.onDeviceFound(deviceBasicInfo);
            }

            if (connectFlag) {
                disable();
            }
        }
    }

    /**
     * Holds the TCP session with the gateway: one thread connects and sends, another reads, and
     * both share the streams under this object's lock.
     */
    public class GatewayConnector {
        private String gatewayIp;
        private int gatewayPort = 18111;
        private int connectTimeoutMs = 5 * 1000;
        private Socket socket;
        private InetSocketAddress gatewayAddress;
        private InputStream inputStream;
        private DataOutputStream outputStream;

        private Thread connectThread;
        private Thread receiveThread;

        public void startConnect() {
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WifiManager wifi = ((WifiManager) DtCloudManager.getApplicationContex().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                        // Without DHCP info there is no gateway address, so the thread ends
                        // unconnected and only the watcher's timeout ends the session.
                        if (wifi == null || wifi.getDhcpInfo() == null) {
                            System.out.println(logTag + "wifi dhcp == null");
                            return;
                        }

                        gatewayIp = intToIp(wifi.getDhcpInfo().gateway);
                        System.out.println(logTag + "wifi gateway == " + gatewayIp);

                        gatewayAddress = new InetSocketAddress(gatewayIp, gatewayPort);
                        socket = new Socket();
                        socket.connect(gatewayAddress, connectTimeoutMs);

                        inputStream = socket.getInputStream();
                        outputStream = new DataOutputStream(socket.getOutputStream());

                        // Reading starts before the first send so a reply to any of the six
                        // requests is caught; sendHandshake then occupies this thread for about 18
                        // seconds.
                        startReceive();
                        sendHandshake();
                    } catch (Throwable e) {
                        System.out.println(logTag + "Exception connect : " + e.toString());
                        closeStreams();
                    }
                }
            });
            connectThread.start();
        }

        /**
         * The lowest byte is taken as the first octet: 0x0101A8C0 gives 192.168.1.1.
         */
        private String intToIp(int paramInt) {
            return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "." + (0xFF & paramInt >> 16) + "."
                    + (0xFF & paramInt >> 24);
        }

        /**
         * Interrupting the connect thread cuts its handshake sleep short, which lands in its
         * catch; closing the socket also frees a blocked read.
         */
        public void stop() {
            if (null != connectThread) {
                connectThread.interrupt();
                connectThread = null;
            }
            if (null != receiveThread) {
                receiveThread.interrupt();
                receiveThread = null;
            }
            closeStreams();
        }

        /**
         * Six sends, numbered 1 to 6, each followed by a 3-second pause, then the streams close; a
         * reply must come within about 18 seconds, since the closed socket ends the receive loop.
         */
        private void sendHandshake() {
            try {
                int number = 1;
                while (number < 7) {
                    // Locks the connector, the same monitor as closeStreams and the
                    // acknowledgement write, so a close cannot fall in the middle of a write.
                    synchronized (this) {
                        outputStream.write(requestBytes);
                        outputStream.flush();
                    }
                    // the request carries the Wi-Fi credentials, so only its size is logged
                    System.out.println(logTag + "Send number is " + number + ", Data length = " + requestBytes.length);
                    number += 1;
                    Thread.sleep(3000);
                }

                System.out.println(logTag + "Send number is " + number + ", finish");
                closeStreams();
            } catch (Throwable e) {
                System.out.println(logTag + "Exception send: " + e.toString());
                closeStreams();
            }
        }

        private void startReceive() {
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean flag = true;

                        while (flag) {
                            byte[] receiveBuffer = new byte[2048];
                            // Each read, up to 2048 bytes, is parsed as one packet; at end of
                            // stream read returns -1, copyOfRange throws, and the catch closes the
                            // streams.
                            int length = inputStream.read(receiveBuffer, 0, receiveBuffer.length);
                            byte[] receiveMsg = Arrays.copyOfRange(receiveBuffer, 0, length);
                            System.out.println(logTag + "Receive Data : " + ByteUtils.bytesToHex(receiveMsg));

                            ParsedPacket deviceInfoAndUartData = new ParsedPacket("", receiveMsg, 102);
                            deviceInfoAndUartData.parse();

                            System.out.println(logTag + "Receive Data msgType = " + deviceInfoAndUartData.msgTypeHex + ", msgBody = " + deviceInfoAndUartData.payloadHex);

                            // Only the reply type is acted on; any other message is logged and the
                            // loop reads again.
                            if (responseCode.equals(deviceInfoAndUartData.msgTypeHex)) {
                                String deviceMac = new String(deviceInfoAndUartData.payloadBytes);
                                // The subscription and message callback are set up before the
                                // acknowledgement goes out, so device messages that follow it
                                // already have a receiver.
                                waitForDeviceConnect(deviceMac);

                                synchronized (GatewayConnector.this) {
                                    outputStream.write(responseBytes);
                                    outputStream.flush();
                                }

                                Thread.sleep(5 * 1000);
                                flag = false;

                                stop();
                            }
                        }
                    } catch (Throwable e) {
                        System.out.println(logTag + "Exception receive: " + e.toString());
                        closeStreams();
                    }
                }
            });
            receiveThread.start();

        }

        private void waitForDeviceConnect(final String deviceMac) {
            System.out.println(logTag + "device connect wait: " + deviceMac);
            startBroadcast();

            DeviceManager.subscribeDevice(deviceMac);

            // Replaces any callback held in the field; disable unregisters only the one stored
            // here.
            messageCallback = new DTIDeviceMessageCallback() {

                @Override
                public void onMessageReceive(String mac, String msgType, byte[] msgBody) {
                    // Every message from this MAC marks the device in the state manager with k5
                    // set to 1, not only the 6812 message.
                    if (mac.equals(deviceMac)) {
                        System.out.println(logTag + "device connect ret, msgType = " + msgType);
                        DeviceResult receiveData = new DeviceResult();
                        receiveData.put("k1", mac);
                        receiveData.put("k5", "1");
                        DeviceStateManager.getInstance().onDeviceData(receiveData);

                        if ("6812".equals(msgType)) {
                            String body = new String(msgBody);
                            // The type is the fourth '/'-separated field: a body "a/b/c/T" passes
                            // type "T".
                            String[] items = body.split("/");
                            System.out.println(logTag + "device connect ret, body = " + body);
                            connectDevice(mac, items[3]);
                        }
                    }
                }
            };
            DeviceManager.registerDeviceMessageCallback(messageCallback);
        }

        private synchronized void closeStreams() {
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    class LinkTimeoutWatcher extends Thread {
        public boolean cancelled = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            try {
                long totalTime = 0;
                // Polls every 3 seconds instead of sleeping the full 45, so a cancel from disable
                // takes effect within one poll.
                do {
                    if (cancelled) return;

                    Thread.sleep(3 * 1000);
                    totalTime = System.currentTimeMillis() - startTime;

                } while (totalTime < timeoutMs);
            } catch (InterruptedException e1) {
                // An interrupt ends the wait early and falls through to the timeout report unless
                // cancelled is set.
                e1.printStackTrace();
            }

            // Checked again because disable may set cancelled during the last sleep.
            if (cancelled) return;

            AppLog.log(logTag, "connect time out");
            // onTimeout is reported only while the session still runs, and disable then tears it
            // down.
            if (started) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }

}
