/*
 * Provisions a device with Wi-Fi credentials by encoding the SSID and password into the addresses
 * of multicast groups, then waits on a UDP link for the device to report. startLink only stores
 * the parameters. enable starts a background task that repeats a magic, SSID and password sequence
 * for up to 99 rounds, after which startConnector opens the UdpDeviceLink and a 45 s timeout
 * thread. A report accepted by the listener, the timeout or a disable call stops the task, the
 * link and the timer, and connecting is the flag all of them check.
 */
package com.bradavan.dtcloud.device.link.mwr;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.bradavan.dtcloud.device.link.lx.LxWifiLink;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.NetworkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

public class MwrWifiLink extends LinkManipulator {
    private final String tag = MwrWifiLink.class.getSimpleName();

    public static MwrWifiLink getInstance() {
        if (instance == null){
            synchronized (LxWifiLink.class){
                if (instance == null){
                    instance = new MwrWifiLink();
                }
            }
        }
        return instance;
    }

    private static MwrWifiLink instance = null;
    private Context context;

    /**
     * Created lazily by startConnector and cleared by disable, so each enable/disable cycle gets a
     * new link.
     */
    private UdpDeviceLink connector=null;
    private boolean connecting = false;

    private String ssid;
    private String password;
    private String userId;

    private MulticastSendTask sendTask;

    private  ConnectTimeoutThread connectTimeoutThread = null;

    private final long CONNECT_TIMEOUT_MS = 45 * 1000;


    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        // Reports before enable or after disable are dropped, and a listener returning true ends
        // provisioning.
        if (!connecting) {
            return;
        }

        boolean connectFlag =  false;
        if (listener!=null) {
            connectFlag = listener.onDeviceFound(deviceBasicInfo);
        }
        if(connectFlag){
            disable();
        }
    }

    @Override
    public void startLink(Context context,String ssid, String password, String userId, String deviceType) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
        this.userId = userId;
    }


    @Override
    public void enable(){
        super.enable();
        // This is the same lock disable and startConnector take, so setting connecting and
        // creating sendTask cannot interleave with a concurrent disable.
        synchronized (this){
            connecting = true;
            startMulticast();
        }

    }

    @Override
    public void disable(){
        super.disable();

        synchronized (this){
            connecting = false;

            if(sendTask!=null){
                // cancel(true) interrupts the task's sleep, which breaks the loop in runSequence
                // and still releases the multicast lock.
                sendTask.cancel(true);
                sendTask = null;
            }

            if(connector!=null) {
                connector.stop();
                connector = null;
            }

            if(connectTimeoutThread!=null){
                // The thread is not interrupted; it notices stopped at its next check, within 3 s,
                // and exits without reporting.
                connectTimeoutThread.stopped = true;
                connectTimeoutThread = null;
            }
        }


    }


    private  void startConnector(){
        synchronized (this){
            // The multicast task can finish after disable, and this check keeps it from opening a
            // link for a run that has already ended.
            if (!connecting) {
                return;
            }

            if (connector == null) {
                connector = new UdpDeviceLink(userId);
                connector.setCallback(this);
            }

            connector.start();

            // The 45 s window starts here, when the multicast phase ends, not at enable.
            if(connectTimeoutThread==null) {
                connectTimeoutThread = new ConnectTimeoutThread();
                connectTimeoutThread.start();
            }
        }
    }

    private void startMulticast(){
        sendTask = new MulticastSendTask();

        CRC32 crc32;
        crc32 = new CRC32();
        crc32.reset();
        // The CRC32 covers the password's default-charset bytes, and sendPasswordPair later splits
        // the 32-bit value into four bytes.
        crc32.update(password.getBytes());
        sendTask.passwordCrc = (int) crc32.getValue() & 0xFFFFFFFF;
        sendTask.passwordBytes = password.getBytes();
        sendTask.passwordLength = sendTask.passwordBytes.length;
        sendTask.ssid= ssid;
        // ssidLength counts bytes, not chars, so a multi-byte character adds more than one.
        sendTask.ssidLength = ssid.getBytes().length;
        crc32 = new CRC32();
        crc32.reset();
        crc32.update(sendTask.ssid.getBytes());
        sendTask.ssidCrc = (int) crc32.getValue() & 0xFFFFFFFF;
        sendTask.mac = new char[6];
        sendTask.magic = new char[6];
        sendTask.magic[0] = 'E';
        sendTask.magic[1]  = 'Z';
        sendTask.magic[2] = 'P';
        sendTask.magic[3]  = 'R';
        sendTask.magic[4] = '2';
        sendTask.magic[5]  = '2';

        // The BSSID must be six colon-separated hex fields, each parsed to a number (e.g. "0a"
        // becomes 10); a shorter value throws here, before the task runs.
        String strMac = NetworkUtil.getBssid(context);
        String[] stringSplit = strMac.split(":");
        for (int i = 0 ; i < 6 ; i++)
        {
            sendTask.mac[i] = (char)Integer.parseInt(stringSplit[i], 16);
        }
        // state and step start at 0, so the first packet is magic pair 0.
        sendTask.reset();
        sendTask.execute(new String[]{""});
    }

    class ConnectTimeoutThread extends Thread{

        public boolean stopped= false;

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long time = 0;

            try{
                // Waits in 3 s sleeps until 45 s have passed, which takes about fifteen sleeps. An
                // interrupt ends the wait early and falls through to the same checks.
                for (;time < CONNECT_TIMEOUT_MS;){
                    if(stopped){
                        return;
                    }

                    Thread.sleep(3000);
                    time = System.currentTimeMillis()-start;
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if(stopped){
                return;
            }

            AppLog.log(tag, "connect time out");

            // connecting is checked again so that a run already disabled reports nothing. The
            // listener hears onTimeout before disable clears the state.
            if(connecting){
                if(listener!=null){
                    listener.onTimeout();
                }
                disable();

            }

        }
    }

    private class MulticastSendTask extends AsyncTask{

        int passwordCrc;
        int ssidCrc;
        int passwordLength;
        int ssidLength;
        byte[] passwordBytes;
        String ssid;
        char[] magic;
        char[] mac;

        private int state;
        private int step;

        public void reset(){
            state = 0;
            step = 0;
        }

        /**
         * The data travels in the group address 226.a.b.c, and the payload is only the byte of
         * "a". a is cut to 7 bits, while b and c pass unchanged. A new socket on port 1234 is
         * opened for each packet.
         */
        private void sendMulticastPacket(int group_addr_1,  int group_addr_2, int group_addr_3) {
            MulticastSocket ms = null;
            byte[] data = new byte[2];
            data = "a".getBytes();
            group_addr_1 &= 0x7F;
            try {
                InetAddress sessAddr = InetAddress.getByName("226." + group_addr_1 + "." + group_addr_2 + "." + group_addr_3);
                ms = new MulticastSocket(1234);
                DatagramPacket dp = new DatagramPacket(data, data.length, sessAddr, 5500);
                ms.send(dp);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ms.close();
            }
        }

        /**
         * Sends a magic packet.
         * Sends two chars of the magic, selected by sub_state.
         * @param sub_state the pair we are sending
         */
        private void sendMagicPair(int sub_state)
        {
            int ch1 = magic[2 * sub_state];
            int ch2 = magic [2 * sub_state + 1];
            int leadByte = sub_state |  (1 << 6) |  (1 << 5) |  (1 << 4) |  (1 << 3);
            sendMulticastPacket(leadByte, ch2, ch1);
        }

        /**
         * Sends a ssid packet.
         * Sends two bytes of the ssid, prefixed by a byte indicating which pair.
         * Prefix Format:
         *
         *  0 1 P P P P P P
         *
         *      P P P P P P  = 0: ssid length, sent twice
         *                   = 1: crc bytes 0 and 1
         *                   = 2: crc bytes 2 and 3
         *                   = 3: char 0 and char 1
         *                   = 4: char 2 and char 3
         *                   ...
         *
         *
         * @param sub_state the pair we are sending
         * @param packetLen 2 to send two chars, otherwise only one
         */
        private void sendSsidPair(int sub_state, int packetLen) {

            int ch1 = 0, ch2 = 0;
            if (sub_state == 0) {
                // The length goes in both lower octets, e.g. a 4-byte SSID gives 226.64.4.4.
                int prefix = (1 << 6);
                sendMulticastPacket(prefix, ssidLength, ssidLength);

            } else if (sub_state == 1 || sub_state == 2) {
//                byte pair of the crc selected by sub_state
                int combinded_audp_crc = ssidCrc >> (8 * (2 * (sub_state - 1) + 0)) & 0xFF;
                // sub_state 1 shifts by 0 and 8 (CRC bytes 0 and 1), and sub_state 2 by 16 and 24
                // (bytes 2 and 3). The higher byte goes in the third octet.
                int combinded_pudp_crc = ssidCrc >> (8 * (2 * (sub_state - 1) + 1)) & 0xFF;
                int prefix = (sub_state) | (1 << 6);
                sendMulticastPacket(prefix, combinded_pudp_crc, combinded_audp_crc);

            } else {
                // sub_state s carries bytes 2(s-3) and 2(s-3)+1, so s = 3 sends bytes 0 and 1.
                // With packetLen 1, ch2 stays 0.
                ch1 = 0xFF & (ssid.getBytes()[2 * (sub_state - 3)]);
                if (packetLen == 2) {
                    //Send 2 Chars.
                    ch2 = 0xFF & (ssid.getBytes()[ 2 * (sub_state - 3) + 1] );
                }
                // Bit 6 marks SSID packets, and password packets leave it clear, which keeps the
                // two streams apart.
                int prefix = sub_state | (1 << 6);

                sendMulticastPacket(prefix, ch2, ch1);
            }

        }

        /**
         * Sends a password packet.
         * Sends two bytes of the password, prefixed by a byte indicating which pair.
         * Prefix Format:
         *
         *  0 0 P P P P P P
         *
         *      P P P P P P  = 0: password length, sent twice
         *                   = 1: crc bytes 0 and 1
         *                   = 2: crc bytes 2 and 3
         *                   = 3: char 0 and char 1
         *                   = 4: char 2 and char 3
         *                   ...
         *
         * @param sub_state the pair we are sending
         * @param packetLen 2 to send two chars, otherwise only one
         */
        private void sendPasswordPair( int sub_state, int packetLen)
        {

            int ch1 = 0, ch2 = 0;
            if (sub_state == 0) {
                int prefix = 0;
                sendMulticastPacket(prefix, passwordLength, passwordLength);

            } else if (sub_state == 1 || sub_state == 2) {
//                byte pair of the crc selected by sub_state
                int combinded_audp_crc = passwordCrc >> (8 * (2 * (sub_state - 1) + 0)) & 0xFF;
                int combinded_pudp_crc = passwordCrc >> (8 * (2 * (sub_state - 1) + 1)) & 0xFF;
                // Without bit 6, the password CRC pairs go to 226.1.x.y and 226.2.x.y.
                int prefix = (sub_state);
                sendMulticastPacket(prefix, combinded_pudp_crc, combinded_audp_crc);

            } else {
                ch1 = 0xFF & (passwordBytes[2 * (sub_state - 3)]);
                if (packetLen == 2) {
                    //Send 2 Chars.
                    ch2 =  0xFF & (passwordBytes[2 * (sub_state - 3) + 1]  );
                }
                int prefix = sub_state;

                sendMulticastPacket(prefix, ch2, ch1);
            }
        }

        /**
         * Advances 1 step in the sequence.
         */
        private void advance()
        {
            // Each call sends at most one packet, except at the end of an odd-length field, where
            // one extra single-byte packet follows. The magic takes four calls: pairs 0 to 2, then
            // a call that only switches state.
            switch (state) {
                case 0: {
                    if (step == 3) {
                        state = 1; //Goto Next State
                        step = 0;
                    } else {
                        sendMagicPair(step); //Send the magic data
                        step++;
                    }
                    break;
                }

                case 1: {
                    sendSsidPair(step, 2);
                    step++;

                    // With an even length of 4, the SSID ends after steps 0 to 4 (length, two CRC
                    // pairs, bytes 0-1, bytes 2-3). With an odd length of 5, it ends when step*2
                    // reaches 10 after step 4, and byte 4 is then sent alone as step 5.
                    if (ssidLength % 2 == 1) {
                        if (step * 2 == ssidLength + 5) {
                            sendSsidPair(step, 1);
                            state = 2;
                            step = 0;
                        }
                    } else {
                        if ((step - 1) * 2 == ssidLength + 4) {
                            state = 2;
                            step = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    sendPasswordPair( step, 2);
                    step++;

                    // The password ends by the same rule, and state 0 then starts the next round
                    // with the magic.
                    if (passwordLength % 2 == 1) {
                        if (step * 2 == passwordLength + 5) {
//						send the last single byte
                            sendPasswordPair(step, 1);
                            state = 0; //return to state 0
                            step = 0;
                        }
                    } else {
                        if ((step - 1) * 2 == passwordLength + 4) {
                            //return to state 0
                            state = 0;
                            step = 0;
                        }
                    }

                    break;
                }
            }
        }

        protected String runSequence(String... params){
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock lock = manager.createMulticastLock("mcastlock");

            lock.acquire();

            int sendConnectorTime = 0;
            for (;;) {

                //startConnector after 100 rounds of the sequence
                if(state==0 && step==0){
                    // The counter rises at the start of every round, including the first, so when
                    // it reaches 100, 99 full rounds have been sent.
                    sendConnectorTime++;
                }
                if(sendConnectorTime%5==0){

                }
                if(sendConnectorTime>=100){
                    startConnector();
                    break;
                }
                // Cancellation and interrupts both break out of the loop, so the lock below is
                // always released.
                if(isCancelled()){
                    break;
                }

                advance();

                try {
                    // A round for a 4-byte SSID and an 8-byte password takes 16 calls (4 + 5 + 7),
                    // so at least about 160 ms, and 99 rounds take about 16 s.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }

            lock.release();

            return null;
        }

        protected void onPreExecute() {
        }

        protected void onProgress(Void... values) {

        }

        protected void onProgressUpdate(Object[] values) {
            this.onProgress((Void[])values);
        }

        protected void onResult(String result) {
        }

        protected void onPostExecute(Object result) {
            this.onResult((String)result);
        }

        /**
         * The raw AsyncTask hooks cast through to runSequence and onResult, and the result is
         * always null.
         */
        protected Object doInBackground(Object[] params) {
            return this.runSequence((String[])params);
        }
    }
}
