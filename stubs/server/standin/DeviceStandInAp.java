/*
 * Stand-in for a device's soft-AP/provisioning receivers (a device cannot be had here), written
 * from what the SDK's provisioning links send and expect back; it uses none of the SDK's classes.
 * It belongs to a DeviceStandIn (the same device's LAN and MQTT sides) and drives it through its
 * public API: once the credentials are decoded, the device "joins" the home network.
 *
 * HTTP config endpoint (WIFI_MWR_AP, ApLinkManager): POST /network on 127.0.0.1 at an ephemeral
 *   port (getConfigUrl()), JSON {"ssid", "password"}; answers 200 {"status":0} (400
 *   {"status":-1} without an ssid), then the device's LAN side starts (it answers UDP 8090).
 * UdpBroadcaster receiver (WIFI_BX_SMART, SmartConfigLink): UDP 10001 on the wildcard address (so
 *   broadcasts reach it). Every value is a datagram's length: guide 1..4; total length (password
 *   + 1 + ssid) as 16 + high nibble (8 stands for 0), 16 + low nibble, then the ssid's CRC as
 *   32 + high, 48 + low; the password's length as 64 + high, 80 + low, its CRC as 96 + high,
 *   112 + low; then per group of four bytes (the last group may be shorter): CRC (128..255),
 *   128 + group index, 256 + each byte. The bytes are the password, a random code (1..126) and
 *   the ssid. CRC-8, reflected, polynomial 0xE0, start 0; a group's CRC covers
 *   its index and bytes and has 128 added when below 128. When every check holds, the random code
 *   goes back as one byte to the sender's port 10000 (the ack) and the LAN side starts.
 * SimpleConfig receiver (WIFI_REAlTEK_8711, the config datagram of SCJNI's top comment): UDP
 *   127.0.0.1:18875. The LAN side starts, then the configuration ACK goes to the sender's port 8864
 *   every 200 ms until the phone's ack request (flag 0x04) arrives on UDP 18864 (wildcard, it is
 *   broadcast) or 10 s pass; the datagram's retries (100 ms apart) are ignored. ACK: flag 0x20,
 *   length 78 (2, BE), mac (6), flags 0, port 8080 (2, BE), ip (4), name (64, its MAC, zero
 *   padded), enabled 1.
 * AP-mode gateway (startApModeMatchingNetwork, DeviceLinker): TCP 127.0.0.1:18111, requests of a
 *   'T','T' user header and an EE frame (see DeviceStandIn). 0x7007 carries 0x02 / ssid /
 *   password / user / mqtt domain / ota domain (0x2F between) and is answered by 0x7807 in a "TT"
 *   frame (mac, type, EE) whose payload is the MAC as text; the phone's 0x7008 makes the device
 *   connect to the broker at tcp://<mqtt domain>:1883 and report 0x6812 (0x02 / MAC / ip / type)
 *   in "TT" frames on its up topic every 300 ms, 30 times. Its LAN side is not started by this
 *   path, so the SDK learns of the device from that report.
 * setAnswering(false): everything is decoded and recorded, nothing is answered or joined.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceStandInAp {

    public static final int GATEWAY_PORT = 18111;
    public static final int SMART_DATA_PORT = 10001;
    public static final int SMART_ACK_PORT = 10000;
    public static final int SIMPLE_CONFIG_PORT = 18875;
    public static final int SIMPLE_ACK_PORT = 8864;
    public static final int SIMPLE_ACK_REQUEST_PORT = 18864;

    /** One set of credentials the device received. */
    public static final class Credentials {
        /** "http", "smartconfig", "simpleconfig" or "gateway". */
        public final String via;
        public final String ssid;
        public final String password;
        /** gateway: the request's user; simpleconfig: the pin. */
        public final String user;
        public final String mqttDomain;
        public final String otaDomain;
        /** simpleconfig: the home AP's bssid. */
        public final String bssid;

        Credentials(String via, String ssid, String password, String user, String mqttDomain,
                    String otaDomain, String bssid) {
            this.via = via;
            this.ssid = ssid;
            this.password = password;
            this.user = user;
            this.mqttDomain = mqttDomain;
            this.otaDomain = otaDomain;
            this.bssid = bssid;
        }

        @Override
        public String toString() {
            return via + " ssid " + ssid + " password " + password + " user " + user + " mqtt " + mqttDomain
                    + " ota " + otaDomain + " bssid " + bssid;
        }
    }

    private final DeviceStandIn device;
    private final List<Credentials> credentials = new CopyOnWriteArrayList<Credentials>();
    private volatile boolean answering = true;
    private volatile boolean running = false;
    private final AtomicInteger gatewayConnections = new AtomicInteger();

    private HttpServer http;
    private ServerSocket gateway;
    private DatagramSocket smartData;
    private DatagramSocket simpleConfig;
    private DatagramSocket simpleAckRequest;
    private ScheduledExecutorService worker;
    private volatile ScheduledFuture<?> acking;
    private int sequence = 0;
    private byte[] lastConfig;
    private long lastConfigAt;

    public DeviceStandInAp(DeviceStandIn device) {
        this.device = device;
    }

    /** false: credentials are decoded and recorded, nothing is answered and the device stays off. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The last credentials received through that receiver, or null. */
    public Credentials getCredentials(String via) {
        Credentials found = null;
        for (Credentials c : credentials) {
            if (c.via.equals(via)) {
                found = c;
            }
        }
        return found;
    }

    /** Whether a phone holds a connection to the AP-mode gateway now. */
    public boolean isGatewayConnected() {
        return gatewayConnections.get() > 0;
    }

    public String getConfigUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/network";
    }

    /** Opens every receiver. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        worker = DeviceStandInWire.worker("DeviceStandInAp-" + device.getKey() + "-worker");
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/network", this::onConfigPost);
            http.start();
            gateway = new ServerSocket();
            gateway.setReuseAddress(true);
            gateway.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), GATEWAY_PORT));
            smartData = DeviceStandInWire.udp(new InetSocketAddress(SMART_DATA_PORT));
            simpleConfig = DeviceStandInWire.udp(new InetSocketAddress(InetAddress.getLoopbackAddress(), SIMPLE_CONFIG_PORT));
            simpleAckRequest = DeviceStandInWire.udp(new InetSocketAddress(SIMPLE_ACK_REQUEST_PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
        running = true;
        ServerSocket server = gateway;
        thread("gateway", () -> DeviceStandInWire.acceptLoop(server,
                client -> thread("gateway-connection", () -> gatewayConnection(client))));
        thread("smartconfig", this::smartConfigLoop);
        thread("simpleconfig", this::simpleConfigLoop);
        thread("ackrequest", this::ackRequestLoop);
        log("receivers open: " + getConfigUrl() + ", TCP " + GATEWAY_PORT + ", UDP " + SMART_DATA_PORT + ", "
                + SIMPLE_CONFIG_PORT + ", " + SIMPLE_ACK_REQUEST_PORT);
    }

    /** Closes the receivers; the DeviceStandIn stays as it is. */
    public synchronized void stop() {
        running = false;
        if (http != null) {
            http.stop(0);
            http = null;
        }
        for (Closeable c : new Closeable[]{gateway, smartData, simpleConfig, simpleAckRequest}) {
            DeviceStandInWire.closeQuietly(c);
        }
        gateway = null;
        smartData = null;
        simpleConfig = null;
        simpleAckRequest = null;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    // ------------------------------------------------------------------ HTTP config (WIFI_MWR_AP)

    private void onConfigPost(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ssid = null;
            String password = "";
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    ssid = string(json.get("ssid"));
                    password = json.has("password") ? string(json.get("password")) : "";
                } catch (RuntimeException e) {
                    log("config: not a JSON object: " + body);
                }
            }
            if (ssid == null || ssid.isEmpty()) {
                respond(exchange, 400, "{\"status\":-1}");
                return;
            }
            received(new Credentials("http", ssid, password, null, null, null, null));
            if (!answering) {
                return;
            }
            respond(exchange, 200, "{\"status\":0}");
            joinLan();
        } finally {
            exchange.close();
        }
    }

    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ------------------------------------------------------------------ UdpBroadcaster (WIFI_BX_SMART)

    private void smartConfigLoop() {
        DatagramSocket socket = smartData;
        SmartDecoder decoder = new SmartDecoder();
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(socket, true)) != null) {
            byte[] decoded = decoder.next(in.getLength());
            if (decoded == null) {
                continue;
            }
            int dataLength = decoder.dataLength;
            String password = new String(decoded, 0, dataLength, StandardCharsets.UTF_8);
            int code = decoded[dataLength] & 0xff;
            String ssid = new String(decoded, dataLength + 1, decoded.length - dataLength - 1, StandardCharsets.UTF_8);
            Credentials c = getCredentials("smartconfig");
            if (c == null || !c.ssid.equals(ssid) || !c.password.equals(password)) {
                received(new Credentials("smartconfig", ssid, password, null, null, null, null));
            }
            decoder = new SmartDecoder();
            if (!answering) {
                continue;
            }
            try {
                socket.send(new DatagramPacket(new byte[]{(byte) code}, 1, in.getAddress(), SMART_ACK_PORT));
            } catch (IOException e) {
                log("smartconfig ack failed: " + e);
            }
            joinLan();
        }
    }

    /** Follows the datagram lengths of UdpBroadcaster's rounds; next() returns the bytes once complete. */
    private static final class SmartDecoder {
        private final int[] last = new int[4];
        private int totalLength = -1;
        private int ssidCrc;
        private int dataLength = -1;
        private int dataCrc;
        private byte[] bytes;
        private boolean[] groups;
        private int groupIndex = -1;
        private int groupCrc;
        private final int[] group = new int[4];
        private int groupFill;

        byte[] next(int value) {
            System.arraycopy(last, 1, last, 0, 3);
            last[3] = value;
            if (in(last[0], 16, 31) && in(last[1], 16, 31) && in(last[2], 32, 47) && in(last[3], 48, 63)) {
                int high = last[0] - 16;
                int length = (high == 8 ? 0 : high) * 16 + last[1] - 16;
                if (length != totalLength) {
                    totalLength = length;
                    bytes = new byte[length];
                    groups = new boolean[(length + 3) / 4];
                }
                ssidCrc = (last[2] - 32) * 16 + last[3] - 48;
            } else if (in(last[0], 64, 79) && in(last[1], 80, 95) && in(last[2], 96, 111) && in(last[3], 112, 127)) {
                dataLength = (last[0] - 64) * 16 + last[1] - 80;
                dataCrc = (last[2] - 96) * 16 + last[3] - 112;
            } else if (value >= 256 && in(last[1], 128, 255) && in(last[2], 128, 255)) {
                groupCrc = last[1];
                groupIndex = last[2] - 128;
                groupFill = 0;
                group[groupFill++] = value - 256;
            } else if (value >= 256 && groupIndex >= 0 && groupFill < 4) {
                group[groupFill++] = value - 256;
            } else {
                groupIndex = -1;
                return null;
            }
            return value >= 256 ? completeGroup() : null;
        }

        private byte[] completeGroup() {
            if (bytes == null || groupIndex >= groups.length) {
                return null;
            }
            int size = Math.min(4, totalLength - groupIndex * 4);
            if (groupFill != size) {
                return null;
            }
            byte[] covered = new byte[size + 1];
            covered[0] = (byte) groupIndex;
            for (int i = 0; i < size; i++) {
                covered[1 + i] = (byte) group[i];
            }
            int crc = DeviceStandInWire.crc8(covered);
            if ((crc < 128 ? crc + 128 : crc) != groupCrc) {
                return null;
            }
            System.arraycopy(covered, 1, bytes, groupIndex * 4, size);
            groups[groupIndex] = true;
            groupIndex = -1;
            for (boolean g : groups) {
                if (!g) {
                    return null;
                }
            }
            if (dataLength < 0 || dataLength >= totalLength
                    || DeviceStandInWire.crc8(new byte[]{(byte) dataLength}) != dataCrc) {
                return null;
            }
            byte[] ssid = Arrays.copyOfRange(bytes, dataLength + 1, totalLength);
            return DeviceStandInWire.crc8(ssid) == ssidCrc ? bytes.clone() : null;
        }

        private static boolean in(int v, int from, int to) {
            return v >= from && v <= to;
        }
    }

    // ------------------------------------------------------------------ SimpleConfig (WIFI_REAlTEK_8711)

    private void simpleConfigLoop() {
        DatagramSocket socket = simpleConfig;
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(socket, false)) != null) {
            byte[] d = Arrays.copyOf(in.getData(), in.getLength());
            if (d.length < 11 || d[0] != 0x00 || ((d[1] & 0xff) << 8 | (d[2] & 0xff)) != d.length - 3) {
                log("simpleconfig: not a config datagram (" + d.length + " bytes)");
                continue;
            }
            int[] at = {11};
            String ssid = field(d, at);
            String password = field(d, at);
            String pin = field(d, at);
            String bssid = field(d, at);
            String softApBssid = field(d, at);
            if (softApBssid == null) {
                log("simpleconfig: fields cut short");
                continue;
            }
            long now = System.currentTimeMillis();
            boolean retry = Arrays.equals(d, lastConfig) && now - lastConfigAt < 1000;
            lastConfig = d;
            lastConfigAt = now;
            if (retry) {
                continue;  // SCJNI sends each config a few times, 100 ms apart
            }
            received(new Credentials("simpleconfig", ssid, password, pin, null, null, bssid));
            if (!answering) {
                continue;
            }
            joinLan();
            startAcking(socket, new InetSocketAddress(in.getAddress(), SIMPLE_ACK_PORT));
        }
    }

    private static String field(byte[] d, int[] at) {
        if (at[0] >= d.length) {
            return null;
        }
        int n = d[at[0]] & 0xff;
        if (at[0] + 1 + n > d.length) {
            return null;
        }
        String s = new String(d, at[0] + 1, n, StandardCharsets.UTF_8);
        at[0] += 1 + n;
        return s;
    }

    private synchronized void startAcking(final DatagramSocket socket, final SocketAddress phone) {
        if (worker == null) {
            return;
        }
        final byte[] ack = simpleConfigAck();
        final long end = System.currentTimeMillis() + 10000;
        stopAcking();
        acking = worker.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() > end) {
                stopAcking();
                return;
            }
            try {
                socket.send(new DatagramPacket(ack, ack.length, phone));
            } catch (IOException e) {
                log("simpleconfig ack failed: " + e);
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopAcking() {
        if (acking != null) {
            acking.cancel(false);
            acking = null;
        }
    }

    private byte[] simpleConfigAck() {
        byte[] ack = new byte[81];
        ack[0] = 0x20;
        ack[2] = 78;
        System.arraycopy(DeviceStandInWire.unhex(device.getMac()), 0, ack, 3, 6);
        ack[10] = (byte) (DeviceStandIn.COMMAND_PORT >> 8);
        ack[11] = (byte) DeviceStandIn.COMMAND_PORT;
        try {
            System.arraycopy(InetAddress.getByName(device.getIp()).getAddress(), 0, ack, 12, 4);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] nameBytes = device.getKey().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, ack, 16, Math.min(64, nameBytes.length));
        ack[80] = 1;
        return ack;
    }

    private void ackRequestLoop() {
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(simpleAckRequest, false)) != null) {
            if (in.getLength() >= 3 && (in.getData()[0] & 0xff) == 0x04 && acking != null) {
                log("simpleconfig: ack request received, acks stop");
                stopAcking();
            }
        }
    }

    // ------------------------------------------------------------------ AP-mode gateway (DeviceLinker)

    private void gatewayConnection(Socket client) {
        gatewayConnections.incrementAndGet();
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] request;
            while ((request = readRequest(in)) != null) {
                DeviceStandInWire.Wrapped w = DeviceStandInWire.unwrap(request);
                DeviceStandInWire.Frame f = w == null || w.protocol != 2 ? null : DeviceStandInWire.parseEE(w.msg);
                if (f == null) {
                    log("gateway: not a request: " + DeviceStandInWire.hex(request));
                    continue;
                }
                if (f.msgType == 0x7007) {
                    List<String> items = split(f.payload);
                    if (items.size() < 6) {
                        log("gateway: 7007 with " + items.size() + " items");
                        continue;
                    }
                    received(new Credentials("gateway", items.get(1), items.get(2), items.get(3), items.get(4),
                            items.get(5), null));
                    if (answering) {
                        out.write(frame(0x7807, device.getMac().getBytes(StandardCharsets.US_ASCII)));
                        out.flush();
                    }
                } else if (f.msgType == 0x7008 && answering) {
                    Credentials c = getCredentials("gateway");
                    if (c != null) {
                        joinCloud(c.mqttDomain);
                    }
                }
            }
        } catch (IOException e) {
            // closed by either side
        } finally {
            gatewayConnections.decrementAndGet();
            DeviceStandInWire.closeQuietly(client);
        }
    }

    /** One "TT" request: user header (its first byte counts itself), then an EE frame; null at end. */
    private static byte[] readRequest(DataInputStream in) throws IOException {
        int t1 = in.read();
        if (t1 < 0) {
            return null;
        }
        byte[] head = new byte[3];
        head[0] = (byte) t1;
        in.readFully(head, 1, 2);
        int userLength = head[2] & 0xff;
        if (head[0] != 'T' || head[1] != 'T' || userLength < 2) {
            throw new IOException("not a TT request");
        }
        byte[] user = new byte[userLength - 1];
        in.readFully(user);
        byte[] eeHead = new byte[4];
        in.readFully(eeHead);
        int eeLength = (eeHead[2] & 0xff) << 8 | (eeHead[3] & 0xff);
        if (eeLength < 8) {
            throw new IOException("bad EE length " + eeLength);
        }
        byte[] rest = new byte[eeLength - 4];
        in.readFully(rest);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head, 0, 3);
        all.write(user, 0, user.length);
        all.write(eeHead, 0, 4);
        all.write(rest, 0, rest.length);
        return all.toByteArray();
    }

    private static List<String> split(byte[] payload) {
        List<String> items = new ArrayList<String>();
        int from = 0;
        for (int i = 0; i <= payload.length; i++) {
            if (i == payload.length || payload[i] == '/') {
                items.add(new String(payload, from, i - from, StandardCharsets.UTF_8));
                from = i + 1;
            }
        }
        return items;
    }

    private synchronized byte[] frame(int msgType, byte[] payload) {
        sequence = (sequence + 1) & 0xff;
        byte[] ee = DeviceStandInWire.ee(sequence, msgType, payload);
        return DeviceStandInWire.frame102(device.getMac(), device.typeNumber(), ee);
    }

    // ------------------------------------------------------------------ joining the home network

    private void received(Credentials c) {
        credentials.add(c);
        log("received " + c);
    }

    private void joinLan() {
        try {
            device.start();
        } catch (IOException e) {
            log("device LAN side failed: " + e);
        }
    }

    private void joinCloud(String mqttDomain) {
        device.setBrokerUri("tcp://" + mqttDomain + ":1883");
        try {
            device.startMqtt();
        } catch (Exception e) {
            log("device MQTT to " + mqttDomain + " failed: " + e);
            return;
        }
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write(2);
        for (String item : new String[]{device.getMac(), device.getIp(), device.getType()}) {
            report.write('/');
            byte[] b = item.getBytes(StandardCharsets.UTF_8);
            report.write(b, 0, b.length);
        }
        final byte[] frame = frame(0x6812, report.toByteArray());
        final int[] left = {30};
        final ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
        synchronized (this) {
            if (worker == null) {
                return;
            }
            task[0] = worker.scheduleWithFixedDelay(() -> {
                device.publishRaw(frame);
                if (--left[0] <= 0) {
                    task[0].cancel(false);
                }
            }, 0, 300, TimeUnit.MILLISECONDS);
        }
    }

    // ------------------------------------------------------------------ helpers

    private void thread(String name, Runnable body) {
        DeviceStandInWire.daemon("DeviceStandInAp-" + device.getKey() + "-" + name, body);
    }

    private void log(String message) {
        System.out.println("[DeviceStandInAp " + device.getKey() + "] " + message);
    }
}
