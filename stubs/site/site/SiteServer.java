// Stand-in for the app's web site, which can't be had here: one small HTTPS server on
// 127.0.0.1:443 answering all four host names the app uses, with the API the app calls. Its state
// lives in memory and starts with the helpdesk user only. The JVM settings in pom.xml point the
// host names at this machine and trust its key store (made by keytool during the build).
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {
    public static class User {
        public int uid;
        public String name, fullName, email, password, location, gender, sid, fbId, fcmToken;
        public Double latitude, longitude;
        public final List<Integer> following = new ArrayList<>();
    }

    public static class Update {
        public int id, uid;
        public String message;
        public final List<String> files = new ArrayList<>();
        public final List<JSONObject> comments = new ArrayList<>();
    }

    static class Message {
        int id, from, to;
        long created;
        String text;
    }

    public static final Map<Integer, User> users = new HashMap<>();
    public static final List<Update> updates = new ArrayList<>();
    static final List<Message> messages = new ArrayList<>();
    static final Map<Integer, JSONArray> notifications = new HashMap<>();
    public static final Map<String, byte[]> images = new HashMap<>();
    private static int nextId = 1;
    private static HttpsServer server;

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Site stand-in on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "site");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", SiteServer::handle);
        server.start();
        newUser("Help Desk", "helpdesk", "help@datingsite.example", "").location = "Lagos, Nigeria";
    }

    /** Creates an account as post/login.php's register action does. */
    public static synchronized User newUser(String fullName, String name, String email, String password) {
        User user = new User();
        user.uid = nextId++;
        user.fullName = fullName;
        user.name = name;
        user.email = email;
        user.password = password;
        user.gender = "Female";
        user.location = "null";
        users.put(user.uid, user);
        return user;
    }

    public static synchronized User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json";
        try {
            synchronized (SiteServer.class) {
                Object answer = answer(ex);
                if (answer instanceof byte[]) {
                    body = (byte[]) answer;
                    type = "image/jpeg";
                } else body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = ("{\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private static User signedIn(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        Map<String, String> values = new HashMap<>();
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) values.put(kv[0], kv[1]);
        }
        try {
            User user = users.get(Integer.parseInt(values.get("uid")));
            if (user != null && user.sid != null && user.sid.equals(values.get("sid"))) {
                String token = ex.getRequestHeaders().getFirst("Fcm-Token");
                if (token != null) user.fcmToken = token;
                return user;
            }
        } catch (NumberFormatException e) {
            // no uid: not signed in
        }
        return null;
    }

    /** Reads the "data" field of a form body as PHP would, then parses it as JSON. */
    private static JSONObject postData(HttpExchange ex) throws IOException, JSONException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (field.startsWith("data=")) return new JSONObject(formDecode(field.substring(5)));
        }
        return new JSONObject();
    }

    private static String formDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '+') out.write(' ');
            else if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
                    && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else out.write(in[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> values = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String part : q.split("&")) {
            String[] kv = part.split("=", 2);
            values.put(kv[0], kv.length == 2 ? formDecode(kv[1]) : "");
        }
        return values;
    }

    private static Object answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        User me = signedIn(ex);
        if (path.startsWith("/post/")) {
            JSONObject data = "POST".equals(ex.getRequestMethod()) ? postData(ex) : new JSONObject();
            return post(path.substring(6), data, me);
        }
        Map<String, String> q = query(ex);
        switch (path) {
            case "/":
                JSONArray list = new JSONArray();
                for (int i = updates.size() - 1; i >= 0; i--) list.put(summary(updates.get(i)));
                return new JSONObject().put("updates", list);
            case "/notifications.php":
                if (me == null) return new JSONObject().put("message", "Sign in to see notifications");
                return notifications.getOrDefault(me.uid, new JSONArray());
            case "/favorites.php":
            case "/menu/suggestions":
            case "/search.php":
                JSONArray found = new JSONArray();
                String term = q.getOrDefault("q", "").toLowerCase();
                for (User u : users.values()) {
                    boolean follows = me != null && me.following.contains(u.uid);
                    boolean match = path.equals("/favorites.php") ? follows
                            : path.equals("/search.php") ? (u.name + " " + u.fullName).toLowerCase().contains(term)
                            : !follows && (me == null || u.uid != me.uid);
                    if (match) found.put(new JSONObject().put("uid", u.uid).put("uname", u.name).put("location", u.location));
                }
                return found;
            case "/im.php":
                return picture(Integer.parseInt(q.get("uid")), Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")));
        }
        if (path.startsWith("/files/images/")) return images.get(path.substring(14));
        if (path.startsWith("/status/")) {
            Update update = findUpdate(Integer.parseInt(path.substring(8)));
            if (update == null) return new JSONObject().put("message", "No such update");
            JSONObject json = summary(update).put("comments", new JSONArray(update.comments));
            if (!update.files.isEmpty()) {
                JSONArray files = new JSONArray();
                for (String f : update.files) files.put(new JSONObject().put("url", f));
                json.put("files", files);
            } else json.remove("files");
            return json;
        }
        User user = byName(path.substring(1));
        if (user == null) return new JSONObject().put("message", "No such user");
        return profile(user, me);
    }

    private static JSONObject profile(User user, User me) throws JSONException {
        JSONArray gallery = new JSONArray(), list = new JSONArray();
        for (int i = updates.size() - 1; i >= 0; i--) {
            Update u = updates.get(i);
            if (u.uid != user.uid) continue;
            list.put(summary(u));
            for (String f : u.files) gallery.put(new JSONObject().put("post_id", u.id).put("url", f));
        }
        JSONArray conversation = me == null ? new JSONArray() : conversation(me.uid, user.uid);
        return new JSONObject()
                .put("profile", new JSONObject().put("uid", user.uid).put("name", user.name)
                        .put("gender", user.gender).put("location", user.location))
                .put("gallery", gallery.length() == 0 ? JSONObject.NULL : gallery)
                .put("updates", list)
                .put("messages", conversation.length() == 0 ? JSONObject.NULL : conversation);
    }

    private static JSONArray conversation(int viewer, int other) throws JSONException {
        JSONArray list = new JSONArray();
        for (Message m : messages) {
            if ((m.from == viewer && m.to == other) || (m.from == other && m.to == viewer))
                list.put(new JSONObject().put("id", m.id).put("isFrom", m.from == viewer ? 1 : 0)
                        .put("created", m.created).put("message", m.text));
        }
        return list;
    }

    private static JSONObject summary(Update u) throws JSONException {
        return new JSONObject().put("id", u.id).put("uid", u.uid).put("uname", users.get(u.uid).name)
                .put("message", u.message).put("files", u.files.size()).put("comments", u.comments.size());
    }

    public static Update findUpdate(int id) {
        for (Update u : updates) if (u.id == id) return u;
        return null;
    }

    public static void notify(int uid, User from, String text, String target) throws JSONException {
        if (uid == from.uid) return;
        notifications.computeIfAbsent(uid, k -> new JSONArray()).put(new JSONObject().put("id", nextId++)
                .put("uid", from.uid).put("uname", from.name).put("message", text).put("target", target));
    }

    private static Object post(String action, JSONObject data, User me) throws Exception {
        switch (action) {
            case "login.php":
                return account(data);
            case "fbLogin.php":
                String fbId = data.getString("id");
                User fbUser = null;
                for (User u : users.values()) if (fbId.equals(u.fbId)) fbUser = u;
                if (fbUser == null) {
                    fbUser = newUser("Facebook user " + fbId, "fb" + fbId, data.optString("email"), UUID.randomUUID().toString());
                    fbUser.fbId = fbId;
                }
                return signIn(fbUser);
        }
        if (me == null) return new JSONObject().put("success", false).put("message", "Sign in first");
        JSONObject ok = new JSONObject().put("success", true);
        switch (action) {
            case "status.php":
                Update update = new Update();
                update.id = nextId++;
                update.uid = me.uid;
                update.message = data.getString("message");
                JSONArray pictures = data.optJSONArray("image");
                for (int i = 0; pictures != null && i < pictures.length(); i++) {
                    String file = update.id + "_" + i + ".jpg";
                    images.put(file, Base64.getMimeDecoder().decode(pictures.getString(i)));
                    update.files.add(file);
                }
                updates.add(update);
                return ok.put("id", update.id);
            case "comment.php":
                Update commented = findUpdate(data.getInt("id"));
                commented.comments.add(new JSONObject().put("id", nextId++).put("uid", me.uid)
                        .put("uname", me.name).put("message", data.getString("message")));
                notify(commented.uid, me, "<b>" + me.name + "</b> commented on your update", "status/" + commented.id);
                return ok;
            case "message.php":
                Message m = new Message();
                m.id = nextId++;
                m.from = me.uid;
                m.to = data.getInt("uid");
                m.text = data.getString("message");
                m.created = System.currentTimeMillis() / 1000;
                messages.add(m);
                notify(m.to, me, "<b>" + me.name + "</b> sent you a message", me.name);
                return new JSONObject().put("messages", conversation(me.uid, m.to));
            case "follow.php":
                int uid = data.getInt("uid");
                if (!me.following.contains(uid)) me.following.add(uid);
                notify(uid, me, "<b>" + me.name + "</b> follows you", me.name);
                return ok;
            case "location.php":
                me.latitude = data.getDouble("latitude");
                me.longitude = data.getDouble("longitude");
                return ok;
            case "my6.php":
                return ok;
        }
        return null;
    }

    private static JSONObject account(JSONObject data) throws JSONException {
        String email = data.optString("email");
        User known = null;
        for (User u : users.values()) if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) known = u;
        switch (data.getString("action")) {
            case "login":
                if (known == null || !known.password.equals(data.optString("password")))
                    return new JSONObject().put("success", false).put("message", "Wrong email or password");
                return signIn(known);
            case "register":
                if (known != null) return new JSONObject().put("message", "This email is already registered");
                String name = data.getString("name").toLowerCase().replaceAll("[^a-z0-9]", "");
                String unique = name;
                for (int n = 2; byName(unique) != null; n++) unique = name + n;
                User user = newUser(data.getString("name"), unique, email, data.getString("password"));
                user.location = data.optString("location");
                user.gender = "1".equals(data.optString("gender")) ? "Male" : "Female";
                return signIn(user).put("success", true);
            case "reset-password":
                return new JSONObject().put("message", known == null ? "No account uses this email"
                        : "A link to reset your password was sent to " + email);
        }
        return new JSONObject().put("message", "Unknown action");
    }

    private static JSONObject signIn(User user) throws JSONException {
        user.sid = UUID.randomUUID().toString();
        return new JSONObject().put("success", true).put("uid", user.uid).put("name", user.name).put("sid", user.sid);
    }

    private static byte[] picture(int uid, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((uid * 0.17f) % 1f, 0.5f, 0.8f);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
