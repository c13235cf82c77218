/*
 * Holds the SDK's process-wide static configuration (app credentials, enterprise id, environment,
 * server host and URLs, debug and timeout flags) and drives its start-up. init must run first, in
 * the main process, because most getters go through checkInit and throw until then. init fills
 * missing credentials from the manifest meta-data. It then either starts DTService or asks the
 * server to confirm the package name, reporting the outcome through the callback. reset stops the
 * service and restores the default environment and URLs, but it keeps the credentials and the
 * package-valid flag.
 */
package com.bradavan.dtcloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.device.DeviceCallbackManager;
import com.bradavan.dtcloud.net.NetworkMonitor;
import com.bradavan.dtcloud.net.NetworkStateObserver;
import com.bradavan.dtcloud.net.request.CheckPackageNameRequest;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTService;
import com.bradavan.dtcloud.util.PrefUtils;
import com.bradavan.dtcloud.util.ProcessUtils;
import com.bradavan.dtcloud.util.StringUtil;

import org.json.JSONObject;

/**
 * 智能平台开环功能管理类
 */
public class DtCloudManager {
    private static final String TAG = DtCloudManager.class.getSimpleName();
    // 是否被初始化
    private static boolean isInit = false;
    /**
     * Application context stored by init. It is null before init, which is why the accessor guards
     * it with checkInit.
     */
    private static Context mContext;
    /**
     * While this stays empty, initAppIdAndKey reads the id and key from the manifest. Calling
     * setAppInfo before init skips that read.
     */
    private static String mAppId = "";
    private static String mAppKey = "";
    private static String mAppSign = "";
    private static String mServiceIp = "";
    private static String mUrlTest = "http://testapi.cloud.example/index.php/";
    private static String mUrlFormal = "http://api.cloud.example/index.php/";
    private static String mEnterpriseId = "21001";
    // 是否是测试环境
    private static boolean isTestEnvironment = true;
    // 检测包名
    private static boolean isValidPackage = true;
    private static boolean isDebug = false;
    private static boolean isFileLog = false;
    // tcp連接的超時時間
    private static int tcpTimeOut = 6000;

    private DtCloudManager() {
    }

    public static boolean isInit() {
        return isInit;
    }

    /**
     * 设置appId、appKey和appSign
     *
     * @param appId  要配置的APP ID
     * @param appKey 要配置的APP Key
     * @param appSign 要配置的APP Sign
     */
    public static void setAppInfo(String appId, String appKey, String appSign) {
        mAppId = appId;
        mAppKey = appKey;
        mAppSign = appSign;
    }

    public static void setAppInfo(String appId, String appKey, String appSign, String EnterpriseId) {
        mAppId = appId;
        mAppKey = appKey;
        mAppSign = appSign;
        mEnterpriseId = EnterpriseId;
    }

    public static void setAppInfoEnterpriseId( String EnterpriseId) {
        mEnterpriseId = EnterpriseId;
    }

    /**
     * Caches the host on the first call. For example, if this is called while isTestEnvironment is
     * true, the test host stays even after setTestEnvironment(false), until setServiceIp or reset
     * clears it.
     */
    public static String getServiceIp() {
        if (StringUtil.isEmpty(mServiceIp)) {
            if (isTestEnvironment) {
                mServiceIp = "testapi.cloud.example";
            } else {
                mServiceIp = "api.cloud.example";
            }
        }
        return mServiceIp;
    }

    public static void setServiceIp(String mServiceIp) {
        DtCloudManager.mServiceIp = mServiceIp;
    }

    public static void setUrlTest(String url) {
        mUrlTest = url;
    }

    public static String getUrlTest() {
        return mUrlTest;
    }

    public static void setUrlFormal(String url) {
        mUrlFormal = url;
    }

    public static String getUrlFormal() {
        return mUrlFormal;
    }

    /**
     * Sets the host, formal mode and formal URL together. reset reverts all three to their
     * defaults.
     */
    public static void setAmazonEnvironment() {
        setServiceIp("awsapi.cloud.example");
        isTestEnvironment = false;
        setUrlFormal("http://awsapi.cloud.example/index.php/");
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebug(boolean isDebug) {
        DtCloudManager.isDebug = isDebug;
    }

    public static boolean isFileLog() {
        return isFileLog;
    }

    public static void setFileLog(boolean isFileLog) {
        DtCloudManager.isFileLog = isFileLog;
    }

    public static int getTcpTimeOut() {
        return tcpTimeOut;
    }

    public static void setTcpTimeOut(int tcpTimeOut) {
        DtCloudManager.tcpTimeOut = tcpTimeOut;
    }

    /**
     * 初始化，从APK的meta-data中读取appId和appKey，并检测包名
     *
     * @param context
     * @param callback
     */
    public static synchronized void init(Context context, final DTIOperateCallback callback) {
        // Runs before the process check, so a null callback throws even in secondary processes.
        checkNullCallBack(callback);
        // Only the application context is kept in the static field, so no shorter-lived context is
        // retained.
        context = context.getApplicationContext();
        // 仅在主Process初始化一次
        if (!ProcessUtils.isMainProcess(context)) {
            return;
        }

        // A repeat call does not re-initialise the managers. It reports success at once if the
        // package is valid, otherwise it re-runs the server check.
        if (isInit) {
            if (isValidPackage) {
                callback.onSuccess(null, 0);
            } else {
                validPackageIfNeed(callback);
            }
            return;
        }

        mContext = context;
        // Set before the calls below so that checkInit inside startMQTTService and the getters
        // passes.
        isInit = true;
        UserManager.init(context);
        DeviceCallbackManager.init(context);
        initAppIdAndKey();

        // isValidPackage starts true and is set false only by a failed network check. So the
        // stored flag is consulted only after such a failure, typically on an init after reset.
        if (!isValidPackage) {
            isValidPackage = PrefUtils.isValidPackage(mContext);
        }
        if (isValidPackage) {
            startMQTTService();
            callback.onSuccess(null, 0);
        } else {
            validPackageIfNeed(callback);
        }
    }

    /**
     * Must follow init, since stopMQTTService goes through checkInit and throws otherwise. The
     * credentials, enterprise id, debug, log and timeout settings survive, so a later init reuses
     * them.
     */
    public static synchronized void reset() {
        UserManager.logoutUser();
        stopMQTTService();
        isInit = false;
        isTestEnvironment = true;
        mUrlTest = "http://testapi.cloud.example/index.php/";
        mUrlFormal = "http://api.cloud.example/index.php/";
        mServiceIp = "";
    }

    private static void initAppIdAndKey() {
        // Values supplied through setAppInfo take precedence over the manifest.
        if (!StringUtil.isEmpty(mAppId)) {
            return;
        }
        ApplicationInfo appInfo = null;
        try {
            appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // get() also accepts a numeric meta-data value. Appending "" turns a missing key into
            // the text "null". If metaData itself is null, the exception is caught and the fields
            // keep their previous values.
            mAppId = appInfo.metaData.get("DTCLOUD_APPID") + "";
            mAppKey = appInfo.metaData.getString("DTCLOUD_APPKEY") + "";
        } catch (Throwable e) {
            System.out.println("throwable = " + e.toString());
            return;
        }
        // Strips one pair of surrounding single quotes, for example "'10086'" becomes "10086". A
        // value with a quote on only one side is left as it is.
        if (mAppId.startsWith("'") && mAppId.endsWith("'")) {
            mAppId = mAppId.substring(1, mAppId.length() - 1);
        }
        if (mAppKey.startsWith("'") && mAppKey.endsWith("'")) {
            mAppKey = mAppKey.substring(1, mAppKey.length() - 1);
        }
        // The manifest supplies no sign, so the key is reused as the sign.
        mAppSign = mAppKey; //第三方没有提供sign就用key代替
    }

    /**
     * Reports failures with fixed codes: 30000 for a network error, 40001 with the server's errmsg
     * for a non-zero errcode, and 40000 when the response cannot be parsed.
     */
    private static void validPackageIfNeed(final DTIOperateCallback callback) {
        if (isValidPackage) {
            System.out.println(TAG + ": valid true");
            return;
        }
        CheckPackageNameRequest post = new CheckPackageNameRequest(mContext.getPackageName());
        post.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Keeps the flag false, so the next init consults the stored flag and then retries
                // this check.
                isValidPackage = false;
                callback.onFail(error.toString(), 30000, null);
            }
        });
        post.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    int errcode = result.getInt("errcode");
                    String errmsg = result.getString("errmsg");
                    System.out.println("validPackage : " + result.toString() + "; name = " + mContext.getPackageName());
                    // errcode 0 is the only success. The flag is persisted so a later init can
                    // read it through PrefUtils, and only then is the service started.
                    if (errcode == 0) {
                        isValidPackage = true;
                        PrefUtils.setValidPackage(mContext, isValidPackage);
                        startMQTTService();
                        callback.onSuccess(null, 0);
                    } else {
                        callback.onFail(errmsg, 40001, null);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    callback.onFail("", 40000, null);
                }
            }
        });
        post.send();
    }

    /**
     * 启动MQTT服务
     */
    private static void startMQTTService() {
        // getApplicationContex goes through checkInit, so starting or stopping the service before
        // init throws.
        Intent intent = new Intent(getApplicationContex(), DTService.class);
        getApplicationContex().startService(intent);
    }

    /**
     * 关闭MQTT服务
     */
    private static void stopMQTTService() {
        Intent intent = new Intent(getApplicationContex(), DTService.class);
        getApplicationContex().stopService(intent);
    }

    // 获取应用级Context
    public static Context getApplicationContex() {
        checkInit();
        return mContext;
    }

    // appid
    public static String getAppId() {
        checkInit();
        return mAppId;
    }

    // EnterpriseId
    public static String getmEnterpriseId() {
        checkInit();
        return mEnterpriseId;
    }

    // appKey
    public static String getAppKey() {
        checkInit();
        return mAppKey;
    }

    // appSign
    public static String getAppSign() {
        checkInit();
        return mAppSign;
    }

    // 当前是否测试环境
    public static boolean isTestEnvironment() {
        return isTestEnvironment;
    }

    // 设置是否是测试环境
    public static void setTestEnvironment(boolean isTestEnvironment) {
        DtCloudManager.isTestEnvironment = isTestEnvironment;
    }

    /**
     * 添加网络监听
     */
    public static void addNetworkStateObserver(NetworkStateObserver networkStateObserver) {
        checkInit();
        NetworkMonitor.getInstance(mContext).register(networkStateObserver);
    }

    /**
     * 移除网络监听
     */
    public static void removeNetworkStateObserver(NetworkStateObserver networkStateObserver) {
        // Unlike addNetworkStateObserver this skips checkInit, so before init it passes a null
        // context to NetworkMonitor.
        NetworkMonitor.getInstance(mContext).unregister(networkStateObserver);
    }

    // 检测是否被初始化
    protected static void checkInit() {
        if (!isInit) {
            throw new RuntimeException("Not have been init!");
        }
    }

    // 检测回调是否为空
    protected static void checkNullCallBack(DTIOperateCallback callback) {
        if (callback == null) {
            throw new RuntimeException("callback can not been null!");
        }
    }

    /**
     * Throws only after a failed server check in this process, because the flag starts out true.
     */
    protected static void checkPackageValid() {
        if (!isValidPackage) {
            throw new RuntimeException("SDK valid error!");
        }
    }

    /**
     * 设置默认的发送数据协议版本
     * @param dtVersion
     */
    public static void setDefaultSendMsgVersion(int dtVersion) {
        // Writes the static default version in DeviceManager. It affects every later send that
        // uses the default, whether or not init has run.
        DeviceManager.defaultVersion = dtVersion;
    }
}
