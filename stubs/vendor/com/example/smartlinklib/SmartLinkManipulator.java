/*
 * Stand-in for the vendor's LX SmartLink SDK (smartlinklib): broadcasts the ssid and password to
 * UDP 255.255.255.255:18266 as the text "vendor=smartlinklib&ssid=<ssid>&pwd=<password>" (values
 * URL-encoded, UTF-8), one datagram every 100 ms, until stopped or 45 s pass. The device answers
 * the sender's address and port with "mac=<mac>&ip=<ip>"; the first answer stops the sending and
 * calls onConnect, then onConnectOk. Running out of time calls onConnectTimeOut.
 */
package com.example.smartlinklib;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class SmartLinkManipulator {

    private static final int PORT = 18266;
    private static final int INTERVAL_MS = 100;
    private static final long TIMEOUT_MS = 45000;

    private static SmartLinkManipulator instance;

    private byte[] out;
    private InetAddress broadcast;
    private volatile DatagramSocket socket;

    public interface ConnectCallBack {

        void onConnectTimeOut();

        void onConnect(ModuleInfo mi);

        void onConnectOk();
    }

    public static synchronized SmartLinkManipulator getInstence() {
        if (instance == null) {
            instance = new SmartLinkManipulator();
        }
        return instance;
    }

    /**
     * Takes the credentials and opens the broadcast socket; Startconnection sends them.
     */
    public void setConnection(String ssid, String password, Context context) throws SocketException, UnknownHostException {
        StopConnection();
        out = ("vendor=smartlinklib&ssid=" + URLEncoder.encode(ssid, StandardCharsets.UTF_8)
                + "&pwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        broadcast = InetAddress.getByName("255.255.255.255");
        DatagramSocket s = new DatagramSocket();
        s.setBroadcast(true);
        s.setSoTimeout(INTERVAL_MS);
        socket = s;
    }

    public void Startconnection(final ConnectCallBack callBack) {
        final DatagramSocket s = socket;
        final byte[] data = out;
        final InetAddress target = broadcast;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + TIMEOUT_MS;
                byte[] buf = new byte[512];
                try {
                    while (s != null && socket == s && System.currentTimeMillis() < deadline) {
                        s.send(new DatagramPacket(data, data.length, target, PORT));
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(in);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        String answer = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                        if (answer.startsWith("mac=") && finish(s)) {
                            callBack.onConnect(new ModuleInfo());
                            callBack.onConnectOk();
                            return;
                        }
                    }
                } catch (IOException e) {
                    // closed by StopConnection(), or the send failed
                }
                // With no socket (setConnection failed) nothing can be sent, so no device answers.
                if (s == null || finish(s)) {
                    callBack.onConnectTimeOut();
                }
            }
        }, "SmartLinkManipulator").start();
    }

    public synchronized void StopConnection() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** Ends the session of s; false if it was already stopped or replaced. */
    private synchronized boolean finish(DatagramSocket s) {
        if (socket != s) {
            return false;
        }
        StopConnection();
        return true;
    }
}
