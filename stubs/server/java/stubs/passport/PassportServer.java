/*
 * Stand-in for the passport server (a remote service, not served by any registry): the requests that
 * com.iqiyi.passportsdk.model.PassportRequests sends, answered in the shapes ApiResponse and LoginJsonParser
 * read, with in-memory state, on 127.0.0.1 at a free port. Point the app at it with the system property
 * "passport.server" = url().
 *
 * It sends a 6-digit code per phone (the test reads it with codeSentTo, as a user reads the SMS); only that
 * code logs in, once. A phone that was already sent a code gets the next one only with the image captcha
 * last shown to the device (QC005). A login opens a session whose token is the one the profile request accepts.
 * The password login (mobile_login.action) is not served: nothing in the build sends it.
 */
package stubs.passport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class PassportServer implements AutoCloseable {

    public static final String OK = "A00000";
    public static final String WRONG_CODE = "P00223";
    public static final String WRONG_CODE_MSG = "验证码错误";
    public static final String WRONG_CAPTCHA = "P00107";
    public static final String WRONG_CAPTCHA_MSG = "图片验证码错误";
    public static final String NOT_LOGGED_IN = "P00001";
    public static final String NOT_LOGGED_IN_MSG = "登录已失效，请重新登录";

    /** The RSA key with which the client's EncoderUtils.encryptPassword turns the phone number into m^e mod n. */
    private static final BigInteger N = new BigInteger("8983556970082806072261113298370959076142893170423488416059191100210358114802049032983889493302173157165863643606239492524847800665553743035328512591065037");
    private static final BigInteger E = BigInteger.valueOf(65537);

    private final SecureRandom random = new SecureRandom();
    private final Map<BigInteger, String> codes = new ConcurrentHashMap<>();   // by the phone as the client sends it encrypted
    private final Map<BigInteger, String> areas = new ConcurrentHashMap<>();   // the area code each code went to
    private final Map<String, String> captchas = new ConcurrentHashMap<>();    // device id -> text shown
    private final Map<String, String> sessions = new ConcurrentHashMap<>();    // token -> phone
    private final Map<String, Long> users = new ConcurrentHashMap<>();         // phone -> uid
    private final HttpServer http;

    public PassportServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/apis/phone/secure_send_cellphone_authcode.action", json(this::sendCode));
        http.createContext("/apis/reglogin/cellphone_authcode_login.action", json(this::login));
        http.createContext("/apis/user/info.action", json(this::userInfo));
        http.createContext("/apis/register/vcode.action", this::captcha);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The code last sent to this phone and not used yet, or null. */
    public String codeSentTo(String phone) {
        return codes.get(encrypted(phone));
    }

    /** The code last sent to this phone number in this area (886 for +886) and not used yet, or null. */
    public String codeSentTo(String areaCode, String phone) {
        return areaCode.equals(areas.get(encrypted(phone))) ? codeSentTo(phone) : null;
    }

    /** The captcha text last shown to this device, or null. */
    public String captchaShownTo(String deviceId) {
        return captchas.get(deviceId);
    }

    /** Ends every session, as a sign-out everywhere does, and tells how many there were. */
    public int endSessions() {
        int ended = sessions.size();
        sessions.clear();
        return ended;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private JSONObject sendCode(Map<String, String> q) throws Exception {
        BigInteger phone = new BigInteger(1, Base64.getMimeDecoder().decode(q.get("cellphoneNumber")));
        if (codes.containsKey(phone)) {
            String shown = captchas.remove(String.valueOf(q.get("QC005")));
            if (q.get("vcode") == null) {
                return new JSONObject().put("msg", "需要图片验证码"); // no code: the client shows the captcha
            }
            if (!q.get("vcode").equalsIgnoreCase(shown)) {
                return result(WRONG_CAPTCHA, WRONG_CAPTCHA_MSG);
            }
        }
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        areas.put(phone, q.getOrDefault("area_code", ""));
        return result(OK, "");
    }

    private JSONObject login(Map<String, String> q) throws Exception {
        String phone = q.get("cellphoneNumber");
        BigInteger key = encrypted(phone);
        String code = codes.get(key);
        if (code == null || !code.equals(q.get("authCode")) || !codes.remove(key, code)) {
            return result(WRONG_CODE, WRONG_CODE_MSG);
        }
        boolean newUser = !users.containsKey(phone);
        users.putIfAbsent(phone, 1000L + users.size());
        String token = new BigInteger(128, random).toString(16);
        sessions.put(token, phone);
        return result(OK, "").put("data", new JSONObject()
                .put("authcookie", token).put("token", token).put("isNewUser", newUser));
    }

    private JSONObject userInfo(Map<String, String> q) throws Exception {
        String phone = q.get("authcookie") == null ? null : sessions.get(q.get("authcookie"));
        if (phone == null) {
            return result(NOT_LOGGED_IN, NOT_LOGGED_IN_MSG);
        }
        JSONObject user = new JSONObject().put("uid", String.valueOf(users.get(phone))).put("phone", phone)
                .put("nickname", "user" + phone.substring(phone.length() - 4));
        return result(OK, "").put("data", new JSONObject().put("userinfo", user)
                .put("qiyi_vip_info", new JSONObject()).put("pps_vip_info", new JSONObject())
                .put("level_info", new JSONObject().put("level", 1)));
    }

    /** The captcha: 4 digits drawn as seven-segment figures into a JPEG. */
    private void captcha(HttpExchange ex) throws IOException {
        String text = String.format("%04d", random.nextInt(10000));
        captchas.put(String.valueOf(query(ex).get("QC005")), text);
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 44);
        g.setColor(Color.DARK_GRAY);
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // segments a..g
        int[][] seg = {{2, 0, 16, 4}, {16, 2, 4, 16}, {16, 18, 4, 16}, {2, 32, 16, 4}, {0, 18, 4, 16}, {0, 2, 4, 16}, {2, 16, 16, 4}};
        for (int i = 0; i < 4; i++) {
            for (int s = 0; s < 7; s++) {
                if ((digits[text.charAt(i) - '0'] >> s & 1) != 0) {
                    g.fillRect(8 + i * 28 + seg[s][0], 4 + seg[s][1], seg[s][2], seg[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, "image/jpeg", out.toByteArray());
    }

    private static BigInteger encrypted(String phone) {
        return new BigInteger(1, phone.getBytes(StandardCharsets.UTF_8)).modPow(E, N);
    }

    private static JSONObject result(String code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private interface Api {
        JSONObject answer(Map<String, String> query) throws Exception;
    }

    private static HttpHandler json(Api api) {
        return ex -> {
            try {
                send(ex, "application/json; charset=utf-8", api.answer(query(ex)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
