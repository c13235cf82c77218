/*
 * Sends byte payloads to devices over TCP using two worker threads. send wraps the payload in a
 * TcpRequest and puts it on a bounded send queue. The send thread runs requests one at a time in
 * order and hands each one to the receive queue, where the receive thread calls handleResult.
 * sendPersistent skips both queues and gives each IP its own TcpClient, which is reused across
 * calls.
 */
package com.bradavan.dtcloud.device.transport;

import com.bradavan.dtcloud.util.AppLog;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NearSocketSender {

    private static final String TAG = NearSocketSender.class.getSimpleName();

    private static ConcurrentMap<String, Object> cache = new ConcurrentHashMap<String, Object>();
    private static NearSocketSender instance;


    /**
     * Keyed by IP rather than MAC, so two devices reporting the same IP share a client.
     */
    private Map<String, TcpClient> sockets = new Hashtable<String, TcpClient>();

    private ArrayBlockingQueue<TcpRequest> sendQueue;
    private SendThread sendThread;

    private ArrayBlockingQueue<TcpRequest> receiveQueue;
    private ReceiveThread receiveThread;

    private NearSocketSender() {
        // Both queues hold 30 requests. add throws IllegalStateException when a queue is full. The
        // 4-argument send catches that, so the request is dropped; the 5-argument send lets it
        // reach the caller.
        sendQueue = new ArrayBlockingQueue<TcpRequest>(30);
        receiveQueue = new ArrayBlockingQueue<TcpRequest>(30);

        sendThread = new SendThread();

        sendThread.start();

        receiveThread = new ReceiveThread();

        receiveThread.start();
    }

    public static NearSocketSender getInstance() {
        if (instance == null) {
            synchronized (NearSocketSender.class) {
                if (instance == null) {
                    instance = new NearSocketSender();

                }
            }
        }

        return instance;
    }

    /**
     * 单次请求发送，经发送队列处理（端口8080）
     */
    public void send(String mac, String ip, byte[] data, final NearMsgListener listener) {
        try {
            send(mac, ip, 8080, data, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void send(String mac, String ip, int port, byte[] data, final NearMsgListener listener) {
        if (data == null) {
            return;
        }

        TcpRequest request = new TcpRequest(mac, ip, port, data, listener);

        enqueueSend(request);
    }

    /**
     * 长链接发送，复用同一地址的TcpClient
     */
    public void sendPersistent(String mac, String ip, byte[] data, final NearMsgListener listener) {

        try {

            if (data == null) {
                return;
            }

            TcpRequest tcpRequest = new TcpRequest(mac, ip, 8080, data, listener);
            // The lock makes lookup and creation one step, so concurrent calls for a new IP create
            // only one client.
            synchronized (sockets) {
                TcpClient tcpSocket = sockets.get(tcpRequest.getIp());
                if (tcpSocket == null) {
                    tcpSocket = new TcpClient();
                    sockets.put(tcpRequest.getIp(), tcpSocket);
                }

                tcpSocket.enqueueRequest(tcpRequest);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void enqueueSend(TcpRequest tcpRequest) {
        synchronized (sendQueue) {
            sendQueue.add(tcpRequest);
            AppLog.log(TAG, "addTcpSendRequest: " + tcpRequest.hashCode() + ", remain: " + sendQueue.size());
        }
    }


    private void enqueueReceive(TcpRequest tcpRequest) {
        synchronized (receiveQueue) {
            receiveQueue.add(tcpRequest);
            AppLog.log(TAG, "addTcpReceiveRequest: " + tcpRequest.hashCode() + ", remain: " + receiveQueue.size());
        }
    }

    public interface NearMsgListener {
        void onData(String mac, byte[] data);

        void onError(final int errCode);
    }

    private class SendThread extends Thread {

        public SendThread() {
            super();
            this.setName("TcpSendThread");
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks until a request is queued, so the thread idles without polling.
                    TcpRequest tcpRequest = sendQueue.take();
                    tcpRequest.run();
                    // Handling the result on a separate thread keeps a slow handler from holding
                    // up the next send. If the receive queue is full, add throws here, the loop's
                    // catch block absorbs it, and that request's result is never handled.
                    enqueueReceive(tcpRequest);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private class ReceiveThread extends Thread {

        public ReceiveThread() {
            super();
            this.setName("TcpReceiveThread");
        }

        @Override
        public void run() {
            while (true) {
                try {
                    TcpRequest tcpRequest = receiveQueue.take();
                    // Results are handled strictly in the order the send thread finished the
                    // requests.
                    tcpRequest.handleResult();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
