/*
 * Serializes an outgoing packet as a header followed by the payload. Callers set the public fields
 * first. toBytes then writes version, type, length, checksum and sequence in that order, followed
 * by the payload. It returns the bytes, or null if any write throws.
 */
package com.bradavan.dtcloud.device.transport;

import android.util.Log;

import com.bradavan.dtcloud.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DevicePacket {

    private final String TAG = getClass().getSimpleName();

    /**
     * The length field adds this value to payload.length. Example: a 20-byte payload gives 33.
     */
    private final int HEADER_LENGTH = 13;

    public short version = 1;
    public byte[] payload = null;

    public int packetType = 1;
    public int sequence = 0;

    private ByteArrayOutputStream buffer;
    private DataOutputStream output;

    public byte[] toBytes() {
        byte[] data = null;
        try {
            // Fresh streams are created on each call, so every call rebuilds the whole byte array
            // from the current field values.
            buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);

            writeHeader();
            writeBody();

            data = buffer.toByteArray();
        } catch (Exception e1) {
            Log.d(TAG, "WrapPacketData Error : " + e1.toString());
        }

        return data;
    }

    private void writeHeader() throws IOException {
        writeVersion();
        writeType();
        writeLength();
        writeChecksum();
        writeSequence();
    }

    private void writeBody() throws IOException {
        // payload must be set before toBytes is called. A null payload first fails in writeLength;
        // toBytes catches that and returns null.
        output.write(payload);
    }

    private void writeVersion() throws IOException {
        output.write(ByteUtils.shortToBytes(version));
    }

    private void writeLength() throws IOException {
        int totalLength = payload.length + HEADER_LENGTH;
        byte[] buffer = ByteUtils.intToBytes(totalLength);
        output.write(buffer);
    }

    private void writeType() throws IOException {
        output.writeByte(packetType);
    }

    private void writeSequence() throws IOException {
        byte[] buffer = ByteUtils.intToBytes(sequence);
        output.write(buffer);
    }

    private void writeChecksum() throws IOException {
        // Only the first two bytes of the decoded checksum are written. A shorter result is padded
        // with zero bytes, so this field is always two bytes.
        String checksum = ByteUtils.checksumHex(payload);
        byte[] sumBytes = ByteUtils.hexToBytes(checksum);
        byte[] bytes = new byte[2];
        for (int i = 0; i < sumBytes.length && i < 2; i++) {
            bytes[i] = sumBytes[i];
        }
        output.write(bytes);
    }
}
