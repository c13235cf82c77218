/*
 * Fans Wi-Fi and connectivity broadcasts out to observers held in a copy-on-write list.
 * getInstance builds the monitor once, so the receiver is registered only on the first call, and
 * this file never unregisters it.
 */
package com.bradavan.dtcloud.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One receiver, registered on the application context when the instance is made, for the Wi-Fi
 * network state, supplicant connection and connectivity broadcasts; each intent goes to every
 * registered observer.
 */
public class NetworkMonitor {

    private static NetworkMonitor instance;
    /**
     * A copy-on-write list lets observers register or unregister, even from inside their own
     * callback, while onReceive is iterating.
     */
    private final CopyOnWriteArrayList<NetworkStateObserver> observers = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (NetworkStateObserver observer : observers) {
                observer.onNetworkStateReceive(context, intent);
            }
        }
    };

    private NetworkMonitor(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context keeps the registration independent of the lifetime of the
        // context the caller passed in.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * Being synchronized means concurrent first calls create only one monitor; the context given
     * on any later call is ignored.
     */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    public void register(NetworkStateObserver observer) {
        // Registering the same observer twice still delivers each intent to it once.
        observers.addIfAbsent(observer);
    }

    public void unregister(NetworkStateObserver observer) {
        observers.remove(observer);
    }
}
