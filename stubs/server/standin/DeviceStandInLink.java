package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/*
 * Stand-in for a device's provisioning receiver (a device cannot be had here): what a Wi-Fi module
 * hears before it is on the network, written from what the SDK's links and the vendor stand-ins
 * send. Once it has heard the credentials it records them and starts its DeviceStandIn (public API
 * only), which then answers the SDK's search on UDP 8090. Plain sockets on loopback; none of the
 * SDK's classes.
 *
 * UDP 18266 (wildcard, SO_REUSEADDR): the vendor stand-ins (EasylinkP2P, MulticastSmartLinker,
 *   SmartLinkManipulator) send "vendor=<easylink|hiflying|smartlinklib>&ssid=<urlenc>&pwd=<urlenc>"
 *   (UTF-8); each is answered to its sender with "mac=<MAC>&ip=<ip>".
 * UDP 8300 (broadcast), source "easylink3" (device/link/easylink3/EasyLink, WIFI_6060): each byte of
 *   three commands travels in the lengths of two datagrams, a sequence datagram of
 *   257 + (seq ^ ks[0]) bytes, then a data datagram of 1 + (byte ^ ks[index]) bytes; ks is the RC4
 *   key stream of the key "Key"; seq is index (command 0, "iot"), index << 1 | 1 (command 1: ssid
 *   length, password length, phone ip) or index << 2 | 2 (command 2: ssid then password, UTF-8). Each
 *   command ends with a CRC-8 (poly 0x1d) of its bytes; datagrams of 1 to 4 bytes without a sequence
 *   datagram before them (the test rounds) start a new pass.
 * Multicast 226.p.y.z:5500, source "ezpr22" (device/link/mwr/MwrWifiLink, WIFI_MWR): each datagram's
 *   group is the message: p = 120..122 the magic "EZPR22" (z, y = two characters); p = 64 + n for
 *   the ssid, n for the password: n = 0 the length (y = z), 1 and 2 the CRC-32 (y the higher byte),
 *   3.. two characters (z the first, y the second, 0 after a last single one). A socket hears only
 *   the groups it joined itself (at most 20; the JDK turns IP_MULTICAST_ALL off) and Java cannot
 *   read a datagram's destination, so the receiver finds each group by probing: channels of 20
 *   candidate groups each, then one group a channel for the 20 of the channel that heard. Characters
 *   are printable ASCII; both CRCs must be heard before the credentials count. This receiver ends
 *   once it has decoded one set. Needs the tests' namespace (multicast routed to lo).
 */
public class DeviceStandInLink implements AutoCloseable {

    public static final int VENDOR_PORT = 18266;
    public static final int EASYLINK_PORT = 8300;
    public static final int EZPR22_PORT = 5500;

    /** The kernel's default igmp_max_memberships: groups one socket may join. */
    private static final int GROUPS_PER_CHANNEL = 20;
    /** How long a probe waits; the sender repeats its whole sequence well within it. */
    private static final long PROBE_MS = 1500;

    private final DeviceStandIn device;
    private volatile boolean running;
    private DatagramSocket vendorSocket;
    private DatagramSocket easyLinkSocket;
    private volatile String ssid;
    private volatile String password;
    private volatile String source;

    public DeviceStandInLink(DeviceStandIn device) {
        this.device = device;
    }

    /** The way the last credentials came: a vendor tag, "easylink3" or "ezpr22"; null before any. */
    public String getSource() {
        return source;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    /** Opens UDP 18266 and 8300 and starts the EZPR22 receiver. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        vendorSocket = DeviceStandInWire.udp(new InetSocketAddress(VENDOR_PORT));
        try {
            easyLinkSocket = DeviceStandInWire.udp(new InetSocketAddress(EASYLINK_PORT));
        } catch (IOException e) {
            vendorSocket.close();
            throw e;
        }
        running = true;
        final DatagramSocket vendor = vendorSocket;
        final DatagramSocket easyLink = easyLinkSocket;
        startThread("vendor", () -> vendorLoop(vendor));
        startThread("easylink3", () -> easyLinkLoop(easyLink));
        startThread("ezpr22", this::ezpr22Loop);
    }

    /** Stops listening; the device stays as it is. */
    @Override
    public synchronized void close() {
        running = false;
        DeviceStandInWire.closeQuietly(vendorSocket);
        DeviceStandInWire.closeQuietly(easyLinkSocket);
        vendorSocket = null;
        easyLinkSocket = null;
    }

    /** Records the credentials and puts the device on the network. */
    private void heard(String from, String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        this.source = from;
        log("heard " + from + " ssid \"" + ssid + "\" password \"" + password + "\"");
        try {
            device.start();
        } catch (IOException e) {
            log("device start failed: " + e);
        }
    }

    // ------------------------------------------------------------------ vendor stand-ins

    private void vendorLoop(DatagramSocket socket) {
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(socket, false)) != null) {
            Map<String, String> pairs = new HashMap<String, String>();
            for (String pair : new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    pairs.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String vendor = pairs.get("vendor");
            if (vendor == null || pairs.get("ssid") == null || pairs.get("pwd") == null) {
                continue;
            }
            heard(vendor, pairs.get("ssid"), pairs.get("pwd"));
            byte[] reply = ("mac=" + device.getMac() + "&ip=" + device.getIp()).getBytes(StandardCharsets.UTF_8);
            try {
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                log("vendor answer failed: " + e);
            }
        }
    }

    // ------------------------------------------------------------------ EasyLink (lengths)

    private void easyLinkLoop(DatagramSocket socket) {
        int[] ks = keyStream("Key");
        int[] info = new int[7];
        int[] text = new int[64];
        Arrays.fill(info, -1);
        Arrays.fill(text, -1);
        int seq = -1;
        String last = null;
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(socket, false)) != null) {
            int length = in.getLength();
            if (length > 256) {
                seq = (length - 257) ^ ks[0];
                continue;
            }
            if (seq < 0) {
                Arrays.fill(info, -1);
                Arrays.fill(text, -1);
                continue;
            }
            int index = (seq & 1) == 1 ? seq >> 1 : seq >> 2;
            if ((seq & 1) == 1 && index < info.length) {
                info[index] = (length - 1) ^ ks[index];
            } else if ((seq & 3) == 2 && index < text.length) {
                text[index] = (length - 1) ^ ks[index];
            }
            seq = -1;
            if (!checked(info, 6) || !checked(text, info[0] + info[1])) {
                continue;
            }
            String s = chars(text, 0, info[0]);
            String p = chars(text, info[0], info[0] + info[1]);
            if (!(s + "\n" + p).equals(last)) {
                last = s + "\n" + p;
                heard("easylink3", s, p);
            }
        }
    }

    /** RC4 key stream (256 bytes) of the key. */
    private static int[] keyStream(String key) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, t = 0; i < 256; i++) {
            t = (t + s[i] + key.charAt(i % key.length())) % 256;
            swap(s, i, t);
        }
        int[] ks = new int[256];
        for (int n = 0, i = 0, j = 0; n < 256; n++) {
            i = (i + 1) % 256;
            j = (j + s[i]) % 256;
            swap(s, i, j);
            ks[n] = s[(s[i] + s[j]) % 256];
        }
        return ks;
    }

    private static void swap(int[] s, int i, int j) {
        int t = s[i];
        s[i] = s[j];
        s[j] = t;
    }

    /** Whether bytes 0..n-1 and the CRC-8 at n are all heard and agree. */
    private static boolean checked(int[] bytes, int n) {
        if (n < 0 || n >= bytes.length) {
            return false;
        }
        int crc = 0;
        for (int i = 0; i < n; i++) {
            if (bytes[i] < 0) {
                return false;
            }
            crc ^= bytes[i];
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) & 0xff) ^ 0x1d : (crc << 1) & 0xff;
            }
        }
        return bytes[n] == crc;
    }

    /** Bytes from..to-1 as UTF-8 text. */
    private static String chars(int[] bytes, int from, int to) {
        byte[] text = new byte[to - from];
        for (int i = from; i < to; i++) {
            text[i - from] = (byte) bytes[i];
        }
        return new String(text, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ EZPR22 (multicast groups)

    private void ezpr22Loop() {
        boolean failed = false;
        while (running) {
            try {
                NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
                List<InetAddress> magic = new ArrayList<InetAddress>();
                magic.add(group(120, 'Z', 'E'));
                magic.add(group(121, 'R', 'P'));
                magic.add(group(122, '2', '2'));
                if (probe(lo, magic) == null) {
                    continue;
                }
                String s = ezpr22Text(lo, 64);
                String p = s == null ? null : ezpr22Text(lo, 0);
                if (p != null && running) {
                    heard("ezpr22", s, p);
                    return;
                }
            } catch (IOException e) {
                if (!failed) {
                    log("EZPR22 receiver: " + e);
                }
                failed = true;
                DeviceStandInWire.pause(PROBE_MS);
            }
        }
    }

    /** The ssid (prefix 64) or password (prefix 0): length, characters, then both CRC groups heard. */
    private String ezpr22Text(NetworkInterface lo, int prefix) throws IOException {
        List<InetAddress> candidates = new ArrayList<InetAddress>();
        for (int n = 0; n < 64; n++) {
            candidates.add(group(prefix, n, n));
        }
        InetAddress heard = probe(lo, candidates);
        if (heard == null) {
            return null;
        }
        int length = heard.getAddress()[2] & 0xff;
        byte[] text = new byte[length];
        for (int k = 0; k < (length + 1) / 2; k++) {
            boolean single = 2 * k + 1 == length;
            candidates.clear();
            for (int first = 0x20; first < 0x7f; first++) {
                for (int second = single ? 0 : 0x20; second < (single ? 1 : 0x7f); second++) {
                    candidates.add(group(prefix + 3 + k, second, first));
                }
            }
            heard = probe(lo, candidates);
            if (heard == null) {
                return null;
            }
            text[2 * k] = heard.getAddress()[3];
            if (!single) {
                text[2 * k + 1] = heard.getAddress()[2];
            }
        }
        CRC32 crc32 = new CRC32();
        crc32.update(text);
        long crc = crc32.getValue();
        for (int n = 1; n <= 2; n++) {
            int shift = 16 * (n - 1);
            if (probe(lo, List.of(group(prefix + n, (int) (crc >> (shift + 8)) & 0xff, (int) (crc >> shift) & 0xff))) == null) {
                return null;
            }
        }
        return new String(text, StandardCharsets.US_ASCII);
    }

    /**
     * Which candidate group is being sent to: channels on port 5500 that join up to 20 candidates
     * each, then one channel a candidate for those of the channel that heard. Null when none heard
     * within PROBE_MS.
     */
    private InetAddress probe(NetworkInterface lo, List<InetAddress> candidates) throws IOException {
        List<InetAddress> left = candidates;
        while (running) {
            int size = left.size() > GROUPS_PER_CHANNEL ? GROUPS_PER_CHANNEL : 1;
            List<DatagramChannel> channels = new ArrayList<DatagramChannel>();
            List<InetAddress> heard = null;
            try (Selector selector = Selector.open()) {
                for (int i = 0; i < left.size(); i += size) {
                    DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET);
                    channels.add(channel);
                    channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                    channel.bind(new InetSocketAddress(EZPR22_PORT));
                    channel.configureBlocking(false);
                    List<InetAddress> bucket = left.subList(i, Math.min(i + size, left.size()));
                    for (InetAddress group : bucket) {
                        channel.join(group, lo);
                    }
                    channel.register(selector, SelectionKey.OP_READ, bucket);
                }
                if (selector.select(PROBE_MS) == 0) {
                    return null;
                }
                for (SelectionKey key : selector.selectedKeys()) {
                    if (((DatagramChannel) key.channel()).receive(ByteBuffer.allocate(16)) != null) {
                        @SuppressWarnings("unchecked")
                        List<InetAddress> bucket = (List<InetAddress>) key.attachment();
                        heard = new ArrayList<InetAddress>(bucket);
                        break;
                    }
                }
            } finally {
                // last joined first: the kernel finds each group at the head of its list
                for (int i = channels.size() - 1; i >= 0; i--) {
                    channels.get(i).close();
                }
            }
            if (heard != null && heard.size() == 1) {
                return heard.get(0);
            }
            if (heard != null) {
                left = heard;
            }
        }
        return null;
    }

    private static InetAddress group(int prefix, int y, int z) throws IOException {
        return InetAddress.getByAddress(new byte[]{(byte) 226, (byte) prefix, (byte) y, (byte) z});
    }

    // ------------------------------------------------------------------ helpers

    private void startThread(String name, Runnable body) {
        DeviceStandInWire.daemon("DeviceStandInLink-" + device.getMac() + "-" + name, body);
    }

    private void log(String message) {
        System.out.println("[DeviceStandInLink " + device.getMac() + "] " + message);
    }
}
