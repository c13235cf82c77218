/*
 * Drives account operations through UserManager against a local CloudStandIn: register and login
 * with tokens kept in preferences, third-party login, password reset and change, profile, avatar
 * and feedback, and error paths. setUp resets any earlier SDK init, starts a fresh cloud and inits
 * against it, so each test registers its own user. The ok and fails helpers wait for the callback
 * and assert success or an exact code and message. restartProcess clears the SDK's static login
 * fields by reflection and inits again, so only what was saved to preferences survives, as in a
 * new app process.
 */
package com.bradavan.dtcloud;

import static com.bradavan.dtcloud.SdkHarness.fails;
import static com.bradavan.dtcloud.SdkHarness.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtcloud.result.LoginResult;
import com.bradavan.dtcloud.result.RegisterResult;
import com.bradavan.dtcloud.result.UserInfoResult;
import com.bradavan.dtcloud.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.CloudStandIn;

/** Accounts against the cloud stand-in, through UserManager as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private static final String PHONE = "13800000001";
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        if (DtCloudManager.isInit()) {
            DtCloudManager.reset();
        }
        cloud = new CloudStandIn(SdkHarness.APP_KEY);
        SdkHarness.init(cloud.getBaseUrl());
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** A new process: the SDK's statics are gone, only the app's preferences are left. */
    private void restartProcess() throws Exception {
        // Clears exactly these four statics: the two whose names start with "is" become false,
        // while the uid and the token become null.
        for (String[] f : new String[][]{{"DtCloudManager", "isInit"}, {"UserManager", "isLogin"},
                {"UserManager", "mUid"}, {"UserManager", "mToken"}}) {
            Field field = Class.forName("com.bradavan.dtcloud." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, f[1].startsWith("is") ? (Object) false : null);
        }
        // Init runs again, and the assertions after each restart expect it to bring the login back
        // from preferences.
        SdkHarness.init(cloud.getBaseUrl());
    }

    private static UserInfoResult.DataBean userInfo() {
        UserInfoResult info = ok(UserManager::getUserInfo);
        return info.getData();
    }

    @Test
    public void registerLoginAndLogoutAreKeptAcrossInit() throws Exception {
        // Registering logs in: the uid is live in UserManager and the token is already in
        // preferences.
        RegisterResult reg = SdkHarness.register(cloud, PHONE, "pw1");
        assertEquals(reg.getData().getUid(), UserManager.getUid());
        assertEquals(reg.getData().getToken(), PrefUtils.getToken(SdkHarness.app()));

        // A wrong password fails with code 1 and the cloud's message.
        fails(cb -> UserManager.loginUser(PHONE, "pw2", cb), 1, "wrong password");
        LoginResult login = ok(cb -> UserManager.loginUser(PHONE, "pw1", cb));
        assertEquals(reg.getData().getUid(), login.getData().getUid());
        // Each login issues a new token, so it differs from the one registration gave.
        assertNotEquals(reg.getData().getToken(), login.getData().getToken());

        restartProcess();
        // After the restart, the token from the last login, not from registration, is back.
        assertEquals(login.getData().getToken(), UserManager.getToken());
        assertEquals(PHONE, userInfo().getUsername());

        UserManager.logoutUser();
        // Logout sets the in-memory uid to null; after a restart it reads as "", and calls needing
        // login throw.
        assertNull(UserManager.getUid());
        restartProcess();
        assertEquals("", UserManager.getUid());
        assertEquals("Not have been login!", assertThrows(RuntimeException.class,
                () -> UserManager.getUserInfo(new SdkHarness.Result<>())).getMessage());
    }

    @Test
    public void thirdPartyLoginAndSetLoginInfo() {
        RegisterResult reg = SdkHarness.register(cloud, PHONE, "pw1");
        // Logging in by open id and type gives a separate account with its own uid and an empty
        // username.
        LoginResult other = ok(cb -> UserManager.loginOtherUser("wx-openid-1", "1", cb));
        assertEquals(other.getData().getUid(), UserManager.getUid());
        assertNotEquals(reg.getData().getUid(), UserManager.getUid());
        assertEquals("", userInfo().getUsername());
        // The same open id logs into the same account again, so the uid repeats.
        LoginResult again = ok(cb -> UserManager.loginOtherUser("wx-openid-1", "1", cb));
        assertEquals(other.getData().getUid(), again.getData().getUid());

        // setLoginInfo switches to the registered uid and token and stores the uid, so user info
        // answers for the phone user again.
        UserManager.setLoginInfo(reg.getData().getUid(), reg.getData().getToken());
        assertEquals(reg.getData().getUid(), PrefUtils.getUid(SdkHarness.app()));
        assertEquals(PHONE, userInfo().getUsername());
    }

    @Test
    public void resetAndChangePassword() {
        SdkHarness.register(cloud, PHONE, "pw1");
        // The reset vcode comes from the cloud; afterwards "pw1" is refused and "pw2" logs in.
        ok(cb -> UserManager.getResetPasswordVcode(PHONE, cb));
        ok(cb -> UserManager.resetPassword(PHONE, "pw2", cloud.lastVcode(PHONE), cb));
        fails(cb -> UserManager.loginUser(PHONE, "pw1", cb), 1, "wrong password");
        ok(cb -> UserManager.loginUser(PHONE, "pw2", cb));

        // changePassword checks the current password: "pw1" is refused with code 1, "pw2" is
        // accepted.
        fails(cb -> UserManager.changePassword("pw1", "pw3", cb), 1, "wrong password");
        ok(cb -> UserManager.changePassword("pw2", "pw3", cb));
        ok(cb -> UserManager.loginUser(PHONE, "pw3", cb));
    }

    @Test
    public void profileAvatarAndFeedback() throws Exception {
        String uid = SdkHarness.register(cloud, PHONE, "pw1").getData().getUid();
        // Weight is passed as null and reads back as "", hence the trailing space in "Ann 2
        // 1990-01-02 170 ".
        ok(cb -> UserManager.setUserInfo("Ann", "2", "1990-01-02", "170", null, cb));
        UserInfoResult.DataBean info = userInfo();
        assertEquals("Ann 2 1990-01-02 170 ", info.getNickname() + " " + info.getSex() + " "
                + info.getBirth() + " " + info.getHeight() + " " + info.getWeight());

        File png = new File(SdkHarness.app().getCacheDir(), "me.png");
        // A few bytes starting with the PNG signature byte 0x89; the cloud must receive them
        // unchanged.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(png.toPath(), bytes);
        ok(cb -> UserManager.changeUserAvatar(png.getPath(), cb));
        assertArrayEquals(bytes, cloud.avatarOf(uid));
        // The avatar read back from user info ends with "/avatar/" and the uid.
        assertTrue(userInfo().getAvatar().endsWith("/avatar/" + uid));
        // A path with ".gone" appended does not exist and fails with code 0 and the message
        // asserted.
        fails(cb -> UserManager.changeUserAvatar(png.getPath() + ".gone", cb), 0, "文件不存在");

        ok(cb -> UserManager.userFeedback("The app forgets my timers", "2", "ann@example.com", cb));
        assertEquals("The app forgets my timers", cloud.lastFeedback(uid));
    }

    @Test
    public void errorPaths() {
        // A null callback throws at once, and so does a call that needs login before anyone has
        // logged in.
        assertEquals("callback can not been null!", assertThrows(RuntimeException.class,
                () -> UserManager.loginUser(PHONE, "pw1", null)).getMessage());
        assertEquals("Not have been login!", assertThrows(RuntimeException.class,
                () -> DeviceManager.getBindDevices(new SdkHarness.Result<>())).getMessage());
        ok(cb -> UserManager.getRegisterVcode(PHONE, cb));
        // A code other than the issued vcode fails with code 1; the issued one then registers.
        fails(cb -> UserManager.registerUser(PHONE, "pw1", "000000x", cb), 1, "wrong vcode");
        ok(cb -> UserManager.registerUser(PHONE, "pw1", cloud.lastVcode(PHONE), cb));

        // Points the SDK at loopback port 1, where nothing is expected to listen: getUserInfo must
        // fail with 404 and the bind by search with 30101.
        DtCloudManager.setUrlTest("http://127.0.0.1:1/index.php/");
        fails(UserManager::getUserInfo, 404, "网络连接错误");
        SdkHarness.DeviceResult bind = SdkHarness.callDevice(
                cb -> DeviceManager.bindDeviceBySearch("AC:CF:23:00:00:01", 3, "lamp", cb));
        assertEquals(bind.toString(), 30101, bind.code);
    }
}
