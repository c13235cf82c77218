/*
 * Re-enables every saved Wi-Fi network after the next lasting network state change, using a
 * short-lived started service. startBackgroundService launches BackgroundService, and its onCreate
 * registers a receiver for network state broadcasts. The first broadcast whose state is not a
 * disconnect or a scan re-enables all configured networks and stops the service. onDestroy then
 * unregisters the receiver.
 */
package com.bradavan.dtcloud.device.link.realtek;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.List;

public class ReenableAllApsWhenNetworkStateChanged {

    public static void startBackgroundService(Context ctx) {
        ctx.startService(new Intent(ctx, BackgroundService.class));
    }

    /**
     * Passing false for disableOthers turns each network on without turning the rest off. A null
     * list is skipped.
     */
    private static void reenableAllNetworks(Context ctx) {
        WifiManager wifiMgr = (WifiManager) (ctx.getSystemService(Context.WIFI_SERVICE));
        List<WifiConfiguration> configurations = wifiMgr.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration config : configurations) {
                wifiMgr.enableNetwork(config.networkId, false);
            }
        }
    }

    public static class BackgroundService extends Service {
        private IntentFilter stateFilter;
        /**
         * Set once the networks have been re-enabled, so broadcasts that arrive before stopSelf
         * takes effect do nothing.
         */
        private boolean reenabled;

        private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    DetailedState detailed = networkInfo.getDetailedState();
                    if (detailed == DetailedState.DISCONNECTED
                            || detailed == DetailedState.DISCONNECTING
                            || detailed == DetailedState.SCANNING) {
                        // ignore temporary network state events
                    } else if (!reenabled) {
                        reenabled = true;
                        reenableAllNetworks(context);
                        stopSelf(); // network state changed once is sufficient,
                        // stop the service
                    }
                }
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started and never bound, so it returns no binder.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            reenabled = false;
            stateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The receiver is registered here and unregistered in onDestroy, so it lives only as
            // long as the service.
            registerReceiver(stateReceiver, stateFilter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(stateReceiver);
        }
    }
}
