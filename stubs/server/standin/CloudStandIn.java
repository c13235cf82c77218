/*
 * Stand-in for the cloud HTTP API (a server that commands other machines; not rebuilt): in memory
 * users with their vcodes (printed as an SMS gateway would), tokens, devices and the users bound
 * to them (own binds and shares), timers, feedback and push tokens, served over HTTP on
 * 127.0.0.1 at an ephemeral port. Every request is a signed form POST (one multipart upload for
 * the avatar) to <base>/<path>; every answer is {"errcode", "errmsg", "data"} as the SDK's result
 * classes read it. Credentials arrive AES/ECB/PKCS5Padding-encrypted under the MD5 of the app key.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CloudStandIn implements AutoCloseable {

    /** Where the requests of the SDK go: base URL + path, e.g. ".../index.php/new/user/login". */
    private static final String API_PREFIX = "/index.php/";
    private static final String AVATAR_PREFIX = "/avatar/";
    /** The failures the SDK has no code of its own for. */
    private static final int ERR = 1;
    /** Codes the SDK reads: device already bound to this user, user without devices. */
    private static final int ERR_ALREADY_BOUND = 400010;
    public static final int ERR_NO_DEVICES = 400011;

    /** Receives the commands posted for a GPRS device, as the cloud would pass them on to it. */
    public interface GprsCommandListener {
        void onCommand(String imei, String cmd, String msg);
    }

    /** What one path answers: the data of a success, or a Fail. */
    private interface Route {
        JsonElement answer(Map<String, String> f, Map<String, Upload> files) throws Fail;
    }

    private static class User {
        String uid;
        String username;
        String salt;
        String passwordHash;
        String nickname = "";
        String sex = "";
        String birth = "";
        String height = "";
        String weight = "";
        String avatar = "";
        byte[] avatarBytes;
        String avatarType;
        String pushToken;
        String lastFeedback;
    }

    private static class Device {
        String deviceId;
        String mac;
        String type;
    }

    /** One user's record of one device; its id is the "data id" the SDK deletes, renames, shares by. */
    private static class Binding {
        String id;
        String uid;
        Device device;
        String name;
        boolean admin;
    }

    private static class Timer {
        String id;
        String type;
        String deviceMac;
        String openTime;
        String openSwitch;
        String closeTime;
        String closeSwitch;
        String days;
        String switchState = "1";
    }

    private static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonElement data;

        Fail(int code, String msg, JsonElement data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    private static class Upload {
        String contentType;
        byte[] bytes;
    }

    private final SecretKeySpec cipherKey;
    private final String appSign;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> uidByName = new HashMap<>();
    private final Map<String, String> uidByOpenid = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, String> vcodes = new HashMap<>();
    private final Map<String, String> lastVcodes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final Map<String, Integer> deviceStatus = new HashMap<>();
    private final Map<String, Timer> timers = new LinkedHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private int nextId = 1000;
    private int latestVersionCode;
    private String updateUrlDirect;
    private String updateUrlMarket;
    private String updateReason;
    private GprsCommandListener gprsListener;

    /** The app key encrypts the credentials and, as the SDK does when no sign is given, signs. */
    public CloudStandIn(String appKey) throws IOException {
        this(appKey, appKey);
    }

    public CloudStandIn(String appKey, String appSign) throws IOException {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8));
            cipherKey = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            throw new IOException(e);
        }
        this.appSign = appSign;
        routes.put("new/user/send_vcode", (f, files) -> sendVcode(f));
        routes.put("new/user/register", (f, files) -> register(f));
        routes.put("new/user/login", (f, files) -> login(f));
        routes.put("new/user/third_login", (f, files) -> thirdLogin(f));
        routes.put("new/user/reset_pwd", (f, files) -> resetPassword(f));
        routes.put("new/user/change_pwd", (f, files) -> changePassword(f));
        routes.put("new/user/set_user_info", (f, files) -> setUserInfo(f, files.get("image")));
        routes.put("new/user/get_user_info", (f, files) -> getUserInfo(f));
        routes.put("new/feedback/user_feedback", (f, files) -> feedback(f));
        routes.put("device/bind", (f, files) -> bind(f, f.get("device_mac")));
        routes.put("new/device/bind", (f, files) -> bind(f, f.get("device_mac")));
        routes.put("device/bind_gprs", (f, files) -> bind(f, f.get("device_imei")));
        routes.put("device/del_user_device", (f, files) -> deleteUserDevice(f));
        routes.put("device/share", (f, files) -> share(f));
        routes.put("device/get_device_bind_user", (f, files) -> getDeviceUsers(f));
        routes.put("device/del_device_bind_user", (f, files) -> deleteDeviceUser(f));
        routes.put("device/rename", (f, files) -> rename(f));
        routes.put("device/get_user_device", (f, files) -> getUserDevices(f));
        routes.put("pwaterpurifier/device/control_gprs_device", (f, files) -> controlGprs(f));
        routes.put("new/timer/get_list", (f, files) -> getTimers(f));
        routes.put("new/timer/save", (f, files) -> saveTimer(f));
        routes.put("new/timer/del", (f, files) -> deleteTimer(f));
        routes.put("new/timer/set_switch", (f, files) -> setTimerSwitch(f));
        routes.put("jpush/upload_device_token", (f, files) -> uploadPushToken(f));
        routes.put("new/system/check_update", (f, files) -> checkUpdate(f));
        // The licence check: this cloud knows no package, so it never passes.
        routes.put("product/check_package_name", (f, files) -> {
            throw fail("package name not registered: " + f.get("package_name"));
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudStandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API_PREFIX;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How many requests were posted to this path, e.g. "new/device/bind". */
    public synchronized int requestCount(String route) {
        return requestCounts.getOrDefault(route, 0);
    }

    /** The last vcode "texted" to this phone, or null. */
    public synchronized String lastVcode(String phone) {
        return lastVcodes.get(phone);
    }

    /** The remote online state the device list reports for this mac/imei (1 online, 0 not; 0 until set). */
    public synchronized void setDeviceStatus(String mac, int status) {
        deviceStatus.put(mac, status);
    }

    /** The newest app version new/system/check_update knows; apps below it are told to update. */
    public synchronized void setLatestAppVersion(int versionCode, String urlDirect, String urlMarket, String reason) {
        latestVersionCode = versionCode;
        updateUrlDirect = urlDirect;
        updateUrlMarket = urlMarket;
        updateReason = reason;
    }

    public synchronized void setGprsCommandListener(GprsCommandListener listener) {
        gprsListener = listener;
    }

    /** The bytes of the user's uploaded avatar, or null. */
    public synchronized byte[] avatarOf(String uid) {
        User user = users.get(uid);
        return user == null ? null : user.avatarBytes;
    }

    /** The content of the user's last feedback, or null. */
    public synchronized String lastFeedback(String uid) {
        User user = users.get(uid);
        return user == null ? null : user.lastFeedback;
    }

    /** The push registration id the user uploaded last, or null. */
    public synchronized String pushTokenOf(String uid) {
        User user = users.get(uid);
        return user == null ? null : user.pushToken;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(AVATAR_PREFIX) && "GET".equals(ex.getRequestMethod())) {
                serveAvatar(ex, path.substring(AVATAR_PREFIX.length()));
                return;
            }
            if (!path.startsWith(API_PREFIX)) {
                sendPlain(ex, 404, "not found");
                return;
            }
            String route = path.substring(API_PREFIX.length());
            if (!"POST".equals(ex.getRequestMethod())) {
                sendPlain(ex, 405, "POST only");
                return;
            }
            Map<String, String> fields = new HashMap<>();
            Map<String, Upload> files = new HashMap<>();
            readForm(ex, fields, files);
            JsonObject answer;
            synchronized (this) {
                requestCounts.merge(route, 1, Integer::sum);
                answer = dispatch(route, fields, files);
            }
            if (answer == null) {
                sendPlain(ex, 404, "no such path: " + route);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendPlain(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void sendPlain(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveAvatar(HttpExchange ex, String uid) throws IOException {
        byte[] bytes;
        String type;
        synchronized (this) {
            User user = users.get(uid);
            bytes = user == null ? null : user.avatarBytes;
            type = user == null ? null : user.avatarType;
        }
        if (bytes == null) {
            sendPlain(ex, 404, "no avatar");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readForm(HttpExchange ex, Map<String, String> fields, Map<String, Upload> files)
            throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseUrlEncoded(query, fields);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = headerParam(contentType, "boundary");
            if (boundary == null) {
                throw new IOException("multipart without boundary");
            }
            parseMultipart(body, boundary, fields, files);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
        }
    }

    private static void parseUrlEncoded(String text, Map<String, String> fields) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A parameter of a header value, e.g. boundary of "multipart/form-data; boundary=xyz". */
    private static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith(name + "=")) {
                String value = p.substring(name.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** Text parts go to fields, parts with a filename to files, each under its form name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
                                       Map<String, Upload> files) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IOException("multipart body without its boundary");
        }
        while (true) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new IOException("multipart body not closed");
            }
            int headerEnd = indexOf(body, headEnd, start);
            if (headerEnd < 0 || headerEnd > next) {
                throw new IOException("multipart part without headers");
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + headEnd.length;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            String name = null;
            String fileName = null;
            String partType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    Upload upload = new Upload();
                    upload.contentType = partType == null ? "application/octet-stream" : partType;
                    upload.bytes = content;
                    files.put(name, upload);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- answers ----

    private static JsonObject answer(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static Fail fail(String msg) {
        return new Fail(ERR, msg, null);
    }

    /** The answer of the path, or null if there is no such path. */
    private JsonObject dispatch(String route, Map<String, String> f, Map<String, Upload> files) {
        Route r = routes.get(route);
        if (r == null) {
            return null;
        }
        try {
            checkSign(f);
            return answer(0, "ok", r.answer(f, files));
        } catch (Fail e) {
            return answer(e.code, e.getMessage(), e.data);
        }
    }

    /**
     * As BaseRequest.sign: the non-empty fields but sign, keys in String order, "k=v" joined by "&",
     * then "&key=" + app sign, MD5 as hex.
     */
    private void checkSign(Map<String, String> f) throws Fail {
        String[] keys = f.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder text = new StringBuilder();
        int number = 0;
        for (String key : keys) {
            String value = f.get(key);
            if ("sign".equals(key) || value == null || value.isEmpty()) {
                continue;
            }
            if (number > 0) {
                text.append("&");
            }
            text.append(key).append("=").append(value);
            ++number;
        }
        text.append("&key=").append(appSign);
        String expected = md5Hex(text.toString());
        if (!expected.equalsIgnoreCase(f.get("sign") == null ? "" : f.get("sign"))) {
            throw fail("sign error");
        }
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(Map<String, String> f, String field) throws Fail {
        String value = f.get(field);
        if (value == null || value.isEmpty()) {
            throw fail(field + " is missing");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw fail(field + " cannot be decrypted");
        }
    }

    private static String required(Map<String, String> f, String field) throws Fail {
        String value = f.get(field);
        if (value == null || value.isEmpty()) {
            throw fail(field + " is missing");
        }
        return value;
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String hashPassword(String salt, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(User user, String password) {
        user.salt = newToken();
        user.passwordHash = hashPassword(user.salt, password);
    }

    private JsonObject session(User user) {
        String token = newToken();
        uidByToken.put(token, user.uid);
        JsonObject data = new JsonObject();
        data.addProperty("uid", user.uid);
        data.addProperty("token", token);
        return data;
    }

    /** The user the uid and token name together. */
    private User auth(Map<String, String> f) throws Fail {
        String uid = f.get("uid");
        String token = f.get("token");
        String owner = token == null ? null : uidByToken.get(token);
        if (owner == null || !owner.equals(uid) || !users.containsKey(uid)) {
            throw fail("unknown token, log in again");
        }
        return users.get(uid);
    }

    // ---- users ----

    /** type 1: a vcode to register a new phone; type 2: one to reset the password of a known one. */
    private JsonElement sendVcode(Map<String, String> f) throws Fail {
        String phone = decrypt(f, "username");
        String type = required(f, "type");
        boolean known = uidByName.containsKey(phone);
        if ("1".equals(type)) {
            if (known) {
                throw fail("user already registered");
            }
        } else if ("2".equals(type)) {
            if (!known) {
                throw fail("user not registered");
            }
        } else {
            throw fail("unknown vcode type " + type);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        vcodes.put(type + ":" + phone, code);
        lastVcodes.put(phone, code);
        System.out.println("SMS to " + phone + ": vcode " + code);
        return null;
    }

    private void useVcode(String type, String phone, String vcode) throws Fail {
        String key = type + ":" + phone;
        String sent = vcodes.get(key);
        if (sent == null || !sent.equals(vcode)) {
            throw fail("wrong vcode");
        }
        vcodes.remove(key);
    }

    private JsonElement register(Map<String, String> f) throws Fail {
        String phone = decrypt(f, "username");
        String password = decrypt(f, "password");
        String vcode = required(f, "vcode");
        if (uidByName.containsKey(phone)) {
            throw fail("user already registered");
        }
        useVcode("1", phone, vcode);
        User user = new User();
        user.uid = newId();
        user.username = phone;
        setPassword(user, password);
        users.put(user.uid, user);
        uidByName.put(phone, user.uid);
        return session(user);
    }

    private JsonElement login(Map<String, String> f) throws Fail {
        String phone = decrypt(f, "username");
        String password = decrypt(f, "password");
        String uid = uidByName.get(phone);
        if (uid == null) {
            throw fail("user not registered");
        }
        User user = users.get(uid);
        if (!hashPassword(user.salt, password).equals(user.passwordHash)) {
            throw fail("wrong password");
        }
        return session(user);
    }

    /** A third-party account (type + openid) gets a user of its own on first login. */
    private JsonElement thirdLogin(Map<String, String> f) throws Fail {
        String openid = required(f, "openid");
        String key = f.get("type") + ":" + openid;
        String uid = uidByOpenid.get(key);
        User user;
        if (uid == null) {
            user = new User();
            user.uid = newId();
            user.username = "";
            users.put(user.uid, user);
            uidByOpenid.put(key, user.uid);
        } else {
            user = users.get(uid);
        }
        return session(user);
    }

    private JsonElement resetPassword(Map<String, String> f) throws Fail {
        String phone = decrypt(f, "username");
        String password = decrypt(f, "password");
        String vcode = required(f, "vcode");
        String uid = uidByName.get(phone);
        if (uid == null) {
            throw fail("user not registered");
        }
        useVcode("2", phone, vcode);
        setPassword(users.get(uid), password);
        return null;
    }

    private JsonElement changePassword(Map<String, String> f) throws Fail {
        User user = auth(f);
        String oldPassword = decrypt(f, "old_pwd");
        String newPassword = decrypt(f, "new_pwd");
        if (user.passwordHash == null || !hashPassword(user.salt, oldPassword).equals(user.passwordHash)) {
            throw fail("wrong password");
        }
        setPassword(user, newPassword);
        return null;
    }

    /** Sets the fields the form carries; a multipart form's "image" becomes the avatar. */
    private JsonElement setUserInfo(Map<String, String> f, Upload image) throws Fail {
        User user = auth(f);
        if (f.containsKey("nickname")) {
            user.nickname = f.get("nickname");
        }
        if (f.containsKey("sex")) {
            user.sex = f.get("sex");
        }
        if (f.containsKey("birth")) {
            user.birth = f.get("birth");
        }
        if (f.containsKey("height")) {
            user.height = f.get("height");
        }
        if (f.containsKey("weight")) {
            user.weight = f.get("weight");
        }
        if (image != null) {
            user.avatarBytes = image.bytes;
            user.avatarType = image.contentType;
            user.avatar = "http://127.0.0.1:" + server.getAddress().getPort() + AVATAR_PREFIX + user.uid;
        }
        return null;
    }

    private JsonElement getUserInfo(Map<String, String> f) throws Fail {
        User user = auth(f);
        JsonObject data = new JsonObject();
        data.addProperty("uid", user.uid);
        data.addProperty("username", user.username);
        data.addProperty("nickname", user.nickname);
        data.addProperty("avatar", user.avatar);
        data.addProperty("sex", user.sex);
        data.addProperty("birth", user.birth);
        data.addProperty("height", user.height);
        data.addProperty("weight", user.weight);
        return data;
    }

    private JsonElement feedback(Map<String, String> f) throws Fail {
        User user = auth(f);
        String content = required(f, "content");
        user.lastFeedback = content;
        System.out.println("Feedback from " + user.uid + " (type " + f.get("type_id") + ", contact "
                + f.get("contact_way") + "): " + content);
        return null;
    }

    private JsonElement uploadPushToken(Map<String, String> f) throws Fail {
        User user = auth(f);
        user.pushToken = required(f, "device_token");
        return null;
    }

    private JsonElement checkUpdate(Map<String, String> f) {
        int version = 0;
        try {
            version = Integer.parseInt(f.get("version"));
        } catch (Exception e) {
            // no or no numeric version: any published version is newer
        }
        JsonObject data = new JsonObject();
        boolean update = latestVersionCode > version;
        data.addProperty("update", update ? 1 : 0);
        data.addProperty("url_direct", update ? updateUrlDirect : null);
        data.addProperty("url_market", update ? updateUrlMarket : null);
        data.addProperty("reason", update ? updateReason : null);
        return data;
    }

    // ---- devices ----

    private List<Binding> bindingsOf(String uid) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.uid.equals(uid)) {
                list.add(b);
            }
        }
        return list;
    }

    private List<Binding> bindingsOf(Device device) {
        List<Binding> list = new ArrayList<>();
        for (Binding b : bindings) {
            if (b.device == device) {
                list.add(b);
            }
        }
        return list;
    }

    private Binding binding(String uid, Device device) {
        for (Binding b : bindings) {
            if (b.uid.equals(uid) && b.device == device) {
                return b;
            }
        }
        return null;
    }

    private Binding ownBinding(User user, String id) throws Fail {
        for (Binding b : bindings) {
            if (b.uid.equals(user.uid) && b.id.equals(id)) {
                return b;
            }
        }
        throw fail("device " + id + " not bound to this user");
    }

    private Device deviceById(User user, String deviceId) throws Fail {
        for (Binding b : bindings) {
            if (b.uid.equals(user.uid) && b.device.deviceId.equals(deviceId)) {
                return b.device;
            }
        }
        throw fail("device " + deviceId + " not bound to this user");
    }

    private Device deviceByMac(User user, String mac) throws Fail {
        Device device = devices.get(mac);
        if (device == null || binding(user.uid, device) == null) {
            throw fail("device " + mac + " not bound to this user");
        }
        return device;
    }

    private JsonObject bindingJson(Binding b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("device_id", b.device.deviceId);
        o.addProperty("mac", b.device.mac);
        o.addProperty("name", b.name);
        o.addProperty("type", b.device.type);
        Integer status = deviceStatus.get(b.device.mac);
        o.addProperty("status", String.valueOf(status == null ? 0 : status));
        return o;
    }

    /**
     * Binds the device (mac, or a GPRS device's imei) to the user. The first user bound is its
     * admin; a device bound already to this user answers 400010 with that binding.
     */
    private JsonElement bind(Map<String, String> f, String mac) throws Fail {
        User user = auth(f);
        if (mac == null || mac.isEmpty()) {
            throw fail("device mac is missing");
        }
        Device device = devices.get(mac);
        if (device == null) {
            device = new Device();
            device.deviceId = newId();
            device.mac = mac;
            devices.put(mac, device);
        }
        if (f.get("type") != null && !f.get("type").isEmpty()) {
            device.type = f.get("type");
        }
        Binding existing = binding(user.uid, device);
        if (existing != null) {
            throw new Fail(ERR_ALREADY_BOUND, "device already bound", bindingJson(existing));
        }
        Binding b = new Binding();
        b.id = newId();
        b.uid = user.uid;
        b.device = device;
        b.name = f.get("name") == null || f.get("name").isEmpty() ? mac : f.get("name");
        b.admin = bindingsOf(device).isEmpty();
        bindings.add(b);
        return bindingJson(b);
    }

    private void removeBinding(Binding b) {
        bindings.remove(b);
        List<Binding> rest = bindingsOf(b.device);
        if (rest.isEmpty()) {
            // nobody keeps the device: its timers go with it
            Iterator<Timer> it = timers.values().iterator();
            while (it.hasNext()) {
                if (it.next().deviceMac.equals(b.device.mac)) {
                    it.remove();
                }
            }
        } else if (b.admin) {
            rest.get(0).admin = true;
        }
    }

    private JsonElement deleteUserDevice(Map<String, String> f) throws Fail {
        User user = auth(f);
        if (bindingsOf(user.uid).isEmpty()) {
            throw new Fail(ERR_NO_DEVICES, "user has no devices", null);
        }
        removeBinding(ownBinding(user, required(f, "id")));
        return null;
    }

    private JsonArray deviceUsers(Device device) {
        JsonArray list = new JsonArray();
        for (Binding b : bindingsOf(device)) {
            User u = users.get(b.uid);
            JsonObject o = new JsonObject();
            o.addProperty("uid", u.uid);
            o.addProperty("username", u.username);
            o.addProperty("nickname", u.nickname);
            o.addProperty("avatar", u.avatar);
            o.addProperty("is_admin", b.admin ? 1 : 0);
            list.add(o);
        }
        return list;
    }

    /** The device's admin shares it with the registered user of that phone; answers its users. */
    private JsonElement share(Map<String, String> f) throws Fail {
        User user = auth(f);
        Binding own = ownBinding(user, required(f, "id"));
        if (!own.admin) {
            throw fail("only the device's admin can share it");
        }
        String mobile = required(f, "mobile");
        String targetUid = uidByName.get(mobile);
        if (targetUid == null) {
            throw fail("user " + mobile + " not registered");
        }
        if (binding(targetUid, own.device) != null) {
            throw fail("device already shared with " + mobile);
        }
        Binding b = new Binding();
        b.id = newId();
        b.uid = targetUid;
        b.device = own.device;
        b.name = own.name;
        bindings.add(b);
        return deviceUsers(own.device);
    }

    private JsonElement getDeviceUsers(Map<String, String> f) throws Fail {
        User user = auth(f);
        return deviceUsers(deviceById(user, required(f, "device_id")));
    }

    /** The device's admin removes another user from it. */
    private JsonElement deleteDeviceUser(Map<String, String> f) throws Fail {
        User user = auth(f);
        Device device = deviceById(user, required(f, "device_id"));
        if (!binding(user.uid, device).admin) {
            throw fail("only the device's admin can remove its users");
        }
        String delUid = required(f, "del_uid");
        if (delUid.equals(user.uid)) {
            throw fail("the admin cannot remove itself; unbind the device instead");
        }
        Binding target = binding(delUid, device);
        if (target == null) {
            throw fail("user " + delUid + " not bound to this device");
        }
        removeBinding(target);
        return null;
    }

    private JsonElement rename(Map<String, String> f) throws Fail {
        User user = auth(f);
        Binding b = ownBinding(user, required(f, "id"));
        b.name = required(f, "name");
        return null;
    }

    /** The user's devices of that type ("0" or none: all); none at all answers 400011. */
    private JsonElement getUserDevices(Map<String, String> f) throws Fail {
        User user = auth(f);
        String type = f.get("type");
        JsonArray list = new JsonArray();
        for (Binding b : bindingsOf(user.uid)) {
            if (type == null || type.isEmpty() || "0".equals(type) || type.equals(b.device.type)) {
                list.add(bindingJson(b));
            }
        }
        if (list.size() == 0) {
            throw new Fail(ERR_NO_DEVICES, "user has no devices", list);
        }
        return list;
    }

    /** Passes the command on to the GPRS device, which must be online. */
    private JsonElement controlGprs(Map<String, String> f) throws Fail {
        User user = auth(f);
        String imei = required(f, "imei");
        deviceByMac(user, imei);
        Integer status = deviceStatus.get(imei);
        if (status == null || status != 1) {
            throw fail("device " + imei + " offline");
        }
        String cmd = required(f, "cmd");
        String msg = f.get("msg");
        System.out.println("GPRS command to " + imei + ": " + cmd + " " + msg);
        if (gprsListener != null) {
            gprsListener.onCommand(imei, cmd, msg);
        }
        return null;
    }

    // ---- timers ----

    private JsonObject timerJson(Timer t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("type", t.type);
        o.addProperty("device_mac", t.deviceMac);
        o.addProperty("openTime", t.openTime);
        o.addProperty("openSwitch", t.openSwitch);
        o.addProperty("closeTime", t.closeTime);
        o.addProperty("closeSwitch", t.closeSwitch);
        o.addProperty("days", t.days);
        o.addProperty("switch", t.switchState);
        return o;
    }

    private Timer ownTimer(User user, String id) throws Fail {
        Timer t = timers.get(id);
        if (t == null) {
            throw fail("timer " + id + " not found");
        }
        deviceByMac(user, t.deviceMac);
        return t;
    }

    private JsonElement getTimers(Map<String, String> f) throws Fail {
        User user = auth(f);
        String mac = required(f, "device_mac");
        deviceByMac(user, mac);
        JsonArray list = new JsonArray();
        for (Timer t : timers.values()) {
            if (t.deviceMac.equals(mac)) {
                list.add(timerJson(t));
            }
        }
        return list;
    }

    /** No id (or "0"): a new timer of device_mac; an id: that timer, with the parts the form carries. */
    private JsonElement saveTimer(Map<String, String> f) throws Fail {
        User user = auth(f);
        String id = f.get("id");
        Timer t;
        if (id == null || id.isEmpty() || "0".equals(id)) {
            String mac = required(f, "device_mac");
            deviceByMac(user, mac);
            t = new Timer();
            t.id = newId();
            t.deviceMac = mac;
            timers.put(t.id, t);
        } else {
            t = ownTimer(user, id);
        }
        if (f.containsKey("type")) {
            t.type = f.get("type");
        }
        if (f.containsKey("openTime")) {
            t.openTime = f.get("openTime");
        }
        if (f.containsKey("openSwitch")) {
            t.openSwitch = f.get("openSwitch");
        }
        if (f.containsKey("closeTime")) {
            t.closeTime = f.get("closeTime");
        }
        if (f.containsKey("closeSwitch")) {
            t.closeSwitch = f.get("closeSwitch");
        }
        if (f.containsKey("days")) {
            t.days = f.get("days");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", t.id);
        return data;
    }

    private JsonElement deleteTimer(Map<String, String> f) throws Fail {
        User user = auth(f);
        timers.remove(ownTimer(user, required(f, "id")).id);
        return null;
    }

    private JsonElement setTimerSwitch(Map<String, String> f) throws Fail {
        User user = auth(f);
        Timer t = ownTimer(user, required(f, "id"));
        t.switchState = required(f, "switch");
        return null;
    }
}
