/*
 * Sign-in part of the cloud server stand-in: register with an SMS code, log in, log out,
 * forgotten password. Users are kept in accounts.properties in the server's folder; sessions and
 * pending codes live in memory. The SMS codes it "sends" are printed for the user to read.
 * A plain stand-in: a number registered here logs in with its password.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.ToIntFunction;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.sn.cloudsync.tools.PBECoder;

public class Accounts {

    static final String SESSION_COOKIE = "JSESSIONID";
    private static final String SERVLET = "/webapp/wcs/stores/servlet/";

    private final File file;
    private final Properties users = new Properties();
    private final Map<String, String> sessions = new HashMap<>();
    /** phone -> {password, code} of a registration waiting for its SMS code */
    private final Map<String, String[]> pending = new HashMap<>();
    /** phone -> active code of a password reset */
    private final Map<String, String> activeCodes = new HashMap<>();
    private final Map<String, ToIntFunction<String>> counters = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(CloudServer server) throws IOException {
        file = new File(server.dir, "accounts.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                users.load(in);
            }
        }
        server.route("/cloud-api/user/synclogin", this::login);
        server.route("/cloud-api/user/synclogout", this::logout);
        server.route(SERVLET + "SNMTUserRegister", this::register);
        server.route(SERVLET + "SNmobileForgetPassword", this::forgetPassword);
        server.route(SERVLET + "SNmobileResetPassword", this::resetPassword);
    }

    /** The user id of the session the request's cookie names, or null. */
    public synchronized String userOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    /** The user id of a Base64 "userId:password" credential (as the sync sends it), or null. */
    public synchronized String userOfCredential(String credential) {
        String[] pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(credential.trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (RuntimeException e) {
            return null;
        }
        for (String name : users.stringPropertyNames()) {
            if (name.endsWith(".id") && users.getProperty(name).equals(pair[0])) {
                String phone = name.substring(0, name.length() - ".id".length());
                return pair.length == 2 && pair[1].equals(users.getProperty(phone + ".password")) ? pair[0] : null;
            }
        }
        return null;
    }

    /** The id of the user who logs in as loginId, or null. */
    public synchronized String userId(String loginId) {
        return users.getProperty(loginId + ".id");
    }

    /** Lets another part give the count (smsCount, picCount, contactCount, callCount) the login answers. */
    public synchronized void counter(String field, ToIntFunction<String> byUserId) {
        counters.put(field, byUserId);
    }

    private synchronized void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = CloudServer.params(exchange.getRequestURI().getRawQuery());
        String loginId = params.get("loginid");
        String password = fields(decrypt(params.get("data"), "PBE_PASSWORD_PLACEHOLDER")).get("logonPassword");
        String userId = userId(loginId);
        if (userId == null) {
            reply(exchange, "{\"result\":\"1\",\"errorCode\":\"2000\",\"msg\":\"user not found\"}");
        } else if (!users.getProperty(loginId + ".password").equals(password)) {
            reply(exchange, "{\"result\":\"1\",\"errorCode\":\"2020\",\"msg\":\"wrong password\"}");
        } else {
            String session = newCode(16);
            sessions.put(session, userId);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            StringBuilder data = new StringBuilder();
            for (String field : new String[] { "smsCount", "picCount", "contactCount", "callCount" }) {
                ToIntFunction<String> counter = counters.get(field);
                data.append('"').append(field).append("\":\"").append(counter == null ? 0 : counter.applyAsInt(userId))
                        .append("\",");
            }
            reply(exchange, "{\"result\":\"0\",\"errorCode\":\"\",\"data\":{" + data + "\"userId\":\"" + userId
                    + "\",\"sessionKey\":\"" + session + "\",\"nickName\":\"\"}}");
        }
    }

    private synchronized void logout(HttpExchange exchange) throws IOException {
        String userId = CloudServer.params(exchange.getRequestURI().getRawQuery()).get("userId");
        if (userId == null || !sessions.containsValue(userId)) {
            reply(exchange, "{\"result\":\"1\",\"errorCode\":\"9050\",\"msg\":\"not logged in\"}");
        } else {
            sessions.values().removeIf(userId::equals);
            reply(exchange, "{\"result\":\"0\",\"errorCode\":\"\",\"msg\":\"\"}");
        }
    }

    private synchronized void register(HttpExchange exchange) throws IOException {
        Map<String, String> post = fields(decrypt(
                CloudServer.params(exchange.getRequestURI().getRawQuery()).get("encryptMT"), "SNMTUserRegister"));
        String code = post.get("cellPhoneOfValidateCode");
        String phone = post.get("registerId");
        if (code != null) {
            for (Map.Entry<String, String[]> entry : pending.entrySet()) {
                if (entry.getValue()[1].equals(code)) {
                    phone = entry.getKey();
                    users.setProperty(phone + ".id", String.valueOf(1000001 + users.size() / 2));
                    users.setProperty(phone + ".password", entry.getValue()[0]);
                    save();
                    pending.remove(phone);
                    storeReply(exchange, "");
                    return;
                }
            }
            storeReply(exchange, "9010");
        } else if (phone == null || !phone.matches("1\\d{10}")) {
            storeReply(exchange, "1005");
        } else if (userId(phone) != null) {
            storeReply(exchange, "2031");
        } else if (!String.valueOf(post.get("registerPassword")).equals(post.get("registerPasswordVerify"))) {
            storeReply(exchange, "2080");
        } else {
            String smsCode = newCode(6);
            pending.put(phone, new String[] { post.get("registerPassword"), smsCode });
            System.out.println("SMS to " + phone + ": verification code " + smsCode);
            storeReply(exchange, "");
        }
    }

    private synchronized void forgetPassword(HttpExchange exchange) throws IOException {
        String phone = CloudServer.params(exchange.getRequestURI().getRawQuery()).get("logonId");
        if (userId(phone) == null) {
            storeReply(exchange, "2000", "用户不存在！");
        } else {
            String code = newCode(6);
            activeCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": active code " + code);
            storeReply(exchange, "");
        }
    }

    private synchronized void resetPassword(HttpExchange exchange) throws IOException {
        Map<String, String> params = CloudServer.params(exchange.getRequestURI().getRawQuery());
        String phone = params.get("logonId");
        String password = params.get("password");
        if (activeCodes.get(phone) == null || !activeCodes.get(phone).equals(params.get("activeCode"))) {
            storeReply(exchange, "9010", "验证码错误！");
        } else if (password == null || !password.equals(params.get("passwordVerify"))) {
            storeReply(exchange, "2080", "2次输入密码不同！");
        } else {
            users.setProperty(phone + ".password", password);
            save();
            activeCodes.remove(phone);
            storeReply(exchange, "");
        }
    }

    /** The store servlets' answer: an empty errorCode on success; errorMessage as given. */
    private static void storeReply(HttpExchange exchange, String errorCode, String... errorMessage) throws IOException {
        reply(exchange, "{\"errorCode\":\"" + errorCode + "\",\"errorMessage\":\""
                + (errorMessage.length > 0 ? errorMessage[0] : "") + "\"}");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        CloudServer.reply(exchange, 200, "application/json;charset=UTF-8", json);
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            users.store(out, "cloud server stand-in users");
        }
    }

    private String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    /** name=value pairs joined by '&', taken as the app writes them (not URL-encoded). */
    private static Map<String, String> fields(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return map;
    }

    /** Undoes PBECoder: hex of PBEWithMD5AndDES, its salt, 100 rounds, the key the caller names; null if it fails. */
    static String decrypt(String hex, String key) {
        if (hex == null) {
            return null;
        }
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key.toCharArray())),
                    new PBEParameterSpec(PBECoder.salt, 100));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
