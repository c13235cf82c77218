package com.bradavan.dtcloud.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.DeviceCallbackManager;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.LogBuffer;
import com.bradavan.dtcloud.util.MainThreadRunner;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.LinkedHashSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the MQTT connection to tcp://DtCloudManager.getServiceIp():1883 and does what each start
 * intent asks:
 * <pre>
 * no extra_key_type              connect (DtCloudManager.init)
 * extra_key_type 101             subscribe the topic of extra_key_mac
 * extra_key_type 102             unsubscribe the topic of extra_key_mac
 * extra_key_type 103             unsubscribe every topic
 * extra_key_type 104             publish extra_key_publish_data (byte[]) to extra_key_mac's device
 * </pre>
 * Topics (the mac, or a GPRS device's imei, is always the last segment; ParsedPacket v104 reads it
 * there):
 * <pre>
 * dtcloud/up/{mac}     device to app: subscribed here; every message goes to
 *                      PacketDispatcher.dispatchMqtt(topic, payload, ...)
 * dtcloud/down/{mac}   app to device: commands published here (QoS 1, not retained)
 * </pre>
 * Sending and receiving use different topics, so the app never reads its own commands back as
 * device data. Subscriptions are kept by mac and made again on every (re)connect; connect and
 * connection loss go to DeviceCallbackManager.notifyMqttConnection. A lost connection, or a connect that
 * failed, is made again 1 s later, then at doubling delays up to 128 s (done here: Paho's automatic
 * reconnect leaves its non-daemon timer running after close()). All network work runs on one
 * worker thread, in the order the intents arrive.
 */
public class DTService extends Service {

    private static final String TAG = "DTService";

    public static final String EXTRA_KEY_TYPE = "extra_key_type";
    public static final String EXTRA_KEY_MAC = "extra_key_mac";
    public static final String EXTRA_KEY_PUBLISH_DATA = "extra_key_publish_data";

    private static final int TYPE_CONNECT = -1;
    public static final int TYPE_SUBSCRIBE = 101;
    public static final int TYPE_UNSUBSCRIBE = 102;
    public static final int TYPE_CLEAR_SUBSCRIBE = 103;
    public static final int TYPE_PUBLISH = 104;

    private static final int PORT = 1883;
    private static final String SUBSCRIBE_TOPIC_PREFIX = "dtcloud/up/";
    private static final String PUBLISH_TOPIC_PREFIX = "dtcloud/down/";
    private static final int QOS = 1;
    private static final long MAX_RECONNECT_DELAY_MS = 128 * 1000;

    private ScheduledThreadPoolExecutor worker;
    // Set, used and cleared on the worker thread only; Paho's threads just compare against it.
    private volatile MqttClient client;
    private final LinkedHashSet<String> subscribedMacs = new LinkedHashSet<String>();

    private static String getSubscribeTopic(String mac) {
        return SUBSCRIBE_TOPIC_PREFIX + mac;
    }

    private static String getPublishTopic(String mac) {
        return PUBLISH_TOPIC_PREFIX + mac;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new ScheduledThreadPoolExecutor(1);
        // A reconnect still waiting when the service is destroyed is dropped.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent: connect again.
        final int type = intent == null ? TYPE_CONNECT : intent.getIntExtra(EXTRA_KEY_TYPE, TYPE_CONNECT);
        final String mac = intent == null ? null : intent.getStringExtra(EXTRA_KEY_MAC);
        final byte[] data = intent == null ? null : intent.getByteArrayExtra(EXTRA_KEY_PUBLISH_DATA);

        worker.execute(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case TYPE_SUBSCRIBE:
                        subscribe(mac);
                        break;
                    case TYPE_UNSUBSCRIBE:
                        unsubscribe(mac);
                        break;
                    case TYPE_CLEAR_SUBSCRIBE:
                        clearSubscribe();
                        break;
                    case TYPE_PUBLISH:
                        publish(mac, data);
                        break;
                    case TYPE_CONNECT:
                        connect();
                        break;
                    default:
                        AppLog.log(TAG, "unknown request type: " + type);
                        break;
                }
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Runs after the requests already queued; shutdown() refuses any later ones.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                MqttClient oldClient = client;
                client = null;
                subscribedMacs.clear();
                if (oldClient == null) {
                    return;
                }
                try {
                    if (oldClient.isConnected()) {
                        oldClient.disconnect();
                    }
                    oldClient.close();
                } catch (MqttException e) {
                    AppLog.log(TAG, "disconnect failed: " + e.toString());
                }
            }
        });
        worker.shutdown();
        super.onDestroy();
    }

    private void connect() {
        try {
            if (client == null) {
                String serverUri = "tcp://" + DtCloudManager.getServiceIp() + ":" + PORT;
                client = new MqttClient(serverUri, MqttClient.generateClientId(), new MemoryPersistence());
                client.setCallback(new MqttListener(client));
            }
            if (client.isConnected()) {
                return;
            }
            AppLog.log(TAG, "connect " + client.getServerURI());
            client.connect(connectOptions());
        } catch (MqttException e) {
            AppLog.log(TAG, "connect failed: " + e.toString());
            notifyConnection(false);
            reconnectLater(client, 1000);
        }
    }

    private void subscribe(String mac) {
        if (mac == null) {
            return;
        }
        subscribedMacs.add(mac);
        // Made on the next connect when not connected now.
        if (client != null && client.isConnected()) {
            try {
                client.subscribe(getSubscribeTopic(mac), QOS);
                AppLog.log(TAG, "subscribe " + getSubscribeTopic(mac));
            } catch (MqttException e) {
                AppLog.log(TAG, "subscribe failed: " + e.toString());
            }
        }
    }

    private void unsubscribe(String mac) {
        if (mac == null) {
            return;
        }
        subscribedMacs.remove(mac);
        if (client != null && client.isConnected()) {
            try {
                client.unsubscribe(getSubscribeTopic(mac));
                AppLog.log(TAG, "unsubscribe " + getSubscribeTopic(mac));
            } catch (MqttException e) {
                AppLog.log(TAG, "unsubscribe failed: " + e.toString());
            }
        }
    }

    private void clearSubscribe() {
        for (String mac : new LinkedHashSet<String>(subscribedMacs)) {
            unsubscribe(mac);
        }
    }

    private void publish(String mac, byte[] data) {
        if (mac == null || data == null) {
            return;
        }
        if (client == null || !client.isConnected()) {
            AppLog.log(TAG, "publish dropped, not connected: " + mac);
            return;
        }
        try {
            client.publish(getPublishTopic(mac), data, QOS, false);
            AppLog.log(TAG, "publish " + getPublishTopic(mac) + " length " + data.length);
        } catch (MqttException e) {
            AppLog.log(TAG, "publish failed: " + e.toString());
        }
    }

    private static MqttConnectOptions connectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        return options;
    }

    private void reconnectLater(final MqttClient owner, final long delayMs) {
        try {
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    if (owner != client || owner.isConnected()) {
                        return;
                    }
                    try {
                        owner.connect(connectOptions());
                    } catch (MqttException e) {
                        reconnectLater(owner, Math.min(delayMs * 2, MAX_RECONNECT_DELAY_MS));
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // the service is being destroyed
        }
    }

    private void resubscribeAll() {
        for (String mac : new LinkedHashSet<String>(subscribedMacs)) {
            subscribe(mac);
        }
    }

    private static void notifyConnection(final boolean connected) {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                DeviceCallbackManager.notifyMqttConnection(connected);
            }
        });
    }

    /**
     * Paho calls these on its own threads. Blocking client calls go to the worker, never here.
     */
    private class MqttListener implements MqttCallbackExtended {

        private final MqttClient owner;

        MqttListener(MqttClient owner) {
            this.owner = owner;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (owner != client) {
                return;
            }
            AppLog.log(TAG, (reconnect ? "reconnected " : "connected ") + serverURI);
            try {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        resubscribeAll();
                    }
                });
            } catch (Throwable e) {
                // the service is being destroyed
                return;
            }
            notifyConnection(true);
        }

        @Override
        public void connectionLost(Throwable cause) {
            if (owner != client) {
                return;
            }
            AppLog.log(TAG, "connection lost: " + cause);
            notifyConnection(false);
            reconnectLater(owner, 1000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            AppLog.log(TAG, "message on " + topic);
            PacketDispatcher.getInstance().dispatchMqtt(topic, message.getPayload(), new LogBuffer("MqttReceive"));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
