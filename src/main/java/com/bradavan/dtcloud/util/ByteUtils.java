package com.bradavan.dtcloud.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Hex text, little-endian integers and checksums of the device packets. Hex output is lowercase;
 * hex input may be either case.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /**
     * "0aFF" gives {0x0a, (byte) 0xff}. A trailing odd digit is ignored.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    /**
     * Little-endian: the low byte first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Reads up to four bytes, the low byte first.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value |= (bytes[i] & 0xff) << (8 * i);
        }
        return value;
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static short bytesToShort(byte[] bytes) {
        return (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
    }

    /**
     * Sum of the bytes the hex text encodes, kept to 8 bits.
     */
    public static byte calcChecksum(String hex) {
        int sum = 0;
        for (byte b : hexToBytes(hex)) {
            sum += b & 0xff;
        }
        return (byte) sum;
    }

    /**
     * MD5 of the bytes as lowercase hex; the packet headers keep its first two bytes.
     */
    public static String checksumHex(byte[] data) {
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String checksumHex(String text, String charset) {
        return digest(text, charset);
    }

    /**
     * MD5 of the text encoded in charset, as lowercase hex.
     */
    public static String digest(String text, String charset) {
        return checksumHex(text.getBytes(Charset.forName(charset)));
    }
}
