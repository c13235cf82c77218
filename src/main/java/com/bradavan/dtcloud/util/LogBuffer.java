/*
 * Collects timestamped fragments in one buffer and writes them as a single AppLog entry under the
 * tag when flush is called.
 */
package com.bradavan.dtcloud.util;

public class LogBuffer {
    public StringBuffer buffer;
    private String tag;

    public LogBuffer(String tag) {
        this.tag = tag;
        this.buffer = new StringBuffer();
    }

    public void append(String log) {
        buffer.append("---" + TimeUtil.now() + "---" + log);
    }

    public void flush() {
        AppLog.log(this.tag, this.buffer.toString());
    }
}
