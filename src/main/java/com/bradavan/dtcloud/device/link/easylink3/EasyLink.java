/*
 * Provisions a device onto Wi-Fi by hiding the SSID, password and local IPv4 address in the
 * lengths of UDP broadcast packets sent to port 8300, while a TCP server on port 8209 answers
 * device connections with "ok". startLink only stores the credentials and IP; enable then starts a
 * timeout thread, a sender thread, a TCP server thread and a UdpDeviceLink session. The sender
 * repeats rounds of test packets followed by three CRC-tagged commands, each byte XORed with an
 * RC4-style keystream built from the key "Key". The volatile running flag is the shared stop
 * signal: disable clears it, and every loop checks it, so a found device (onDeviceConnected) or
 * the 45 s timeout stops all the work.
 */
package com.bradavan.dtcloud.device.link.easylink3;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton link manipulator; the fields below are shared between the caller's thread and the
 * worker threads.
 */
public class EasyLink extends LinkManipulator {

    private final String tag = EasyLink.class.getSimpleName();

    /**
     * The timeout thread samples elapsed time every 3000 ms, so the timeout is reported between 45
     * and roughly 48 seconds after enable.
     */
    private final long timeoutMillis = 45000;//easylink连接超时时间

    private static EasyLink instance = null;

    /**
     * Volatile so that a clear from disable is seen by the sender, server and timeout threads
     * without locking.
     */
    private volatile boolean running = false;
    SendUdpThread sendUdpThread;
    TcpServerThread tcpServerThread;

    private Context context = null;
    private UdpDeviceLink linkSession = null;

    private ConnectTimeoutThread connectTimeoutThread = null;

    private String wifiSsid;
    private String wifiPassword;
    StringBuffer ipBytes;//Ip地址

    private String userName;

    //Send Broadcast 组成部分
    int cmdCount = 3; //标识总共协议个数
    /**
     * Each cmdBuffers entry holds a command's raw chars plus its CRC; the matching cmdEncoded
     * entry has the same length and holds one position code per char.
     */
    StringBuffer[] cmdBuffers = new StringBuffer[cmdCount];
    StringBuffer[] cmdEncoded = new StringBuffer[cmdCount];
    /**
     * 150 rounds of 4 test packets with a 10 ms sleep after each send take at least about 6
     * seconds before any command is sent.
     */
    int testRounds = 150;  //标识第一次发送测试协议个数
    String repeatCounts[] = {"10", "10", "5"}; //每个协议发送重复的次数

    String prefix = "iot";
    String key = "Key";
    /**
     * Only used to fill packets with random characters; the receiver-visible information is the
     * packet length, not its content.
     */
    String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    //正式发送用的数据
    int sbox[] = new int[256];
    int dataXor[] = new int[256];
    int seqXor[] = new int[256];
    int keyStream[] = new int[256];

    //socket network
    InetAddress broadcastAddress;
    ServerSocket serverSocket;

    Random random = new Random();

    /**
     * Lazily creates the single shared instance, locking only when none exists yet.
     */
    public static EasyLink getInstance() {
        if (instance == null) {
            synchronized (EasyLink.class) {
                if (instance == null) {
                    instance = new EasyLink();
                }
            }
        }
        return instance;
    }

    private EasyLink() {
    }

    @Override
    public void startLink(Context ctx, String ssid, String password, String user, String deviceType) {
        this.context = ctx;
        this.userName = user;
        this.wifiSsid = ssid;
        this.wifiPassword = password;

        WifiManager wifi_service = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();

        buildIpBytes(wifiInfo.getIpAddress());

    }

    /*
   创建 Ip字节组
   ipv4-采用点分法
   localHost =134744072 --->int getHostAddress = "8.8.8.8"

   Constructs a string representation of this address in the format displayed in the following example.
   ("%d.%d.%d.%d", (address & 0xff), (address >> 8 & 0xff), (address >> 16 & 0xff), (address >> 24 & 0xff));
   示例：byte[] ipAddr =int &运算结果，其中0xff 算出一个byte
    */
    void buildIpBytes(int address) {
        // Splits the int low byte first, one char per octet: with Android's packing, 0x0501A8C0
        // gives chars 192, 168, 1, 5, i.e. 192.168.1.5.
        ipBytes = new StringBuffer();
        ipBytes.append((char) (address & 0xff));
        ipBytes.append((char) (address >> 8 & 0xff));
        ipBytes.append((char) (address >> 16 & 0xff));
        ipBytes.append((char) (address >> 24 & 0xff));

    }


    @Override
    public void enable() {

        // Prevents a second set of worker threads while a run is active.
        if (running) {
            return;
        }
        running = true;

        connectTimeoutThread = new ConnectTimeoutThread();
        connectTimeoutThread.start();
        // startWorkers only creates threads whose fields are null, so threads left from a previous
        // run are not duplicated.
        startWorkers();

        // The session is kept across enable calls; disable sets it to null, so the next enable
        // builds a new one and registers this object as its callback.
        if (linkSession == null) {
            linkSession = new UdpDeviceLink(userName);
            linkSession.setCallback(this);
        }
        linkSession.start();
    }

    @Override
    public synchronized void disable() {
        // Cleared first so that every worker loop exits at its next running check.
        running = false;
        if (linkSession != null) {
            linkSession.stop();
        }
        linkSession = null;

        // The timeout thread is not interrupted; it sees the flag after its current 3 s sleep and
        // returns without reporting a timeout.
        if (connectTimeoutThread != null) connectTimeoutThread.cancelled = true;
        connectTimeoutThread = null;

        if (sendUdpThread != null) {
            sendUdpThread.interrupt();
            sendUdpThread = null;
        }

        if (tcpServerThread != null) {
            // Closing the server socket makes the blocked accept in TcpServerThread throw, which
            // is what lets that thread reach its running check; interrupting alone does not
            // unblock accept.
            if (serverSocket!=null){
                try {
                    serverSocket.close();
                    serverSocket=null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tcpServerThread.interrupt();
            tcpServerThread = null;
        }
    }

    void startWorkers() {
        running = true;
//开启广播发送
        if (sendUdpThread == null) {
            sendUdpThread = new SendUdpThread();
            sendUdpThread.start();
        }
//开启TCP服务线程
        if (tcpServerThread == null) {
            tcpServerThread = new TcpServerThread();
            tcpServerThread.start();
        }
    }

    /*
   先发送测试包，再依次发送3个协议包，每个协议包尾部附加CRC：
   1.“iot”，重复10次；
   2.SSID长度+Password长度+IP，重复10次；
   3.SSID+Password，重复5次。
   包间隔10ms。
    */
    public void sendBroadcast() {
        Log.d(tag, "---发送广播包SendbroadCast()");
        this.sendTestBroadcast();
        /*
    cmd 1. “iot”
    cmd2. SSID长度+Password长度+IP
    cmd3. SSID+Password
           */
        for (int z = 0; z < cmdCount; z++) {
            // Resulting layouts: command 0 is "iot" plus CRC (4 chars); command 1 is SSID byte
            // length, password byte length and four IP octets plus CRC (7 chars); command 2 is
            // SSID bytes then password bytes plus CRC.
            cmdBuffers[z] = new StringBuffer();
            if (z == 0) {
                cmdBuffers[0].append(prefix);
            } else if (z == 1) {
                // The lengths are byte counts, cast to a single char each.
                cmdBuffers[1].append((char) wifiSsid.getBytes().length)
                        .append((char) wifiPassword.getBytes().length)
                        .append(ipBytes.charAt(0))
                        .append(ipBytes.charAt(1))
                        .append(ipBytes.charAt(2))
                        .append(ipBytes.charAt(3));
            } else {
                // one char per byte, as the lengths above count bytes
                cmdBuffers[2].append(new String(wifiSsid.getBytes(), StandardCharsets.ISO_8859_1))
                        .append(new String(wifiPassword.getBytes(), StandardCharsets.ISO_8859_1));
            }
            //对3个cmdBuffers组装，1个1个的附加CRC并生成序号
            char crcDdata = computeCrc((char) 29, cmdBuffers[z].length(), z);
            cmdBuffers[z].append(crcDdata);
            // Run after the CRC is appended so that the position codes also cover the CRC
            // position.
            encodeCmd(z);
            if (!running)
                return;
        }
        /*
     * 每个字节用随机字串的长度编码发送：
     * 序号包长度为 seqXor+1+256，数据包长度为 dataXor+1。
     */
        for (int i = 0; i < cmdCount; i++) {
            // Recomputed per command because dataXor and seqXor are shared arrays overwritten for
            // each one.
            computeXorData(i);
            for (int j = 0; j < Integer.valueOf(repeatCounts[i]); j++) {
                // Each char k becomes two packets: a sequence packet of seqXor[k]+257 chars and a
                // data packet of dataXor[k]+1 chars. Data packets are therefore 1 to 256 long and
                // sequence packets 257 or longer, so a data value of 0 gives a 1-char packet and a
                // sequence value of 5 gives a 262-char packet.
                for (int k = 0; k < cmdBuffers[i].length(); k++) {
                    AtomicReference<StringBuffer> sendPacketData = new AtomicReference<>(new StringBuffer());
                    AtomicReference<StringBuffer> sendPacketSeq = new AtomicReference<>(new StringBuffer());

                    for (int v = 0; v < dataXor[k] + 1; v++) {
                        sendPacketData.get().append(alphabet.charAt(random.nextInt(alphabet.length())));
                    }
                    for (int g = 0; g < seqXor[k] + 1 + 256; g++) {
                        sendPacketSeq.get().append(alphabet.charAt(random.nextInt(alphabet.length())));
                    }
                    DatagramSocket clientSocket = null;
                    try {
                        // A fresh broadcast socket per char pair, closed in the finally block even
                        // when sending fails.
                        clientSocket = new DatagramSocket();
                        clientSocket.setBroadcast(true);
                        //255.255.255.255 广播地址
                        broadcastAddress = InetAddress.getByName("255.255.255.255");
                        // The length argument is the char count, which equals the byte count
                        // because the alphabet is plain ASCII.
                        DatagramPacket sendPacketSeqSocket = new DatagramPacket(sendPacketSeq.get().toString().getBytes(), sendPacketSeq.get().length(), broadcastAddress, 8300);
                        clientSocket.send(sendPacketSeqSocket);
                        try {
                            // 10 ms gap after each packet, so a command char costs at least 20 ms.
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        DatagramPacket sendPacketDataSocket = new DatagramPacket(sendPacketData.get().toString().getBytes(), sendPacketData.get().length(), broadcastAddress, 8300);
                        clientSocket.send(sendPacketDataSocket);
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!running)
                            return;
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (clientSocket != null)
                            clientSocket.close();
                    }
                    if (!running)
                        return;
                }
            }
            if (!running)
                return;
        }

    }

    //循环发送广播配网包
    public class SendUdpThread extends Thread {
        @Override
        public void run() {

            Log.d(tag, "SendUdpThread->>>run()");
            initSbox();
            generateKeyStream();
            // The keystream is built once per thread start; generateKeyStream changes sbox, so
            // initSbox has to run before it to get the same stream each time.
            while (running) {
                Log.d(tag, "SendUdpThread->>>run()--->!exitProcess");
                //走协议组装
                sendBroadcast();
            }
        }
    }

    /**
     * Sends packets of lengths 1, 2, 3 and 4 in that order, repeated testRounds times, stopping
     * early once running is cleared.
     */
    void sendTestBroadcast() {
        int seq[] = {1, 2, 3, 4};
        for (int j = 0; j < testRounds; j++) {
            for (int i = 0; i < seq.length; i++) {
                AtomicReference<StringBuffer> testData = new AtomicReference<>(new StringBuffer());
                for (int v = 0; v < seq[i]; v++) {
                    testData.get().append(alphabet.charAt(random.nextInt(alphabet.length())));
                }
                DatagramSocket clientSocket = null;
                try {
                    clientSocket = new DatagramSocket();
                    clientSocket.setBroadcast(true);
                    //255.255.255.255 广播地址
                    broadcastAddress = InetAddress.getByName("255.255.255.255");
                    DatagramPacket testSocket = new DatagramPacket(testData.get().toString().getBytes(), testData.get().length(), broadcastAddress, 8300);
                    clientSocket.send(testSocket);
                    //间隔10毫秒在发送下一个包，异常捕获中断
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!running)
                        return;
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (clientSocket != null)
                        clientSocket.close();
                }
            }
            if (!running)
                return;
        }
    }

    /**
     * RC4 key scheduling: fills sbox with 0..255, then swaps entries driven by the characters of
     * key, cycling through it.
     */
    void initSbox() {
        //异或数据流
        int i;
        for (i = 0; i < 256; i++) {
            sbox[i] = i;
        }
        // Resets i to 0 and starts the swap index t at 0 in one expression.
        for (int t = i = 0; i < 256; i++) {
            t = (t + sbox[i] + key.charAt(i % key.length())) % 256;
            int temp = sbox[i];
            sbox[i] = sbox[t];
            sbox[t] = temp;
        }
    }
    //流密钥

    void generateKeyStream() {
        // RC4 output generation for 256 steps; the j index and the swaps continue from the sbox
        // state that initSbox left.
        int t = 0;
        int index = 0;
        int i, j, temp;

        for (i = 0, j = 0, t = 256; t > 0; t--) {
            i = (i + 1) % 256;
            j = (j + sbox[i]) % 256;
            temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
            int k = (sbox[i] + sbox[j]) % 256;
            keyStream[index++] = sbox[k];
        }
    }

    /**
     * Bitwise CRC-8, most significant bit first. For chars below 256 the result stays within
     * 0..255: when bit 7 is set the shift is masked to 8 bits before the XOR with poly, otherwise
     * the shift can reach at most 0xFE.
     */
    char computeCrc(char poly, int strLength, int cmdNum) {
        char ret = 0;
        int i = 0;
        while (strLength > 0) {
            ret = (char) (ret ^ cmdBuffers[cmdNum].charAt(i));
            for (int t = 0; t < 8; t++) {
                if ((ret & 0x80 & 0xff) != 0) {
                    ret = (char) (((ret << 1) & 0xff) ^ poly);
                } else {
                    ret = (char) (ret << 1);
                }
            }
            --strLength;
            ++i;
        }
        return ret;
    }

    /**
     * Each data value is the command char XORed with the keystream byte at the same position; each
     * sequence value is the position code XORed with the first keystream byte. The slot just past
     * the last char is set to 0xa in both arrays.
     */
    void computeXorData(int num) {
        //把cmdBuffers组装好的协议CRC校验后，异或数据流,得到dataXor ,把cmdEncoded组装好的协议异或数据流,得到seqXor
        int i = 0;
        for (; i < cmdBuffers[num].length(); i++) {
            dataXor[i] = (int) (cmdBuffers[num].charAt(i)) ^ keyStream[i];
            seqXor[i] = (int) (cmdEncoded[num].charAt(i)) ^ keyStream[0];
        }
        dataXor[i] = seqXor[i] = 0xa;

    }

    /**
     * Replaces every char of a copy with a position code: command 0 uses i, command 1 uses 2i+1,
     * command 2 uses 4i+2, each kept to 8 bits; position 3 gives 3, 7 and 14 respectively.
     */
    void encodeCmd(int num) {
        cmdEncoded[num] = new StringBuffer(cmdBuffers[num]);
        char temp = 0;
        for (int i = 0; i < cmdEncoded[num].length(); i++) {
            if (num == 0) {
                temp = (char) (i & 0xff);
            } else if (num == 1) {
                temp = (char) ((i << 1) & 0xff | (char) (0x1));
            } else {
                temp = (char) ((i << 2) & 0xff | (char) (0x2));
            }
            cmdEncoded[num].setCharAt(i, temp);
        }

    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        // Callbacks after a stop are ignored; when the listener accepts the device by returning
        // true, the whole link is stopped.
        if (running) {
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
     * Sleeps in 3 s steps until timeoutMillis has passed or cancelled is set.
     */
    class ConnectTimeoutThread extends Thread {
        public boolean cancelled = false;

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long elapsedTime = 0;
            try {
                while (elapsedTime < timeoutMillis) {
                    if (cancelled) {
                        return;
                    }
                    Thread.sleep(3000);
                    elapsedTime = System.currentTimeMillis() - start;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (cancelled) {
                return;
            }
            Log.d(tag, "easylink connect time out");
            // Reports only if the link is still running, so a stop that already happened produces
            // no timeout callback.
            if (running) {
                if (listener != null) {
                    listener.onTimeout();
                }
                disable();
            }
        }
    }

    /*
    使用8209端口创建serverSocket，接收设备的TCP连接。
     */
    public class TcpServerThread extends Thread {
        /**
         * Listening port; the server socket is created with a backlog of 10.
         */
        int port = 8209;
        Socket clientSocket = null;
        // 其中，serverSocket用于服务端的请求接收，
        @Override
        public void run() {
            Log.d(tag, "------自身开启服务器tcpThread-----");
            while (running) {
                try {
                    // The socket is created once and reused across accepts; disable closes it and
                    // sets the shared field to null.
                    if (serverSocket == null)
                        serverSocket = new ServerSocket(port, 10);
                } catch (Exception se) {
                    Log.d(tag, "Init ServerSocker Error!!");
                    // A bind failure ends the server thread for this run.
                    break;
                }
                try {
                    clientSocket = serverSocket.accept();
                    Log.d(tag, "------自己socket" + port + "new TcpReceThread(s1)-----");
                    // The handler thread starts itself in its constructor, so the server returns
                    // to accept immediately.
                    new TcpReceiveThread(clientSocket);
                } catch (IOException e) {
                    Log.d(tag, "TcpReceThread  Error");
                    e.printStackTrace();
                }
            }
            /*
          关闭网络,解决端口占用
           */
            try {
                if (serverSocket != null) {
                    Log.d(tag, "TcpReceThread  Close");
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /*
  核心：得到服务器和设备数据处理的通道socket，读取设备发来的消息，并通过DataOutputStream回复ok,通信结束关闭网络
   */
    public class TcpReceiveThread extends Thread {
        private Socket socket = null;
        private InputStream inputStream;
        private OutputStream outputStream;
        private DataOutputStream dataOutput;
        private InputStreamReader reader;

        /**
         * Starts the thread from the constructor, so creating the object is enough to handle the
         * connection.
         */
        public TcpReceiveThread(Socket s) {
            super("TcpReceThread");
            socket = s;
            start();
            Log.d(tag, "TcpReceThread.start()");

        }

        @Override
        public void run() {
            Log.d(tag, "TcpReceThread->>>run()");
            try {
                char[] tmpbuffer = new char[1024];
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                dataOutput = new DataOutputStream(outputStream);
                reader = new InputStreamReader(inputStream, "UTF-8");
                // A single read of at most 1024 chars; the received text is only logged.
                int len = reader.read(tmpbuffer, 0, 1024);
                Log.d(tag, "TcpReceThread->>>run()-->>>len----->>" + len);
                if (len > 0) {
                    char buffer[] = Arrays.copyOf(tmpbuffer, len);
                    String message = new String(buffer);
                    Log.d(tag, "message->>>" + message);
                }
                String message = "ok";
                byte[] midbytes = message.getBytes("UTF8");
                //通信结束，回复ok
                dataOutput.write(midbytes, 0, midbytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //关闭网络,释放端口占用
            try {
                // Closes the streams and the socket so the connection's resources are released.
                inputStream.close();
                outputStream.close();
                dataOutput.close();
                reader.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }



}
