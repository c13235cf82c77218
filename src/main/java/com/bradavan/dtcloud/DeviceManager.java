/*
 * Static entry point for Wi-Fi provisioning, LAN discovery, cloud binding, command delivery,
 * firmware upgrades and timer management. Provisioning and AP search pick a link singleton by
 * module constant, keep it in the shared mLinkManipulator, attach a LinkListener and report
 * matches through DTIDeviceConnectCallback. Binding then sends a cloud request and subscribes the
 * device by starting DTService. Commands consult DeviceStateManager: a near-online device gets a
 * framed packet over NearSocketSender, and any other online device has its payload handed to
 * DTService for remote publishing. Most cloud calls build a request from the current uid and
 * token, attach error and success listeners, and finish with send(), with handleErrorBase and
 * handleBaseResult turning the outcome into DTIOperateCallback results.
 */
package com.bradavan.dtcloud;

import android.content.Context;
import android.content.Intent;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.config.AppConfig;
import com.bradavan.dtcloud.util.AppLog;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.MainThreadRunner;
import com.bradavan.dtcloud.util.PacketEncoder;
import com.bradavan.dtcloud.util.StringUtil;
import com.bradavan.dtcloud.device.DeviceCallbackManager;
import com.bradavan.dtcloud.device.DeviceState;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.device.dispatch.PacketDispatcher;
import com.bradavan.dtcloud.device.link.DeviceLinker;
import com.bradavan.dtcloud.device.link.LinkListener;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.smartconfig.SmartConfigLink;
import com.bradavan.dtcloud.device.link.easylink3.EasyLink;
import com.bradavan.dtcloud.device.link.smartlink.MulticastSmartLink;
import com.bradavan.dtcloud.device.link.lx.LxLiangMingWifiLink;
import com.bradavan.dtcloud.device.link.lx.LxWifiLink;
import com.bradavan.dtcloud.device.link.easylink.ApLinkManager;
import com.bradavan.dtcloud.device.link.mwr.MwrWifiLink;
import com.bradavan.dtcloud.device.link.qk.QkWifiLink;
import com.bradavan.dtcloud.device.link.realtek.RealtekWifiLink;
import com.bradavan.dtcloud.device.link.xlw.XlwSmartConfig;
import com.bradavan.dtcloud.device.scan.DeviceSearchListener;
import com.bradavan.dtcloud.device.scan.DeviceSearcher;
import com.bradavan.dtcloud.device.transport.DeviceCommands;
import com.bradavan.dtcloud.device.transport.DeviceUpgradeRequest;
import com.bradavan.dtcloud.device.transport.GprsUpgradeRequest;
import com.bradavan.dtcloud.device.transport.NearSocketSender;
import com.bradavan.dtcloud.device.transport.DevicePacket;
import com.bradavan.dtcloud.net.request.BindDeviceRequest;
import com.bradavan.dtcloud.net.request.BindGprsRequest;
import com.bradavan.dtcloud.net.request.BindNewDeviceRequest;
import com.bradavan.dtcloud.net.request.CheckUpdateRequest;
import com.bradavan.dtcloud.net.request.ControlGprsDeviceRequest;
import com.bradavan.dtcloud.net.request.DeleteDeviceBindUserRequest;
import com.bradavan.dtcloud.net.request.DeleteTimerRequest;
import com.bradavan.dtcloud.net.request.DeleteUserDeviceRequest;
import com.bradavan.dtcloud.net.request.DeviceShareRequest;
import com.bradavan.dtcloud.net.request.GetDeviceBindUserRequest;
import com.bradavan.dtcloud.net.request.GetTimerListRequest;
import com.bradavan.dtcloud.net.request.GetUserDeviceRequest;
import com.bradavan.dtcloud.net.request.RenameDeviceRequest;
import com.bradavan.dtcloud.net.request.SaveTimerRequest;
import com.bradavan.dtcloud.net.request.TimerSwitchRequest;
import com.bradavan.dtcloud.net.request.UploadDeviceTokenRequest;
import com.bradavan.dtcloud.push.DTAccountDeleteResult;
import com.bradavan.dtcloud.push.DTAccountListResult;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIMqttConnectCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTService;
import com.bradavan.dtcloud.result.AppVersionResult;
import com.bradavan.dtcloud.result.BaseResult;
import com.bradavan.dtcloud.result.DeviceTimersResult;
import com.bradavan.dtcloud.result.DeviceUsersResult;
import com.bradavan.dtcloud.result.SaveTimerResult;
import com.bradavan.dtcloud.result.UserDevicesResult;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class DeviceManager {
    /**
     * Log tag for the AppLog.debug output written by the command and near-socket paths.
     */
    private static final String TAG = "DeviceManager";
    /**
     * Holds the one LAN searcher that can be active. startSearchDevice stops and replaces it, and
     * stopSearchDevice sets it to null, so a second stop does nothing.
     */
    private static DeviceSearcher mDeviceSearchBroadcast;
    /**
     * Link singleton chosen most recently by any provisioning or AP-search call. All of those
     * flows share this one field, so starting one flow replaces the reference the stop methods
     * use, and each stop method acts on whichever link was assigned last.
     */
    private static LinkManipulator mLinkManipulator;

    /**
     * Module selectors for getWifiModular. Each value from 1 to 10 maps to exactly one link
     * singleton, and any other value gives no link.
     */
    public static final int WIFI_QK = 1;
    public static final int WIFI_HF = 2;
    public static final int WIFI_LX = 3;
    public static final int WIFI_MWR = 4;
    public static final int WIFI_6060 = 5;//easylink
    public static final int WIFI_XLW_6060 = 6;//smartconfig
    public static final int WIFI_LX_LIANG_MING = 7;
    public static final int WIFI_MWR_AP = 8;// wifi热点配置
    public static final int WIFI_BX_SMART = 9;// Smartconfig
    public static final int WIFI_REAlTEK_8711 = 10;// Realtek 8711

    /**
     * The only module value that getApWifiModular recognises. It selects DeviceLinker for
     * startApModeMatchingNetwork.
     */
    public static final int WIFI_AP_TYPE_THIRD = 100;

    /**
     * Protocol version used by the sendMessage and firmwareUpgrade overloads that take no protocol
     * argument. In sendMessage, 1 builds AA packets and 2 builds EE packets. The field is public,
     * static and mutable, so changing it affects every later default call.
     */
    public static int defaultVersion = 2;


    /**
     * 注册MQTT回调
     */
    public static void registerMqttConnectCallback(DTIMqttConnectCallback callback) {
        // Init and package checks run before the callback is stored. Message callbacks are added
        // to a collection, but the MQTT callback goes through a set method, and clearing it takes
        // no argument.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DeviceCallbackManager.setMqttConnectCallback(callback);
    }

    public static void unRegisterMqttConnectCallback() {
        DeviceCallbackManager.clearMqttConnectCallback();
    }

    /**
     * 注册设备消息回调
     */
    public static void registerDeviceMessageCallback(DTIDeviceMessageCallback callback) {
        // Message callbacks are added and removed by instance, so unregistering needs the same
        // object that was registered.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DeviceCallbackManager.addMessageCallback(callback);
    }

    public static void unregisterDeviceMessageCallback(DTIDeviceMessageCallback callback) {
        DeviceCallbackManager.removeMessageCallback(callback);
    }

    /**
     * 注册设备状态回调
     */
    public static void registerDeviceStateCallback(DTIDeviceStateCallback callback) {
        // State callbacks go straight to the DeviceStateManager singleton, without the init and
        // package checks that the MQTT and message registrations perform.
        DeviceStateManager.getInstance().addCallback(callback);
    }

    public static void unregisterDeviceStateCallback(DTIDeviceStateCallback callback) {
        DeviceStateManager.getInstance().removeCallback(callback);
    }

    /**
     * 注册升级回调
     */
    public static void registerFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
        // Upgrade callbacks are held by the PacketDispatcher singleton. As with state callbacks,
        // registration skips the init and package checks.
        PacketDispatcher.getInstance().addCallback(callback);
    }

    public static void unregisterFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
        PacketDispatcher.getInstance().removeCallback(callback);
    }

    /**
     * 获取设备状态
     */
    public static DTDeviceState getDevicesState(String mac) {
        // Returns null when DeviceStateManager has no entry for the mac. Otherwise it wraps the
        // record through DTDeviceState.instance, so callers receive a DTDeviceState rather than
        // the internal DeviceState.
        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState == null) {
            return null;
        }
        return DTDeviceState.instance(deviceState);
    }

    public static void setDeviceState(String mac, boolean isOnLine) {
        // Creates a record when the mac is unknown. The put below stores the new record, and it
        // also stores an existing record again under the same key.
        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState == null) {
            deviceState = new DeviceState();
        }
        deviceState.setMac(mac);
        // true maps to remote state 1 and false to 0, the same encoding that
        // changeDeviceRemoteState documents.
        if (isOnLine) {
            deviceState.setRemoteState(1);
        } else {
            deviceState.setRemoteState(0);
        }

        DeviceStateManager.getInstance().putDeviceState(mac, deviceState);

        // A subscribe Intent goes to DTService on every call, so marking a device offline still
        // requests a subscription for it.
        subscribeDevice(mac);
    }

    /**
     * 在同一局域网内搜索设备
     *
     * @param deviveType 产品类型 0：表示搜索所有设备类型
     */
    public static void startSearchDevice(final int deviveType, final DTIDeviceConnectCallback callback) {
        // Stopping first keeps only one DeviceSearcher alive. Without this step the previous
        // searcher would lose its only reference here and could no longer be stopped through
        // stopSearchDevice.
        stopSearchDevice();
        mDeviceSearchBroadcast = new DeviceSearcher("100");

        mDeviceSearchBroadcast.setCallback(new DeviceSearchListener() {
            @Override
            public void onDeviceFound(DeviceInfo device) {
                String type = device.getType();
                System.out.println("onSearch type=" + type + ", mac=" + device.getMac());
                // A deviveType of 0 accepts every device. Any other value requires the reported
                // type string to equal its decimal form exactly. For deviveType 12, type "12"
                // passes, while null, "" and "012" are dropped without telling the callback.
                if (deviveType != 0 && (StringUtil.isEmpty(type) || !type.equals(deviveType + ""))) {
                    return;
                }

                // Search results carry dataId "0" because no cloud binding exists yet. Unlike
                // startApSearch, the device is not subscribed here, and the callback runs directly
                // inside onDeviceFound rather than being posted through MainThreadRunner.
                DTConnectedDevice connectedDevice = new DTConnectedDevice();
                connectedDevice.setMac(device.getMac());
                connectedDevice.setDataId("0");
                connectedDevice.setModuleIp(device.getModuleIp());
                connectedDevice.setType(device.getType());

                callback.onSuccess(connectedDevice);
            }
        });
        mDeviceSearchBroadcast.startSearch();
    }

    /**
     * Does nothing when no search is running. Nulling the field makes repeated calls no-ops.
     */
    public static void stopSearchDevice() {
        if (mDeviceSearchBroadcast != null) {
            mDeviceSearchBroadcast.stopSearch();
            mDeviceSearchBroadcast = null;
        }
    }

    /**
     * 开始配网(不绑定)
     *
     * @param ctx 上下文
     * @param module 设备模块类型，见WIFI_*常量
     * @param deviveType 产品类型
     * @param deviveName 对配网设备重命名
     * @param ssid 设备要接入的wifi名字
     * @param password 设备要接入的wifi密码
     * @param callback listener
     */
    public static void startDeviceMatchingLan(Context ctx, int module, final int deviveType, final String deviveName, String ssid, String password, final DTIDeviceConnectCallback callback) {
        // LAN-only provisioning. hasBind is false, so a matching device is subscribed and reported
        // without any cloud bind request. deviveType is passed both as the product type and as
        // bindType.
        startDeviceMatchingNetwork(ctx, module, deviveType, deviveType, false, deviveName, ssid, password, callback);
    }

    /**
     * Same flow with hasBind true, so a matching device is bound through BindDeviceRequest before
     * the callback hears about it.
     */
    public static void startDeviceMatchingNetwork(Context ctx, int module, final int deviveType, final String deviveName, String ssid, String password, final DTIDeviceConnectCallback callback) {
        startDeviceMatchingNetwork(ctx, module, deviveType, deviveType, true, deviveName, ssid, password, callback);
    }

    /**
     * 开始配网
     *
     * @param ctx
     * @param moduleType 设备模块类型，见WIFI_*常量
     * @param deviveType 产品类型
     * @param bindType 注册类型
     * @param hasBind 是否绑定到云端
     * @param deviveName 对配网设备重命名
     * @param ssid 设备要接入的wifi名字
     * @param password 设备要接入的wifi密码
     * @param callback listener
     */
    private static void startDeviceMatchingNetwork(Context ctx, int moduleType, final int deviveType,
                                                   int bindType, final boolean hasBind, final String deviveName,
                                                   String ssid, String password,
                                                   final DTIDeviceConnectCallback callback) {
        // A null callback is rejected up front because every later outcome, including a timeout,
        // is reported only through it.
        if (callback == null) {
            throw new RuntimeException("callback can not been null!");
        }
        // Login is checked before a link is chosen, even for the LAN-only variant, which never
        // contacts the cloud.
        UserManager.checkLogin();

        // moduleType must be one of the WIFI_* constants. Any other value makes getWifiModular
        // return null, and the link calls below cannot proceed.
        mLinkManipulator = getWifiModular(moduleType);
        // The singleton is shared across calls, so it is disabled before it gets new credentials.
        // The order here is disable, startLink, setListener and finally enable, so the listener is
        // attached before enable.
        mLinkManipulator.disable();

        // The link receives the Wi-Fi credentials, AppConfig.DEFAULT_UID rather than the logged-in
        // uid, and the product type as a decimal string.
        mLinkManipulator.startLink(ctx, ssid, password, AppConfig.DEFAULT_UID, deviveType + "");
        mLinkManipulator.setListener(new LinkListener() {
            @Override
            public void onTimeout() {
                // A timeout is reported as code 30100 and posted through MainThreadRunner, like
                // the success path.
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(30100, "连接超时");
                    }
                });
            }

            @Override
            public boolean onDeviceFound(final DeviceInfo device) {
                String type = device.getType();
                System.out.println("onConnect type=" + type + ", mac=" + device.getMac());
                // Only a device whose reported type equals deviveType exactly counts as a match,
                // and the method returns true only then. Unlike startSearchDevice, there is no 0
                // wildcard here, so deviveType 0 accepts only devices reporting "0".
                if (!StringUtil.isEmpty(type) && type.equals(deviveType + "")) {
                    if (hasBind) {
                        // bindDeviceByMatchingNetwork subscribes the device itself once the server
                        // accepts the bind, so this branch does not subscribe.
                        bindDeviceByMatchingNetwork(device.getMac(), device.getType(), device.getModuleIp(), deviveName, callback);//bind the device
                    } else {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                DTConnectedDevice connectedDevice = new DTConnectedDevice();
                                connectedDevice.setMac(device.getMac());
                                connectedDevice.setDataId("0");
                                connectedDevice.setModuleIp(device.getModuleIp());
                                connectedDevice.setType(device.getType());

                                // The subscribe Intent is sent before onSuccess, so delivery of
                                // the mac's messages is already requested when the caller reacts.
                                DeviceManager.subscribeDevice(device.getMac());

                                callback.onSuccess(connectedDevice);
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
        mLinkManipulator.enable();
    }

    /**
     * Provisions an already activated device, then binds it through BindNewDeviceRequest.
     * deviveType is also passed as bindType.
     */
    public static void startActivatedDeviceMatchingNetwork(Context ctx, int module, final int deviveType, final String deviveName, String ssid, String password, final DTIDeviceConnectCallback callback) {
        startActivatedDeviceMatchingNetwork(ctx, module, deviveType, deviveType, deviveName, ssid, password, callback);
    }

    /**
     * 开始配网(设备已激活)
     *
     * @param ctx
     * @param moduleType 设备模块类型，见WIFI_*常量
     * @param deviveType 产品类型
     * @param bindType 注册类型
     * @param deviveName 对配网设备重命名
     * @param callback listener
     */
    private static void startActivatedDeviceMatchingNetwork(Context ctx, int moduleType, final int deviveType,
                                                            int bindType,
                                                            final String deviveName,
                                                            String ssid, String password,
                                                            final DTIDeviceConnectCallback callback) {
        // Same sequence as startDeviceMatchingNetwork with binding always on. A match goes to
        // bindActivatedDeviceByMatchingNetwork, which uses BindNewDeviceRequest instead of
        // BindDeviceRequest. bindType is accepted but not passed on.
        if (callback == null) {
            throw new RuntimeException("callback can not been null!");
        }
        UserManager.checkLogin();

        // As with the other provisioning flow, an unlisted moduleType gives a null link here.
        mLinkManipulator = getWifiModular(moduleType);
        mLinkManipulator.disable();

        mLinkManipulator.startLink(ctx, ssid, password, AppConfig.DEFAULT_UID, deviveType + "");
        mLinkManipulator.setListener(new LinkListener() {
            @Override
            public void onTimeout() {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(30100, "连接超时");
                    }
                });
            }

            @Override
            public boolean onDeviceFound(final DeviceInfo device) {
                String type = device.getType();
                System.out.println("onConnect type=" + type + ", mac=" + device.getMac());
                // Same exact type comparison as the other flows: a null or empty type, or any
                // other string, returns false and nothing is reported.
                if (!StringUtil.isEmpty(type) && type.equals(deviveType + "")) {
                    bindActivatedDeviceByMatchingNetwork(device.getMac(), device.getType(), device.getModuleIp(), deviveName, callback);//bind the device
                    return true;
                }
                return false;
            }
        });
        mLinkManipulator.enable();
    }

    /**
     * Disables whichever link was stored last. That may be the LX link left by startApSearch. The
     * field is never cleared.
     */
    public static void stopDeviceMatchingNetwork() {
        if (mLinkManipulator != null) {
            mLinkManipulator.disable();
        }
    }

    /**
     * 以ap的方式扫描搜索设备
     */
    public static void startApSearch(final DTIDeviceConnectCallback callback) {
        // AP search always uses the LX link singleton, whatever module the caller provisions with.
        // It overwrites mLinkManipulator, so a later stopDeviceMatchingNetwork acts on this link.
        mLinkManipulator = getWifiModular(DeviceManager.WIFI_LX);
        // Any search still running on the singleton is stopped before the listener is replaced and
        // startSearch restarts it. No Wi-Fi credentials are involved.
        mLinkManipulator.stopSearch();
        mLinkManipulator.setListener(new LinkListener() {
            @Override
            public void onTimeout() {
                // This timeout calls the callback directly, whereas the provisioning flows post
                // their timeout through MainThreadRunner.
                callback.onFail(30100, "连接超时");
            }

            @Override
            public boolean onDeviceFound(final DeviceInfo device) {
                // Every found device is accepted regardless of type. Each one is subscribed and
                // reported with dataId "0", and the method returns true in all cases.
                String type = device.getType();
                System.out.println("apSearch type=" + type + ", mac=" + device.getMac());
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        DTConnectedDevice connectedDevice = new DTConnectedDevice();
                        connectedDevice.setMac(device.getMac());
                        connectedDevice.setDataId("0");
                        connectedDevice.setModuleIp(device.getModuleIp());
                        connectedDevice.setType(device.getType());

                        DeviceManager.subscribeDevice(device.getMac());

                        callback.onSuccess(connectedDevice);
                    }
                });
                return true;
            }
        });
        mLinkManipulator.startSearch();
    }

    public static void stopApSearch() {
        // Stops the search on whichever link was stored last. Called after a provisioning call, it
        // stops that provisioning link instead of the LX link.
        if (mLinkManipulator != null) {
            mLinkManipulator.stopSearch();
        }
    }


    /**
     * 开始ap的方式配网
     *
     * @param moduleType 直连模块类型，见WIFI_AP_TYPE_THIRD
     * @param deviveType 产品类型
     * @param hasBind 是否绑定到云端
     * @param deviveName 对配网设备重命名
     * @param ssid 设备要接入的wifi名字
     * @param password 设备要接入的wifi密码
     * @param mqttDomain mqtt链接域名
     * @param otaDomain ota升级域名
     * @param callback listener
     */
    public static void startApModeMatchingNetwork(Context ctx, int moduleType, final int deviveType,
                                                  final boolean hasBind,
                                                  final String deviveName,
                                                  String ssid, String password,
                                                  String mqttDomain, String otaDomain,
                                                  final DTIDeviceConnectCallback callback) {
        if (callback == null) {
            throw new RuntimeException("callback can not been null!");
        }
        // Login is required even when hasBind is false.
        UserManager.checkLogin();

        // getApWifiModular recognises only WIFI_AP_TYPE_THIRD. The DeviceLinker cast that follows
        // relies on that, because DeviceLinker is the only link it returns.
        mLinkManipulator = getApWifiModular(moduleType);
        mLinkManipulator.disable();

        // The MQTT and OTA domains are handed to the link right after startLink, before the
        // listener is set and before enable.
        mLinkManipulator.startLink(ctx, ssid, password, AppConfig.DEFAULT_UID, deviveType + "");
        ((DeviceLinker) mLinkManipulator).setDomains(mqttDomain, otaDomain);
        mLinkManipulator.setListener(new LinkListener() {
            @Override
            public void onTimeout() {
                MainThreadRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(30100, "连接超时");
                    }
                });
            }

            @Override
            public boolean onDeviceFound(final DeviceInfo device) {
                String type = device.getType();
                System.out.println("onConnect type=" + type + ", mac=" + device.getMac());
                // Matching and reporting mirror startDeviceMatchingNetwork: an exact type match,
                // then a bind when hasBind is true, otherwise a subscribe and a result with dataId
                // "0".
                if (!StringUtil.isEmpty(type) && type.equals(deviveType + "")) {
                    if (hasBind) {
                        bindDeviceByMatchingNetwork(device.getMac(), device.getType(), device.getModuleIp(), deviveName, callback);//bind the device
                    } else {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                DTConnectedDevice connectedDevice = new DTConnectedDevice();
                                connectedDevice.setMac(device.getMac());
                                connectedDevice.setDataId("0");
                                connectedDevice.setModuleIp(device.getModuleIp());
                                connectedDevice.setType(device.getType());

                                DeviceManager.subscribeDevice(device.getMac());

                                callback.onSuccess(connectedDevice);
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
        mLinkManipulator.enable();
    }

    public static void stopApModeMatchingNetwork() {
        // Uses stopSearch, whereas stopDeviceMatchingNetwork uses disable. Both act on the last
        // stored link.
        if (mLinkManipulator != null) {
            mLinkManipulator.stopSearch();
        }
    }

    private static LinkManipulator getWifiModular(int module) {
        // Maps a WIFI_* constant to its link singleton. The default branch leaves the result null,
        // so 0, 11, 100 and any other unlisted value give null. Placing default first changes
        // nothing in Java, because a switch matches cases by value.
        LinkManipulator manipulator = null;
        switch (module) {
            default:
                break;

            case WIFI_QK:
                manipulator = QkWifiLink.getInstance();
                break;

            case WIFI_HF:
                manipulator = MulticastSmartLink.getInstance();
                break;

            case WIFI_LX:
                manipulator = LxWifiLink.getInstance();
                break;

            case WIFI_MWR:
                manipulator = MwrWifiLink.getInstance();
                break;

            case WIFI_6060:
                manipulator = EasyLink.getInstance();
                break;

            case WIFI_XLW_6060:
                manipulator = XlwSmartConfig.getInstance();
                break;

            case WIFI_LX_LIANG_MING:
                manipulator = LxLiangMingWifiLink.getInstance();
                break;

            case WIFI_MWR_AP:
                manipulator = ApLinkManager.getInstance();
                break;

            case WIFI_BX_SMART:
                manipulator = SmartConfigLink.getInstance();
                break;

            case WIFI_REAlTEK_8711:
                manipulator = RealtekWifiLink.getInstance();
                break;
        }
        return manipulator;
    }

    /**
     * 获取直连对象
     *
     * @param module
     * @return
     */
    private static LinkManipulator getApWifiModular(int module) {
        // Only WIFI_AP_TYPE_THIRD (100) returns a link. Every other value gives null, including
        // the station-mode constants 1 to 10.
        LinkManipulator manipulator = null;
        switch (module) {
            default:
                break;

            case WIFI_AP_TYPE_THIRD:
                manipulator = DeviceLinker.getInstance();
                break;
        }
        return manipulator;
    }

    /**
     * 改变设备远程状态
     *
     * @param remoteState 0设备远程断线 1设备远程在线
     */
    public static void changeDeviceRemoteState(String mac, int remoteState) {
        // Unlike setDeviceState, this stores a record only when none exists and changes an
        // existing record in place. It sends no subscribe Intent.
        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState == null) {
            deviceState = new DeviceState();
            deviceState.setMac(mac);
            DeviceStateManager.getInstance().putDeviceState(mac, deviceState);
        }
        deviceState.setRemoteState(remoteState);
    }

    /**
     * 订阅设备消息
     */
    public static void subscribeDevice(String mac) {
        // Starts DTService with TYPE_SUBSCRIBE and the mac as extras. startService hands the
        // Intent off asynchronously, so the method returns before the service acts. Init is
        // checked first because the context comes from DtCloudManager.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        Intent subIntent = new Intent(DtCloudManager.getApplicationContex(), DTService.class);
        subIntent.putExtra(DTService.EXTRA_KEY_TYPE, DTService.TYPE_SUBSCRIBE);
        subIntent.putExtra(DTService.EXTRA_KEY_MAC, mac);
        DtCloudManager.getApplicationContex().startService(subIntent);
    }

    /**
     * 取消订阅设备消息
     */
    public static void unsubscribeDevice(String mac) {
        // Mirror of subscribeDevice using TYPE_UNSUBSCRIBE. unbindDevice calls it after the server
        // accepts an unbind.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        Intent unSubIntent = new Intent(DtCloudManager.getApplicationContex(), DTService.class);
        unSubIntent.putExtra(DTService.EXTRA_KEY_TYPE, DTService.TYPE_UNSUBSCRIBE);
        unSubIntent.putExtra(DTService.EXTRA_KEY_MAC, mac);
        DtCloudManager.getApplicationContex().startService(unSubIntent);
    }

    private static void clearSubscribeDevice() {
        // Sends TYPE_CLEAR_SUBSCRIBE with no mac extra, unlike the subscribe and unsubscribe
        // Intents.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        Intent clearIntent = new Intent(DtCloudManager.getApplicationContex(), DTService.class);
        clearIntent.putExtra(DTService.EXTRA_KEY_TYPE, DTService.TYPE_CLEAR_SUBSCRIBE);
        DtCloudManager.getApplicationContex().startService(clearIntent);
    }

    private static void handleErrorBase(DTIOperateCallback callback, VolleyError volleyError) {
        // Turns a Volley failure into a user-facing message and reports code 404 whatever the
        // cause, with the Volley error's toString as the detail. NoConnectionError is tested
        // before TimeoutError, and every other error class, such as a server error, gets the
        // generic message.
        String msg = null;
        if (volleyError instanceof NoConnectionError) {
            msg = "网络连接错误";
        } else if (volleyError instanceof TimeoutError) {
            msg = "网络超时";
        } else {
            msg = "网络错误";
        }
        callback.onFail(msg, 404, volleyError.toString());
    }

    private static void handleBaseResult(DTIOperateCallback operateCallback, JSONObject jsonObject, Class<? extends BaseResult> clazz) {
        // Shared success path for cloud requests. It parses the JSON with Gson into the requested
        // result class and calls onSuccess with code 0 only when errcode is 0; otherwise it calls
        // onFail with the server's errmsg and errcode. For example, {"errcode":5,"errmsg":"x"}
        // gives onFail("x", 5, that JSON). A null response or any parse failure is reported as
        // 404.
        if (jsonObject == null) {
            operateCallback.onFail("网络错误", 404, "response is null");
            return;
        }
        try {
            BaseResult baseResult = new Gson().fromJson(jsonObject.toString(), clazz);
            if (baseResult.getErrcode() == 0) {
                operateCallback.onSuccess(baseResult, 0);
            } else {
                operateCallback.onFail(baseResult.getErrmsg(), baseResult.getErrcode(), jsonObject.toString());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            operateCallback.onFail("网络错误", 404, jsonObject.toString() + ",  Throwable : " + throwable.toString());
        }
    }

    /**
     * 把配网设备绑定到云端后执行订阅
     *
     * @param deviceMac 设备mac
     * @param deviceType 设备类型
     * @param deviceIp 设备ip
     * @param deviceName 设备名称
     * @param callback listener
     */
    public static void bindDeviceByMatchingNetwork(final String deviceMac,
                                                   final String deviceType,
                                                   final String deviceIp,
                                                   final String deviceName,
                                                   final DTIDeviceConnectCallback callback) {
        // Binds a freshly provisioned device with BindDeviceRequest, passing "1" where
        // bindDeviceBySearch passes "2". No checkLogin runs here, so the request uses whatever uid
        // and token UserManager currently holds.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();

        BindDeviceRequest request = new BindDeviceRequest(UserManager.getUid(),
                UserManager.getToken(), deviceType + "", deviceMac,
                deviceName, "1");
        // Transport failures become code 30101 with the Volley text. This keeps them apart from
        // the 404 used when a response arrives but cannot be read.
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onFail(30101, volleyError.toString());
                }
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.onFail(404, "网络错误");
                    return;
                }
                try {
                    // getInt and getString throw when a key is missing. The catch below turns that
                    // into a 404 failure that carries the raw JSON.
                    int errcode = jsonObject.getInt("errcode");
                    String errMsg = jsonObject.getString("errmsg");
                    System.out.println("bindDevice " + jsonObject.toString());
                    // errcode 400010 is handled exactly like 0: the ids are still read from data
                    // and the device is subscribed. For example,
                    // {"errcode":400010,"data":{"device_id":"d1","id":"7"},...} reports a device
                    // with dataId "7" and deviceId "d1".
                    if (errcode == 0 || errcode == 400010) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        String deviceId = dataJsonObject.getString("device_id");
                        String dataId = dataJsonObject.getString("id");
                        DTConnectedDevice connectedDevice = new DTConnectedDevice();
                        connectedDevice.setMac(deviceMac);
                        connectedDevice.setDataId(dataId);
                        connectedDevice.setDeviceId(deviceId);
                        connectedDevice.setModuleIp(deviceIp);
                        connectedDevice.setType(deviceType);

                        //绑定成功, 直接订阅
                        subscribeDevice(deviceMac);

                        if (callback != null) {
                            callback.onSuccess(connectedDevice);
                        }
                    } else {
                        // Any other errcode passes the server's code and message straight through
                        // to the caller.
                        if (callback != null) {
                            callback.onFail(errcode, errMsg);
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    if (callback != null) {
                        callback.onFail(404, jsonObject.toString() +
                                "; Throwable : " + tr.toString());
                    }
                }
            }
        });
        request.send();
    }


    /**
     * 把配网设备绑定到云端后执行订阅，在设备已激活的情况
     *
     * @param deviceMac 设备mac
     * @param deviceType 设备类型
     * @param deviceIp 设备ip
     * @param deviceName 设备名称
     * @param callback listener
     */
    public static void bindActivatedDeviceByMatchingNetwork(final String deviceMac,
                                                            final String deviceType,
                                                            final String deviceIp,
                                                            final String deviceName,
                                                            final DTIDeviceConnectCallback callback) {
        // Identical to bindDeviceByMatchingNetwork except for the request class,
        // BindNewDeviceRequest. The same success rule for 0 and 400010, the 30101 transport code
        // and the 404 parse code apply.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();

        BindNewDeviceRequest request = new BindNewDeviceRequest(UserManager.getUid(),
                UserManager.getToken(), deviceType + "", deviceMac,
                deviceName, "1");
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onFail(30101, volleyError.toString());
                }
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.onFail(404, "网络错误");
                    return;
                }
                try {
                    int errcode = jsonObject.getInt("errcode");
                    String errMsg = jsonObject.getString("errmsg");
                    System.out.println("bindDevice " + jsonObject.toString());
                    if (errcode == 0 || errcode == 400010) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        String deviceId = dataJsonObject.getString("device_id");
                        String dataId = dataJsonObject.getString("id");
                        DTConnectedDevice connectedDevice = new DTConnectedDevice();
                        connectedDevice.setMac(deviceMac);
                        connectedDevice.setDataId(dataId);
                        connectedDevice.setDeviceId(deviceId);
                        connectedDevice.setModuleIp(deviceIp);
                        connectedDevice.setType(deviceType);

                        //绑定成功, 直接订阅
                        subscribeDevice(deviceMac);

                        if (callback != null) {
                            callback.onSuccess(connectedDevice);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(errcode, errMsg);
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    if (callback != null) {
                        callback.onFail(404, jsonObject.toString() +
                                "; Throwable : " + tr.toString());
                    }
                }
            }
        });
        request.send();
    }

    /**
     * 搜索局域网的设备后进行绑定操作
     *
     * @param deviceMac 设备mac
     * @param deviceType 设备类型
     * @param deviceName 用户给设备设置的名字
     * @param callback listener
     */
    public static void bindDeviceBySearch(final String deviceMac, final int deviceType, String deviceName,
                                          final DTIDeviceConnectCallback callback) {
        // Binds a device found by startSearchDevice, passing "2" as the last request argument. The
        // reported device has no module IP set, unlike the results of the provisioning binds.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();

        BindDeviceRequest request = new BindDeviceRequest(UserManager.getUid(),
                UserManager.getToken(), deviceType + "", deviceMac,
                deviceName, "2");
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onFail(30101, volleyError.toString());
                }
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.onFail(404, "网络错误");
                    return;
                }
                try {
                    int errcode = jsonObject.getInt("errcode");
                    String errMsg = jsonObject.getString("errmsg");

                    if (errcode == 0 || errcode == 400010) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        String deviceId = dataJsonObject.getString("device_id");
                        String dataId = dataJsonObject.getString("id");
                        DTConnectedDevice connectedDevice = new DTConnectedDevice();
                        connectedDevice.setMac(deviceMac);
                        connectedDevice.setDataId(dataId);
                        connectedDevice.setDeviceId(deviceId);
                        connectedDevice.setType(deviceType + "");

                        //绑定后直接订阅
                        subscribeDevice(deviceMac);
                        if (callback != null) {
                            callback.onSuccess(connectedDevice);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(errcode, errMsg);
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    if (callback != null) {
                        callback.onFail(404, jsonObject.toString() +
                                "; Throwable : " + tr.toString());
                    }
                }
            }
        });
        request.send();
    }

    /**
     * gprs设备搜索绑定
     *
     * @param deviceImei 设备imei
     * @param deviceType 设备类型
     * @param deviceName 用户给设备设置的名字
     * @param callback listener
     */
    public static void bindGprsDevBySearch(final String deviceImei, final int deviceType, String deviceName,
                                           final DTIDeviceConnectCallback callback) {
        // GPRS devices are keyed by IMEI. The IMEI goes into the result's mac field and is used as
        // the subscription key, so the rest of this class treats it as a mac.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();

        BindGprsRequest request = new BindGprsRequest(UserManager.getUid(), UserManager.getToken(),
                deviceType + "", deviceImei, deviceName);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onFail(30101, volleyError.toString());
                }
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.onFail(404, "网络错误");
                    return;
                }
                try {
                    int errcode = jsonObject.getInt("errcode");
                    String errMsg = jsonObject.getString("errmsg");

                    if (errcode == 0 || errcode == 400010) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        String deviceId = dataJsonObject.getString("device_id");
                        String dataId = dataJsonObject.getString("id");
                        DTConnectedDevice connectedDevice = new DTConnectedDevice();
                        connectedDevice.setMac(deviceImei);
                        connectedDevice.setDataId(dataId);
                        connectedDevice.setDeviceId(deviceId);
                        connectedDevice.setType(deviceType + "");

                        //绑定后直接订阅
                        subscribeDevice(deviceImei);
                        if (callback != null) {
                            callback.onSuccess(connectedDevice);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(errcode, errMsg);
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    if (callback != null) {
                        callback.onFail(404, jsonObject.toString() +
                                "; Throwable : " + tr.toString());
                    }
                }
            }
        });
        request.send();
    }

    /**
     * 删除已绑定的设备
     *
     * @param deviceMac 设备mac
     * @param dataId 设备的数据id
     * @param callback listener
     */
    public static void unbindDevice(final String deviceMac, String dataId,
                                    final DTIOperateCallback<BaseResult> callback) {
        // Unlike the bind methods, this method rejects a null callback and requires login before
        // sending.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        DeleteUserDeviceRequest request = new DeleteUserDeviceRequest(UserManager.getUid(), UserManager.getToken(), dataId);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.onFail("网络错误", 404, "response is null");
                    return;
                }
                try {
                    BaseResult baseResult = new Gson().fromJson(
                            jsonObject.toString(), BaseResult.class);
                    // 400011 also counts as success, so the subscription is dropped and onSuccess
                    // fires in that case too. Any other errcode leaves the subscription in place.
                    if (baseResult.getErrcode() == 0 || baseResult.getErrcode() == 400011) {
                        //取消绑定成功, 取消订阅
                        unsubscribeDevice(deviceMac);
                        callback.onSuccess(baseResult, 0);
                    } else {
                        callback.onFail(baseResult.getErrmsg(), baseResult.getErrcode(), jsonObject.toString());
                    }
                } catch (Throwable tr) {
                    // Parse failures report 404 with the raw JSON, without the printStackTrace
                    // call that the other handlers make.
                    callback.onFail("网络错误", 404, jsonObject.toString() +
                            "; Throwable : " + tr.toString());
                }
            }
        });
        request.send();
    }

    /**
     * 分享设备到另一个手机
     *
     * @param dataId 设备的数据id
     * @param phone 要分享给对方的手机号码
     * @param callback listener
     */
    public static void shareDevice(String dataId, String phone,
                                   final DTIOperateCallback<BaseResult> callback) {
        // Shares the binding identified by dataId with a phone number. The response is parsed as
        // DeviceUsersResult, but only errcode and errmsg decide the outcome.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        DeviceShareRequest request = new DeviceShareRequest(UserManager.getUid(),
                UserManager.getToken(), dataId, phone);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleErrorBase(callback, error);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, DeviceUsersResult.class);
            }
        });
        request.send();
    }

    /**
     * 获取绑定设备的用户
     *
     * @param deviceId 设备数据id
     * @param callback listener
     */
    public static void getDeviceUsers(String deviceId, final DTIOperateCallback<DeviceUsersResult> callback) {
        // The deviceId argument is passed to GetDeviceBindUserRequest unchanged. The parsed
        // DeviceUsersResult reaches onSuccess when errcode is 0.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        GetDeviceBindUserRequest request = new GetDeviceBindUserRequest(UserManager.getUid(), UserManager.getToken(), deviceId);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, DeviceUsersResult.class);
            }
        });
        request.send();
    }

    /**
     * 删除绑定设备的其余用户
     *
     * @param deviceId 设备数据id
     * @param delUid 要删除设备的用户id
     * @param callback listener
     */
    public static void deleteDeviceUsers(String deviceId, String delUid,
                                         final DTIOperateCallback<BaseResult> callback) {
        // Sends delUid together with the caller's own uid and token. Success is decided only by
        // errcode 0.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        DeleteDeviceBindUserRequest request = new DeleteDeviceBindUserRequest(UserManager.getUid(),
                UserManager.getToken(), deviceId, delUid);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, BaseResult.class);
            }
        });
        request.send();
    }

    /**
     * 给设备重命名
     */
    public static void renameDevice(String dataId, String name, final DTIOperateCallback<BaseResult> callback) {
        // The new name goes to the server unchanged, with no local trimming or length check.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        RenameDeviceRequest request = new RenameDeviceRequest(UserManager.getUid(), UserManager.getToken(), dataId, name);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, BaseResult.class);
            }
        });
        request.send();
    }

    /**
     * 获取绑定设备列表
     *
     * @param callback listener
     */
    public static void getBindDevices(final DTIOperateCallback<UserDevicesResult> callback) {
        // Fetches the user's bound devices, passing "0" as the third request argument. On success
        // it reconciles local state with the server list before calling back.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        GetUserDeviceRequest userDeviceRequest = new GetUserDeviceRequest(UserManager.getUid(),
                UserManager.getToken(), "0");
        userDeviceRequest.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        userDeviceRequest.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.onFail("网络错误", 404, "response is null");
                    return;
                }
                try {
                    UserDevicesResult info = new Gson().fromJson(
                            jsonObject.toString(), UserDevicesResult.class);
                    // Example: data [{mac A, status "1"}, {mac B, status "0"}] sets A to remote
                    // state 1 and B to 0, sends two subscribe Intents, and passes {A=1, B=0} to
                    // markUnboundOff.
                    if (info.getErrcode() == 0) {
                        //1. init device state
                        HashMap<String, Integer> macMapFromServer = new HashMap<>();
                        int len = info.getData().size();
                        for (int i = 0; i < len; i++) {
                            UserDevicesResult.DataBean bean = info.getData().get(i);
                            String mac = bean.getMac();

                            // A null or non-numeric status throws NumberFormatException. That
                            // stops the loop and ends in the catch as a 404 failure, while devices
                            // already processed stay updated and subscribed.
                            int remoteState = Integer.parseInt(bean.getStatus());
                            // A known mac keeps its existing DeviceState object, so fields such as
                            // the near IP are untouched and only the remote state changes.
                            DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
                            if (deviceState == null) {
                                deviceState = new DeviceState();
                                deviceState.setMac(mac);

                                DeviceStateManager.getInstance().putDeviceState(mac, deviceState);
                            }
                            deviceState.setRemoteState(remoteState);
                            //2. ready to subscribe
                            subscribeDevice(mac);

                            // The map collects every mac with its server status. A mac listed
                            // twice keeps the later status.
                            macMapFromServer.put(mac, remoteState);
                        }

                        // markUnboundOff runs once, after the loop, so it receives the complete
                        // server list rather than a partial one.
                        DeviceStateManager.getInstance().markUnboundOff(macMapFromServer);
                    } else if (info.getErrcode() == 400011) {
                        // For 400011 no list is processed. turnAllRemoteOff runs instead, and the
                        // result is still reported as success below.
                        DeviceStateManager.getInstance().turnAllRemoteOff();
                    }

                    if (info.getErrcode() == 0 || info.getErrcode() == 400011) {
                        callback.onSuccess(info, 0);
                    } else {
                        callback.onFail(info.getErrmsg(), info.getErrcode(), jsonObject.toString());
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    callback.onFail("网络错误", 404, jsonObject.toString() +
                            "; Throwable : " + tr.toString());
                }
            }
        });
        userDeviceRequest.send();

    }

    /**
     * 传输命令. 设备近场在线时走局域网，否则走远程
     *
     * @param mac 设备的mac
     * @param msg 要发布的命令
     * @param callback listener
     */
    @Deprecated
    public static void sendMessage(String mac, byte[] msg, DTIOperateCallback callback) {
        // Raw-bytes variant. The bytes go straight to sendNearMsg or sendRemoteMsg with protocol
        // fixed at 1, so they are wrapped with wrapUserInfoHex and no AA or EE packet is built.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        // A missing record and an offline one both fail with -1. isOnline alone gates the call,
        // and isNearOn then picks the route.
        if (deviceState == null || !deviceState.isOnline()) {
            callback.onFail("设备不在线", -1, null);
            return;
        }

        if (deviceState.isNearOn()) {
            sendNearMsg(mac, deviceState.getIp(), 0x0f, false, msg, 1, callback);
        } else {
            // The remote route hands the payload to DTService and returns without invoking
            // callback.
            sendRemoteMsg(mac, 0x0f, msg, 1);
        }
    }

    /**
     * 传输命令. 设备近场在线时走局域网，否则走远程.
     * 默认使用defaultVersion协议版本
     *
     * @param mac 设备的mac
     * @param msgType 要发布命令类型；例：onOff
     * @param keyValue 要发布命令属性；例：{"status": "1"}
     * @param callback listener
     */
    public static void sendMessage(String mac, String msgType, String keyValue, DTIOperateCallback callback) {
        sendMessage(mac, msgType, keyValue, defaultVersion, callback);
    }

    /**
     * 传输命令. 设备近场在线时走局域网，否则走远程.
     *
     * @param mac 设备的mac
     * @param msgType 要发布命令类型；例：onOff
     * @param keyValue 要发布命令属性；例：{"status": "1"}
     * @param protocol 当前执行协议版本(1:old;2:new)
     * @param callback listener
     */
    public static void sendMessage(String mac, String msgType, String keyValue, int protocol,
                                   DTIOperateCallback callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        // Same online gate as the other command paths: no record or not online fails with -1
        // before any encoding.
        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState == null || !deviceState.isOnline()) {
            callback.onFail("设备不在线", -1, null);
            return;
        }

        String msgBody = null;
        // Protocol 1 builds an AA packet and protocol 2 an EE packet. Any other protocol leaves
        // msgBody null, so nothing is sent and the callback is never called.
        if (protocol == 1) {
            msgBody = PacketEncoder.buildAAPacket(msgType, keyValue);
        } else if (protocol == 2) {
            msgBody = PacketEncoder.buildEEPacket(msgType, keyValue);
        }

        if (msgBody != null) {
            AppLog.debug(TAG, "sendMessage msgType:" + msgType + " msgBody:" + keyValue + " msg:" + msgBody + " mac:" + mac);
            byte[] userInfoBuff = ByteUtils.hexStringToBytes(msgBody);
            // The EE body is a hex string and is decoded to bytes. The AA body is sent as the
            // string's own bytes in the platform default charset.
            if (protocol == 1) {
                userInfoBuff = msgBody.getBytes();
            } else if (protocol == 2) {
                userInfoBuff = ByteUtils.hexStringToBytes(msgBody);
            }
            if (deviceState.isNearOn()) {
                // 0x0f (15) is the frame type that makes sendNearMsg and sendRemoteMsg wrap the
                // bytes as user info. Near sends answer through callback; remote sends do not.
                sendNearMsg(mac, deviceState.getIp(), 0x0f, false, userInfoBuff, protocol, callback);
            } else {
                sendRemoteMsg(mac, 0x0f, userInfoBuff, protocol);
            }
        }
    }

    public static void sendAliveMessage(String mac, String msgType, String keyValue, int protocol,
                                        DTIOperateCallback callback) {
        // Same as the protocol-taking sendMessage, except that the near route passes aliveSocket
        // true, so NearSocketSender.sendPersistent is used instead of send. The remote route is
        // identical.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState == null || !deviceState.isOnline()) {
            callback.onFail("设备不在线", -1, null);
            return;
        }

        String msgBody = null;
        if (protocol == 1) {
            msgBody = PacketEncoder.buildAAPacket(msgType, keyValue);
        } else if (protocol == 2) {
            msgBody = PacketEncoder.buildEEPacket(msgType, keyValue);
        }

        if (msgBody != null) {
            AppLog.debug(TAG, "sendMessage msgType:" + msgType + " msgBody:" + keyValue + " msg:" + msgBody + " mac:" + mac);
            byte[] userInfoBuff = ByteUtils.hexStringToBytes(msgBody);
            if (protocol == 1) {
                userInfoBuff = msgBody.getBytes();
            } else if (protocol == 2) {
                userInfoBuff = ByteUtils.hexStringToBytes(msgBody);
            }
            if (deviceState.isNearOn()) {
                sendNearMsg(mac, deviceState.getIp(), 0x0f, true, userInfoBuff, protocol, callback);
            } else {
                sendRemoteMsg(mac, 0x0f, userInfoBuff, protocol);
            }
        }
    }

    /**
     * 发送gprs的http命令
     *
     * @param mac gprs设备的imei号
     * @param msgType 要发布命令类型；例：onOff
     * @param keyValue 要发布命令属性；例：{"status": "1"}
     * @param callback listener
     */
    public static void sendGprsHttpMessage(final String mac, String msgType, String keyValue, DTIOperateCallback callback) {
        // GPRS commands go to the cloud over HTTP with ControlGprsDeviceRequest, not over the near
        // socket or DTService. The same online check runs first on the IMEI's state record.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState == null || !deviceState.isOnline()) {
            callback.onFail("设备不在线", -1, null);
            return;
        }

        AppLog.debug(TAG, "sendMessage msgType:" + msgType + " msgBody:" + keyValue);

        ControlGprsDeviceRequest request = new ControlGprsDeviceRequest(UserManager.getUid(),
                UserManager.getToken(), mac, msgType, keyValue);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same message mapping as handleErrorBase, reported with code 404.
                String msg = null;
                if (volleyError instanceof NoConnectionError) {
                    msg = "网络连接错误";
                } else if (volleyError instanceof TimeoutError) {
                    msg = "网络超时";
                } else {
                    msg = "网络错误";
                }
                callback.onFail(msg, 404, volleyError.toString());
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike handleBaseResult, every failure here is reported with code 0, including a
                // non-zero server errcode. Callers must read the message or detail rather than the
                // code.
                if (response == null) {
                    callback.onFail("网络错误", 0, "response is null");
                    return;
                }
                try {
                    BaseResult baseResult = new Gson().fromJson(
                            response.toString(), BaseResult.class);
                    if (baseResult.getErrcode() == 0) {
                        callback.onSuccess(baseResult, 0);
                    } else {
                        callback.onFail(baseResult.getErrmsg(), 0, response.toString());
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    callback.onFail("网络错误", 0, response.toString() + ",  Throwable : " + tr.toString());
                }
            }
        });
        request.send();

    }

    private static void sendNearMsg(String mac, String ip, final int protocolType, boolean aliveSocket, byte[] msg, final int protocol,
                                    final DTIOperateCallback callback
    ) {
        // Frame type 15 wraps the message first: protocol 1 uses wrapUserInfoHex and protocol 2
        // uses wrapUserInfo, while type 15 with any other protocol leaves the payload null. Other
        // frame types, such as 6 and 7 from the account queries, send msg unchanged.
        byte[] userInfoBuff = null;
        if (protocolType == 15) {
            if (protocol == 1) {
                userInfoBuff = PacketEncoder.wrapUserInfoHex(msg);
            } else if (protocol == 2) {
                userInfoBuff = PacketEncoder.wrapUserInfo(msg);
            }
        } else {
            userInfoBuff = msg;
        }

        // The packet's version field carries protocolType, so the frame type travels in the
        // header. toBytes gives the full frame written to the socket, and both the frame and the
        // payload are logged in hex.
        DevicePacket packet = new DevicePacket();
        packet.version = (short) protocolType;
        packet.payload = userInfoBuff;
        byte[] data = packet.toBytes();

        AppLog.debug(TAG, "final data:" + ByteUtils.bytesToHexString(data));
        AppLog.debug(TAG, "data:" + ByteUtils.bytesToHexString(userInfoBuff));

        // aliveSocket chooses sendPersistent over send. The response handling is the same in both
        // branches.
        if (aliveSocket) {
            // Replies are posted through MainThreadRunner before the callback runs. Types 6, 7, 11
            // and 13 report the reply decoded as a String in the platform default charset; every
            // other type reports null with code 0, so a command send confirms only that a reply
            // arrived.
            NearSocketSender.getInstance().sendPersistent(mac, ip, data, new NearSocketSender.NearMsgListener() {
                @Override
                public void onData(String mac, final byte[] data) {
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // account, firmware and device queries answer with text
                            if (protocolType == 6 ||
                                    protocolType == 7 ||
                                    protocolType == 11 ||
                                    protocolType == 13) {
                                callback.onSuccess(new String(data), 0);
                            } else {
                                callback.onSuccess(null, 0);
                            }
                        }
                    });
                }

                @Override
                public void onError(final int errorCode) {
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            // Socket failures pass NearSocketSender's error code through
                            // unchanged, with a fixed message and a null detail.
                            callback.onFail("执行错误", errorCode, null);
                        }
                    });
                }
            });
        } else {
            // One-shot send; the reply and error handling match the persistent branch above.
            NearSocketSender.getInstance().send(mac, ip, data, new NearSocketSender.NearMsgListener() {
                @Override
                public void onData(String mac, final byte[] data) {
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (protocolType == 6 ||
                                    protocolType == 7 ||
                                    protocolType == 11 ||
                                    protocolType == 13) {
                                callback.onSuccess(new String(data), 0);
                            } else {
                                callback.onSuccess(null, 0);
                            }
                        }
                    });
                }

                @Override
                public void onError(final int errorCode) {
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail("执行错误", errorCode, null);
                        }
                    });
                }
            });
        }

    }

    private static void sendRemoteMsg(String mac, int protocolType, byte[] msg, int protocol) {
        // Applies the same wrapping rule as sendNearMsg, then publishes by starting DTService with
        // TYPE_PUBLISH, the mac and the wrapped bytes as extras. Nothing is returned to the
        // caller, and init is not checked here; the calling methods check it first.
        byte[] userInfoBuff = null;
        if (protocolType == 15) {
            if (protocol == 1) {
                userInfoBuff = PacketEncoder.wrapUserInfoHex(msg);
            } else if (protocol == 2) {
                userInfoBuff = PacketEncoder.wrapUserInfo(msg);
            }
        } else {
            userInfoBuff = msg;
        }

        Intent subIntent = new Intent(DtCloudManager.getApplicationContex(), DTService.class);
        subIntent.putExtra(DTService.EXTRA_KEY_TYPE, DTService.TYPE_PUBLISH);
        subIntent.putExtra(DTService.EXTRA_KEY_MAC, mac);
        subIntent.putExtra(DTService.EXTRA_KEY_PUBLISH_DATA, userInfoBuff);
        DtCloudManager.getApplicationContex().startService(subIntent);
    }


    /**
     * Reads the device's account list over the near socket only. It uses frame type 6 and protocol
     * 0, so the text from DeviceCommands.buildUserCommand is sent unwrapped. A null uid falls back
     * to AppConfig.DEFAULT_UID, and an unknown or near-offline device fails with -2.
     */
    private static void getAccounts(String mac, String uid, final DTIOperateCallback<DTAccountListResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        if (uid == null) {
            uid = AppConfig.DEFAULT_UID;
        }

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState != null && deviceState.isNearOn()) {
            String keyValue = DeviceCommands.buildUserCommand(uid);
            sendNearMsg(mac, deviceState.getIp(), 6,
                    false, keyValue.getBytes(), 0,
                    new DTIOperateCallback() {
                        @Override
                        public void onSuccess(Object response, int code) {
                            // Type 6 replies arrive as a String, so response.toString() is the raw
                            // reply text that DTAccountListResult.instance parses. Failures keep
                            // only the socket error code.
                            DTAccountListResult result = DTAccountListResult.instance(response.toString());
                            callback.onSuccess(result, 0);
                        }

                        @Override
                        public void onFail(Object msg, int error, String detail) {
                            callback.onFail("执行错误", error, null);
                        }
                    });
        } else {
            callback.onFail("设备近场不在线", -2, null);
        }
    }

    /**
     * Same near-only pattern with frame type 7 and buildUserAccountCommand(uid, modifyUid). The
     * text reply is parsed into DTAccountDeleteResult, and an unknown or near-offline device fails
     * with -2.
     */
    private static void deleteAccounts(String mac, String uid, String modifyUid,
                                       final DTIOperateCallback<DTAccountDeleteResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        if (uid == null) {
            uid = AppConfig.DEFAULT_UID;
        }

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState != null && deviceState.isNearOn()) {
            String keyValue = DeviceCommands.buildUserAccountCommand(uid, modifyUid);
            sendNearMsg(mac, deviceState.getIp(), 7,
                    false, keyValue.getBytes(), 0,
                    new DTIOperateCallback() {
                        @Override
                        public void onSuccess(Object response, int code) {
                            DTAccountDeleteResult result = DTAccountDeleteResult.instance(response.toString());
                            callback.onSuccess(result, 0);
                        }

                        @Override
                        public void onFail(Object msg, int error, String detail) {
                            callback.onFail("执行错误", error, null);
                        }
                    });
        } else {
            callback.onFail("设备近场不在线", -2, null);

        }
    }

    /**
     * 固件升级
     *
     * @param mac 设备的mac
     * @param type 升级类型 1wifi 其他mcu
     * @param callback listener
     */
    public static void firmwareUpgrade(String mac, int type,
                                       DTIOperateCallback<DTFirmwareUpgradeResult> callback) {
        firmwareUpgrade(mac, type, defaultVersion, callback);
    }

    /**
     * 固件升级
     *
     * @param mac 设备的mac
     * @param type 升级类型 1wifi 其他mcu
     * @param protocol 当前执行协议版本(1:old;2:new)
     * @param callback listener
     */
    public static void firmwareUpgrade(String mac, int type, int protocol,
                                       final DTIOperateCallback<DTFirmwareUpgradeResult> callback) {
        // Upgrades go only over the near socket. A device with no record, or one that is not
        // near-online, fails with -2 before any request is built.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(mac);
        if (deviceState != null && deviceState.isNearOn()) {
            // uid starts as the logged-in uid. Protocol 1 swaps in AppConfig.DEFAULT_UID, and
            // protocol 2 or any other value keeps the logged-in uid; for example, protocol 3 still
            // sends UserManager.getUid().
            String uid = UserManager.getUid();

            if (protocol == 1) {
                uid = AppConfig.DEFAULT_UID;
            } else if (protocol == 2) {
                uid = UserManager.getUid();
            }

            // The request uses the IP stored in the device's DeviceState, so it targets the LAN
            // address recorded for near access.
            DeviceUpgradeRequest request = new DeviceUpgradeRequest(mac,
                    deviceState.getIp(), uid, type, protocol);
            // Type 1 checks for a new version. Every other value starts the download.
            if (type == 1) {
                request.startUpgrade(callback);
            } else {
                request.startDownload(callback);
            }
        } else {
            callback.onFail("设备近场不在线", -2, null);
        }
    }

    /**
     * gprs设备固件升级
     *
     * @param imei gprs的imei号
     * @param type 升级类型 1wifi 其他mcu
     * @param callback listener
     */
    public static void gprsFirmwareUpgrade(String imei, int type,
                                           final DTIOperateCallback<DTFirmwareUpgradeResult> callback) {
        // GPRS upgrades are gated on isRemoteOn rather than isNearOn, using the IMEI as the state
        // key. The request is constructed before the check, so it is built even when the device
        // turns out to be offline.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);

        GprsUpgradeRequest request = new GprsUpgradeRequest(imei,
                UserManager.getUid(), type);

        DeviceState deviceState = DeviceStateManager.getInstance().getDeviceState(imei);
        if (deviceState != null && deviceState.isRemoteOn()) {
            // Same type rule as firmwareUpgrade: 1 calls startUpgrade and any other value calls
            // startDownload.
            if (type == 1) {
                request.startUpgrade(callback);
            } else {
                request.startDownload(callback);
            }
        } else {
            callback.onFail("设备不在线", -2, null);
        }
    }

    /**
     * 获取设备定时任务列表
     *
     * @param deviceMac 设备的mac
     * @param callback listener
     */
    public static void getDeviceTimers(String deviceMac, final DTIOperateCallback<DeviceTimersResult> callback) {
        // Timers are listed by device mac, while save, delete and switch address a single timer by
        // its dataId.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        GetTimerListRequest request = new GetTimerListRequest(UserManager.getUid(), UserManager.getToken(), deviceMac);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, DeviceTimersResult.class);
            }
        });
        request.send();
    }

    /**
     * 保存定时任务,新增或修改
     *
     * @param dataId 定时任务的数据id
     * @param deviceType 设备类型
     * @param deviceMac 设备的mac
     * @param openTime 定时任务开启时间
     * @param openSwitch 定时任务打开后开关状态
     * @param closeTime 定时任务结束时间
     * @param closeSwitch 定时任务结束后开关状态
     * @param days 定时任务的星期日期
     * @param callback listener
     */
    public static void saveTimer(String dataId, String deviceType, String deviceMac,
                                 String openTime, String openSwitch,
                                 String closeTime, String closeSwitch,
                                 String days, final DTIOperateCallback<SaveTimerResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        // Every field, including the times, switch states and days, is passed through as a string
        // with no local validation. The result is parsed as SaveTimerResult.
        SaveTimerRequest request = new SaveTimerRequest(UserManager.getUid(), UserManager.getToken(), dataId, deviceType, deviceMac, openTime, openSwitch, closeTime, closeSwitch, days);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, SaveTimerResult.class);
            }
        });
        request.send();
    }

    /**
     * 删除定时任务
     *
     * @param dataId 定时任务数据id
     * @param callback listener
     */
    public static void deleteTimer(String dataId, final DTIOperateCallback<BaseResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        // Only the timer's dataId is needed; success is decided by errcode 0 through
        // handleBaseResult.
        DeleteTimerRequest request = new DeleteTimerRequest(UserManager.getUid(), UserManager.getToken(), dataId);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, BaseResult.class);
            }
        });
        request.send();
    }

    /**
     * 定时任务开关
     *
     * @param dataId 要修改的定时任务数据id
     * @param status 定时任务是否生效
     * @param callback listener
     */
    public static void setTimerSwitch(String dataId, String status,
                                      DTIOperateCallback<BaseResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        // status is sent as given, and only errcode 0 counts as success.
        TimerSwitchRequest request = new TimerSwitchRequest(UserManager.getUid(),
                UserManager.getToken(), dataId, status);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, BaseResult.class);
            }
        });
        request.send();
    }

    public static void uploadJpushToken(String registrationId, final DTIOperateCallback<BaseResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        // Sends the push registration id together with the logged-in uid and token. A BaseResult
        // with errcode 0 counts as success.
        UploadDeviceTokenRequest request = new UploadDeviceTokenRequest(UserManager.getUid(), UserManager.getToken(), registrationId);
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, BaseResult.class);
            }
        });
        request.send();
    }

    public static void checkAppVersion(final DTIOperateCallback<AppVersionResult> callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();

        // CheckUpdateRequest receives no uid or token, although checkLogin still runs first. The
        // reply is parsed as AppVersionResult.
        CheckUpdateRequest request = new CheckUpdateRequest();
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleErrorBase(callback, volleyError);
            }
        });
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBaseResult(callback, response, AppVersionResult.class);
            }
        });
        request.send();
    }
}
