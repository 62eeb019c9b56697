package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's server, which is not available: a small HTTP server on the JDK's
 * com.sun.net.httpserver speaking what ru.beltabex.util.HttpUtil sends and parses. State is kept in
 * memory, seeded from seed.json (users with photos and meetings, a country / region / city
 * catalogue, the dictionaries). Start, from the project root (stubs/server/data is read from there):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *       stubs/server/java/stubs/server/StandInServer.java [port, default 8765]
 * Tests: StandInServer.start(0), then point ChocoApplication.BASE_SERVER_API_URL at url(); stop().
 *
 * The envelope: always HTTP 200 with {"err_code", "msg", "data", "actions"}; err_code 0 on success.
 * Session: the cookie hiplersess (Path=/) set by auth/device and auth/login.
 * Refusals, by these plain rules:
 *   7  a call without a known session, or a wrong login / password;
 *   11 every call of a blocked account (seeded: blocked@example.com / blocked);
 *   15 every call of a deleted account (user/delete);
 *   16 / 17 a contact or message to a user who blocked me or whom I blocked / who is deleted;
 *   3  an unknown user, meeting or path;
 *   21 an uploaded image under 200x200 px (or, when it is no image the JDK reads, under 1000 bytes);
 *   25 a new meeting while the user already has one: one active meeting is free, the next needs payment;
 *   26 a like from a user with no photo;
 *   24 payments/confirm: payments are recorded and never granted (no VIP, no credits, no paid meeting);
 *   1000 every call while the maintenance flag is set.
 * Seeded login: test@example.com / test123 (Alex). Anna replies to a message after 2 s and likes back.
 */
public class StandInServer {
    static final String DATA_DIR = "stubs/server/data";
    static final String COOKIE = "hiplersess";
    static final long POLL_MS = 10000;

    static class Account {
        long uid;
        String deviceId, login, password, autoReply;
        boolean blocked, deleted, online, likesBack;
        JSONObject profile = new JSONObject();
        List<JSONObject> photos = new ArrayList<>();
        Set<Long> liked = new LinkedHashSet<>(), passed = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(),
                favourites = new LinkedHashSet<>();
        Map<Long, Long> contacts = new HashMap<>();
        List<JSONObject> events = new ArrayList<>();
        JSONObject notifications = new JSONObject();
        int newLikes, streak;
        LocalDate lastVisit;
    }

    static class Message {
        long id, from, to, created;
        String text;
        boolean read;
    }

    public volatile boolean maintenance;
    private final HttpServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemons());
    private final JSONObject seed;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<JSONObject> meetings = new ArrayList<>();
    private final List<JSONObject> payments = new ArrayList<>(), abuses = new ArrayList<>();
    private long nextUid = 2000, nextId = 1;
    private String filesBase;

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server at " + s.url());
        Thread.currentThread().join();
    }

    /** port 0: any free port. */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        timer.shutdownNow();
    }

    /**
     * Tests: what the server holds of an account (its user JSON, "notifications", "payments", the uids it
     * "liked", "blocks" and reported ("reports", one per report), its "meetings").
     */
    public synchronized JSONObject account(long uid) throws JSONException {
        Account a = accounts.get(uid);
        JSONArray paid = new JSONArray();
        for (JSONObject p : payments) {
            if (p.optLong("uid") == uid) paid.put(p);
        }
        JSONArray reports = new JSONArray(), own = new JSONArray();
        for (JSONObject r : abuses) {
            if (r.optLong("from") == uid) reports.put(r.optLong("uid"));
        }
        for (JSONObject m : meetings) {
            if (m.optLong("user_id") == uid) own.put(m);
        }
        return userJson(a, null).put("notifications", a.notifications).put("payments", paid).put("liked", new JSONArray(a.liked))
                .put("blocks", new JSONArray(a.blocks)).put("reports", reports).put("meetings", own);
    }

    /** Tests: n new accounts copying seeded user uid, photos and meeting included (e.g. to fill more than a page). */
    public synchronized void copyUser(long uid, int n) throws JSONException {
        Account from = accounts.get(uid);
        for (int i = 0; i < n; i++) {
            Account a = newAccount();
            a.profile = new JSONObject(from.profile.toString()).put("name", from.profile.getString("name") + " " + a.uid);
            a.photos.addAll(from.photos);
            saveMeeting(a, new JSONObject(myMeeting(from, null).toString()).put("id", ""));
        }
    }

    /** Forgets every session: the next call of a signed-in app answers 7. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    private StandInServer(int port) throws Exception {
        seed = new JSONObject(new String(read(data("seed.json")), StandardCharsets.UTF_8));
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            Account a = new Account();
            a.uid = u.getLong("uid");
            a.login = u.optString("login", null);
            a.password = u.optString("password", null);
            a.blocked = u.optBoolean("blocked");
            a.online = u.optBoolean("online");
            a.autoReply = u.optString("auto_reply", null);
            a.likesBack = u.optBoolean("likes_back");
            for (String key : new String[]{"name", "gender", "birth", "height", "car"}) {
                a.profile.put(key, u.get(key));
            }
            setCity(a, u.getInt("city_id"));
            JSONObject search = u.getJSONObject("search");
            search.put("height_from", 139).put("height_to", 219).put("car", 1).put("place", 1).put("wants", 0);
            a.profile.put("user_search", search);
            JSONArray photos = u.optJSONArray("photos");
            for (int p = 0; photos != null && p < photos.length(); p++) {
                files.put(photos.getString(p), read(data(photos.getString(p))));
                a.photos.add(new JSONObject().put("id", nextId++).put("name", photos.getString(p)));
            }
            JSONArray likes = u.optJSONArray("likes");
            for (int l = 0; likes != null && l < likes.length(); l++) {
                a.liked.add(likes.getLong(l));
            }
            accounts.put(a.uid, a);
            if (u.has("meeting")) {
                saveMeeting(a, u.getJSONObject("meeting").put("id", ""));
            }
        }
        JSONArray seededMessages = seed.getJSONArray("messages");
        for (int i = 0; i < seededMessages.length(); i++) {
            JSONObject m = seededMessages.getJSONObject(i);
            Message msg = addMessage(accounts.get(m.getLong("from")), accounts.get(m.getLong("to")), m.getString("text"));
            msg.created -= m.getLong("minutes_ago") * 60000;
            msg.read = m.optBoolean("read");
        }
        for (Account a : accounts.values()) {
            a.events.clear();
        }
        JSONArray extra = seed.getJSONArray("files");
        for (int i = 0; i < extra.length(); i++) {
            files.put(extra.getString(i), read(data(extra.getString(i))));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(daemons());
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            byte[] bytes = files.get(path.substring(7));
            ex.getResponseHeaders().set("Content-Type", bytes.length > 1 && bytes[1] == 'P' ? "image/png" : "image/jpeg");
            send(ex, bytes);
            return;
        }
        JSONObject answer;
        try {
            byte[] body = read(ex.getRequestBody());
            JSONObject in = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                in.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json") && body.length > 0) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (String key : keys(json)) {
                    in.put(key, json.get(key));
                }
            }
            synchronized (this) {
                filesBase = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
                answer = path.startsWith("/api/") ? (maintenance ? err(1000, "Works on the server")
                        : route(path.substring(5), in, ex, type, body)) : err(3, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = err(500, "Internal error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("err_code", 0).put("msg", "").put("data", data == null ? new JSONObject() : data);
    }

    private static JSONObject err(int code, String msg) {
        try {
            return new JSONObject().put("err_code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Account session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (c.startsWith(COOKIE + "=")) {
                Long uid = sessions.get(c.substring(COOKIE.length() + 1));
                return uid == null ? null : accounts.get(uid);
            }
        }
        return null;
    }

    private JSONObject signIn(HttpExchange ex, Account a) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.uid);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        return a.blocked ? err(11, "The account is blocked") : ok(me(a, false));
    }

    // ---------- the API ----------

    private JSONObject route(String route, JSONObject in, HttpExchange ex, String type, byte[] body) throws Exception {
        switch (route) {
            case "auth/device": {
                Account a = null;
                for (Account b : accounts.values()) {
                    if (in.optString("device_id").equals(b.deviceId)) a = b;
                }
                if (a == null) {
                    a = newAccount();
                    a.deviceId = in.optString("device_id");
                }
                return signIn(ex, a);
            }
            case "auth/login":
                for (Account a : accounts.values()) {
                    if (!a.deleted && a.login != null && a.login.equalsIgnoreCase(in.optString("login"))
                            && a.password.equals(in.optString("password"))) {
                        return signIn(ex, a);
                    }
                }
                return err(7, "Wrong login or password");
            case "auth/logout": {
                String cookies = ex.getRequestHeaders().getFirst("Cookie");
                sessions.keySet().removeIf(t -> cookies != null && cookies.contains(COOKIE + "=" + t));
                return ok(null);
            }
            case "dict/constant":
            case "dict/profile":
                return ok(new JSONObject().put("dictionary", dictionary(route.substring(5))));
            case "settings":
                return ok(new JSONObject().put("stickers", dictionary("stickers")));
            case "dict/greetings":
                return ok(dictionary("greetings"));
            case "location":
                return ok(findLocations(in.optString("type"), in.optString("q").toLowerCase()));
            case "location/step":
                return ok(locationStep(in.optString("type"), in.optInt("country_id"), in.optInt("region_id")));
            default:
        }
        Account me = session(ex);
        if (me == null) return err(7, "Sign in first");
        if (me.deleted) return err(15, "The account is deleted");
        if (me.blocked) return err(11, "The account is blocked");
        switch (route) {
            case "user":
                return ok(me(me, in.optInt("counters") == 1));
            case "user/delete":
                me.deleted = true;
                me.deviceId = null;
                meetings.removeIf(m -> m.optLong("user_id") == me.uid);
                return ok(null);
            case "user/profile":
                return updateProfile(me, in);
            case "user/search":
                for (String key : keys(in)) {
                    if (!key.equals("conf_id")) me.profile.getJSONObject("user_search").put(key, in.get(key));
                }
                return ok(me(me, false));
            case "user/notifications":
                me.notifications.put("push_notify", in.optInt("push_notify")).put("push_sound", in.optInt("push_sound"));
                return ok(null);
            case "user/location":
                me.profile.put("geo", new JSONObject().put("lat", in.optDouble("lat")).put("lng", in.optDouble("lng")));
                return ok(me(me, false));
            case "user/other": {
                Account other = accounts.get(in.optLong("uid"));
                return other == null ? err(3, "No such user") : ok(userJson(other, me));
            }
            case "photo/add":
            case "video/add":
                return upload(me, route.startsWith("video"), type, body);
            case "meetings":
                return loadMeetings(me, in);
            case "meetings/user": {
                JSONArray list = new JSONArray();
                for (JSONObject m : meetings) {
                    if (m.optLong("user_id") == in.optLong("uid")) list.put(m);
                }
                return ok(new JSONObject().put("spotlight", list));
            }
            case "meetings/save": {
                boolean isNew = in.optString("id").isEmpty() || in.optString("id").equals("0");
                if (isNew && myMeeting(me, null) != null) return err(25, "One meeting is free: the next needs a payment");
                if (!isNew && myMeeting(me, in.optString("id")) == null) return err(3, "No such meeting");
                return ok(new JSONObject().put("meeting", saveMeeting(me, in)));
            }
            case "meetings/delete": {
                JSONObject m = myMeeting(me, in.optString("id"));
                if (m == null) return err(3, "No such meeting");
                meetings.remove(m);
                return ok(null);
            }
            case "likes/set":
                return setLike(me, in);
            case "likes":
                return loadLikes(me, in);
            case "dating": {
                JSONArray list = new JSONArray();
                for (Account a : accounts.values()) {
                    if (list.length() < 10 && !me.liked.contains(a.uid) && !me.passed.contains(a.uid)
                            && !a.photos.isEmpty() && matches(me, a)) {
                        list.put(userJson(a, me));
                    }
                }
                return ok(list);
            }
            case "contacts":
                return loadContacts(me, in);
            case "contacts/create": {
                Account other = accounts.get(in.optLong("uid"));
                JSONObject refusal = refusal(me, other);
                if (refusal != null) return refusal;
                me.contacts.put(other.uid, System.currentTimeMillis());
                return ok(new JSONObject().put("user", userJson(other, me)));
            }
            case "contacts/favorite":
                toggle(me.favourites, in.optLong("uid"), in.optInt("favorite") == 1);
                return ok(null);
            case "contacts/block":
                toggle(me.blocks, in.optLong("uid"), in.optInt("block") == 1);
                return ok(null);
            case "abuse":
                abuses.add(new JSONObject().put("from", me.uid).put("uid", in.optLong("uid")).put("time", System.currentTimeMillis()));
                return ok(null);
            case "messages":
                return loadMessages(me, in);
            case "messages/send": {
                Account other = accounts.get(in.optLong("uid"));
                JSONObject refusal = refusal(me, other);
                if (refusal != null) return refusal;
                Message m = addMessage(me, other, in.optString("message"));
                if (other.autoReply != null) {
                    timer.schedule(() -> autoReply(other, me), 2, TimeUnit.SECONDS);
                }
                return ok(new JSONObject().put("message", messageJson(m, me)));
            }
            case "messages/read":
                markRead(me, in.optLong("uid"));
                return ok(null);
            case "events":
                return poll(me, in.optInt("first") == 1);
            case "payments/confirm":
                payments.add(new JSONObject().put("uid", me.uid).put("kind", "play").put("purchase", in.opt("purchase")));
                return err(24, "The payment is recorded and could not be verified");
            case "payments/phone":
                payments.add(new JSONObject().put("uid", me.uid).put("kind", "phone").put("phone", in.optString("phone"))
                        .put("item_id", in.optString("item_id")));
                return ok(new JSONObject().put("request_id", payments.size()));
            case "payments/subscription": {
                JSONObject status = new JSONObject();
                for (JSONObject p : payments) {
                    if (p.optLong("uid") == me.uid && p.optString("kind").equals("play")) {
                        status.put("googleplay", new JSONObject().put("paymentState", 0).put("expiryTimeMillis", 0));
                    }
                }
                return ok(new JSONObject().put("vip_subscription", status));
            }
            default:
                return err(3, "Unknown path " + route);
        }
    }

    // ---------- accounts and profiles ----------

    private Account newAccount() throws JSONException {
        Account a = new Account();
        a.uid = nextUid++;
        a.profile.put("name", "").put("gender", "U").put("height", 0).put("car", 1)
                .put("user_search", new JSONObject().put("gender", "").put("age_from", 18).put("age_to", 45)
                        .put("height_from", 139).put("height_to", 219).put("car", 1).put("place", 1).put("wants", 0));
        accounts.put(a.uid, a);
        return a;
    }

    /** My own user: {"user": {...}} and, when asked, the visit counters. */
    private JSONObject me(Account a, boolean counters) throws JSONException {
        JSONObject data = new JSONObject().put("user", userJson(a, null));
        if (counters) {
            LocalDate today = LocalDate.now();
            a.streak = today.minusDays(1).equals(a.lastVisit) ? a.streak + 1 : (today.equals(a.lastVisit) ? a.streak : 1);
            a.lastVisit = today;
            data.put("counters", new JSONObject().put("consistent_auth_counter", a.streak)
                    .put("consistent_credits_reward_available", false));
        }
        return data;
    }

    /** A user as the viewer sees them (viewer null: the user themselves). */
    private JSONObject userJson(Account a, Account viewer) throws JSONException {
        JSONObject u = new JSONObject(a.profile.toString());
        int age = 0;
        try {
            age = Period.between(LocalDate.parse(u.optString("birth")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            // no birthday yet
        }
        u.put("uid", a.uid).put("age", age)
                .put("online", a.online).put("is_vip", false).put("is_deleted", a.deleted).put("credits", 0);
        JSONArray photos = new JSONArray();
        for (JSONObject p : a.photos) {
            photos.put(new JSONObject().put("id", p.getLong("id")).put("url", filesBase + p.getString("name")));
        }
        u.put("photos", photos).put("avatar", a.photos.isEmpty() ? "" : filesBase + a.photos.get(0).getString("name"));
        if (viewer != null) {
            int unread = 0;
            Message last = null;
            for (Message m : messages) {
                if ((m.from == a.uid && m.to == viewer.uid) || (m.from == viewer.uid && m.to == a.uid)) last = m;
                if (m.from == a.uid && m.to == viewer.uid && !m.read) unread++;
            }
            u.put("voted", viewer.liked.contains(a.uid) ? "like" : "false").put("is_blocked", viewer.blocks.contains(a.uid))
                    .put("is_favourite", viewer.favourites.contains(a.uid)).put("newmessage", unread);
            if (last != null) u.put("last_message", messageJson(last, viewer).toString());
        }
        return u;
    }

    private JSONObject updateProfile(Account me, JSONObject in) throws JSONException {
        JSONObject p = me.profile;
        if (in.has("name")) p.put("name", in.getString("name"));
        if (in.has("hheight")) p.put("height", 137 + in.getInt("hheight"));
        if (in.has("car")) p.put("car", in.getInt("car"));
        if (in.has("covid19_vaccinated")) p.put("covid19_vaccinated", in.getInt("covid19_vaccinated"));
        if (in.has("gender")) {
            p.put("gender", in.getString("gender"));
            JSONObject search = p.getJSONObject("user_search");
            if (search.optString("gender").isEmpty()) search.put("gender", "M".equals(in.getString("gender")) ? "F" : "M");
        }
        JSONObject birth = in.optJSONObject("birth");
        if (birth != null && birth.has("year")) {
            p.put("birth", String.format("%04d-%02d-%02d", birth.getInt("year"), birth.getInt("month"), birth.getInt("day")));
        }
        JSONObject location = in.optJSONObject("location");
        if (location != null && location.optInt("city_id") != 0) setCity(me, location.getInt("city_id"));
        JSONObject geo = in.optJSONObject("geo");
        if (geo != null) {
            if (geo.has("lat")) p.put("geo", new JSONObject().put("lat", geo.getDouble("lat")).put("lng", geo.getDouble("lng")));
            JSONArray found = findLocations("city", geo.optString("city_name").toLowerCase());
            if (!geo.optString("city_name").isEmpty() && found.length() > 0) {
                setCity(me, found.getJSONObject(0).getJSONObject("city").getInt("id"));
            }
        }
        JSONObject answer = ok(me(me, false));
        // a user with no known city is asked to choose one
        if (p.optInt("city_id") == 0 && (geo != null || in.has("location"))) {
            answer.put("actions", new JSONObject().put("select_geo", 1));
        }
        return answer;
    }

    private JSONObject upload(Account me, boolean video, String type, byte[] body) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(body,
                "filename=".getBytes(StandardCharsets.ISO_8859_1), 0)) + 4;
        byte[] file = Arrays.copyOfRange(body, start, indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), start));
        String name = "u" + (nextId++) + (video ? ".mp4" : (file.length > 1 && file[1] == 'P' ? ".png" : ".jpg"));
        files.put(name, file);
        if (video) {
            JSONObject v = new JSONObject().put("id", nextId++).put("url", filesBase + name)
                    .put("preview_url", filesBase + "video_preview.png");
            return ok(new JSONObject().put("video", v).put("user", userJson(me, null)));
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        if (image == null ? file.length < 1000 : image.getWidth() < 200 || image.getHeight() < 200) {
            files.remove(name);
            return err(21, "The image is too small: 200x200 at least");
        }
        JSONObject photo = new JSONObject().put("id", nextId++).put("name", name);
        me.photos.add(photo);
        return ok(new JSONObject().put("photo", new JSONObject().put("id", photo.get("id")).put("url", filesBase + name))
                .put("user", userJson(me, null)));
    }

    // ---------- meetings and likes ----------

    private JSONObject myMeeting(Account me, String id) {
        for (JSONObject m : meetings) {
            if (m.optLong("user_id") == me.uid && (id == null || id.equals(m.optString("id")))) return m;
        }
        return null;
    }

    /** Creates or updates a meeting; the author's search also holds its description and place. */
    private JSONObject saveMeeting(Account a, JSONObject in) throws JSONException {
        JSONObject m = myMeeting(a, in.optString("id"));
        if (m == null) {
            m = new JSONObject().put("id", "m" + nextId++).put("user_id", a.uid);
            meetings.add(0, m);
        }
        JSONObject geo = a.profile.optJSONObject("geo");
        double lat = in.optDouble("lat", 0), lng = in.optDouble("lng", 0);
        if (lat == 0 && lng == 0 && geo != null) {
            lat = geo.getDouble("lat");
            lng = geo.getDouble("lng");
        }
        m.put("gender", in.optString("gender", in.optString("sex"))).put("age_from", in.optInt("age_from"))
                .put("age_to", in.optInt("age_to")).put("description", in.optString("description")).put("lat", lat).put("lng", lng);
        a.profile.getJSONObject("user_search").put("description", m.get("description")).put("lat", lat).put("lng", lng);
        return m;
    }

    /** Is a who the searcher looks for (gender, ages, height, car), and not blocked either way? */
    private boolean matches(Account me, Account a) throws JSONException {
        JSONObject s = me.profile.getJSONObject("user_search"), p = a.profile;
        int age = userJson(a, null).getInt("age");
        return a != me && !a.deleted && !a.blocked && !me.blocks.contains(a.uid) && !a.blocks.contains(me.uid)
                && (s.optString("gender").isEmpty() || s.optString("gender").equals(p.optString("gender")))
                && age >= s.optInt("age_from", 18) && age <= s.optInt("age_to", 99)
                && (p.optInt("height") == 0 || (p.optInt("height") >= s.optInt("height_from", 0)
                && p.optInt("height") <= s.optInt("height_to", 300)))
                && (s.optInt("car") != 3 || p.optInt("car") == 3);
    }

    private JSONObject loadMeetings(Account me, JSONObject in) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : meetings) {
            Account owner = accounts.get(m.getLong("user_id"));
            if (in.optInt("type") == 1 ? owner == me
                    : matches(me, owner) && (in.optInt("online") == 0 || owner.online)) found.add(m);
        }
        JSONObject geo = me.profile.optJSONObject("geo");
        if (geo != null && in.optInt("type") == 0) {
            final double lat = geo.getDouble("lat"), lng = geo.getDouble("lng");
            Collections.sort(found, (a, b) -> Double.compare(
                    Math.hypot(a.optDouble("lat") - lat, a.optDouble("lng") - lng), Math.hypot(b.optDouble("lat") - lat, b.optDouble("lng") - lng)));
        }
        JSONArray page = new JSONArray();
        for (int i = in.optInt("offset"); i < found.size() && page.length() < in.optInt("limit", 10); i++) {
            JSONObject m = new JSONObject(found.get(i).toString());
            if (in.optInt("type") == 0) {
                Account owner = accounts.get(m.getLong("user_id"));
                m.put("info", userJson(owner, me)).put("user_search", owner.profile.getJSONObject("user_search"));
            }
            page.put(m);
        }
        return ok(new JSONObject().put("_n", page.length()).put("spotlight", page));
    }

    private JSONObject setLike(Account me, JSONObject in) throws JSONException {
        Account other = accounts.get(in.optLong("uid"));
        if (other == null) return err(3, "No such user");
        if (in.optInt("like") != 1) {
            me.liked.remove(other.uid);
            me.passed.add(other.uid);
            return ok(null);
        }
        if (me.photos.isEmpty()) return err(26, "Add a profile photo to like");
        me.passed.remove(other.uid);
        if (me.liked.add(other.uid)) {
            other.newLikes++;
            pushCounters(other);
            if (other.likesBack && other.liked.add(me.uid)) {
                me.newLikes++;
                pushCounters(me);
            }
        }
        return ok(new JSONObject().put("mutual", other.liked.contains(me.uid)));
    }

    /** type 0: the people I liked, 1: mutual likes; newest first. */
    private JSONObject loadLikes(Account me, JSONObject in) throws JSONException {
        List<Long> uids = new ArrayList<>(me.liked);
        Collections.reverse(uids);
        JSONArray page = new JSONArray();
        int n = 0, offset = in.optInt("offset"), limit = in.optInt("limit", 20);
        for (long uid : uids) {
            Account a = accounts.get(uid);
            if (a == null || a.deleted || (in.optInt("type") == 1 && !a.liked.contains(me.uid))) continue;
            if (n++ >= offset && page.length() < limit) page.put(userJson(a, me));
        }
        if (in.optInt("type") == 1) me.newLikes = 0;
        return ok(new JSONObject().put("users", page).put("has_more", n > offset + limit));
    }

    // ---------- contacts and messages ----------

    private JSONObject refusal(Account me, Account other) {
        if (other == null) return err(3, "No such user");
        if (other.deleted) return err(17, "The user is deleted");
        if (other.blocked || me.blocks.contains(other.uid) || other.blocks.contains(me.uid)) return err(16, "The user is blocked");
        return null;
    }

    private JSONObject loadContacts(Account me, JSONObject in) throws JSONException {
        List<Long> uids = new ArrayList<>();
        for (long uid : me.contacts.keySet()) {
            if (!me.blocks.contains(uid)) uids.add(uid);
        }
        Collections.sort(uids, (a, b) -> Long.compare(me.contacts.get(b), me.contacts.get(a)));
        JSONArray page = new JSONArray();
        for (int i = in.optInt("offset"); i < uids.size() && page.length() < in.optInt("limit", 10); i++) {
            page.put(userJson(accounts.get(uids.get(i)), me));
        }
        return ok(page);
    }

    private Message addMessage(Account from, Account to, String text) throws JSONException {
        Message m = new Message();
        m.id = nextId++;
        m.from = from.uid;
        m.to = to.uid;
        m.text = text;
        m.created = System.currentTimeMillis();
        messages.add(m);
        from.contacts.put(to.uid, m.created);
        to.contacts.put(from.uid, m.created);
        push(to, new JSONObject().put("type", "message").put("uid", from.uid).put("user", userJson(from, to))
                .put("message", messageJson(m, to)));
        pushCounters(to);
        return m;
    }

    private static JSONObject messageJson(Message m, Account viewer) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("id", m.id).put("type", m.to == viewer.uid ? "in" : "out").put("message", m.text)
                .put("created", format.format(new Date(m.created))).put("is_read", m.read);
    }

    /** Newest first, paged with offset / limit. */
    private JSONObject loadMessages(Account me, JSONObject in) throws JSONException {
        long uid = in.optLong("uid");
        JSONArray page = new JSONArray();
        int n = 0, offset = in.optInt("offset"), limit = in.optInt("limit", 20);
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (((m.from == uid && m.to == me.uid) || (m.from == me.uid && m.to == uid)) && n++ >= offset && page.length() < limit) {
                page.put(messageJson(m, me));
            }
        }
        return ok(new JSONObject().put("messages", page));
    }

    /** Marks the messages from uid to me read; the sender hears of it. */
    private void markRead(Account me, long uid) throws JSONException {
        long newest = 0;
        for (Message m : messages) {
            if (m.from == uid && m.to == me.uid && !m.read) {
                m.read = true;
                newest = m.created;
            }
        }
        Account sender = accounts.get(uid);
        if (newest != 0 && sender != null) {
            push(sender, new JSONObject().put("type", "read").put("uid", me.uid).put("time", newest));
            pushCounters(me);
        }
    }

    private synchronized void autoReply(Account from, Account to) {
        try {
            markRead(from, to.uid);
            addMessage(from, to, from.autoReply);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---------- events (long polling) ----------

    private synchronized void push(Account a, JSONObject event) {
        a.events.add(event);
        if (a.events.size() > 100) a.events.remove(0);
        notifyAll();
    }

    private void pushCounters(Account a) throws JSONException {
        int unread = 0;
        for (Message m : messages) {
            if (m.to == a.uid && !m.read) unread++;
        }
        push(a, new JSONObject().put("type", "counters").put("messages", unread).put("likes", a.newLikes));
    }

    /** Holds the request until an event comes or POLL_MS pass; the first poll also gets the counters. */
    private JSONObject poll(Account me, boolean first) throws Exception {
        if (first) pushCounters(me);
        long end = System.currentTimeMillis() + POLL_MS;
        while (me.events.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        JSONObject answer = err(0, "").put("events", new JSONArray(me.events));
        me.events.clear();
        return answer;
    }

    // ---------- locations and dictionaries ----------

    private void setCity(Account a, int cityId) throws JSONException {
        JSONArray countries = seed.getJSONArray("catalogue");
        for (int c = 0; c < countries.length(); c++) {
            JSONArray regions = countries.getJSONObject(c).getJSONArray("regions");
            for (int r = 0; r < regions.length(); r++) {
                JSONArray cities = regions.getJSONObject(r).getJSONArray("cities");
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject city = cities.getJSONObject(i);
                    if (city.getInt("id") != cityId) continue;
                    a.profile.put("city_id", cityId).put("city_name", city.getString("name"))
                            .put("region_id", regions.getJSONObject(r).getInt("id"))
                            .put("country_id", countries.getJSONObject(c).getInt("id"))
                            .put("country_name", countries.getJSONObject(c).getString("name"));
                    if (!a.profile.has("geo")) {
                        a.profile.put("geo", new JSONObject().put("lat", city.getDouble("lat")).put("lng", city.getDouble("lng")));
                    }
                }
            }
        }
    }

    private static JSONObject place(JSONObject o) throws JSONException {
        return new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name"));
    }

    /** The places of a level (country, region, city) whose name starts with prefix, each with its parents. */
    private JSONArray findLocations(String type, String prefix) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray countries = seed.getJSONArray("catalogue");
        for (int c = 0; c < countries.length(); c++) {
            JSONObject country = countries.getJSONObject(c);
            if (type.equals("country") && country.getString("name").toLowerCase().startsWith(prefix)) {
                found.put(new JSONObject().put("country", place(country)));
            }
            JSONArray regions = country.getJSONArray("regions");
            for (int r = 0; r < regions.length(); r++) {
                JSONObject region = regions.getJSONObject(r);
                if (type.equals("region") && region.getString("name").toLowerCase().startsWith(prefix)) {
                    found.put(new JSONObject().put("country", place(country)).put("region", place(region)));
                }
                JSONArray cities = region.getJSONArray("cities");
                for (int i = 0; i < cities.length(); i++) {
                    if (type.equals("city") && cities.getJSONObject(i).getString("name").toLowerCase().startsWith(prefix)) {
                        found.put(new JSONObject().put("country", place(country)).put("region", place(region))
                                .put("city", place(cities.getJSONObject(i))));
                    }
                }
            }
        }
        return found;
    }

    /** The countries, the regions of a country or the cities of a region, each {id, name}. */
    private JSONArray locationStep(String type, int countryId, int regionId) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray countries = seed.getJSONArray("catalogue");
        for (int c = 0; c < countries.length(); c++) {
            JSONObject country = countries.getJSONObject(c);
            if (type.equals("country")) found.put(place(country));
            JSONArray regions = country.getJSONArray("regions");
            for (int r = 0; r < regions.length() && country.getInt("id") == countryId; r++) {
                JSONObject region = regions.getJSONObject(r);
                if (type.equals("region")) found.put(place(region));
                JSONArray cities = region.getJSONArray("cities");
                for (int i = 0; i < cities.length() && type.equals("city") && region.getInt("id") == regionId; i++) {
                    found.put(place(cities.getJSONObject(i)));
                }
            }
        }
        return found;
    }

    /** A dictionary of seed.json, its "{files}" made into this server's file URLs. */
    private Object dictionary(String name) throws JSONException {
        String text = seed.getJSONObject("dictionaries").get(name).toString().replace("{files}", filesBase);
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    // ---------- small helpers ----------

    private static void toggle(Set<Long> set, long uid, boolean on) {
        if (on) set.add(uid);
        else set.remove(uid);
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    /** A file of the seed data: from the classpath (tests) or from stubs/server/data. */
    private static InputStream data(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        return in != null ? in : new FileInputStream(new File(DATA_DIR, name));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static ThreadFactory daemons() {
        return r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        };
    }
}
