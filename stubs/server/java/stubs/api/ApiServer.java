/*
 * Stand-in for the app's conference API server (a remote service, not served by any registry): the requests
 * that com.iqiyi.openqiju.http.QijuHttpAction sends, answered in the envelope HttpResult reads
 * ({"code":200,"message":"","data":...}) and the data shapes JsonModelParser reads, with in-memory state,
 * on 127.0.0.1 at a free port; it also stands in for the meeting pad and the intranet check. Point the app at
 * it with the system properties "qiju.api.host" = host(), "qiju.pad.url" and "qiju.punch.url" (set before ApiUrls
 * loads; shared() starts one server per JVM and sets all three).
 *
 * A 4-digit SMS code is sent per phone (tests read it with codeSentTo, as a user reads the SMS); only that
 * code logs in, once (else 208). A login opens a session: the user id and its authcookie (or its token) are what
 * the other requests must carry (else 206, as a kicked-off session); the joined SIP relay takes the user id and
 * token as the SIP account. Rooms and colleagues belong to the user's
 * company (appId); contacts, aliases, call records and meetings belong to the user; live programs to the
 * passport user the live requests name (an empty passport cookie gets A00100). A meeting's key (its session id)
 * is digits, and its conference is the meeting's room.
 */
package stubs.api;

import com.peldenor.sipjni.SipRelayServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer implements AutoCloseable {

    public static final int OK = 200;
    public static final int KICKED_OFF = 206;
    public static final int INVALID_PHONE = 207;
    public static final int WRONG_CODE = 208;
    public static final int NOT_FOUND = 254;
    public static final int WRONG_OLD_PASSWORD = 261;

    /** A user of the service. */
    public static class User {
        public long id;
        public String phone, area = "86", nickname = "", avatar = "", email = "", password, authcookie, token;
        public int appId, passwordErrors;
        public volatile String pushToken;   // the device token pushes go to, until unregistered
        public boolean isNew = true;
        final Map<Long, String> aliases = new ConcurrentHashMap<>();
        final List<Long> contacts = new ArrayList<>();
        final List<Long> friends = new ArrayList<>();    // users found in the uploaded phone book
        final List<JSONObject> records = new ArrayList<>();
        final List<JSONObject> meetings = new ArrayList<>();

        JSONObject profile() throws Exception {
            return new JSONObject().put("userId", id).put("uid", String.valueOf(id)).put("id", String.valueOf(id))
                    .put("phone", phone).put("area", area).put("nickname", nickname).put("avatar", avatar)
                    .put("email", email).put("appId", appId).put("hasPassword", password == null ? 0 : 1)
                    .put("isQijuContact", 1).put("status", 1);
        }
    }

    private static ApiServer shared;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Long> approvedTokens = new ConcurrentHashMap<>();  // desktop login token -> user who approved it
    private final Map<String, String> recordings = new ConcurrentHashMap<>();   // meeting usid -> its recorded video
    private final Map<String, String> codes = new ConcurrentHashMap<>();   // area+phone -> code not used yet
    private final Map<String, String> loginCodes = new ConcurrentHashMap<>(); // area+phone -> code that logged in
    private final Map<String, Integer> unusedSends = new ConcurrentHashMap<>(); // area+phone -> codes sent, not used
    private final Map<String, String> captchas = new ConcurrentHashMap<>();   // area+phone -> text of the last captcha
    private final Map<String, User> byPhone = new ConcurrentHashMap<>();
    private final Map<Long, User> byId = new ConcurrentHashMap<>();
    private final List<JSONObject> rooms = new ArrayList<>();             // each with its appId
    private final Map<String, Integer> failures = new ConcurrentHashMap<>(); // path -> HTTP status to answer once
    private volatile boolean down;
    private volatile SipRelayServer relay;                                // the SIP server its logins register on
    private volatile JSONObject release;                                  // the published version, if any
    public final List<JSONObject> feedback = new java.util.concurrent.CopyOnWriteArrayList<>();   // what users sent
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();  // "/apk/<version>.apk" -> the APK
    private final HttpServer http;

    private interface Api {
        Object answer(Map<String, String> p) throws Exception;
    }

    /** Thrown by a handler to answer the server's error code. */
    static class Refused extends Exception {
        final Object code;
        Object data;

        Refused(Object code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // login and account
        on("checkCode", this::sendCode);
        on("login/mobile", this::login);
        on("autoLogin", p -> loginAnswer(user(p), false));
        on("login/password", this::passwordLogin);
        on("login/portal", this::portalLogin);
        on("password/verifyCode", p -> checkCode(p, false));
        on("password/find", p -> { User u = checkCode(p, true); u.password = p.get("passwd"); return null; });
        on("password/modify", this::modifyPassword);
        on("password/set", p -> { User u = user(p); checkSetPasswordCode(p); u.password = p.get("passwd"); return null; });
        on("profile/change", this::changeProfile);
        on("avatar/modify", p -> { User u = user(p); u.avatar = p.get("avatar"); return u.profile(); });
        on("email/code", p -> { user(p).email = ""; codes.put("mail:" + p.get("email"), newCode()); return null; });
        on("email/bind", this::bindEmail);
        on("email/unbind", p -> { user(p).email = ""; return null; });
        on("feedback", p -> { feedback.add(new JSONObject().put("userId", user(p).id).put("message", p.get("message"))); return null; });
        on("token/register", p -> { user(p).pushToken = p.get("deviceToken"); return p.get("deviceToken"); });
        on("token/unRegister", p -> { user(p).pushToken = null; return null; });
        on("versionCheck", p -> release != null ? release : new JSONObject().put("latestVersion", "3.8.2").put("forceUpdate", false));
        on("qrcode/allow", p -> { approvedTokens.put(p.get("tokenCode"), user(p).id); return p.get("tokenCode"); });
        // rooms, colleagues, contacts and aliases
        on("roomStatus", this::roomList);
        on("phoneStatus", this::colleagues);
        on("user/info", p -> contact(user(p), known(Long.parseLong(p.get("peerId")))));
        on("user/search", this::search);
        on("contact/list", this::contacts);
        on("contact/add", this::addContact);
        on("contact/delete", this::deleteContact);
        on("alias/update", p -> { user(p).aliases.put(Long.parseLong(p.get("contactId")), p.get("alias")); return null; });
        on("alias/delete", p -> { user(p).aliases.remove(Long.parseLong(p.get("contactId"))); return null; });
        on("alias/list", this::aliases);
        on("contactStatus", this::phoneBook);
        on("friend/list", this::friends);
        on("friend/delete", this::deleteFriends);
        // calls and call records
        on("getSessionId", this::startSession);
        on("getConferenceId", this::conference);
        on("removeSessionId", p -> { user(p); return null; });
        on("keepSessionId", p -> { user(p); return null; });
        on("record/query", this::records);
        on("record/delete", this::deleteRecords);
        // meetings
        on("meeting/reserve", this::reserve);
        on("meeting/query", this::meetings);
        on("meeting/cancel", p -> { removeMeetings(user(p), "usid", p.get("usid")); return null; });
        on("meeting/cancelRepeated", this::cancelRepeated);
        on("meeting/share", p -> new JSONObject().put("url", url() + "/m/" + meeting(user(p), p.get("usid")).getString("usid")));
        on("meeting/usid", p -> new JSONObject().put("usid", meetingBySession(user(p), p.get("sessionId")).getString("usid")));
        on("meeting/video", p -> {
            user(p);
            String video = recordings.get(p.get("usid"));
            return video == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("url", video));
        });
        on("meeting/subscribe", p -> { meeting(user(p), p.get("usid")).put("notifyStatus", 1); return null; });
        on("meeting/unsubscribe", p -> { meeting(user(p), p.get("usid")).put("notifyStatus", 0); return null; });
        on("meeting/repeatType", p -> { user(p); return repeatTypes(); });
        // live shows: the pull address of a meeting's live, and the programs a user streams to
        on("liveshow/auth", p -> { meeting(user(p), p.get("usid")); return null; });
        on("liveshow/pullUrl", this::pullUrl);
        on("liveshow/code", p -> new JSONObject().put("url", url() + "/live/" + meeting(user(p), p.get("usid")).getString("usid")));
        on("live/programs", this::programs);
        on("live/streamUrl", p -> new JSONObject().put("sl", "rtmp://127.0.0.1/live/" + program(p).getLong("ud")).put("at", 30));
        on("live/saveStream", p -> { program(p).put("pd", p.get("url")).put("ps", "LIVE_TYPE"); return new JSONObject().put("st", 30); });
        // pingbacks and the picture check code
        for (String pingback : new String[] {"install", "open", "reg", "login", "action"}) {
            on("pingback/" + pingback, p -> null);
        }
        on("vcode", p -> captcha(p.get("areaCode") + p.get("phone")));
        // the meeting pad and the intranet check (their own addresses; answered without the envelope)
        http.createContext("/api/pad", ex -> {
            try {
                Map<String, String> p = params(ex);
                String session = p.containsKey("sessionid") ? p.get("sessionid") : "";
                send(ex, 200, new JSONObject().put("pad_id", "pad-" + session).put("pad_url", url() + "/pad")
                        .put("session_id", session).toString());
            } catch (Exception e) {
                send(ex, 500, "{}");
            }
        });
        http.createContext("/pad", ex -> {   // the pad's page, for the meeting its sessionID names
            byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Meeting pad</title></head><body>"
                    + "<h1>Meeting pad</h1><p>" + params(ex).getOrDefault("sessionID", "").replace("<", "&lt;")
                    + "</p><textarea rows=\"20\" cols=\"40\"></textarea></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        http.createContext("/internalNet/android/", ex -> send(ex, 200, "{}"));
        http.createContext("/apk/", ex -> {
            byte[] apk = apks.get(ex.getRequestURI().getPath());
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(apk == null ? 404 : 200, apk == null ? -1 : apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk == null ? new byte[0] : apk);
            }
        });
        http.start();
    }

    /** One server for the JVM, with the app's settings pointing at it. */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            shared = new ApiServer();
            System.setProperty("qiju.api.host", shared.host());
            System.setProperty("qiju.pad.url", shared.url() + "/api/pad");
            System.setProperty("qiju.punch.url", shared.url() + "/internalNet/android/");
        }
        return shared;
    }

    /** Joins the SIP relay: each session's user id and token become an account there (the SIP login). */
    public synchronized void joinRelay(SipRelayServer relay) {
        this.relay = relay;
        for (User u : byId.values()) {
            if (u.token != null) {
                relay.addAccount(String.valueOf(u.id), u.token);
            }
        }
    }

    /** Publishes a version that versionCheck answers, its APK served with the md5 given; null withdraws it. */
    public void publishVersion(String version, boolean force, byte[] apk, String md5) throws Exception {
        if (version == null) {
            release = null;
            return;
        }
        apks.put("/apk/qiju_" + version + ".apk", apk);
        release = new JSONObject().put("latestVersion", version).put("url", url() + "/apk/qiju_" + version + ".apk")
                .put("forceUpdate", force).put("md5", md5).put("message", "");
    }

    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public String url() {
        return "http://" + host();
    }

    /** The SMS code last sent to this phone and not used yet, or null. */
    public String codeSentTo(String areaCode, String phone) {
        return codes.get(areaCode + phone);
    }

    /** The text of the last captcha image drawn for a number (what its user reads off the image), or null. */
    public String captchaShownTo(String areaCode, String phone) {
        return captchas.get(areaCode + phone);
    }

    /** Adds a registered user (as the company's directory holds them). */
    /** The user who approved a desktop client's QR login token, or null. */
    public Long approverOf(String tokenCode) {
        return approvedTokens.get(tokenCode);
    }

    /** A meeting's recording: the video the meeting's detail then offers. */
    public void addRecording(String usid, String url) {
        recordings.put(usid, url);
    }

    public synchronized User addUser(String phone, String nickname, int appId) {
        User u = userByPhone("86", phone);
        u.nickname = nickname;
        u.appId = appId;
        u.isNew = false;
        return u;
    }

    public User userById(long id) {
        return byId.get(id);
    }

    /** Adds a meeting room of a company. */
    public synchronized void addRoom(int appId, String name, int status) throws Exception {
        rooms.add(new JSONObject().put("appId", appId).put("userId", ids.incrementAndGet()).put("nickname", name)
                .put("status", status));
    }

    /** Answers the next request to this path (e.g. "autoLogin") with the HTTP status, as a failing server does. */
    public void failNext(String path, int status) {
        failures.put("/hydra/api/" + path, status);
    }

    /** While down, each connection is closed unanswered, as by a server that cannot be reached. */
    public void setDown(boolean down) {
        this.down = down;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    // ---- login and account

    private Object sendCode(Map<String, String> p) throws Exception {
        String phone = p.get("phone");
        if (phone == null || !phone.matches("\\d{5,15}")) {
            throw new Refused(INVALID_PHONE, "invalid phone number");
        }
        String key = p.get("areaCode") + phone;
        // the third unused code in a row for a number needs the text of the captcha image shown for it
        if (unusedSends.merge(key, 1, Integer::sum) > 2) {
            String vcode = p.get("vCode");
            if (vcode == null || !vcode.equalsIgnoreCase(captchas.get(key))) {
                unusedSends.merge(key, -1, Integer::sum);
                throw new Refused(300, "captcha needed");
            }
            captchas.remove(key);
            unusedSends.put(key, 0);
        }
        String code;
        do {
            code = newCode();   // a new code differs from the one it replaces
        } while (code.equals(codes.get(key)));
        codes.put(key, code);
        return null;
    }

    private Object login(Map<String, String> p) throws Exception {
        String key = p.get("areaCode") + p.get("phone");
        String code = codes.get(key);
        if (code == null || !code.equals(p.get("code"))) {
            throw new Refused(WRONG_CODE, "wrong code");
        }
        codes.remove(key);
        loginCodes.put(key, code);
        unusedSends.remove(key);
        return loginAnswer(userByPhone(p.get("areaCode"), p.get("phone")), true);
    }

    private Object passwordLogin(Map<String, String> p) throws Exception {
        User u = byPhone.get(p.get("phone"));
        if (u == null || u.password == null || !u.password.equals(p.get("passwd"))) {
            Refused r = new Refused(WRONG_CODE, "wrong password");
            if (u != null) {
                u.passwordErrors++;
                r.data = new JSONObject().put("pwErrNum", u.passwordErrors).put("retryNum", Math.max(0, 10 - u.passwordErrors));
            }
            throw r;
        }
        u.passwordErrors = 0;
        return loginAnswer(u, true);
    }

    private Object portalLogin(Map<String, String> p) throws Exception {
        if (p.get("authcookie") == null || p.get("authcookie").isEmpty()) {
            throw new Refused(KICKED_OFF, "not logged in");
        }
        return loginAnswer(userByPhone(p.get("areaCode"), p.get("phone")), true);
    }

    private synchronized JSONObject loginAnswer(User u, boolean newSession) throws Exception {
        if (newSession) {
            u.authcookie = token();
            u.token = token();
            if (relay != null) {
                relay.addAccount(String.valueOf(u.id), u.token);
            }
        }
        JSONObject answer = u.profile().put("authcookie", u.authcookie).put("token", u.token).put("isNew", u.isNew ? 1 : 0);
        u.isNew = false;
        return answer;
    }

    /** The code of the SMS login just made also sets the first password, once (LoginActivity passes it on). */
    private void checkSetPasswordCode(Map<String, String> p) throws Exception {
        String code = p.get("code");
        if (code == null || !code.equals(loginCodes.remove(p.get("areaCode") + p.get("phone")))) {
            checkCode(p, true);
        }
    }

    private User checkCode(Map<String, String> p, boolean use) throws Exception {
        String key = p.get("areaCode") + p.get("phone");
        String code = codes.get(key);
        if (code == null || !code.equals(p.get("code"))) {
            throw new Refused(WRONG_CODE, "wrong code");
        }
        if (use) {
            codes.remove(key);
            unusedSends.remove(key);
        }
        return userByPhone(p.get("areaCode"), p.get("phone"));
    }

    private Object modifyPassword(Map<String, String> p) throws Exception {
        User u = user(p);
        if (u.password == null || !u.password.equals(p.get("passwd"))) {
            throw new Refused(WRONG_OLD_PASSWORD, "wrong old password");
        }
        u.password = p.get("modifyedpasswd");
        return null;
    }

    private Object changeProfile(Map<String, String> p) throws Exception {
        User u = user(p);
        u.nickname = p.get("nickname");
        if (p.containsKey("avatar")) {
            u.avatar = p.get("avatar");
        }
        return u.profile();
    }

    private Object bindEmail(Map<String, String> p) throws Exception {
        User u = user(p);
        String code = codes.get("mail:" + p.get("email"));
        if (code == null || !code.equals(p.get("code"))) {
            throw new Refused(WRONG_CODE, "wrong code");
        }
        codes.remove("mail:" + p.get("email"));
        u.email = p.get("email");
        u.nickname = p.get("nickname");
        return u.profile();
    }

    // ---- rooms, colleagues, contacts and aliases

    private synchronized Object roomList(Map<String, String> p) throws Exception {
        user(p);
        JSONArray list = new JSONArray();
        for (JSONObject room : rooms) {
            if (String.valueOf(room.getInt("appId")).equals(p.get("appId"))) {
                list.put(room);
            }
        }
        return list;
    }

    private Object colleagues(Map<String, String> p) throws Exception {
        User me = user(p);
        JSONArray list = new JSONArray();
        for (User u : byId.values()) {
            if (u != me && String.valueOf(u.appId).equals(p.get("appId"))) {
                list.put(u.profile());
            }
        }
        return list;
    }

    private Object search(Map<String, String> p) throws Exception {
        User me = user(p);
        JSONArray list = new JSONArray();
        for (User u : byId.values()) {
            if (u.phone.contains(p.get("phone"))) {
                list.put(contact(me, u));
            }
        }
        return list;
    }

    private synchronized Object contacts(Map<String, String> p) throws Exception {
        User me = user(p);
        JSONArray list = new JSONArray();
        for (long id : me.contacts) {
            list.put(byId.get(id).profile());
        }
        return list;
    }

    private synchronized Object addContact(Map<String, String> p) throws Exception {
        User me = user(p);
        User other = known(Long.parseLong(p.get("contactId")));
        if (me.contacts.contains(other.id)) {
            throw new Refused(NOT_FOUND, "already a contact");
        }
        me.contacts.add(other.id);
        return contact(me, other);
    }

    private synchronized Object deleteContact(Map<String, String> p) throws Exception {
        User me = user(p);
        User other = known(Long.parseLong(p.get("contactId")));
        if (!me.contacts.remove(other.id)) {
            throw new Refused(NOT_FOUND, "not a contact");
        }
        return contact(me, other);
    }

    /** The users whose phone numbers are in the uploaded phone book become friends. */
    private synchronized Object phoneBook(Map<String, String> p) throws Exception {
        User me = user(p);
        JSONArray list = new JSONArray();
        for (User u : byId.values()) {
            if (u != me && p.get("list").contains(u.phone)) {
                if (!me.friends.contains(u.id)) {
                    me.friends.add(u.id);
                }
                list.put(contact(me, u).put("uid", String.valueOf(u.id)));   // the phone-book answer names users by uid
            }
        }
        return list;
    }

    private synchronized Object friends(Map<String, String> p) throws Exception {
        User me = user(p);
        JSONArray list = new JSONArray();
        for (long id : me.friends) {
            list.put(contact(me, byId.get(id)));
        }
        return list;
    }

    private synchronized Object deleteFriends(Map<String, String> p) throws Exception {
        User me = user(p);
        for (String id : p.get("friendIds").split(",")) {
            me.friends.remove(Long.valueOf(id.trim()));
        }
        return null;
    }

    private Object aliases(Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, String> e : user(p).aliases.entrySet()) {
            list.put(new JSONObject().put("id", e.getKey()).put("alias", e.getValue()));
        }
        return list;
    }

    /** A user as the caller sees them: isQijuContact 1 when already the caller's contact. */
    private static JSONObject contact(User me, User u) throws Exception {
        return new JSONObject().put("id", String.valueOf(u.id)).put("appId", u.appId).put("nickname", u.nickname)
                .put("avatar", u.avatar).put("email", u.email).put("phone", u.phone)
                .put("isQijuContact", me.contacts.contains(u.id) ? 1 : 0);
    }

    // ---- calls and records

    private final java.util.Set<String> started = ConcurrentHashMap.newKeySet();   // sessions calls started

    private synchronized Object startSession(Map<String, String> p) throws Exception {
        User me = user(p);
        String session = String.valueOf(ids.incrementAndGet());   // a key of digits, typed on the join keypad
        started.add(session);
        String peers = p.get("uid2") != null ? p.get("uid2") : p.get("room");
        me.records.add(new JSONObject().put("callId", session).put("userId", me.id).put("nickname", me.nickname)
                .put("initiator", 1).put("timestamp", System.currentTimeMillis()).put("type", "1".equals(p.get("audioOnly")) ? 1 : 0)
                .put("peerIds", peers).put("callAccepted", 1));
        return new JSONObject().put("SessionID", session).put("SessionType", p.get("uid2") != null ? 0 : 1);
    }

    private synchronized Object records(Map<String, String> p) throws Exception {
        User me = user(p);
        long time = Long.parseLong(p.get("timestamp"));
        int num = p.containsKey("num") ? Integer.parseInt(p.get("num")) : Integer.MAX_VALUE;
        boolean older = "1".equals(p.get("direction")) || time == 0;
        JSONArray list = new JSONArray();
        for (int i = me.records.size() - 1; i >= 0 && list.length() < num; i--) {
            JSONObject r = me.records.get(i);
            if (time == 0 || (older ? r.getLong("timestamp") < time : r.getLong("timestamp") > time)) {
                list.put(r);
            }
        }
        return list;
    }

    private synchronized Object deleteRecords(Map<String, String> p) throws Exception {
        User me = user(p);
        long a = Long.parseLong(p.get("start")), b = Long.parseLong(p.get("end"));
        for (Iterator<JSONObject> it = me.records.iterator(); it.hasNext(); ) {
            long t = it.next().getLong("timestamp");
            if (t >= Math.min(a, b) && t <= Math.max(a, b)) {
                it.remove();
            }
        }
        return null;
    }

    // ---- meetings

    private synchronized Object reserve(Map<String, String> p) throws Exception {
        User me = user(p);
        long key = ids.incrementAndGet();
        String usid = "u" + key;
        JSONObject m = new JSONObject().put("uid", me.id).put("initiator", me.id).put("nickname", me.nickname)
                .put("usid", usid).put("topic", p.get("topic")).put("roomId", "r" + usid).put("sessionId", String.valueOf(key))
                .put("type", p.get("type")).put("access", p.get("access")).put("start", Long.parseLong(p.get("start")))
                .put("end", Long.parseLong(p.get("end"))).put("notifyStatus", p.get("notify"))
                .put("members", p.containsKey("members") ? new JSONArray(p.get("members")) : new JSONArray());
        JSONArray booked = new JSONArray().put(m);
        if (p.containsKey("repeatedEndTime")) {
            m.put("repeatedId", "rep" + usid).put("repeatedEndTime", Long.parseLong(p.get("repeatedEndTime")))
                    .put("repeatedType", p.get("repeatedType"));
            // the repeats up to the repeat end, one meeting each, sharing the repeat id
            java.util.Calendar at = java.util.Calendar.getInstance();
            at.setTimeInMillis(m.getLong("start"));
            long length = m.getLong("end") - m.getLong("start");
            while (true) {
                if ("everyMonth".equals(p.get("repeatedType"))) {
                    at.add(java.util.Calendar.MONTH, 1);
                } else if ("everyWeek".equals(p.get("repeatedType")) || "everyTwoWeeks".equals(p.get("repeatedType"))) {
                    at.add(java.util.Calendar.DAY_OF_MONTH, "everyWeek".equals(p.get("repeatedType")) ? 7 : 14);
                } else {
                    break;
                }
                if (at.getTimeInMillis() > m.getLong("repeatedEndTime")) {
                    break;
                }
                long nextKey = ids.incrementAndGet();
                String next = "u" + nextKey;
                JSONObject r = new JSONObject(m.toString()).put("usid", next).put("roomId", "r" + next).put("sessionId", String.valueOf(nextKey))
                        .put("start", at.getTimeInMillis()).put("end", at.getTimeInMillis() + length);
                booked.put(r);
            }
        }
        for (int i = 0; i < booked.length(); i++) {
            me.meetings.add(booked.getJSONObject(i));
        }
        return booked;
    }

    /** The conference of a session number: a meeting's room, or one a call started (else 218). */
    private synchronized Object conference(Map<String, String> p) throws Exception {
        user(p);
        String session = p.get("session");
        String room = started.contains(session) ? "conf-" + session : null;
        for (User u : byId.values()) {
            for (JSONObject m : u.meetings) {
                room = m.getString("sessionId").equals(session) ? m.getString("roomId") : room;
            }
        }
        if (room == null) {
            throw new Refused(218, "no such session");
        }
        return new JSONObject().put("ConferenceID", room);
    }

    private synchronized Object meetings(Map<String, String> p) throws Exception {
        User me = user(p);
        long start = Long.parseLong(p.get("start"));
        int count = Integer.parseInt(p.get("count"));
        boolean next = "1".equals(p.get("isNext"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : me.meetings) {
            if (next ? m.getLong("end") >= start : m.getLong("end") < start) {
                found.add(m);
            }
        }
        found.sort((x, y) -> next ? Long.compare(x.optLong("start"), y.optLong("start"))
                : Long.compare(y.optLong("start"), x.optLong("start")));
        return new JSONArray(found.subList(0, Math.min(count, found.size())));
    }

    private synchronized void removeMeetings(User me, String key, String value) throws Exception {
        if (!me.meetings.removeIf(m -> value != null && value.equals(m.optString(key)))) {
            throw new Refused(NOT_FOUND, "no such meeting");
        }
    }

    /** Type 0 cancels this occurrence, any other type this one and the later ones of its repeat. */
    private synchronized Object cancelRepeated(Map<String, String> p) throws Exception {
        User me = user(p);
        JSONObject current = meeting(me, p.get("currUsid"));
        if ("0".equals(p.get("type"))) {
            removeMeetings(me, "usid", current.getString("usid"));
        } else {
            me.meetings.removeIf(m -> current.optString("repeatedId").equals(m.optString("repeatedId"))
                    && m.optLong("start") >= current.optLong("start"));
        }
        return null;
    }

    private synchronized JSONObject meeting(User me, String usid) throws Exception {
        for (JSONObject m : me.meetings) {
            if (m.getString("usid").equals(usid)) {
                return m;
            }
        }
        throw new Refused(NOT_FOUND, "no such meeting");
    }

    private synchronized JSONObject meetingBySession(User me, String sessionId) throws Exception {
        for (JSONObject m : me.meetings) {
            if (m.getString("sessionId").equals(sessionId)) {
                return m;
            }
        }
        throw new Refused(NOT_FOUND, "no such meeting");
    }

    private static JSONArray repeatTypes() throws Exception {
        JSONArray list = new JSONArray();
        String[][] types = {{"0", "不重复", "Never"}, {"1", "每天", "Daily"}, {"2", "每周", "Weekly"}, {"3", "每月", "Monthly"}};
        for (String[] t : types) {
            list.put(new JSONObject().put("key", t[0]).put("zhName", t[1]).put("enName", t[2]));
        }
        return list;
    }

    // ---- live shows

    private final Map<Long, List<JSONObject>> programs = new ConcurrentHashMap<>();   // uid -> programs

    private void addProgram(long uid, String title) throws Exception {
        long id = ids.incrementAndGet();
        programs.computeIfAbsent(uid, k -> new ArrayList<>()).add(new JSONObject().put("ud", id).put("li", title).put("pn", title)
                .put("ps", "WAITING").put("ct", System.currentTimeMillis()));
    }

    /** A passport user's programmes; a user the stand-in was given none for has the day's two shows. */
    private synchronized List<JSONObject> channel(long uid) throws Exception {
        if (!programs.containsKey(uid)) {
            addProgram(uid, "Morning show");
            addProgram(uid, "Evening show");
        }
        return programs.get(uid);
    }

    private Object programs(Map<String, String> p) throws Exception {
        if (p.get("authcookie") == null || p.get("authcookie").isEmpty()) {
            throw new Refused("A00100", "login needed");
        }
        return new JSONObject().put("result", new JSONArray(channel(Long.parseLong(p.get("id")))).toString());
    }

    private JSONObject program(Map<String, String> p) throws Exception {
        for (JSONObject program : channel(Long.parseLong(p.get("id")))) {
            if (program.getLong("ud") == Long.parseLong(p.get("programId"))) {
                return program;
            }
        }
        throw new Refused(NOT_FOUND, "no such program");
    }

    private Object pullUrl(Map<String, String> p) throws Exception {
        User me = user(p);
        String hlsid = p.containsKey("hlsid") ? p.get("hlsid") : "h" + me.id;
        JSONObject info = new JSONObject().put("rtmp_url", "rtmp://127.0.0.1/live/" + hlsid).put("push_uid", me.id)
                .put("conference", hlsid).put("hlsid", hlsid);
        if ("1".equals(p.get("needHlsUrl"))) {
            info.put("hls_url", url() + "/hls/" + hlsid + ".m3u8");
        }
        return info;
    }

    private String captcha(String key) throws IOException {
        String text = newCode();
        captchas.put(key, text);
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        g.drawString(text, 20, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // ---- plumbing

    private synchronized User userByPhone(String area, String phone) {
        User u = byPhone.get(phone);
        if (u == null) {
            u = new User();
            u.id = ids.incrementAndGet();
            u.phone = phone;
            u.area = area;
            byPhone.put(phone, u);
            byId.put(u.id, u);
        }
        return u;
    }

    /** The user the request's id and authcookie name, or 206. */
    private User user(Map<String, String> p) throws Exception {
        User u = p.get("id") == null ? null : byId.get(Long.parseLong(p.get("id")));
        // The app sends the session's authcookie or its token under "authcookie"; either names the session.
        String cookie = p.get("authcookie");
        if (u == null || u.authcookie == null || !(u.authcookie.equals(cookie) || u.token.equals(cookie))) {
            throw new Refused(KICKED_OFF, "session is invalid");
        }
        return u;
    }

    private User known(long id) throws Exception {
        User u = byId.get(id);
        if (u == null) {
            throw new Refused(NOT_FOUND, "no such user");
        }
        return u;
    }

    private String newCode() {
        // the screens take a 4-digit code (LoginActivity and SecureVerificationActivity submit at 4)
        return String.format("%04d", random.nextInt(10000));
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private void on(String path, Api api) {
        http.createContext("/hydra/api/" + path, ex -> {
            if (down) {
                ex.close();
                return;
            }
            try {
                Integer status = failures.remove(ex.getRequestURI().getPath());
                if (status != null) {
                    send(ex, status, "{}");
                    return;
                }
                JSONObject answer = new JSONObject().put("code", OK).put("message", "");
                try {
                    Object data = api.answer(params(ex));
                    if (data != null) {
                        answer.put("data", data);
                    }
                } catch (Refused r) {
                    answer.put("code", r.code).put("message", r.getMessage()).putOpt("data", r.data);
                }
                send(ex, 200, answer.toString());
            } catch (Exception e) {
                send(ex, 500, "{}");
            }
        });
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
