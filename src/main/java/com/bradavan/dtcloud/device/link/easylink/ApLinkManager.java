/*
 * Provisions a device through its access point. startLink stores the context and credentials and
 * builds the request body, and it must run before enable, which reads them. enable posts the
 * credentials as JSON to configUrl through Volley, starts a watchdog thread and starts a UDP link
 * whose discoveries arrive in onDeviceConnected. disable runs when the listener accepts a found
 * device or the watchdog expires, and it tears down the link, the watchdog and the request queue.
 * The connecting flag is shared by callers, callbacks and the watchdog thread.
 */
package com.bradavan.dtcloud.device.link.easylink;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.UdpDeviceLink;
import com.bradavan.dtcloud.util.MainThreadRunner;
import com.bradavan.dtcloud.util.WifiAdmin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApLinkManager extends LinkManipulator {
    /**
     * The watchdog compares elapsed time against this after each 3-second sleep, so the timeout
     * fires once about 45,000 ms have passed since enable.
     */
    private final long CONNECT_TIMEOUT_MS = 45 * 1000;

    private static ApLinkManager instance;

    private ApLinkManager(){

    }
    /**
     * Creates the single shared instance on first use; the private constructor leaves this as the
     * only way to obtain one.
     */
    public static ApLinkManager getInstance(){
        if(instance == null){
            synchronized (ApLinkManager.class){
                instance = new ApLinkManager();
            }
        }
        return instance;
    }
    private Context context;

    private String ssid;
    private String password;
    private String userId;
    private String deviceType;

    private boolean connecting = false;

    private UdpDeviceLink connector=null;

    private ApConnectTimeoutThread connectTimeoutThread = null;

    private ApRequestBuilder requestBuilder ;
    private RequestQueue requestQueue;
    /**
     * sendConfigRequest reads this when it builds the request, so setConfigUrl must be called
     * before enable to take effect.
     */
    private String configUrl = "http://192.168.10.1/network";

    /**
     * UDP discoveries are ignored unless a link is in progress. Only a true return from the
     * listener ends the link; a rejected device leaves the search running until the timeout.
     */
    @Override
    public void onDeviceConnected(DeviceInfo deviceBasicInfo) {
        if (connecting) {
            boolean connected = false;
            if (listener != null) {
                connected = listener.onDeviceFound(deviceBasicInfo);
            }
            if (connected) {
                disable();
            }
        }
    }

    @Override
    public void startLink(Context context,String ssid, String password, String userId, String deviceType) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
        this.userId = userId;
        this.deviceType = deviceType;

        // The JSON body comes from ssid and password, so a null builder here would make enable
        // fail.
        requestBuilder = new ApRequestBuilder(ssid,password);
    }

    public boolean isConnecting(){
        return connecting;
    }

    public void setConfigUrl(String configUrl){
        this.configUrl = configUrl;
    }

    @Override
    public void enable(){
        super.enable();
        // super.enable still runs, but a repeated enable while connecting starts no second
        // request, watchdog or UDP link.
        if (isConnecting()) {
            return;
        }
        connecting = true;

        sendConfigRequest(ssid,password);

        connectTimeoutThread = new ApConnectTimeoutThread();
        connectTimeoutThread.start();

        // disable sets connector to null, so each new run builds a fresh UdpDeviceLink with the
        // current userId.
        if (connector == null) {
            connector = new UdpDeviceLink(userId);
            connector.setCallback(this);
        }
        connector.start();
    }

    @Override
    public void disable(){
        super.disable();
        connecting = false;

        if (connector != null) {
            connector.stop();
        }
        connector = null;

        if (connectTimeoutThread != null) {
            // The watchdog sees the flag at its next check, within 3 seconds; the thread is not
            // interrupted.
            connectTimeoutThread.stopped = true;
        }
        connectTimeoutThread = null;

        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = null;
    }

    /**
     * send config request
     */
    private void sendConfigRequest(final String ssid, final String password){
        // A new queue is created on each call and kept in the field so disable can stop it.
        requestQueue = Volley.newRequestQueue(context);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, configUrl, requestBuilder.build(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response!=null){
                            Log.d("MarvellzApLinkManipulat", "onResponse: ----"+response.toString());

                            // connect to the configured network
                            MainThreadRunner.post(new Runnable() {
                                @Override
                                public void run() {
                                    WifiAdmin wifiAdmin = new WifiAdmin(context);
                                    wifiAdmin.init();
                                    wifiAdmin.connect(wifiAdmin.createConfig(ssid,password,WifiAdmin.TYPE_WPA));
                                }
                            });

                        }else {
                            Log.d("MarvellzApLinkManipulat", "onResponse: ----null---");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("MarvellzApLinkManipulat", "onErrorResponse: ----"+error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

        };
        //set timeout, no retries
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 1.0F));

        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
        requestQueue.start();



    }

    class ApConnectTimeoutThread extends Thread{

        public boolean stopped= false;

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long time = 0;

            try{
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

            Log.e("MarvellzApLinkManipulat","easylink connect time out");

            // The connecting check skips the timeout report when a found device has already ended
            // the link; the listener is told before disable clears the state.
            if(connecting){
                if(listener!=null){
                    listener.onTimeout();
                }
                disable();

            }

        }
    }
}
