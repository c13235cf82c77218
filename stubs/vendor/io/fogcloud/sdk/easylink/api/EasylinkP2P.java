/*
 * Stand-in for the vendor's MXCHIP FogCloud EasyLink SDK: broadcasts the ssid and password to UDP
 * 255.255.255.255:18266 as the text "vendor=easylink&ssid=<ssid>&pwd=<password>" (values
 * URL-encoded, UTF-8), one datagram every params.sleeptime ms, until stopped or params.runSecond
 * seconds pass. The device answers the sender's address and port with "mac=<mac>&ip=<ip>"; the
 * first answer stops the sending and calls onSuccess(0, answer). Running out of time calls
 * onFailure(-1, "no answer").
 */
package io.fogcloud.sdk.easylink.api;

import android.content.Context;

import io.fogcloud.sdk.easylink.helper.EasyLinkCallBack;
import io.fogcloud.sdk.easylink.helper.EasyLinkParams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EasylinkP2P {

    private static final int PORT = 18266;

    private volatile DatagramSocket socket;

    public EasylinkP2P(Context context) {
    }

    public void startEasyLink(final EasyLinkParams params, final EasyLinkCallBack callback) {
        stop();
        final byte[] out = ("vendor=easylink&ssid=" + URLEncoder.encode(params.ssid, StandardCharsets.UTF_8)
                + "&pwd=" + URLEncoder.encode(params.password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
            s.setBroadcast(true);
            s.setSoTimeout(Math.max(1, params.sleeptime));
        } catch (IOException e) {
            callback.onFailure(-1, e.toString());
            return;
        }
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + params.runSecond * 1000L;
                byte[] buf = new byte[512];
                try {
                    InetAddress broadcast = InetAddress.getByName("255.255.255.255");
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
                            callback.onSuccess(0, answer);
                            return;
                        }
                    }
                } catch (IOException e) {
                    // closed by stopEasyLink, or the send failed
                }
                if (finish(s)) {
                    callback.onFailure(-1, "no answer");
                }
            }
        }, "EasylinkP2P").start();
    }

    public void stopEasyLink(EasyLinkCallBack callback) {
        stop();
        callback.onSuccess(0, "stopped");
    }

    private synchronized void stop() {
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
