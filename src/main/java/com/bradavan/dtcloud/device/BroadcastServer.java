/*
 * Listens for UDP datagrams on a fixed local port and hands each payload to the PacketDispatcher
 * singleton, together with a LogBuffer whose collected text is flushed to AppLog afterwards. The
 * constructor opens and binds the socket and creates the receive thread, but does not start it.
 * start() launches the thread, and stop() sets the thread's flag and closes the socket. The socket
 * field is shared between the outer object and the thread. After stop() both fields are null, so
 * calling start() again on the same instance does nothing.
 */
package com.bradavan.dtcloud.device;

import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.LogBuffer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class BroadcastServer {

    private final String tag = BroadcastServer.class.getSimpleName();
    private final int port = 8091;
    private ReceiveThread receiveThread;
    private DatagramSocket socket;

    public BroadcastServer() {
        try {
            // Created unbound so that SO_REUSEADDR can be set before bind; the option only takes
            // effect when set before binding.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            receiveThread = new ReceiveThread();

            AppLog.log(tag, "Init Success, reuseaddr is : " + socket.getReuseAddress());
        } catch (Exception e) {
            AppLog.log(tag, "Init Error, " + e.toString());
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void start() {
        if (null != receiveThread) {
            try {
                receiveThread.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (null != receiveThread) {
            receiveThread.requestStop();
        }

        if (null != socket) {
            // Closing the socket makes a receive() that is blocked in the thread throw, which lets
            // the loop see the stopped flag and exit.
            socket.close();
        }

        receiveThread = null;
        socket = null;
    }

    class ReceiveThread extends Thread {

        private volatile boolean stopped = false;

        public ReceiveThread() {
            setName(tag);
        }

        public void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // A fresh 1024-byte buffer is used for each datagram; DatagramSocket cuts
                    // longer datagrams to 1024 bytes.
                    DatagramPacket inPacket = new DatagramPacket(new byte[1024], 1024);
                    socket.receive(inPacket);

                    // Checked again after receive returns, since stop() may have been requested
                    // while the thread was blocked.
                    if (stopped) {
                        break;
                    }

                    LogBuffer logTrackingObject = new LogBuffer(tag);
                    // Copies only the received length, because the buffer is 1024 bytes whatever
                    // the packet size.
                    byte[] data = Arrays.copyOf(inPacket.getData(), inPacket.getLength());

                    PacketDispatcher.getInstance().dispatchUdp(data, logTrackingObject);
                    logTrackingObject.flush();
                } catch (Throwable e) {
                    AppLog.log(tag, "Packet Reciver Error : " + e.toString());
                }
            }
        }
    }
}
