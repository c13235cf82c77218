package com.bradavan.dtcloud.net;

import android.content.Context;
import android.content.Intent;

/**
 * Told of every Wi-Fi and connectivity broadcast NetworkMonitor receives.
 */
public interface NetworkStateObserver {

    void onNetworkStateReceive(Context context, Intent intent);
}
