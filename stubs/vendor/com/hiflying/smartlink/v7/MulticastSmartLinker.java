/*
 * Stand-in for the vendor's HF (Hi-Flying) SmartLink SDK: broadcasts the ssid and password to UDP
 * 255.255.255.255:18266 as the text "vendor=hiflying&ssid=<ssid>&pwd=<password>" (values
 * URL-encoded, UTF-8), one datagram every 100 ms, until stopped or 45 s pass. The device answers
 * the sender's address and port with "mac=<mac>&ip=<ip>"; the first answer stops the sending and
 * calls onLinked, then onCompleted. Running out of time calls onTimeOut.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class MulticastSmartLinker {

    private static final int PORT = 18266;
    private static final int INTERVAL_MS = 100;
    private static final long TIMEOUT_MS = 45000;

    private static MulticastSmartLinker instance;

    private volatile OnSmartLinkListener listener;
    private volatile DatagramSocket socket;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    public void start(Context context, String password, String ssid) throws SocketException, UnknownHostException {
        stop();
        final byte[] out = ("vendor=hiflying&ssid=" + URLEncoder.encode(ssid, StandardCharsets.UTF_8)
                + "&pwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        final InetAddress broadcast = InetAddress.getByName("255.255.255.255");
        final DatagramSocket s = new DatagramSocket();
        s.setBroadcast(true);
        s.setSoTimeout(INTERVAL_MS);
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + TIMEOUT_MS;
                byte[] buf = new byte[512];
                try {
                    while (socket == s && System.currentTimeMillis() < deadline) {
                        s.send(new DatagramPacket(out, out.length, broadcast, PORT));
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(in);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        String answer = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                        if (answer.startsWith("mac=") && finish(s)) {
                            OnSmartLinkListener l = listener;
                            if (l != null) {
                                l.onLinked(new SmartLinkedModule());
                                l.onCompleted();
                            }
                            return;
                        }
                    }
                } catch (IOException e) {
                    // closed by stop(), or the send failed
                }
                OnSmartLinkListener l = listener;
                if (finish(s) && l != null) {
                    l.onTimeOut();
                }
            }
        }, "MulticastSmartLinker").start();
    }

    public synchronized void stop() {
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
        stop();
        return true;
    }
}
