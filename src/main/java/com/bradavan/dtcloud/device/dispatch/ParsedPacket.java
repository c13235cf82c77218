/*
 * Splits a raw device frame into MAC, device type, sequence, message type, payload and checksum.
 * One of four layouts is chosen by the version given to the constructor. The caller constructs the
 * object, calls parse, then reads the public fields; a version outside 101 to 104 leaves them all
 * at their defaults. Versions 101 to 103 carry the MAC and a two-byte device type inside the
 * frame. Version 104 takes the MAC from the last segment of the MQTT topic and treats all the data
 * as body. The payload lies between the message-type bytes and the final checksum byte, and is
 * also kept as hex.
 */
package com.bradavan.dtcloud.device.dispatch;

import com.bradavan.dtcloud.util.ByteUtils;

import java.util.Arrays;

public class ParsedPacket {

    public byte[] rawData;

    /**
     * Only a default: both constructors overwrite it.
     */
    public int version = 101;

    public byte[] frame;
    public byte[] body;
    public int frameLength;

    public int type;
    public String mac;
    public int deviceType;

    public int userType;
    public String userName;

    public int majorVersion;
    public int minorVersion;
    public int sequence;

    public String msgTypeHex;
    public String payloadHex;
    public byte[] payloadBytes;
    public byte checksum;

    public String topic;

    public ParsedPacket(byte[] data, int version) {

        rawData = data;
        this.version = version;
    }

    public ParsedPacket(String topic, byte[] data, int version) {

        this.topic = topic;
        rawData = data;
        this.version = version;
    }

    public void parse() {

        if (version == 101) {
            parseV101();
        } else if (version == 102) {
            parseV102();
        } else if (version == 103) {
            parseV103();
        } else if (version == 104) {
            parseV104();
        }
    }

    public void parseV101() {

        // The first byte is the frame length counted from the start of rawData, including itself,
        // so the body begins right after the frame.
        frameLength = rawData[0];

        frame = Arrays.copyOf(rawData, frameLength);

        type = frame[1];

        // Frame layout: byte 1 is the type, bytes 2 to 7 the six-byte MAC, bytes 8 and 9 the
        // device type, byte 10 the user type, then the user name up to frameLength.
        byte[] macBytes = Arrays.copyOfRange(frame, 2, 8);
        mac = ByteUtils.bytesToHex(macBytes);
        mac = mac.toUpperCase();

        // The two device-type bytes go into the four-byte array in reverse of their frame order
        // before ByteUtils.bytesToInt converts it.
        byte[] deviceIdBytes = {0, 0, 0, 0};
        deviceIdBytes[1] = frame[8];
        deviceIdBytes[0] = frame[9];
        deviceType = ByteUtils.bytesToInt(deviceIdBytes);

        userType = frame[10];

        byte[] userNameBytes = Arrays.copyOfRange(frame, 11, frameLength);
        userName = new String(userNameBytes);

        // For userType 2 only the frame is parsed; body, checksum, sequence and the hex fields
        // stay unset.
        if (userType == 2) {
            return;
        }

        body = Arrays.copyOfRange(rawData, frameLength, rawData.length);

        // Body layout for this version: bytes 2 and 3 are the packet descriptor, bytes 12 and 13
        // the message type, and the payload runs from byte 16 up to the last byte, which is the
        // checksum.
        byte[] packDes = Arrays.copyOfRange(body, 2, 4);
        byte[] msgType = Arrays.copyOfRange(body, 12, 14);

        payloadBytes = Arrays.copyOfRange(body, 16, body.length - 1);

        // 该设备类型的字节序相反
        if (deviceType == 501) {
            byte tem = packDes[0];
            packDes[0] = packDes[1];
            packDes[1] = tem;

            tem = msgType[0];
            msgType[0] = msgType[1];
            msgType[1] = tem;
        }

        checksum = body[body.length - 1];

        // The descriptor's four hex digits split into one digit of major version, one of minor
        // version and two of sequence. Example: bytes 0x12 0x34 give 1234, so major 1, minor 2,
        // sequence 0x34 = 52.
        String packDesHex = ByteUtils.bytesToHex(packDes);
        try {
            majorVersion = Integer.valueOf(packDesHex.substring(0, 1), 16);
            minorVersion = Integer.valueOf(packDesHex.substring(1, 2), 16);
            sequence = Integer.valueOf(packDesHex.substring(2, 4), 16);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        msgTypeHex = ByteUtils.bytesToHex(msgType);
        payloadHex = ByteUtils.bytesToHex(payloadBytes);
    }

    public void parseV102() {

        // Fixed layout: the first two bytes are skipped, bytes 2 to 9 are the six-byte MAC plus
        // the two-byte device type, and the body starts at byte 10.
        frameLength = 8;

        frame = Arrays.copyOfRange(rawData, 2, 10);

        byte[] macBytes = Arrays.copyOfRange(frame, 0, 6);
        mac = ByteUtils.bytesToHex(macBytes);
        mac = mac.toUpperCase();

        byte[] deviceIdBytes = {0, 0, 0, 0};
        deviceIdBytes[1] = frame[6];
        deviceIdBytes[0] = frame[7];
        deviceType = ByteUtils.bytesToInt(deviceIdBytes);

        body = Arrays.copyOfRange(rawData, 10, rawData.length);

        // In the bodies of versions 102 to 104, byte 4 is a one-byte sequence and bytes 5 and 6
        // are the message type. The payload runs from byte 7 to the byte before the checksum. Body
        // bytes 0 to 3 are not read.
        byte[] packDes = Arrays.copyOfRange(body, 4, 5);
        byte[] msgType = Arrays.copyOfRange(body, 5, 7);

        payloadBytes = Arrays.copyOfRange(body, 7, body.length - 1);

        checksum = body[body.length - 1];

        // One byte gives two hex digits, read whole as the sequence. Example: 0x2A gives 42.
        String packDesHex = ByteUtils.bytesToHex(packDes);
        try {

            sequence = Integer.valueOf(packDesHex.substring(0, 2), 16);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        msgTypeHex = ByteUtils.bytesToHex(msgType);
        payloadHex = ByteUtils.bytesToHex(payloadBytes);
    }

    public void parseV103() {

        frameLength = 8;

        // Layout: two header bytes, one model byte, then ten device-info bytes (a two-byte device
        // type and eight MAC bytes), then the body.
        int head_length = 2;
        int model_length = 1;
        int device_info_length = 10;
        int device_id_length = 2;
        int mac_length = 8;

        int modelType = Arrays.copyOfRange(rawData, head_length, head_length + model_length)[0] & 0xff;

        frame = Arrays.copyOfRange(rawData, head_length + model_length, head_length + model_length + device_info_length);

        byte[] deviceIdBytes = {0, 0, 0, 0};
        deviceIdBytes[1] = frame[0];
        deviceIdBytes[0] = frame[1];
        deviceType = ByteUtils.bytesToInt(deviceIdBytes);

        byte[] macBytes = Arrays.copyOfRange(frame, device_id_length, device_id_length + mac_length);
        mac = ByteUtils.bytesToHex(macBytes);
        mac = mac.toUpperCase();

        // Eight MAC bytes give sixteen hex characters. Dropping the last one leaves fifteen.
        mac = mac.substring(0, mac.length() - 1);

        body = Arrays.copyOfRange(rawData, head_length + model_length + device_info_length, rawData.length);

        // Same body layout as parseV102.
        byte[] packDes = Arrays.copyOfRange(body, 4, 5);
        byte[] msgType = Arrays.copyOfRange(body, 5, 7);

        payloadBytes = Arrays.copyOfRange(body, 7, body.length - 1);

        checksum = body[body.length - 1];

        String packDesHex = ByteUtils.bytesToHex(packDes);
        try {

            sequence = Integer.valueOf(packDesHex.substring(0, 2), 16);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        msgTypeHex = ByteUtils.bytesToHex(msgType);
        payloadHex = ByteUtils.bytesToHex(payloadBytes);
    }

    public void parseV104() {

        // The MAC is whatever follows the last / in the topic: dev/up/ABC123 gives ABC123. This
        // needs the three-argument constructor, because otherwise topic is null.
        String[] split = topic.split("/");

        String imei = split[split.length - 1];

        mac = imei;

        body = rawData;

        // Same body layout as parseV102, applied to the whole raw data.
        byte[] packDes = Arrays.copyOfRange(body, 4, 5);
        byte[] msgType = Arrays.copyOfRange(body, 5, 7);

        payloadBytes = Arrays.copyOfRange(body, 7, body.length - 1);

        checksum = body[body.length - 1];

        String packDesHex = ByteUtils.bytesToHex(packDes);
        try {

            sequence = Integer.valueOf(packDesHex.substring(0, 2), 16);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        msgTypeHex = ByteUtils.bytesToHex(msgType);
        payloadHex = ByteUtils.bytesToHex(payloadBytes);
    }

}
