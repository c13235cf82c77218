package com.bradavan.dtcloud.udp;

import android.util.Log;

import com.renrolor.xlwsuite.XlwString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class UdpBroadcaster {

    private final static String TAG = UdpBroadcaster.class.getSimpleName();
    // 目标地址
    private String host;
    private InetAddress address;
    private static int repeatCount = 40;
    // 添加报文方式时,发送给硬件的唯一的标识码
    private int randomCode = 0;
    private Random random = new Random();
    // 用于设置WiFi数据.
    private byte[] data;
    private byte[] extraData;

    private final static int[] ports = {40050, 10000, 10001};
    private DatagramPacket sendPacket = null, receivePacket = null;
    private DatagramSocket sendSocket = null, receiveSocket = null;

    private volatile boolean running = false;
    private Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            while (running) {
                sendPayload();
            }
        }
    };

    public UdpBroadcaster() {
        // 初始化目标地址
        this.host = "255.255.255.255";
        try {
            // 目标地址
            address = InetAddress.getByName(this.host);
            //发送数据
            sendSocket = new DatagramSocket(null);
            sendSocket.bind(new InetSocketAddress(ports[0]));
            sendSocket.setBroadcast(true);
        } catch (SocketException e) {
            Log.e(TAG, " " + e.getMessage());
        } catch (UnknownHostException e) {
            Log.e(TAG, "unknownHost Exception");
        }
        try {
            // 目标地址
            address = InetAddress.getByName(this.host);
            // 接收数据
            receiveSocket = new DatagramSocket(null);
            receiveSocket.bind(new InetSocketAddress(ports[1]));
            receiveSocket.setSoTimeout(5000);
            receiveSocket.setBroadcast(true);
        } catch (SocketException e) {
            Log.e(TAG, " " + e.getMessage());
        } catch (UnknownHostException e) {
            Log.e(TAG, "unknownHost Exception");
        }
        running = false;
    }

    /**
     * 发送给硬件的数据
     * @param data
     * @param extraData
     */
    public void setPayload(byte[] data, byte[] extraData) {
        // random code
        randomCode = random.nextInt(126) + 1;
        this.data = data;
        this.extraData = extraData;
    }

    public boolean setRunning(boolean enable) {
        boolean bool = false;
        if (enable) {
            if (!running) {
                running = true;
                new Thread(sendLoop).start();
                bool = true;
            }
        } else {
            running = false;
        }
        return bool;
    }

    public boolean waitForAck() {
        receivePacket = new DatagramPacket(new byte[1], 1);
        Log.d(TAG, "ready to receive");
        try {
            receiveSocket.receive(receivePacket);
            Byte ackCode = receivePacket.getData()[0];
            if (randomCode == ackCode) {
                running = false;
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void sendPayload() {
        repeatCount = 40;
        // 引导包
        for (int i = repeatCount; i > 0; i--) {
            myUDPSend(1); // start code is 0x01 
            pause();
            myUDPSend(2); // start code is 0x02
            pause();
            myUDPSend(3); // start code is 0x03
            pause();
            myUDPSend(4); // start code is 0x04
            pause();
        }

        //加载extraData到数组中
        int[] extraDataInt = new int[extraData.length];
        for (int i = 0; i < extraData.length; i++) {
            extraDataInt[i] = extraData[i] & 0xff;
        }
        char extraDataCrc = crc(extraDataInt, extraData.length);

        int len0 = extraData.length + data.length + 1; // 1 means randomCode
        int len1 = (len0 & 0xf0) >> 4;
        int len2 = (len0 & 0x0f);
        int crcLen1 = (extraDataCrc & 0xf0) >> 4;
        int crcLen2 = (extraDataCrc & 0x0f);

        if (len0 < 16) {
            len1 = 8;
        }

        // 长度包
        // 此流程中传输总长度和extraData的CRC值
        repeatCount = 20;
        for (int i = repeatCount; i > 0; i--) {
            myUDPSend(len1 + 16);
            pause();
            myUDPSend(len2 + 16);
            pause();
            myUDPSend(crcLen1 + 32);
            pause();
            myUDPSend(crcLen2 + 48);
            pause();
        }

        //此流程中传输DATA长度及其CRC值
        int dataLen = data.length;
        int[] dataInt = new int[1];
        dataInt[0] = dataLen;
        char dataCrc = crc(dataInt, 1);
        int dataLen1 = (dataInt[0] & 0xf0) >> 4;
        int dataLen2 = (dataInt[0] & 0x0f);
        int crcDataLen1 = (dataCrc & 0xf0) >> 4;
        int crcDataLen2 = (dataCrc & 0x0f);
        for (int i = repeatCount; i > 0; i--) {
            myUDPSend(dataLen1 + 64);
            pause();
            myUDPSend(dataLen2 + 80);
            pause();
            myUDPSend(crcDataLen1 + 96);
            pause();
            myUDPSend(crcDataLen2 + 112);
            pause();
        }

        // 数据包，每四个数据经过CRC组合成一帧
        int allDataLen = len0;
        int allDataLen2 = allDataLen / 4;
        int[] allData = new int[allDataLen];
        for (int i = 0; i < allDataLen; i++) {
            if (i < data.length) {
                allData[i] = data[i] & 0xff;
            } else {
                if (i == data.length) {
                    // set randomCode firstly
                    allData[i] = (byte) randomCode;
                } else {
                    allData[i] = extraData[i - data.length - 1] & 0xff;
                }
            }
        }
        for (int round = repeatCount; round > 0; round--) {
            for (int i = 0; i < allDataLen2; i++) {
                int[] allDataTmp = new int[5];
                allDataTmp[0] = i;
                allDataTmp[1] = allData[i * 4];
                allDataTmp[2] = allData[i * 4 + 1];
                allDataTmp[3] = allData[i * 4 + 2];
                allDataTmp[4] = allData[i * 4 + 3];
                char allCrc = crc(allDataTmp, 5);
                if (allCrc < 128) {
                    allCrc = (char) (allCrc + 128);
                } else if (allCrc >= 256) {
                    // shouldn't reach here
                    allCrc = (char) (allCrc - 256);
                }

                myUDPSend(allCrc);
                pause();
                myUDPSend(i + 128);
                pause();
                int d0 = allData[i * 4] + 256;
                int d1 = allData[i * 4 + 1] + 256;
                int d2 = allData[i * 4 + 2] + 256;
                int d3 = allData[i * 4 + 3] + 256;
                myUDPSend(d0);
                pause();
                myUDPSend(d1);
                pause();
                myUDPSend(d2);
                pause();
                myUDPSend(d3);
                pause();
            }

            // 所有数据已按每四个一组发出, 发未发的数据和其CRC码。
            int allDataLen2_left = allDataLen % 4;
            if (allDataLen2_left <= 0) {
                continue;
            } else {
                int[] allDataLeft;
                char crcData;
                switch (allDataLen2_left) {
                    case 2:
                        allDataLeft = new int[3];
                        allDataLeft[0] = allDataLen2;
                        allDataLeft[1] = allData[allDataLen2 * 4];
                        allDataLeft[2] = allData[allDataLen2 * 4 + 1];
                        crcData = crc(allDataLeft, 3);
                        break;
                    case 3:
                        allDataLeft = new int[4];
                        allDataLeft[0] = allDataLen2;
                        allDataLeft[1] = allData[allDataLen2 * 4];
                        allDataLeft[2] = allData[allDataLen2 * 4 + 1];
                        allDataLeft[3] = allData[allDataLen2 * 4 + 2];
                        crcData = crc(allDataLeft, 4);
                        break;
                    default:
                        allDataLeft = new int[2];
                        allDataLeft[0] = allDataLen2;
                        allDataLeft[1] = allData[allDataLen2 * 4];
                        crcData = crc(allDataLeft, 2);
                        break;
                }
                if (crcData < 128) {
                    crcData = (char) (crcData + 128);
                } else if (crcData >= 256) {
                    // shouldn't reach here
                    crcData = (char) (crcData - 256);
                }

                myUDPSend(crcData);
                pause();
                myUDPSend(allDataLen2 + 128);
                pause();
                for (int i = 0; i < allDataLen2_left; i++) {
                    myUDPSend(allData[allDataLen2 * 4 + i] + 256);
                    pause();
                }
                continue;
            }
        }
        return;
    }

    private void myUDPSend(int i) {
        if (running) {
            sendPacket = new DatagramPacket(new byte[i], i, address, ports[2]);
        } else {
            return;
        }
        if (sendPacket == null) {
            Log.e(TAG, "packet is null");
            return;
        }
        if (sendSocket != null) {
            try {
                sendSocket.send(sendPacket);
                return;
            } catch (IOException e) {
                Log.e(TAG, "error for catch data " + e.getMessage());
                return;
            }
        }
        Log.e(TAG, "null 2");
    }
    
    private static char[] crcTable = new char[256];

    // XlwString's CRC-8 table, unsigned: one byte i from 0 gives entry i.
    static {
        for (int i = 0; i < 256; i++) {
            crcTable[i] = (char) (XlwString.GetCrc8(new byte[]{(byte) i}, 1) & 0xff);
        }
    }

    private char crc(int[] crcBuf, int crcSize) {
        char fCrcValue = '\u0000';
        int i = 0;
        while (crcSize > 0) {
            fCrcValue = crcTable[fCrcValue ^ crcBuf[i]];
            i++;
            crcSize--;
        }
        return fCrcValue;
    }

    private void pause() {
        try {
            Thread.sleep(4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (sendSocket != null) {
            sendSocket.close();
        }
        if (receiveSocket != null) {
            receiveSocket.close();
        }
    }

}
