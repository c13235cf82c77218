package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * Stand-in for a smart device (a device cannot be had here): a Wi-Fi device (mac, type, ip) or a
 * GPRS device keyed by its IMEI, written from the protocol the SDK's code implies, with plain
 * threads and sockets on loopback and Paho for MQTT. It uses none of the SDK's classes.
 *
 * Header packets (UDP 8090 and 8091, TCP 8080), all integers little-endian:
 *   type (2) | version (1) | total length incl. header (4) | MD5(body)[0..1] (2) | extend (4) | body
 * UDP 8090 (bound to the wildcard with SO_REUSEADDR, so several devices hear each broadcast): the
 *   search (type 8, "cmd$3&user$100"), scan (5, "cmd$1") and connect (1, "cmd$2&user$<user>")
 *   datagrams are answered to their sender with type 9 and the body
 *   "ip$<ip>&mac$<MAC>&type$<type>&k2$<switch>".
 * UDP 8091 (announce()): type 9 with that body, type 14
 *   with a data frame (102, below) of the switch report, type 12 "...&k10$1|0" for a
 *   firmware result. Sent to 255.255.255.255 when this machine has only loopback up (the tests'
 *   namespace), else to 127.0.0.1.
 * TCP 8080 on the device's own ip (one listener per ip), one connection per client, kept open; a
 *   reply per request packet:
 *   type 15: a user header and a command.
 *     "TT", L = 1 + uid + 1, uid, 0x01, then an EE frame (protocol 2), or
 *     hex text "LL01" + uid as hex (LL = 2 + uid bytes), then AA text (protocol 1) or raw text.
 *     EE: EE EE | length 8+n (2, BE) | sn (1) | msgType (2, BE) | payload n | byte sum.
 *     AA text: "AA" | length 17+chars/2 as hex | sn (4) | source (8) | target (8) | msgType (4)
 *              | "0000" | body | checksum (2); a hex body is a payload, a "k$v&..." body k-text.
 *   types 11 / 13: protocol 1 firmware check "k0$8&k6$uid" / download "k0$9&k6$uid".
 *   types 6 / 7: account list "k0$4&k6$uid" / account removal "k0$5&k6$uid&k8$account".
 *   Replies: type 9 with k-text "k0$<cmd>&k1$<MAC>&k2$<switch>..." or type 14 with a frame:
 *     101: hex text of [11+u, 1, mac (6), device type (2, BE), 1, user (u)] + AA binary
 *          (AA, length, 0x10, sn, source (4), target (4), msgType (2), 00 00, payload, byte sum);
 *     102: "TT" + mac (6) + device type (2, BE) + EE frame.
 * Commands: msgType 0x0001 with a payload byte sets the switch; any other msgType with a payload
 *   is stored under it; the answer is msgType | 0x0800 with the value now held (an empty payload
 *   queries). k-text sets every kN it carries but k0, k1, k5..k8, k10, k11 (k2 is the switch).
 *   Firmware: 0x7001 -> 0x7801 [1 new version | 0 none]; 0x7002 -> 0x7802 [1 started | 0]
 *   followed, over MQTT, by 0x7802 [4] and 0x7802 [2 done | 0 failed], on the LAN by a type 12
 *   notice (k10 1 | 0). Protocol 1 answers k11 = 7 (new version / started) or 3 (none).
 * MQTT (startMqtt): subscribes dtcloud/down/<MAC or IMEI> (the SDK's DTService publishes there) and
 *   publishes to dtcloud/up/<MAC or IMEI>: the same answers, k-text as is, data frames as 101, 102,
 *   103 ("TG", model 1, device type (2, BE), IMEI+"F" as 8 bytes, EE) or 104 (the bare EE frame);
 *   the remote state "k0$6&k1$<key>&k5$1|0" is retained, with k5$0 as the last will.
 */
public class DeviceStandIn {

    public static final int CONTROL_PORT = 8090;
    public static final int NOTICE_PORT = 8091;
    public static final int COMMAND_PORT = 8080;
    public static final String DEFAULT_BROKER = "tcp://127.0.0.1:1883";
    public static final String DOWN_TOPIC_PREFIX = "dtcloud/down/";
    public static final String UP_TOPIC_PREFIX = "dtcloud/up/";

    /** One command the device received over TCP or MQTT. */
    public static final class Command {
        /** "tcp" or "mqtt". */
        public final String source;
        /** The TCP header's type (15, 11, 13, 6, 7, ...); 0 over MQTT. */
        public final int packetType;
        /** 1: AA text / hex user header, 2: EE / "TT" user header, 0: bare text. */
        public final int protocol;
        public final String user;
        /** -1 for text commands. */
        public final int msgType;
        public final byte[] payload;
        public final String text;

        Command(String source, int packetType, int protocol, String user, int msgType, byte[] payload,
                String text) {
            this.source = source;
            this.packetType = packetType;
            this.protocol = protocol;
            this.user = user;
            this.msgType = msgType;
            this.payload = payload;
            this.text = text;
        }

        @Override
        public String toString() {
            return source + " type " + packetType + " protocol " + protocol + " user " + user
                    + (msgType < 0 ? "" : String.format(" msgType %04x", msgType))
                    + (payload == null ? "" : " payload " + DeviceStandInWire.hex(payload))
                    + (text == null ? "" : " text " + text);
        }
    }

    /** What the device answers: k-text, or a data frame. */
    private static final class Answer {
        String text;
        int msgType;
        byte[] payload;
        int sn;
        boolean ee;
    }

    private static final List<String> RESERVED_KEYS =
            Arrays.asList("k0", "k1", "k5", "k6", "k7", "k8", "k10", "k11");
    private static final long FIRMWARE_STEP_MS = 300;

    private final String mac;
    private final String imei;
    private final String type;
    private final String ip;

    private final String noticeAddress;
    private volatile long replyDelayMs = 0;
    private volatile boolean answering = true;
    private volatile boolean firmwareNew = true;
    private volatile boolean firmwareDownloadOk = true;
    private volatile int firmwareVersion = 1;
    private volatile int mqttFrameType = 0;
    private volatile String brokerUri = DEFAULT_BROKER;

    private final Object lock = new Object();
    private int switchState = 0;
    private final Map<String, String> kState = new TreeMap<String, String>(
            Comparator.<String>comparingInt(DeviceStandIn::keyNumber).thenComparing(Comparator.naturalOrder()));
    private final Map<Integer, byte[]> registers = new HashMap<Integer, byte[]>();
    private final Set<String> users = new LinkedHashSet<String>();
    private final List<Command> commands = new CopyOnWriteArrayList<Command>();
    private volatile String lastUser;
    private volatile int lastUdpCommand = -1;
    private volatile int udpRequests = 0;
    private int sequence = 0;

    private volatile boolean running = false;
    private Thread acceptThread;
    private DatagramSocket controlSocket;
    private DatagramSocket noticeSocket;
    private ServerSocket commandSocket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Object workerLock = new Object();
    private ScheduledExecutorService worker;

    private MqttClient mqtt;

    public DeviceStandIn(String mac, String type) {
        this(mac, type, "127.0.0.1");
    }

    /**
     * @param mac  12 hex digits (colons allowed), kept in upper case as the SDK reads it
     * @param type the product type it reports, e.g. "12"
     * @param ip   a loopback address (127.0.0.x); two devices at once need two addresses
     */
    public DeviceStandIn(String mac, String type, String ip) {
        this(normalizeMac(mac), null, type, ip);
    }

    private DeviceStandIn(String mac, String imei, String type, String ip) {
        try {
            if (!InetAddress.getByName(ip).isLoopbackAddress()) {
                throw new IllegalArgumentException("not a loopback address: " + ip);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(ip, e);
        }
        this.mac = mac;
        this.imei = imei;
        this.type = type == null ? "" : type;
        this.ip = ip;
        kState.put("k2", "0");
        noticeAddress = onlyLoopbackUp() ? "255.255.255.255" : "127.0.0.1";
    }

    /** A GPRS device: MQTT only, keyed by its IMEI (15 digits). */
    public static DeviceStandIn gprs(String imei, String type) {
        if (imei == null || !imei.matches("[0-9]{1,16}")) {
            throw new IllegalArgumentException("imei: " + imei);
        }
        DeviceStandIn device = new DeviceStandIn(null, imei, type, "127.0.0.1");
        device.mqttFrameType = 103;
        return device;
    }

    // ------------------------------------------------------------------ settings and accessors

    public String getMac() {
        return mac;
    }

    /** The mac, or the IMEI of a GPRS device: k1 of its answers and the last segment of its topics. */
    public String getKey() {
        return imei != null ? imei : mac;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public void setReplyDelayMs(long ms) {
        this.replyDelayMs = ms;
    }

    /** false: commands and datagrams are read and recorded but never answered. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Whether a new firmware is waiting, and how its download ends. */
    public void setFirmware(boolean newVersion, boolean downloadOk) {
        this.firmwareNew = newVersion;
        this.firmwareDownloadOk = downloadOk;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /** 101, 102, 103 or 104 for every data answer over MQTT; 0: 101 for AA, 102 for EE commands. */
    public void setMqttFrameType(int frameType) {
        this.mqttFrameType = frameType;
    }

    public void setBrokerUri(String uri) {
        this.brokerUri = uri;
    }

    public int getSwitch() {
        synchronized (lock) {
            return switchState;
        }
    }

    /** As if its button were pressed; nothing is sent. */
    public void setSwitch(int value) {
        synchronized (lock) {
            setSwitchLocked(value);
        }
    }

    public Command getLastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    public List<Command> getCommands() {
        return new ArrayList<Command>(commands);
    }

    /** The uid of the last user header, or the user of the last connect datagram. */
    public String getLastUser() {
        return lastUser;
    }

    /** 8, 5 or 1 for the last search, scan or connect datagram; -1 before any. */
    public int getLastUdpCommand() {
        return lastUdpCommand;
    }

    public int getUdpRequestCount() {
        return udpRequests;
    }

    // ------------------------------------------------------------------ LAN side

    /** Opens UDP 8090 and TCP ip:8080 and starts answering. A stopped device can start again. */
    public synchronized void start() throws IOException {
        if (mac == null) {
            throw new IllegalStateException("a GPRS device has no LAN side; use startMqtt()");
        }
        if (running) {
            return;
        }
        ensureWorker();
        DatagramSocket control = DeviceStandInWire.udp(new InetSocketAddress(CONTROL_PORT));
        ServerSocket server = new ServerSocket();
        DatagramSocket notice;
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, COMMAND_PORT));
            notice = DeviceStandInWire.udp(new InetSocketAddress(ip, 0));
        } catch (IOException e) {
            control.close();
            server.close();
            throw e;
        }
        controlSocket = control;
        commandSocket = server;
        noticeSocket = notice;
        running = true;
        startThread("control", () -> controlLoop(control));
        acceptThread = startThread("accept", () -> DeviceStandInWire.acceptLoop(server, client -> {
            connections.add(client);
            startThread("connection", () -> connectionLoop(client));
        }));
        log("started on " + ip + " (UDP " + CONTROL_PORT + ", TCP " + COMMAND_PORT + ")");
    }

    /** Closes the LAN side; MQTT stays as it is. */
    public synchronized void stopLan() {
        running = false;
        DeviceStandInWire.closeQuietly(controlSocket);
        DeviceStandInWire.closeQuietly(noticeSocket);
        if (commandSocket != null) {
            try {
                commandSocket.close();
                // the listener is gone only when its accept returns: a restart can then bind again
                acceptThread.join(2000);
            } catch (IOException | InterruptedException ignored) {
                // closing
            }
        }
        connections.forEach(DeviceStandInWire::closeQuietly);
        connections.clear();
        controlSocket = null;
        noticeSocket = null;
        commandSocket = null;
    }

    /** Stops everything: the LAN side, MQTT (with its offline state) and the timers. */
    public synchronized void stop() {
        stopLan();
        stopMqtt();
        synchronized (workerLock) {
            if (worker != null) {
                worker.shutdownNow();
                worker = null;
            }
        }
    }

    /** Type 9 (info) and type 14 (switch report) to UDP 8091. */
    public void announce() {
        sendNotice(DeviceStandInWire.packet(9, utf8(infoText(null))));
        sendNotice(tcpBytes(switchReport(true)));
    }

    /** Type 12 to UDP 8091: the result of a firmware download. */
    private void reportFirmwareResult(boolean ok) {
        sendNotice(DeviceStandInWire.packet(12, utf8(infoText("k10$" + (ok ? 1 : 0)))));
    }

    /** A datagram to UDP 8091. */
    private void sendNotice(byte[] datagram) {
        try {
            DatagramSocket s = noticeSocket;
            boolean own = s == null;
            if (own) {
                s = DeviceStandInWire.udp(new InetSocketAddress(ip, 0));
            }
            try {
                s.send(new DatagramPacket(datagram, datagram.length,
                        InetAddress.getByName(noticeAddress), NOTICE_PORT));
            } finally {
                if (own) {
                    s.close();
                }
            }
        } catch (IOException e) {
            log("notice failed: " + e);
        }
    }

    private void controlLoop(DatagramSocket socket) {
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(socket, true)) != null) {
            DeviceStandInWire.Packet p = DeviceStandInWire.parse(Arrays.copyOf(in.getData(), in.getLength()));
            if (p == null || (p.type != 1 && p.type != 5 && p.type != 8)) {
                continue;
            }
            lastUdpCommand = p.type;
            udpRequests++;
            if (p.type == 1) {
                String user = DeviceStandInWire.parseK(new String(p.body, StandardCharsets.UTF_8)).get("user");
                if (user != null && !user.isEmpty()) {
                    rememberUser(user);
                }
            }
            if (!answering) {
                continue;
            }
            byte[] reply = DeviceStandInWire.packet(9, utf8(infoText(null)));
            try {
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                log("answer failed: " + e);
            }
        }
    }

    private void connectionLoop(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            DeviceStandInWire.Packet p;
            while ((p = DeviceStandInWire.read(in)) != null) {
                byte[] reply = onTcp(p);
                if (reply == null || !answering) {
                    continue;
                }
                DeviceStandInWire.pause(replyDelayMs);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // closed by either side
        } finally {
            connections.remove(client);
            DeviceStandInWire.closeQuietly(client);
        }
    }

    private byte[] onTcp(DeviceStandInWire.Packet p) {
        switch (p.type) {
            case 15: {
                Answer answer = onWrapped(p.body, "tcp", 15);
                return answer == null ? null : tcpBytes(answer);
            }
            case 11:
            case 13:
                return tcpBytes(onFirmwareText(p));
            case 6:
            case 7:
                return tcpBytes(onAccounts(p));
            default:
                record(new Command("tcp", p.type, 0, null, -1, null, new String(p.body, StandardCharsets.UTF_8)));
                return null;
        }
    }

    // ------------------------------------------------------------------ commands

    private Answer onWrapped(byte[] data, String source, int packetType) {
        DeviceStandInWire.Wrapped w = DeviceStandInWire.unwrap(data);
        if (w == null) {
            record(new Command(source, packetType, 0, null, -1, null, new String(data, StandardCharsets.UTF_8)));
            return null;
        }
        rememberUser(w.user);
        if (w.protocol == 2) {
            DeviceStandInWire.Frame f = DeviceStandInWire.parseEE(w.msg);
            if (f == null) {
                record(new Command(source, packetType, 2, w.user, -1, w.msg, null));
                return null;
            }
            record(new Command(source, packetType, 2, w.user, f.msgType, f.payload, null));
            return onData(source, f.msgType, f.payload, f.sn, true);
        }
        String s = new String(w.msg, StandardCharsets.UTF_8);
        DeviceStandInWire.Frame aa = DeviceStandInWire.parseAAText(s);
        if (aa != null && DeviceStandInWire.isHex(aa.text)) {
            byte[] payload = DeviceStandInWire.unhex(aa.text);
            record(new Command(source, packetType, 1, w.user, aa.msgType, payload, aa.text));
            return onData(source, aa.msgType, payload, aa.sn, false);
        }
        String text = aa != null ? aa.text : s;
        record(new Command(source, packetType, 1, w.user, aa != null ? aa.msgType : -1, null, text));
        return onText(text);
    }

    private Answer onData(String source, int msgType, byte[] payload, int sn, boolean ee) {
        if (msgType == 0x7001) {
            return data(0x7801, new byte[]{(byte) (firmwareNew ? 1 : 0)}, sn, ee);
        }
        if (msgType == 0x7002) {
            if (!firmwareNew) {
                return data(0x7802, new byte[]{0}, sn, ee);
            }
            download(source, sn, ee);
            return data(0x7802, new byte[]{1}, sn, ee);
        }
        byte[] value;
        synchronized (lock) {
            if (msgType == 0x0001) {
                if (payload.length > 0) {
                    setSwitchLocked(payload[0] & 0xff);
                }
                value = new byte[]{(byte) switchState};
            } else {
                if (payload.length > 0) {
                    registers.put(msgType, payload.clone());
                }
                value = registers.containsKey(msgType) ? registers.get(msgType).clone() : new byte[0];
            }
        }
        return data(msgType | 0x0800, value, sn, ee);
    }

    private Answer onText(String text) {
        Map<String, String> pairs = DeviceStandInWire.parseK(text);
        synchronized (lock) {
            for (Map.Entry<String, String> e : pairs.entrySet()) {
                String key = e.getKey();
                if (!key.matches("k[0-9]+") || RESERVED_KEYS.contains(key) || e.getValue().isEmpty()) {
                    continue;
                }
                if (key.equals("k2")) {
                    try {
                        setSwitchLocked(Integer.parseInt(e.getValue()));
                    } catch (NumberFormatException ignored) {
                        kState.put(key, e.getValue());
                    }
                } else {
                    kState.put(key, e.getValue());
                }
            }
            String cmd = pairs.containsKey("k0") && !pairs.get("k0").isEmpty() ? pairs.get("k0") : "1";
            return text("k0$" + cmd + "&k1$" + getKey() + stateTextLocked());
        }
    }

    /** Protocol 1 firmware: type 11 checks, type 13 downloads. */
    private Answer onFirmwareText(DeviceStandInWire.Packet p) {
        String text = new String(p.body, StandardCharsets.UTF_8);
        Map<String, String> pairs = DeviceStandInWire.parseK(text);
        String user = pairs.get("k6");
        rememberUser(user);
        record(new Command("tcp", p.type, 1, user, -1, null, text));
        boolean check = p.type == 11;
        String cmd = pairs.containsKey("k0") ? pairs.get("k0") : (check ? "8" : "9");
        boolean available = firmwareNew;
        if (!check && available) {
            download("tcp", 0, false);
        }
        // k0 first: the SDK parses this answer with its header as text, so the first key is lost
        return text("k0$" + cmd + "&k1$" + getKey() + "&k11$" + (available ? 7 : 3));
    }

    /** Type 6 lists the users that have sent commands; type 7 removes k8 from them. */
    private Answer onAccounts(DeviceStandInWire.Packet p) {
        String text = new String(p.body, StandardCharsets.UTF_8);
        Map<String, String> pairs = DeviceStandInWire.parseK(text);
        String user = pairs.get("k6");
        record(new Command("tcp", p.type, 0, user, -1, null, text));
        synchronized (lock) {
            if (p.type == 6) {
                rememberUserLocked(user);
                String list = String.join(",", users);
                return text("k0$4&k1$" + getKey() + "&k7$0" + (list.isEmpty() ? "" : "&k8$" + list));
            }
            boolean removed = pairs.get("k8") != null && users.remove(pairs.get("k8"));
            // k1 first: the SDK reads k0 and k7 of this answer from the text with its header
            return text("k1$" + getKey() + "&k0$5&k7$" + (removed ? 0 : 1));
        }
    }

    /** The download after 0x7002 / type 13: progress over MQTT, or the type 12 notice on the LAN. */
    private void download(final String source, final int sn, final boolean ee) {
        final boolean ok = firmwareDownloadOk;
        ScheduledExecutorService w = ensureWorker();
        if (source.equals("mqtt")) {
            w.schedule(() -> publish(mqttBytes(data(0x7802, new byte[]{4}, sn + 1, ee))), FIRMWARE_STEP_MS, TimeUnit.MILLISECONDS);
        }
        w.schedule(() -> {
            if (ok) {
                firmwareNew = false;
                firmwareVersion++;
            }
            if (source.equals("mqtt")) {
                publish(mqttBytes(data(0x7802, new byte[]{(byte) (ok ? 2 : 0)}, sn + 2, ee)));
            } else {
                reportFirmwareResult(ok);
            }
        }, 2 * FIRMWARE_STEP_MS, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ MQTT side

    /** Connects to the broker, subscribes its down topic and publishes its remote state 1. */
    public synchronized void startMqtt() throws MqttException {
        if (mqtt != null && mqtt.isConnected()) {
            return;
        }
        ensureWorker();
        final MqttClient client = new MqttClient(brokerUri, "standin-" + getKey(), new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void connectionLost(Throwable cause) {
                log("MQTT connection lost: " + cause);
                scheduleReconnect(client);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                final byte[] payload = message.getPayload();
                execute(() -> onMqtt(payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(mqttOptions());
        mqtt = client;
        subscribeAndGreet(client);
        log("MQTT connected to " + brokerUri + ", listening on " + downTopic());
    }
    /** Publishes remote state 0 and disconnects. */
    private synchronized void stopMqtt() {
        MqttClient client = mqtt;
        mqtt = null;
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.publish(upTopic(), utf8(remoteStateText(0)), 1, true);
                client.disconnect();
            } else {
                client.disconnectForcibly(0, 100, false);
            }
        } catch (MqttException e) {
            log("MQTT stop: " + e);
        }
        try {
            client.close(true);
        } catch (MqttException e) {
            log("MQTT close: " + e);
        }
    }

    /** Drops the connection without a DISCONNECT, so the broker publishes the last will (k5$0). */
    public synchronized void dropMqtt() {
        MqttClient client = mqtt;
        mqtt = null;
        if (client == null) {
            return;
        }
        try {
            client.disconnectForcibly(0, 100, false);
        } catch (MqttException e) {
            log("MQTT drop: " + e);
        }
        try {
            client.close(true);
        } catch (MqttException e) {
            log("MQTT close: " + e);
        }
    }

    /** The switch report: 0 as k-text, or as frame 101, 102, 103 or 104. */
    public void publishState(int frameType) {
        if (frameType == 0) {
            synchronized (lock) {
                publish(utf8("k0$3&k1$" + getKey() + stateTextLocked()));
            }
            return;
        }
        publish(frameBytes(switchReport(true), frameType));
    }

    /** Any payload on the up topic (e.g. a malformed one). */
    public void publishRaw(byte[] payload) {
        publish(payload);
    }

    private String upTopic() {
        return UP_TOPIC_PREFIX + getKey();
    }

    private String downTopic() {
        return DOWN_TOPIC_PREFIX + getKey();
    }

    private MqttConnectOptions mqttOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setConnectionTimeout(5);
        options.setWill(upTopic(), utf8(remoteStateText(0)), 1, true);
        return options;
    }

    /**
     * Reconnects on its own worker every 500 ms until stopped (Paho's automatic reconnect keeps a
     * non-daemon timer alive after close).
     */
    private void scheduleReconnect(final MqttClient client) {
        try {
            ensureWorker().schedule(() -> {
                if (mqtt != client || client.isConnected()) {
                    return;
                }
                try {
                    client.connect(mqttOptions());
                } catch (MqttException e) {
                    scheduleReconnect(client);
                    return;
                }
                if (mqtt != client) {
                    try {
                        client.disconnectForcibly(0, 100, false);
                    } catch (MqttException ignored) {
                        // stopped meanwhile
                    }
                    return;
                }
                subscribeAndGreet(client);
                log("MQTT reconnected");
            }, 500, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // the device is stopping
        }
    }

    private void subscribeAndGreet(MqttClient client) {
        try {
            client.subscribe(downTopic(), 1);
            client.publish(upTopic(), utf8(remoteStateText(1)), 1, true);
        } catch (MqttException e) {
            log("MQTT subscribe: " + e);
        }
    }

    private void onMqtt(byte[] data) {
        Answer answer = onWrapped(data, "mqtt", 0);
        if (answer == null || !answering) {
            return;
        }
        DeviceStandInWire.pause(replyDelayMs);
        publish(mqttBytes(answer));
    }

    private void publish(byte[] payload) {
        publish(payload, false);
    }

    private void publish(byte[] payload, boolean retained) {
        MqttClient client = mqtt;
        if (client == null || !client.isConnected()) {
            log("MQTT not connected, dropped " + payload.length + " bytes");
            return;
        }
        try {
            client.publish(upTopic(), payload, 1, retained);
        } catch (MqttException e) {
            log("MQTT publish: " + e);
        }
    }

    // ------------------------------------------------------------------ encoding

    private Answer text(String text) {
        Answer a = new Answer();
        a.text = text;
        return a;
    }

    private Answer data(int msgType, byte[] payload, int sn, boolean ee) {
        Answer a = new Answer();
        a.msgType = msgType;
        a.payload = payload;
        a.sn = sn;
        a.ee = ee;
        return a;
    }

    private Answer switchReport(boolean ee) {
        int sn;
        synchronized (lock) {
            sn = ++sequence;
            return data(0x0801, new byte[]{(byte) switchState}, sn, ee);
        }
    }

    /** TCP replies and 8091 notices: type 9 for text, type 14 with frame 102 (EE) or 101 (AA). */
    private byte[] tcpBytes(Answer a) {
        if (a.text != null) {
            return textPacket(a.text);
        }
        return DeviceStandInWire.packet(14, frameBytes(a, a.ee ? 102 : 101));
    }

    private byte[] mqttBytes(Answer a) {
        if (a.text != null) {
            return utf8(a.text);
        }
        int frameType = mqttFrameType != 0 ? mqttFrameType : (a.ee ? 102 : 101);
        return frameBytes(a, frameType);
    }

    private byte[] frameBytes(Answer a, int frameType) {
        int deviceType = typeNumber();
        if (mac == null && (frameType == 101 || frameType == 102)) {
            frameType = 104;  // those frames carry a 6-byte mac, which an IMEI does not fit
        }
        switch (frameType) {
            case 101:
                return DeviceStandInWire.frame101(mac, deviceType, lastUser,
                        DeviceStandInWire.aa(a.sn, a.msgType, a.payload, deviceType == 501));
            case 102:
                return DeviceStandInWire.frame102(mac, deviceType, DeviceStandInWire.ee(a.sn, a.msgType, a.payload));
            case 103:
                return DeviceStandInWire.frame103(1, deviceType, getKey(),
                        DeviceStandInWire.ee(a.sn, a.msgType, a.payload));
            default:
                return DeviceStandInWire.ee(a.sn, a.msgType, a.payload);
        }
    }

    /**
     * A type 9 packet of the text. The SDK reads some of these answers as text with their header
     * (firmware and account answers), where a '$' or '&' in the length or checksum bytes would break
     * its pairs; such a header gets a padding pair.
     */
    private static byte[] textPacket(String text) {
        for (int pad = 0; ; pad++) {
            byte[] packet = DeviceStandInWire.packet(9, utf8(pad == 0 ? text : text + "&k99$" + pad));
            boolean clean = true;
            for (int i = 0; i < DeviceStandInWire.HEADER_LENGTH; i++) {
                clean &= packet[i] != '$' && packet[i] != '&';
            }
            if (clean) {
                return packet;
            }
        }
    }

    private String infoText(String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("ip$").append(ip).append("&mac$").append(getKey()).append("&type$").append(type);
        sb.append("&k2$").append(getSwitch());
        if (extra != null) {
            sb.append('&').append(extra);
        }
        return sb.toString();
    }

    private String remoteStateText(int state) {
        return "k0$6&k1$" + getKey() + "&k5$" + state;
    }

    private String stateTextLocked() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : kState.entrySet()) {
            sb.append('&').append(e.getKey()).append('$').append(e.getValue());
        }
        return sb.toString();
    }

    private void setSwitchLocked(int value) {
        switchState = value;
        kState.put("k2", String.valueOf(value));
    }

    int typeNumber() {
        if (type.equals("plug1")) {
            return 1;
        }
        try {
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ helpers

    private void record(Command command) {
        commands.add(command);
        log("received " + command);
    }

    private void rememberUser(String user) {
        synchronized (lock) {
            rememberUserLocked(user);
        }
    }

    private void rememberUserLocked(String user) {
        if (user != null && !user.isEmpty()) {
            lastUser = user;
            users.add(user);
        }
    }

    private ScheduledExecutorService ensureWorker() {
        synchronized (workerLock) {
            if (worker == null) {
                worker = DeviceStandInWire.worker("DeviceStandIn-" + getKey() + "-worker");
            }
            return worker;
        }
    }

    private void execute(Runnable task) {
        try {
            ensureWorker().execute(task);
        } catch (RuntimeException e) {
            log("dropped a task: " + e);
        }
    }

    private Thread startThread(String name, Runnable body) {
        return DeviceStandInWire.daemon("DeviceStandIn-" + getKey() + "-" + name, body);
    }

    private static boolean onlyLoopbackUp() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (n.isUp() && !n.isLoopback()) {
                    return false;
                }
            }
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    private static int keyNumber(String key) {
        try {
            return Integer.parseInt(key.substring(1));
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static String normalizeMac(String mac) {
        String m = mac == null ? "" : mac.replace(":", "").replace("-", "").toUpperCase();
        if (!m.matches("[0-9A-F]{12}")) {
            throw new IllegalArgumentException("mac: " + mac);
        }
        return m;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void log(String message) {
        System.out.println("[DeviceStandIn " + getKey() + "] " + message);
    }
}
