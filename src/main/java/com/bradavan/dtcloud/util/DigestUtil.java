package com.bradavan.dtcloud.util;

public class DigestUtil {

    /**
     * MD5 of the UTF-8 text as lowercase hex.
     */
    public static String digest(String text) {
        return ByteUtils.digest(text, "UTF-8");
    }
}
