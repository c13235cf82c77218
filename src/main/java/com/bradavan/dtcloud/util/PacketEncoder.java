/*
 * Builds device protocol packets as hex strings in two framings, EE and AA, each with a header,
 * length, rolling serial number, message type, body and a one-byte checksum. getStatusRequest and
 * getSyncRequest turn empty-body EE packets into bytes. The two wrap methods prefix a byte payload
 * with the user id, either as raw bytes or as ASCII hex text. serialNumber is static and shared by
 * both framings, so each packet built, of either kind, advances the same counter.
 */
package com.bradavan.dtcloud.util;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.config.AppConfig;

public class PacketEncoder {

    /**
     * Incremented before use and reset to 0 after 255, so the first packet carries 1 and the
     * sequence runs 1 to 255, then 0, then 1 again.
     */
    public static int serialNumber = 0;
    private static String version = "1000";
    private static String sourceAddress = "00000000";
    private static String targetAddress = "00000000";

    public static String buildEEPacket(String msgType, String msgBody) {
        if (null == msgBody) {
            msgBody = "";
        }

        serialNumber++;
        if (serialNumber > 255) {
            serialNumber = 0;
        }

        String pkgSnStr = Integer.toHexString(serialNumber);
        // The serial is at most 255, so it is one or two hex digits and this padding always yields
        // two.
        if ((pkgSnStr.length() % 2) != 0) {
            pkgSnStr = '0' + pkgSnStr;
        }

        // Counts bytes of the whole packet: EEEE (2) + length (2) + serial (1) + type (2) +
        // checksum (1) = 8, plus the body at two hex digits per byte. Example: an empty body gives
        // 8, written "0008".
        int length = 8 + msgBody.length() / 2;
        String lengthStr = Integer.toHexString(length);

        if (lengthStr.length() != 4) {
            lengthStr = "0000" + lengthStr;
            lengthStr = lengthStr.substring(lengthStr.length() - 4);
        }

        if (msgType.length() != 4) {
            msgType = "0000" + msgType;
            msgType = msgType.substring(msgType.length() - 4);
        }

        StringBuilder dataSb = new StringBuilder();
        dataSb.append("EEEE").append(lengthStr).append(pkgSnStr).append(msgType).append(msgBody);

        byte checkSumByte = ByteUtils.calcChecksum(dataSb.toString());
        // Integer.toHexString sign-extends a negative byte, e.g. (byte)0x9A gives "ffffff9a", so
        // only the last two digits are kept; a single digit such as "5" becomes "05".
        String checkSumHex = Integer.toHexString(checkSumByte);

        if (checkSumHex.length() < 2) {
            dataSb.append('0');
            dataSb.append(checkSumHex);
        } else {
            dataSb.append(checkSumHex.substring(checkSumHex.length() - 2));
        }

        return dataSb.toString();
    }

    public static byte[] getStatusRequest() {
        String msgType = "7001";
        String msg = PacketEncoder.buildEEPacket(msgType, "");
        return ByteUtils.hexToBytes(msg);
    }

    public static byte[] getSyncRequest() {
        String msgType = "7002";
        String msg = PacketEncoder.buildEEPacket(msgType, "");
        return ByteUtils.hexToBytes(msg);
    }

    public static String buildAAPacket(String msgType, String msgBody) {
        // Fixed part: AA (1) + length (1) + serial (2) + source (4) + target (4) + type (2) + 0000
        // (2) + checksum (1) = 17 bytes. Example: an empty body gives 17, written "11".
        int length = 17 + msgBody.length() / 2;
        String lengthStr = Integer.toHexString(length);
        if ((lengthStr.length() % 2) != 0) {
            lengthStr = '0' + lengthStr;
        }

        if (msgType.length() != 4) {
            msgType = "0000" + msgType;
            msgType = msgType.substring(msgType.length() - 4);
        }

        serialNumber++;
        if (serialNumber > 255) {
            serialNumber = 0;
        }
        String pkgSnStr = Integer.toHexString(serialNumber);
        // Here the serial takes four hex digits, e.g. 10 becomes "000a".
        if (pkgSnStr.length() != 4) {
            pkgSnStr = "0000" + pkgSnStr;
            pkgSnStr = pkgSnStr.substring(pkgSnStr.length() - 4);
        }

        StringBuilder dataSb = new StringBuilder();
        dataSb.append("AA").append(lengthStr).append(pkgSnStr).append(PacketEncoder.sourceAddress)
                .append(PacketEncoder.targetAddress).append(msgType).append("0000").append(msgBody);

        byte checkSumByte = ByteUtils.calcChecksum(dataSb.toString());
        String checkSumHex = Integer.toHexString(checkSumByte);
        if (checkSumHex.length() < 2) {
            dataSb.append('0');
            dataSb.append(checkSumHex);
        } else {
            dataSb.append(checkSumHex.substring(checkSumHex.length() - 2));
        }

        return dataSb.toString();
    }

    public static byte[] wrapUserInfo(byte[] msg) {
        byte[] data = null;
        // Layout: 'T','T', a length byte equal to uid length + 2, the uid bytes in the default
        // charset, a 0x01 marker, then msg. Example: a 5-byte uid gives length byte 7 and 9 bytes
        // before msg.
        byte[] uidBytes = UserManager.getUid().getBytes();
        int uidLength = uidBytes.length;
        int userInfoBytesLength = 1 + uidLength + 1;
        byte[] userInfoBytes = new byte[userInfoBytesLength];
        userInfoBytes[0] = (byte) userInfoBytesLength;
        System.arraycopy(uidBytes, 0, userInfoBytes, 1, uidLength);
        userInfoBytes[userInfoBytesLength - 1] = 0x01;
        data = new byte[2 + userInfoBytesLength + msg.length];
        data[0] = 'T';
        data[1] = 'T';
        System.arraycopy(userInfoBytes, 0, data, 2, userInfoBytesLength);
        System.arraycopy(msg, 0, data, 2 + userInfoBytesLength, msg.length);
        return data;
    }

    public static byte[] wrapUserInfoHex(byte[] msg) {
        byte[] data = null;
        StringBuilder command = new StringBuilder();
        byte[] uidBytes = AppConfig.uid.getBytes();
        // Built as ASCII hex text from AppConfig.uid: two hex digits of uid length + 2, then "01",
        // then the uid as hex. Example: a 4-byte uid gives "06" + "01" + 8 hex digits, a 12-byte
        // prefix. Here the 01 comes before the uid, unlike in wrapUserInfo.
        int userInfoLength = 2 + uidBytes.length;
        String lengthHex = "00" + Integer.toHexString(userInfoLength);
        command.append(lengthHex.substring(lengthHex.length() - 2));
        command.append("01");
        String uidHex = ByteUtils.bytesToHex(uidBytes);
        command.append(uidHex);
        byte[] userInfoBytes = command.toString().getBytes();
        int userInfoBytesLength = userInfoBytes.length;
        data = new byte[userInfoBytesLength + msg.length];
        System.arraycopy(userInfoBytes, 0, data, 0, userInfoBytes.length);
        System.arraycopy(msg, 0, data, userInfoBytesLength, msg.length);
        return data;
    }

}
