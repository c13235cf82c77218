package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * Stand-in for a device's XLW command receiver (the part of a smart device the XLW library,
 * com.renrolor.xlwsuite, talks to; a device cannot be had here). Written from the library's wire
 * format, with plain sockets on loopback; it uses none of the SDK's classes.
 *
 * UDP text lines "xcmd_req:<tag>:k=v,...\r\n" on port 25000: broadcasts are heard on the wildcard
 * (SO_REUSEADDR, so several devices hear them), unicasts on <ip>:25000; every answer
 * "xcmd_rsp:<tag>:..." leaves from <ip>:25000 to the sender.
 *   789 cmd=search       -> "xcmd_rsp:789:mac=<mac>,ver=<ver>,cap=<cap>,ext=<ext>"
 *   456 cmd=smartconfig,ssid=<hex>,pass=<hex>,crc=<2 hex>
 *                        ssid and pass are hex of their UTF-8 bytes; crc is the reflected CRC-8
 *                        (polynomial 0xe0, start 0) over the ssid bytes then the pass bytes.
 *                        -> "xcmd_rsp:456:ret=<smartRet>" (ret=-1 for a bad crc or bad hex). With a
 *                        good crc and smartRet >= 0 the credentials are taken and the device is
 *                        online: it announces "xcmd_rsp:456:mac=..,ver=..,cap=..,ext=.." to the
 *                        sender's UDP 25010 every 300 ms until 3 s after the last request, each
 *                        time 3 datagrams 10 ms apart (the library's listener reopens its socket
 *                        after every 1 ms receive timeout and can miss one).
 *   123 cmd=upgrade,host=<h>,port=<p>,file=<path>
 *                        -> records them, "xcmd_rsp:123:ret=<upgradeRet>"; ret >= 0 starts it.
 *   321 cmd=upgradestatus -> "xcmd_rsp:321:status=<n>": 0 with no upgrade started, else rising by
 *                        upgradeStep per poll up to 100.
 */
public class DeviceStandInXlw implements AutoCloseable {

    public static final int COMMAND_PORT = 25000;
    public static final int ANNOUNCE_PORT = 25010;

    private final String mac;
    private final String ver;
    private final String cap;
    private final String ext;
    private final String ip;

    private volatile boolean answering = true;
    private volatile int smartRet = 0;
    private volatile int upgradeRet = 0;
    private volatile int upgradeStep = 25;

    private final Object lock = new Object();
    private final Map<String, Integer> requests = new HashMap<String, Integer>();
    private String ssid;
    private String pass;
    private String host;
    private int port = -1;
    private String file;
    private int status = -1;
    private long onlineUntil;
    private InetAddress announceTo;
    private ScheduledFuture<?> announcer;

    private DatagramSocket broadcastSocket;
    private DatagramSocket unicastSocket;
    private ScheduledExecutorService worker;

    /** @param ip a loopback address (127.0.0.x), the address it answers from */
    public DeviceStandInXlw(String mac, String ver, String cap, String ext, String ip) {
        this.mac = mac;
        this.ver = ver;
        this.cap = cap;
        this.ext = ext;
        this.ip = ip;
    }

    /** false: requests are read and recorded but never answered. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The ret it answers to smart config; a negative one refuses the credentials. */
    public void setSmartRet(int ret) {
        this.smartRet = ret;
    }

    /** The ret it answers to an upgrade request; a negative one refuses it. */
    public void setUpgradeRet(int ret) {
        this.upgradeRet = ret;
    }

    public void setUpgradeStep(int step) {
        this.upgradeStep = step;
    }

    /** How many requests of this cmd (search, smartconfig, upgrade, upgradestatus) it received. */
    public int getRequestCount(String cmd) {
        synchronized (lock) {
            Integer n = requests.get(cmd);
            return n == null ? 0 : n;
        }
    }

    /** The ssid of the last credentials taken, null before any. */
    public String getSsid() {
        synchronized (lock) {
            return ssid;
        }
    }

    public String getPass() {
        synchronized (lock) {
            return pass;
        }
    }

    public String getUpgradeHost() {
        synchronized (lock) {
            return host;
        }
    }

    public int getUpgradePort() {
        synchronized (lock) {
            return port;
        }
    }

    public String getUpgradeFile() {
        synchronized (lock) {
            return file;
        }
    }

    public synchronized void start() throws IOException {
        if (worker != null) {
            return;
        }
        DatagramSocket any = DeviceStandInWire.udp(new InetSocketAddress(COMMAND_PORT));
        DatagramSocket own;
        try {
            own = DeviceStandInWire.udp(new InetSocketAddress(ip, COMMAND_PORT));
        } catch (IOException e) {
            any.close();
            throw e;
        }
        broadcastSocket = any;
        unicastSocket = own;
        worker = DeviceStandInWire.worker("DeviceStandInXlw-" + mac);
        for (DatagramSocket s : new DatagramSocket[]{any, own}) {
            DeviceStandInWire.daemon("DeviceStandInXlw-" + mac + "-receive", () -> receiveLoop(s));
        }
        log("started on " + ip + " (UDP " + COMMAND_PORT + ")");
    }

    public synchronized void stop() {
        if (worker == null) {
            return;
        }
        broadcastSocket.close();
        unicastSocket.close();
        worker.shutdownNow();
        worker = null;
    }

    @Override
    public void close() {
        stop();
    }

    private void receiveLoop(DatagramSocket socket) {
        DatagramPacket in;
        while ((in = DeviceStandInWire.receive(socket, true)) != null) {
            String answer = onRequest(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8), in.getAddress());
            if (answer != null && answering) {
                send(answer, in.getAddress(), in.getPort());
            }
        }
    }

    /** Handles one request line; returns the answer, or null for none. */
    private String onRequest(String line, InetAddress from) {
        String[] parts = line.trim().split(":", 3);
        if (parts.length < 3 || !parts[0].equals("xcmd_req")) {
            return null;
        }
        Map<String, String> kv = new LinkedHashMap<String, String>();
        for (String item : parts[2].split(",")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                kv.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        String cmd = kv.get("cmd");
        if (cmd == null) {
            return null;
        }
        synchronized (lock) {
            Integer n = requests.get(cmd);
            requests.put(cmd, n == null ? 1 : n + 1);
        }
        String tag = "xcmd_rsp:" + parts[1] + ":";
        switch (cmd) {
            case "search":
                return tag + info();
            case "smartconfig":
                return tag + "ret=" + onSmartConfig(kv, from);
            case "upgrade":
                return tag + "ret=" + onUpgrade(kv);
            case "upgradestatus":
                synchronized (lock) {
                    if (status < 0) {
                        return tag + "status=0";
                    }
                    status = Math.min(100, status + upgradeStep);
                    return tag + "status=" + status;
                }
            default:
                return null;
        }
    }

    private int onSmartConfig(Map<String, String> kv, InetAddress from) {
        byte[] bSsid = unhex(kv.get("ssid"));
        byte[] bPass = unhex(kv.get("pass"));
        if (bSsid == null || bPass == null || kv.get("crc") == null) {
            return -1;
        }
        int crc = DeviceStandInWire.crc8(bSsid, bPass);
        if (!kv.get("crc").equalsIgnoreCase(String.format("%02x", crc))) {
            log("smartconfig with a bad crc " + kv.get("crc") + ", expected " + String.format("%02x", crc));
            return -1;
        }
        int ret = smartRet;
        if (ret < 0) {
            return ret;
        }
        synchronized (lock) {
            String s = new String(bSsid, StandardCharsets.UTF_8);
            String p = new String(bPass, StandardCharsets.UTF_8);
            if (!s.equals(ssid) || !p.equals(pass)) {
                log("smartconfig ssid " + s);
            }
            ssid = s;
            pass = p;
            announceTo = from;
            onlineUntil = System.currentTimeMillis() + 3000;
            if (announcer == null && worker != null) {
                announcer = worker.scheduleWithFixedDelay(this::announce, 0, 300, TimeUnit.MILLISECONDS);
            }
        }
        return ret;
    }

    private void announce() {
        InetAddress to;
        synchronized (lock) {
            if (System.currentTimeMillis() > onlineUntil) {
                announcer.cancel(false);
                announcer = null;
                return;
            }
            to = announceTo;
        }
        for (int i = 0; i < 3; i++) {
            if (i > 0 && !DeviceStandInWire.pause(10)) {
                return;
            }
            if (answering) {
                send("xcmd_rsp:456:" + info(), to, ANNOUNCE_PORT);
            }
        }
    }

    private int onUpgrade(Map<String, String> kv) {
        int ret = upgradeRet;
        synchronized (lock) {
            host = kv.get("host");
            file = kv.get("file");
            try {
                port = Integer.parseInt(kv.get("port"));
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (ret >= 0) {
                status = 0;
            }
        }
        log("upgrade from " + host + ":" + port + file);
        return ret;
    }

    private String info() {
        return "mac=" + mac + ",ver=" + ver + ",cap=" + cap + ",ext=" + ext;
    }

    private void send(String text, InetAddress to, int toPort) {
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.UTF_8);
        DatagramSocket s = unicastSocket;
        try {
            s.send(new DatagramPacket(bytes, bytes.length, to, toPort));
        } catch (IOException e) {
            log("send failed: " + e);
        }
    }

    private static byte[] unhex(String hex) {
        return hex != null && DeviceStandInWire.isHex(hex) ? DeviceStandInWire.unhex(hex) : null;
    }

    private void log(String message) {
        System.out.println("[DeviceStandInXlw " + mac + "] " + message);
    }
}
