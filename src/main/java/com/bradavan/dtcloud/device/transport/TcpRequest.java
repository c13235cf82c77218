/*
 * Performs a one-shot TCP exchange with a device. run opens a fresh socket, writes data, reads one
 * response of up to 2048 bytes and closes the socket. It records failure as an error code instead
 * of throwing. handleResult must be called after run has finished. It passes a response to
 * PacketDispatcher.dispatchTcp and then to the listener's onData, or passes the error code to
 * onError. TcpClient's SendThread uses the same object only for ip, port, data and logTracker.
 */
package com.bradavan.dtcloud.device.transport;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.LogBuffer;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class TcpRequest implements Runnable {

    private static final String TAG = TcpRequest.class.getSimpleName();

    /**
     * Read once when the class loads. The connect and the read timeout read
     * DtCloudManager.getTcpTimeOut() each time, so a later setTcpTimeOut takes effect.
     */
    public static int tcpTimeOut = DtCloudManager.getTcpTimeOut();

    private String mac;
    private String ip;
    private int port;
    private byte[] data;
    public NearSocketSender.NearMsgListener listener;
    private InetSocketAddress address;
    private Socket socket;

    private InputStream inputStream;
    private DataOutputStream outputStream;

    /**
     * run writes failed, errorMessage, errorCode and response, and handleResult reads them.
     * response stays null on failure.
     */
    private boolean failed = false;
    private String errorMessage;
    private int errorCode;
    private byte[] response = null;

    public LogBuffer logTracker = new LogBuffer(TAG);

    public TcpRequest(String mac, String ip, int port, byte[] data,
                      NearSocketSender.NearMsgListener listener) {
        this.mac = mac;
        this.ip = ip;
        this.port = port;
        this.data = data;
        this.listener = listener;
        logTracker.append("hashCode===" + this.hashCode());
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void run() {
        try {
            logTracker.append("run");

            address = new InetSocketAddress(ip, port);

            socket = new Socket();

            socket.connect(address, DtCloudManager.getTcpTimeOut());

            // The read timeout equals the connect timeout here, unlike TcpClient's fixed 60
            // seconds.
            socket.setSoTimeout(DtCloudManager.getTcpTimeOut());

            inputStream = socket.getInputStream();
            outputStream = new DataOutputStream(socket.getOutputStream());

        } catch (Throwable e) {

            System.out.println("tcp_request1: " + e.toString());
            logTracker.append("Exception connect : " + e.toString());
            failed = true;
            errorMessage = e.toString();
            // Errors while connecting give 257, or 258 for a ConnectException. Errors while
            // sending or receiving give 259 for a SocketTimeoutException and 257 otherwise.
            errorCode = 257;

            if (e instanceof ConnectException) {
                errorCode = 258;

            }

            // Closes whatever was opened before the failure and skips the send.
            closeSocket();
            return;
        }

        try {
            outputStream.write(data);
            outputStream.flush();

            String message = new String(data, 0, data.length);
            logTracker.append("Send Data : " + message);

            byte[] receiveData = new byte[2048];

            // There is only one read, so a reply split across several reads is cut at what the
            // first read returns. If the device closes without sending, read returns -1 and
            // copyOfRange throws, which the catch below records as code 257.
            int length = inputStream.read(receiveData, 0, receiveData.length);

            response = Arrays.copyOfRange(receiveData, 0, length);

            logTracker.append("Receive Data : " + ByteUtils.bytesToHex(response));

        } catch (Throwable e) {

            System.out.println("tcp_request2: " + e.toString());
            failed = true;
            errorMessage = e.toString();

            if (e instanceof SocketTimeoutException) {
                errorCode = 259;
            } else {
                errorCode = 257;
            }

            logTracker.append("Exception receive : " + e.toString());
        }

        // Reached after success and after a send or receive failure. A connect failure returns
        // earlier, after its own close.
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (null != socket) {
                socket.close();
                socket = null;
            }

            if (null != inputStream) {
                inputStream.close();
                inputStream = null;
            }

            if (null != outputStream) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void handleResult() {
        if (failed) {
            if (listener != null) {
                // With a null listener the error code is reported to no one, but the log is still
                // flushed.
                listener.onError(errorCode);
            }
        } else {
            // The response goes to the dispatcher before the listener, so the handlers have
            // already processed it when onData runs.
            PacketDispatcher.getInstance().dispatchTcp(response,
                    logTracker);
            if (listener != null) {
                listener.onData(mac, response);
            }
        }

        logTracker.append("handleResult");

        logTracker.flush();
    }
}
