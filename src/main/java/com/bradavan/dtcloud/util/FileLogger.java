/*
 * Appends log lines to debug.log under the directory returned by StorageUtil.getDir, using one
 * lazily created instance whose background thread drains a queue. log() only formats and enqueues,
 * so callers do not wait for file writes. The writer thread blocks on take(), then writes and
 * flushes one entry at a time. If the writer throws, it clears the shared instance, so the next
 * getInstance() call builds a new logger with a new thread.
 */
package com.bradavan.dtcloud.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;

public class FileLogger {

    /**
     * volatile so that the double-checked locking in getInstance sees a fully constructed logger.
     */
    private static volatile FileLogger instance;
    private LinkedBlockingQueue<String> logQueue = new LinkedBlockingQueue<>();
    private LogWriterThread writer = null;

    private FileLogger() {
        writer = new LogWriterThread();
        writer.start();
    }

    public static FileLogger getInstance() {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new FileLogger();
                }
            }
        }
        return instance;
    }

    public void log(String tag, String msg) {
        try {
            String log = "----------" + TimeUtil.now() + "----------" + tag + "----------" + msg;
            // The queue was created without a capacity bound, so add does not wait for space.
            logQueue.add(log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private class LogWriterThread extends Thread {
        @Override
        public void run() {
            try {
                File file = StorageUtil.getDir("/dtcloud/log");
                String logFilePath = file.getAbsolutePath() + File.separator + "debug.log";
                File logFile = new File(logFilePath);
                if (false == logFile.exists()) {
                    logFile.createNewFile();
                }

                FileWriter fileWriter = null;
                PrintWriter printWriter = null;
                // Opened in append mode so entries from earlier runs are kept.
                fileWriter = new FileWriter(logFile, true);
                printWriter = new PrintWriter(fileWriter);
                while (true) {
                    String log = logQueue.take();
                    printWriter.print(log);
                    printWriter.print("\r\n");
                    // Flushed after every entry so each line reaches the file without waiting for
                    // a buffer to fill.
                    printWriter.flush();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                instance = null;
            }
        }
    }
}
