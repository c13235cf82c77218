/*
 * Sends one file to a URL as a multipart/form-data POST and reports progress and the outcome to a
 * listener. upload checks the file on the calling thread, then starts a thread named UploadUtil
 * that runs post. post builds the multipart head and tail in memory, streams the file between them
 * and reads the answer body. Outcomes go through sendResult, which posts onResult through
 * MainThreadRunner, while onStart and onProgress are called directly on the upload thread.
 */
package com.bradavan.dtcloud.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Posts one file with form fields as multipart/form-data on a background thread. The listener's
 * onResult gets a code (1 ok with the answer body, 2 file not found, 4 timeout, 3 no connection or
 * a refused request) on the main thread.
 */
public class UploadUtil {

    private static final int UPLOAD_SUCCESS = 1;
    private static final int UPLOAD_FILE_NOT_EXISTS = 2;
    private static final int UPLOAD_SERVER_ERROR = 3;
    private static final int UPLOAD_TIMEOUT = 4;

    /**
     * Milliseconds: 10 s to connect and 30 s of silence while reading; either one running out
     * throws SocketTimeoutException, which is reported as code 4.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /**
     * Multipart bodies separate their header lines and parts with CRLF.
     */
    private static final String LINE_END = "\r\n";

    /**
     * Created lazily and shared, so all callers share one listener slot.
     */
    private static UploadUtil instance;
    private UploadListener uploadListener;

    public interface UploadListener {
        void onStart(long totalSize);

        void onProgress(long uploadSize);

        void onResult(int what, String result);
    }

    private UploadUtil() {
    }

    public static synchronized UploadUtil getInstance() {
        if (instance == null) {
            instance = new UploadUtil();
        }
        return instance;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * @param filePath  the file to send
     * @param fileKey   the form field of the file
     * @param requestUrl where to post
     * @param params    the other form fields
     */
    public void upload(final String filePath, final String fileKey, final String requestUrl,
                       final Map<String, String> params) {
        // The listener is read once here, so a running upload keeps reporting to it even if
        // setUploadListener is called meanwhile. A null path or a directory gives code 2 without
        // starting a thread.
        final UploadListener listener = uploadListener;
        if (filePath == null || !new File(filePath).isFile()) {
            sendResult(listener, UPLOAD_FILE_NOT_EXISTS, "File Not Found");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new File(filePath), fileKey, requestUrl, params, listener);
            }
        }, "UploadUtil").start();
    }

    private void post(File file, String fileKey, String requestUrl, Map<String, String> params,
                      UploadListener listener) {
        // 32 hex characters, with the dashes removed, marking where each part starts and ends.
        String boundary = UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            StringBuilder head = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null value gets no part at all, so the text "null" is never sent.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    head.append("--").append(boundary).append(LINE_END);
                    head.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                            .append("\"").append(LINE_END).append(LINE_END);
                    head.append(entry.getValue()).append(LINE_END);
                }
            }
            // Guessed from the file extension, e.g. "a.png" gives image/png; an unknown extension
            // falls back to application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            head.append("--").append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(fileKey)
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            head.append("Content-Type: ").append(contentType).append(LINE_END).append(LINE_END);
            byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
            byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
            // The content length below is fixed from this value, so the file must keep this size
            // while it is sent.
            long totalSize = file.length();

            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Streams the body without buffering all of it. The length is head plus file plus
            // tail, e.g. a 200-byte head, a 1,000,000-byte file and the 40-byte tail (2+2+32+2+2)
            // give 1,000,240.
            conn.setFixedLengthStreamingMode(headBytes.length + totalSize + tailBytes.length);

            if (listener != null) {
                // Called on the upload thread, before getOutputStream opens the connection.
                listener.onStart(totalSize);
            }
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(headBytes);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                long uploadSize = 0;
                int len;
                // Reports a running total after each chunk of up to 4096 bytes, e.g. 4096, 8192,
                // 10000 for a 10,000-byte file when reads fill the buffer.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    uploadSize += len;
                    if (listener != null) {
                        listener.onProgress(uploadSize);
                    }
                }
            } finally {
                in.close();
            }
            // The leading CRLF ends the file content, and the boundary followed by "--" closes the
            // body.
            out.write(tailBytes);
            out.flush();
            out.close();

            // Any code other than 200 is reported as code 3 with the text "HTTP <code>", and the
            // body is not read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendResult(listener, UPLOAD_SERVER_ERROR, "HTTP " + code);
                return;
            }
            InputStream answer = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The whole answer is kept in memory and decoded as UTF-8, whatever charset the server
            // declares.
            while ((len = answer.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            answer.close();
            sendResult(listener, UPLOAD_SUCCESS, body.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            sendResult(listener, UPLOAD_TIMEOUT, e.toString());
        } catch (Exception e) {
            sendResult(listener, UPLOAD_SERVER_ERROR, e.toString());
        } finally {
            // Runs on every path, including the early return for a non-200 code.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * With no listener the outcome is dropped; otherwise onResult is posted instead of being
     * called on the upload thread.
     */
    private void sendResult(final UploadListener listener, final int what, final String result) {
        if (listener == null) {
            return;
        }
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(what, result);
            }
        });
    }
}
