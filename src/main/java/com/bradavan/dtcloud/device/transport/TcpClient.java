/*
 * Keeps one long-lived TCP connection and sends over it from a single background thread.
 * enqueueRequest puts a TcpRequest on a bounded queue. SendThread takes each request, connects to
 * its ip and port when no socket is open, and writes its bytes. Each connect starts a
 * ReceiveThread, which reads the same socket and passes every chunk it reads to
 * PacketDispatcher.dispatchTcp. Socket, streams and receive thread are shared by both threads.
 * disconnect tears them down only when passed the current socket's id.
 */
package com.bradavan.dtcloud.device.transport;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.LogBuffer;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpClient {

    private static final String TAG = TcpClient.class.getSimpleName();

    public static int tcpTimeOut = DtCloudManager.getTcpTimeOut();
    /**
     * A read blocks for at most 60 seconds. On timeout the read in ReceiveThread throws and the
     * socket is dropped.
     */
    public static int readTimeout = 60 * 1000;

    private Socket socket;
    private String socketId;

    // IO Stream
    private InputStream inputStream;
    private DataOutputStream outputStream;

    // 工作线程
    private SendThread sendThread;
    private ReceiveThread receiveThread;

    // 内存请求队列
    private ArrayBlockingQueue<TcpRequest> requestQueue = new ArrayBlockingQueue<TcpRequest>(30);

    private InetSocketAddress address;

    public TcpClient() {

        sendThread = new SendThread();

        sendThread.start();
    }

    public void enqueueRequest(TcpRequest tcpRequest)
    {
        synchronized (requestQueue) {
            // add throws IllegalStateException when 30 requests are already waiting instead of
            // blocking, and the exception reaches the caller.
            requestQueue.add(tcpRequest);
            AppLog.debug(TAG, "addTcpSendRequest: " + tcpRequest.hashCode() + ", remain: " + requestQueue.size());
        }
    }

    private boolean isConnected() {
        // Socket.isConnected stays true even after close, so this check depends on disconnect
        // setting socket to null.
        return socket != null && socket.isConnected();
    }

    private boolean connect(TcpRequest tcpRequest) {

        boolean connectSucc = false;

        try {

            address = new InetSocketAddress(tcpRequest.getIp(), tcpRequest.getPort());

            socket = new Socket();

            // Uses the current DtCloudManager timeout, not the static tcpTimeOut copied at class
            // load.
            socket.connect(address, DtCloudManager.getTcpTimeOut());

            // Taken after connect, as sendData's socket.toString() gives it. disconnect compares
            // against it, so a stale id cannot close the current socket.
            socketId = socket.toString();

            socket.setSoTimeout(readTimeout);

            inputStream = socket.getInputStream();

            outputStream = new DataOutputStream(socket.getOutputStream());

            connectSucc = true;

            AppLog.debug(TAG, "TcpSocket connect successfully: " + socket.toString());

            // Each connection gets its own receive thread, which carries the id of the socket it
            // reads.
            receiveThread = new ReceiveThread(socketId);

            receiveThread.startReceiving();

        } catch (Throwable e) {
            e.printStackTrace();
            tcpRequest.logTracker.append("TcpSocket connect Exception: " + e.toString());
            disconnect(socketId);
        }

        return connectSucc;
    }

    private boolean sendData(TcpRequest tcpRequest) {

        boolean sended = false;

        try {

            outputStream.write(tcpRequest.getData());

            outputStream.flush();

            String message = new String(tcpRequest.getData(), 0, tcpRequest.getData().length);

            tcpRequest.logTracker.append("TcpSocket Send Data : " + message);

        } catch (Throwable e) {
            tcpRequest.logTracker.append("TcpSocket send Exception: " + e.toString());
            // Passing the current socket's own string matches the socketId set in connect, so the
            // live connection is closed and the next request reconnects.
            disconnect(socket.toString());
        }

        return sended;
    }

    private void disconnect(String socketId) {

        // Returns at once when no socket is open, when either id is null, or when the ids differ.
        if(null == socket || null== socketId || null == this.socketId || false == this.socketId.equals(socketId))
        {
            return;
        }

        AppLog.debug(TAG, "TcpSocket disconnect: " + socketId);

        try {

            if(null != receiveThread)
            {
                // stopReceiving only sets a flag, which is checked after each read returns.
                // Closing the socket below makes a blocked read throw, which ends that thread.
                receiveThread.stopReceiving();
                receiveThread = null;
            }

            if (null != socket)
            {
                socket.close();
                socket = null;
            }

            if (null != inputStream)
            {
                inputStream.close();
                inputStream = null;
            }

            if (null != outputStream)
            {
                outputStream.close();
                outputStream = null;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private class SendThread extends Thread {

        public SendThread() {
            setName("TcpSocket-SendThread-" + System.currentTimeMillis());
        }

        @Override
        public void run() {

            // The loop never exits. take blocks until a request arrives, and a failure on one
            // request is printed before the loop moves on to the next.
            while (true) {
                try {
                    TcpRequest tcpRequest = requestQueue.take();

                    tcpRequest.logTracker.append("run");

                    boolean connected = false;

                    // An open socket is reused whatever ip and port the new request names.
                    if (isConnected())
                    {
                        connected = true;
                        tcpRequest.logTracker.append("connect has exist");
                    }else{
                        connected =  connect(tcpRequest);
                    }

                    if(connected)
                    {
                        sendData(tcpRequest);
                    }

                    // The request's log is flushed whether or not the send happened.
                    tcpRequest.logTracker.flush();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ReceiveThread extends Thread {

        String socketId;
        /**
         * Set by stopReceiving, which disconnect calls from another thread.
         */
        boolean stopped = false;

        public ReceiveThread(String socketId) {
            setName("TcpSocket-ReceiveThread-" + System.currentTimeMillis());
            this.socketId= socketId;
        }

        public void startReceiving() {
            start();
        }

        public void stopReceiving() {
            stopped = true;
        }

        @Override
        public void run() {
            AppLog.debug(TAG, "TcpSocket receive start: " + socket.toString());
            try {
                byte[] receiveData = new byte[2048];

                int length = inputStream.read(receiveData, 0, receiveData.length);

                // Each read is dispatched as a separate packet; bytes are not reassembled across
                // reads. The loop ends when read returns -1 (the device closed: the socket is
                // dropped so the next request reconnects), or when stopped is seen after a read.
                while (length > 0) {

                        if(stopped)
                        {
                            break;
                        }
                        byte[] receiveMsg = Arrays.copyOfRange(receiveData, 0, length);

                        AppLog.debug(TAG, "TcpSocket receive data length: " + length);

                        PacketDispatcher.getInstance().dispatchTcp(receiveMsg, new LogBuffer("TcpReceive"));

                    length = inputStream.read(receiveData, 0, receiveData.length);
                }
                // Reached when the device closed the stream or stopped was set. A stale id makes
                // this call do nothing.
                disconnect(socketId);

            } catch (Throwable e) {
                e.printStackTrace();
                disconnect(socketId);
            }
        }
    }
}
