// Stand-in for the app's backend (every https host the app names, one server behind all): a
// working replacement on com.sun.net.httpserver that keeps its records in memory.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.server.Store.Comment;
import standin.server.Store.Edge;
import standin.server.Store.Flight;
import standin.server.Store.Group;
import standin.server.Store.Loc;
import standin.server.Store.Msg;
import standin.server.Store.Reading;
import standin.server.Store.Site;
import standin.server.Store.Station;
import standin.server.Store.User;

/**
 * Each request runs through exchange. parse splits the raw path into segments and gathers query,
 * form or multipart fields into params and uploaded files. route then picks a group of handlers by
 * the first segment and a handler by the second, all under a lock on the server, so handlers use
 * the in-memory Store one at a time. A handler returns a Resp built by json, text or html, or
 * throws Fail for an error status; exchange turns any other runtime error into 400 with the
 * exception text. Most handlers identify the caller by a "{uid}__{mtoken}" value checked by auth.
 */
public final class StandInServer {

    /**
     * Stays set after a BindException, so later calls in this class loader do nothing.
     */
    private static StandInServer running;

    private final Store db = new Store();
    private final SecureRandom random = new SecureRandom();
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        startOnce(false);
        System.out.println("stand-in server listening on 127.0.0.1:443");
    }

    /**
     * Starts the server once per JVM. Under Robolectric each sandbox has its own class loader, so
     * the start is handed to this class as loaded by the system class loader; if port 443 is
     * already bound the server is taken to be up.
     */
    public static void ensureStarted() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StandInServer.class.getClassLoader() != system) {
            try {
                Class.forName(StandInServer.class.getName(), true, system).getMethod("ensureStarted").invoke(null);
                return;
            } catch (ReflectiveOperationException e) {
                // not on the system class path: start from this class loader
            }
        }
        startOnce(true);
    }

    /** daemon: the server's threads don't keep the JVM alive (they take it from the starting thread). */
    private static void startOnce(boolean daemon) {
        synchronized (StandInServer.class) {
            if (running != null) return;
            try {
                running = new StandInServer();
                running.start(daemon);
            } catch (BindException e) {
                // another copy already listens
            } catch (Exception e) {
                running = null;
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    private void start(boolean daemon) throws Exception {
        // Without the trust store properties, the file and password named here are used; the same
        // PKCS12 store also supplies the server's key.
        String store = System.getProperty("javax.net.ssl.trustStore", "stubs/server/server.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::exchange);
        Thread starter = new Thread(server::start);
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
    }

    // ------------------------------------------------------------------------------------------
    // plumbing

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static final class Part {
        String name, filename, type;
        byte[] data;
    }

    private static final class Req {
        String method;
        List<String> segs = new ArrayList<>();
        Map<String, List<String>> params = new LinkedHashMap<>();
        List<Part> files = new ArrayList<>();

        String seg(int i) {
            if (i >= segs.size()) throw new Fail(404, "no such path");
            return segs.get(i);
        }

        String p(String name) {
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null ? def : v;
        }

        List<String> all(String name) {
            return params.getOrDefault(name, new ArrayList<>());
        }
    }

    private static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Resp json(Object o) {
        return new Resp(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Resp text(String s) {
        return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Resp html(String s) {
        return new Resp(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + s + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req req = parse(ex);
            synchronized (this) {
                r = route(req);
            }
        } catch (Fail f) {
            r = new Resp(f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            r = new Resp(400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked one.
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private static String decode(String s) {
        // A plus stays a plus, unlike in form decoding: "a+b%20c" gives "a+b c".
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * Repeated keys keep all their values in order, and a key without = gets an empty value:
     * "a=1&a=2&b" gives a=[1, 2], b=[""].
     */
    private static void form(Map<String, List<String>> into, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        // Segments stay URL-encoded and empty ones are dropped, so "/a//b/" gives [a, b]; handlers
        // decode where they need the text.
        for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) req.segs.add(s);
        form(req.params, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        // Query fields are added first, so p() returns the query value when the body repeats a
        // key.
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            multipart(req, body, ct);
        } else if (body.length > 0) {
            form(req.params, new String(body, StandardCharsets.UTF_8).trim());
        }
        return req;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void multipart(Req req, byte[] body, String ct) {
        // Takes the value after boundary=, quoted or not: "multipart/form-data; boundary=xyz"
        // gives xyz.
        String boundary = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // A delimiter followed by "--" closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int head = indexOf(body, crlf2, start);
            if (head < 0) break;
            // Part data ends before the CRLF ahead of the next delimiter; pos = next + 2 then
            // points at that delimiter's dashes.
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), head + 4);
            if (next < 0) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, head + 4, next);
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    // Requiring ; or a space before name keeps filename= from being read as the
                    // name.
                    part.name = h.replaceAll("(?i).*[; ]name=\"([^\"]*)\".*", "$1");
                    if (lower.contains("filename=")) part.filename = h.replaceAll("(?i).*filename=\"([^\"]*)\".*", "$1");
                } else if (lower.startsWith("content-type:")) {
                    part.type = h.substring(13).trim();
                }
            }
            // Any filename, even an empty one, makes the part a file; every other part becomes a
            // text param.
            if (part.filename != null) req.files.add(part);
            else req.params.computeIfAbsent(part.name, x -> new ArrayList<>()).add(new String(part.data, StandardCharsets.UTF_8));
            pos = next + 2;
        }
    }

    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Arguments alternate key and value; insertion order is kept, so JSON fields come out in
     * argument order.
     */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        // Rounds half up on the scaled value: round(12.345, 1) scales to 123.45, rounds to 123 and
        // gives 12.3.
        return Math.round(v * f) / f;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String digest(String alg, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(alg).digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    /**
     * Any bad number is answered with 404, the same as a path that does not exist.
     */
    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(404, "not a number: " + s);
        }
    }

    private static double dbl(String s, double def) {
        try {
            return s == null || s.isEmpty() ? def : Double.parseDouble(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** "{uid}__{mtoken}" -> the user, or 403. */
    private User auth(String userId) {
        User u = findAuth(userId);
        if (u == null) throw new Fail(403, "unknown user");
        return u;
    }

    /**
     * Splits at the first "__": "7__ab" gives user 7 only when that user's mtoken is "ab";
     * anything malformed gives null.
     */
    private User findAuth(String userId) {
        if (userId == null) return null;
        int i = userId.indexOf("__");
        if (i < 0) return null;
        try {
            User u = db.users.get(Integer.parseInt(userId.substring(0, i)));
            return u != null && u.mtoken.equals(userId.substring(i + 2)) ? u : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User user(String uid) {
        User u = db.users.get(num(uid));
        if (u == null) throw new Fail(404, "unknown user " + uid);
        return u;
    }

    // ------------------------------------------------------------------------------------------
    // routes

    private Resp route(Req r) {
        // Missing segments read as empty strings, so the cases that need one end in 404.
        String a = r.segs.isEmpty() ? "" : r.segs.get(0), b = r.segs.size() > 1 ? r.segs.get(1) : "";
        switch (a) {
            case "mobile":
                return mobile(r, b);
            case "flight":
                return flight(r, b);
            case "hikeandfly":
                return flightView(r, true);
            case "ajax":
                return like(r, b);
            case "chat":
                return chat(r, b);
            case "images":
                return chatPic(r);
            case "image":
                return avatar(r, b);
            case "profile":
                return profileEdit(r);
            case "upload":
                return profilePic(r);
            case "api":
                return api(r, b);
            case "sites":
                return explore(r);
            case "code":
                return stationPage(r);
            case "help":
                return html("<h1>Help</h1>"
                        + "<h2>Map</h2><p>Flying sites, wind stations and live tracks. Tap a site for its page, a station for its wind.</p>"
                        + "<h2>Flights</h2><p>Daily flights, your friends' flights and the latest liked or commented. Tap a flight for its track, graph and comments.</p>"
                        + "<h2>Upload</h2><p>Your IGC and GPX files: upload one or all, with glider, privacy and a note.</p>"
                        + "<h2>Recording</h2><p>Record GPS track writes an IGC file and can share your position as a live track.</p>"
                        + "<h2>Friends</h2><p>Add friends, share your location with them, see theirs on the map or ask for it by text message.</p>"
                        + "<h2>Chat</h2><p>Private and group messages. Choose \"Ask a question\" in the menu to ask us.</p>");
            case "privacy":
                return html("<h1>Privacy</h1><p>This stand-in keeps everything in memory and forgets it when it stops.</p>");
            default:
                throw new Fail(404, "no such path");
        }
    }

    private Resp mobile(Req r, String b) {
        switch (b) {
            case "login":
                return login(r);
            case "fcmtoken":
                auth(r.seg(2)).fcmToken = r.p("token", "");
                return text("success");
            case "logout":
                auth(r.seg(2)).fcmToken = "";
                return text("success");
            case "flights":
                return daily(r);
            case "latestflights":
            case "friendsflights":
            case "latestliked":
            case "latestcommented":
                return latest(r, b);
            case "season":
                return season(r);
            case "area":
                return area(r);
            case "site":
            case "hf":
                return site(r, b.equals("hf"));
            case "addSiteFav":
            case "removeSiteFav":
                return siteFav(r, b.equals("addSiteFav"));
            case "visited":
                return visited(r);
            case "getFavSites":
                return favSites(r);
            case "sharedLocFriends":
                return sharedLocFriends(r);
            case "addFriend":
            case "allowLoc":
            case "denyLoc":
            case "enableNotif":
            case "disableNotif":
            case "removeFriend":
            case "removeMeFromFriendLoc":
                return friendAction(r, b);
            case "friends":
                return json(friendList(auth(r.seg(2))));
            case "setShareAll":
                return shareAll(r);
            case "clearloc":
                auth(r.seg(2)).locs.clear();
                return text("success");
            case "searchPeople":
                return searchPeople(null, r.segs.size() > 2 ? decode(r.seg(2)) : "");
            case "lastLocation2":
                return lastLocation(r);
            case "loc":
                return postLoc(r);
            case "livetrack":
                return livetrack();
            case "profile":
                return profile(r);
            case "gliders":
                return gliders(r);
            case "uploads":
                return json(auth(r.seg(2)).uploads);
            case "md5":
                return md5List(r);
            case "sendcomment":
                return comment(r);
            case "xcgolc":
            case "leonardo":
            case "xcontest":
                return external(r, b);
            case "sendsms":
                auth(r.seg(2)).smsSiteCodes.add(r.segs.size() > 3 ? decode(r.seg(3)) : "");
                return text("success");
            default:
                throw new Fail(404, "no such path");
        }
    }

    // ------------------------------------------------------------------------------------------
    // accounts and profiles

    private Map<String, Object> userJson(User u) {
        // moderator and admin are always "0"; weather becomes 1 once any station exists, and
        // uploaded once the user has a flight.
        return obj("uid", "" + u.uid, "mtoken", u.mtoken, "name", u.name, "email", u.email, "phone", u.phone,
                "ccp", u.ccp, "country", u.country, "gender", u.gender, "moderator", "0",
                "admin", "0", "weather", db.stations.isEmpty() ? 0 : 1,
                "uploaded", flightsOf(u.uid).isEmpty() ? 0 : 1);
    }

    /** POST form idtoken = "standin." + base64url(JSON {"email","name"}). */
    private Resp login(Req r) {
        String tok = r.p("idtoken", "");
        if (!tok.startsWith("standin.")) throw new Fail(401, "bad id token");
        Map<?, ?> claims;
        try {
            claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(tok.substring(8)), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Fail(401, "bad id token");
        }
        // Lower-cased, so e-mails that differ only in case share one account; without a name, the
        // part before @ becomes the name.
        String email = String.valueOf(claims.get("email")).trim().toLowerCase();
        if (claims.get("email") == null || !email.contains("@")) throw new Fail(401, "no e-mail in id token");
        User u = db.usersByEmail.get(email);
        if (u == null) {
            u = new User();
            u.uid = db.nextUid++;
            u.mtoken = token();
            u.email = email;
            u.name = claims.get("name") != null ? claims.get("name").toString() : email.substring(0, email.indexOf('@'));
            u.notifPrefs.put("global_notif", 1);
            u.notifPrefs.put("pref_pm", 1);
            db.users.put(u.uid, u);
            db.usersByEmail.put(email, u);
        }
        return json(userJson(u));
    }

    /** POST form name, country, gender, phone, ccp -> the user JSON. */
    private Resp profileEdit(Req r) {
        User u = auth(r.seg(2));
        if (r.p("name") != null && !r.p("name").trim().isEmpty()) u.name = r.p("name").trim();
        u.country = r.p("country", u.country);
        u.gender = r.p("gender", u.gender);
        u.phone = r.p("phone", u.phone);
        u.ccp = r.p("ccp", u.ccp);
        return text(Json.write(userJson(u)));
    }

    private Resp profilePic(Req r) {
        User u = auth(r.seg(2));
        Part p = picPart(r);
        u.pic = p.data;
        u.picType = p.type != null ? p.type : "image/jpeg";
        return text("success");
    }

    /** the file part "pic" of a multipart POST */
    private static Part picPart(Req r) {
        return r.files.stream().filter(x -> "pic".equals(x.name)).findFirst().orElseThrow(() -> new Fail(400, "no pic"));
    }

    private Resp avatar(Req r, String kind) {
        User u = user(r.seg(2));
        if (u.pic != null) return new Resp(200, u.picType, u.pic);
        // The uid is the colour seed, so a user without a picture always gets the same colour: a
        // 64-pixel disc for circle, otherwise a 160-pixel square.
        return new Resp(200, "image/png", Png.avatar(u.uid, kind.equals("circle") ? 64 : 160, kind.equals("circle")));
    }

    /** seasons, totals and hike totals from the user's flights */
    private Resp profile(Req r) {
        auth(r.seg(3));
        User u = user(r.seg(2));
        // Reverse order puts the newest year first; each array holds km, flight count, hours and
        // best km.
        Map<Integer, double[]> years = new java.util.TreeMap<>(Comparator.reverseOrder());
        double km = 0, hours = 0, hikeKm = 0, hikeHours = 0;
        int hikeAlt = 0;
        List<Flight> fl = flightsOf(u.uid);
        for (Flight f : fl) {
            double[] s = years.computeIfAbsent(year(f), k -> new double[4]);
            s[0] += km(f);
            s[1]++;
            s[2] += duration(f) / 3600.0;
            s[3] = Math.max(s[3], km(f));
            km += km(f);
            hours += duration(f) / 3600.0;
            if (f.track.hike) {
                hikeKm += f.track.hikeKm;
                hikeAlt += f.track.hikeAlt;
                hikeHours += f.track.hikeDuration / 3600.0;
            }
        }
        List<Object> seasons = new ArrayList<>();
        for (Map.Entry<Integer, double[]> e : years.entrySet()) {
            double[] s = e.getValue();
            seasons.add(obj("year", e.getKey(), "km", "" + round(s[0], 1), "c", "" + (int) s[1], "duration", round(s[2], 1), "best", "" + round(s[3], 1)));
        }
        return json(obj("uid", "" + u.uid, "name", u.name, "seasons", seasons,
                "stats", obj("km", "" + round(km, 1), "duration", round(hours, 1), "c", "" + fl.size()),
                "hikestats", obj("hikekm", "" + round(hikeKm, 1), "hikealt", "" + hikeAlt, "hikehours", round(hikeHours, 1))));
    }

    private Resp gliders(Req r) {
        auth(r.seg(3));
        User u = user(r.seg(2));
        Map<String, double[]> by = new LinkedHashMap<>();
        for (Flight f : flightsOf(u.uid)) {
            double[] g = by.computeIfAbsent(f.glider.isEmpty() ? "-" : f.glider, k -> new double[2]);
            g[0] += duration(f) / 3600.0;
            g[1]++;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, double[]> e : by.entrySet()) {
            double[] g = e.getValue();
            out.add(obj("glider", e.getKey(), "duration", "" + round(g[0], 1), "flights", "" + (int) g[1], "avg", "" + round(g[0] / g[1], 1), "h", g[0]));
        }
        // The raw hours in h sort gliders by time flown, most first, and are removed before
        // sending; g[1] is at least 1 for every entry.
        out.sort((x, y) -> Double.compare((Double) y.get("h"), (Double) x.get("h")));
        for (Map<String, Object> m : out) m.remove("h");
        return json(out);
    }

    // ------------------------------------------------------------------------------------------
    // friends and locations

    private Edge edge(int from, int to) {
        return db.edges.get(from + ">" + to);
    }

    private String pairKey(int a, int b) {
        // One key per unordered pair, made on first use and then kept: pairKey(3, 9) and
        // pairKey(9, 3) both use "3-9".
        return db.pairKeys.computeIfAbsent(Math.min(a, b) + "-" + Math.max(a, b), k -> token().substring(0, 8));
    }

    private List<Map<String, Object>> friendList(User me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Edge e : db.edges.values()) {
            if (e.from != me.uid) continue;
            User f = db.users.get(e.to);
            // appver: set for a friend whose app registered a push token (/mobile/fcmtoken)
            out.add(obj("fname", f.name, "friend", "" + f.uid, "appver", f.fcmToken.isEmpty() ? "" : "1", "new_flight_notif", e.notif ? "1" : "0",
                    "loc", e.loc ? "1" : "0", "lockey", pairKey(me.uid, f.uid)));
        }
        return out;
    }

    /** viewer may see owner's locations: own, owner allows the viewer, or both in a group where owner shares. */
    private boolean canSeeLocation(User viewer, User owner) {
        if (viewer.uid == owner.uid) return true;
        Edge e = edge(owner.uid, viewer.uid);
        if (e != null && e.loc) return true;
        for (Group g : db.groups.values()) {
            // A member's value true means that member shares location with the group.
            if (g.members.containsKey(viewer.uid) && Boolean.TRUE.equals(g.members.get(owner.uid))) return true;
        }
        return false;
    }

    private static Loc lastLoc(User u) {
        Loc best = null;
        for (Loc l : u.locs) if (best == null || l.time > best.time) best = l;
        return best;
    }

    private Resp sharedLocFriends(Req r) {
        User me = auth(r.seg(2));
        Loc mine = lastLoc(me);
        List<Object> loc = new ArrayList<>();
        for (User o : db.users.values()) {
            if (o.uid == me.uid || !canSeeLocation(me, o)) continue;
            Map<String, Object> p = obj("name", o.name, "uid", "" + o.uid, "lockey", pairKey(me.uid, o.uid), "phone", o.phone, "distance", "");
            Loc theirs = lastLoc(o);
            if (mine != null && theirs != null) {
                p.put("distance", "" + round(TrackFile.dist(mine.lat, mine.lon, theirs.lat, theirs.lon) / 1000, 1));
                double y = Math.sin(Math.toRadians(theirs.lon - mine.lon)) * Math.cos(Math.toRadians(theirs.lat));
                double x = Math.cos(Math.toRadians(mine.lat)) * Math.sin(Math.toRadians(theirs.lat))
                        - Math.sin(Math.toRadians(mine.lat)) * Math.cos(Math.toRadians(theirs.lat)) * Math.cos(Math.toRadians(theirs.lon - mine.lon));
                // The initial great-circle bearing is folded into 0 to 359, so -90 becomes 270.
                p.put("bearing", "" + (int) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360));
                // Hours since their last point: 90 minutes gives 1.5.
                p.put("age", "" + round((now() - theirs.time) / 3600000.0, 2));
            }
            loc.add(p);
        }
        return json(obj("loc", loc, "friends", friendList(me)));
    }

    private Resp friendAction(Req r, String action) {
        User me = auth(r.seg(2));
        User o = user(r.seg(3));
        Edge e = edge(me.uid, o.uid);
        switch (action) {
            case "addFriend":
                if (e == null && o.uid != me.uid) {
                    e = new Edge();
                    e.from = me.uid;
                    e.to = o.uid;
                    // A new friendship inherits the sender's share-all setting.
                    e.loc = me.shareAll;
                    db.edges.put(me.uid + ">" + o.uid, e);
                }
                break;
            case "removeFriend":
                db.edges.remove(me.uid + ">" + o.uid);
                break;
            case "removeMeFromFriendLoc":
                // stop seeing o's location: o no longer shares with me, directly or in a group
                Edge theirs = edge(o.uid, me.uid);
                if (theirs != null) theirs.loc = false;
                for (Group g : db.groups.values()) if (g.members.containsKey(me.uid) && g.members.containsKey(o.uid)) g.members.put(o.uid, false);
                break;
            default:
                if (e == null) throw new Fail(404, "not a friend");
                if (action.equals("allowLoc") || action.equals("denyLoc")) e.loc = action.equals("allowLoc");
                else e.notif = action.equals("enableNotif");
        }
        return json(friendList(me));
    }

    private Resp shareAll(Req r) {
        User me = auth(r.seg(2));
        me.shareAll = r.seg(3).equals("1");
        // Applies to every existing outgoing friendship; later ones pick it up in addFriend.
        for (Edge e : db.edges.values()) if (e.from == me.uid) e.loc = me.shareAll;
        return text("success");
    }

    /** users whose name contains the query (all users for an empty one); not the viewer */
    private Resp searchPeople(User me, String q) {
        List<Object> out = new ArrayList<>();
        for (User u : db.users.values()) {
            if (me != null && u.uid == me.uid) continue;
            if (u.name.toLowerCase().contains(q.trim().toLowerCase())) out.add(obj("name", u.name, "uid", "" + u.uid));
            if (out.size() >= 50) break;
        }
        return json(out);
    }

    private Resp lastLocation(Req r) {
        User me = auth(r.seg(2));
        User o = user(r.seg(3));
        if (!canSeeLocation(me, o)) throw new Fail(403, "location not shared");
        List<Loc> l = new ArrayList<>(o.locs);
        l.sort((x, y) -> Long.compare(y.time, x.time));
        List<Object> out = new ArrayList<>();
        for (Loc p : l.subList(0, Math.min(100, l.size()))) {
            out.add(obj("TRACK", p.track, "LAT", p.lat, "LON", p.lon, "ACCURACY", p.accuracy, "HEADING", p.heading,
                    "TIME", DATE_TIME.format(Instant.ofEpochMilli(p.time)), "ALT", (int) Math.round(p.alt),
                    "SPEED", (int) Math.round(p.speed), "UID", "" + o.uid));
        }
        return json(out);
    }

    /** POST form data = JSON array of location objects, each with id = "{uid}__{mtoken}". */
    private Resp postLoc(Req r) {
        Object data = Json.parse(r.p("data", "[]"));
        if (!(data instanceof List)) throw new Fail(400, "data is not an array");
        List<Map<?, ?>> items = new ArrayList<>();
        for (Object o : (List<?>) data) {
            Map<?, ?> m = (Map<?, ?>) o;
            // Every item's id is checked before any item is stored, so one unknown id rejects the
            // whole batch with 403 and nothing is kept.
            auth(String.valueOf(m.get("id")));
            items.add(m);
        }
        for (Map<?, ?> m : items) {
            Loc l = new Loc();
            l.lat = dbl(str(m, "lat"), 0);
            l.lon = dbl(str(m, "lon"), 0);
            l.accuracy = dbl(str(m, "accuracy"), 0);
            l.alt = dbl(str(m, "alt"), 0);
            l.speed = dbl(str(m, "speed"), 0);
            l.heading = dbl(str(m, "heading"), 0);
            l.time = (long) dbl(str(m, "time"), now());
            l.track = str(m, "track");
            l.livetrack = "true".equals(str(m, "livetrack"));
            l.pub = "true".equals(str(m, "public"));
            auth(String.valueOf(m.get("id"))).locs.add(l);
        }
        return text("success");
    }

    private static String str(Map<?, ?> m, String k) {
        Object v = m.get(k);
        // Whole Doubles print without a fraction, because Json parses every number as a Double:
        // 5.0 gives "5".
        return v == null ? "" : v instanceof Double && (Double) v == Math.rint((Double) v) ? "" + ((Double) v).longValue() : v.toString();
    }

    /** public live tracks with a point in the last 24 h; a track runs back to a gap of over an hour */
    private Resp livetrack() {
        List<Object> out = new ArrayList<>();
        for (User u : db.users.values()) {
            List<Loc> pts = new ArrayList<>();
            for (Loc l : u.locs) if (l.livetrack && l.pub) pts.add(l);
            pts.sort(Comparator.comparingLong(l -> l.time));
            if (pts.isEmpty() || now() - pts.get(pts.size() - 1).time > 86400000L) continue;
            // Walks back while the gaps are at most an hour: points at 10:00, 12:00 and 12:30
            // start the track at 12:00.
            int start = pts.size() - 1;
            while (start > 0 && pts.get(start).time - pts.get(start - 1).time <= 3600000L) start--;
            List<Object> flat = new ArrayList<>();
            for (Loc l : pts.subList(start, pts.size())) {
                flat.add(l.lat);
                flat.add(l.lon);
                flat.add((int) Math.round(l.alt));
                flat.add(l.time / 1000);
            }
            Loc last = pts.get(pts.size() - 1);
            out.add(obj("pname", u.name, "uid", u.uid, "tsec", pts.get(start).time / 1000, "lat", last.lat, "lng", last.lon,
                    "alt", (int) Math.round(last.alt), "speed", (int) Math.round(last.speed), "points", flat));
        }
        return text(Json.write(out));
    }

    // ------------------------------------------------------------------------------------------
    // flights

    private List<Flight> flightsOf(int uid) {
        List<Flight> l = new ArrayList<>();
        for (Flight f : db.flights.values()) if (f.uid == uid) l.add(f);
        return l;
    }

    private static long takeoffTime(Flight f) {
        // Fix times are epoch seconds; takeoff and landing are indices into all.
        return f.track.all.get(f.track.takeoff).t;
    }

    private static int year(Flight f) {
        return Instant.ofEpochSecond(takeoffTime(f)).atZone(ZoneOffset.UTC).getYear();
    }

    private static int duration(Flight f) {
        return (int) (f.track.all.get(f.track.landing).t - takeoffTime(f));
    }

    private static double km(Flight f) {
        return round(f.track.typeKm[f.type], 2);
    }

    private static double score(Flight f) {
        return round(f.track.typeKm[f.type] * TrackFile.WEIGHT[f.type], 2);
    }

    private static Site knownSite(int sid) {
        Site s = Store.site(sid);
        if (s == null) throw new Fail(404, "no such site");
        return s;
    }

    private static Site siteOf(Flight f) {
        return Store.site(f.sid);
    }

    /** the nearest site within 20 km of takeoff, else 0 */
    private static int nearestSite(TrackFile t) {
        TrackFile.Fix to = t.all.get(t.takeoff);
        Site best = null;
        double bestD = 20000;
        for (Site s : Store.SITES) {
            double d = TrackFile.dist(to.lat, to.lon, s.lat, s.lon);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best == null ? 0 : best.sid;
    }

    /** in lists: own flights, public ones, friends-only ones of pilots who list the viewer, unlisted ones the viewer was told of */
    private boolean listed(Flight f, User v) {
        if (f.uid == v.uid) return true;
        // "private" and any unknown value hide the flight from everyone but its owner.
        switch (f.privacy) {
            case "public":
            case "loggedin":
            case "external":
                return true;
            case "friends":
                return edge(f.uid, v.uid) != null;
            case "unlisted":
                return f.notify.contains(v.uid);
            default:
                return false;
        }
    }

    /** by link: also unlisted ones */
    private boolean viewable(Flight f, User v) {
        // An unlisted flight can be viewed by anyone who has its id.
        return listed(f, v) || f.privacy.equals("unlisted");
    }

    private Flight flightById(String id) {
        Flight f = db.flights.get(num(id));
        if (f == null) throw new Fail(404, "no such flight");
        return f;
    }

    private static String pic(int uid) {
        return "https://app.example/image/circle/" + uid + "/";
    }

    /** the feed object F */
    private Map<String, Object> feed(Flight f, User v) {
        User p = db.users.get(f.uid);
        Site s = siteOf(f);
        int d = duration(f);
        // hot once likes and comments together reach 5.
        Map<String, Object> m = obj("id", "" + f.id, "uid", "" + f.uid, "uname", p.name, "sname", s == null ? "-" : s.name,
                "date", DATE_TIME.format(Instant.ofEpochSecond(takeoffTime(f))), "duration", String.format("%02d:%02d", d / 3600, d / 60 % 60),
                "km", km(f), "pic", pic(f.uid), "preview", "https://tracks.example/flight/preview/" + f.id + ".png",
                "privacy", f.privacy, "note", f.note, "type", f.type, "comments", f.comments.size(),
                "commented", f.comments.stream().anyMatch(c -> c.uid == v.uid), "liked", f.likes.containsKey(v.uid),
                "hot", f.likes.size() + f.comments.size() >= 5, "friend", edge(v.uid, f.uid) != null,
                "country", s == null ? "" : s.country, "ucountry", p.country, "score", score(f));
        if (!f.glider.isEmpty()) m.put("gname", f.glider);
        return m;
    }

    private List<Object> feedItems(List<Flight> l, User v, Comparator<Flight> order) {
        // Filters and sorts the caller's list in place, then sends at most the first 100.
        l.removeIf(f -> !listed(f, v));
        l.sort(order);
        List<Object> out = new ArrayList<>();
        for (Flight f : l.subList(0, Math.min(100, l.size()))) out.add(feed(f, v));
        return out;
    }

    private Resp feedList(List<Flight> l, User v, Comparator<Flight> order) {
        return json(feedItems(l, v, order));
    }

    private static final Comparator<Flight> NEWEST = (x, y) -> Long.compare(takeoffTime(y), takeoffTime(x));
    private static final Comparator<Flight> BEST = (x, y) -> Double.compare(score(y), score(x));

    private Resp daily(Req r) {
        User v = auth(r.seg(2));
        String day = r.seg(3);
        List<Flight> l = new ArrayList<>();
        // Matches a prefix of the UTC text "yyyy-MM-dd HH:mm:ss", so a full day gives that day's
        // flights and a shorter prefix matches more.
        for (Flight f : db.flights.values()) if (DATE_TIME.format(Instant.ofEpochSecond(takeoffTime(f))).startsWith(day)) l.add(f);
        return feedList(l, v, BEST);
    }

    private Resp latest(Req r, String which) {
        User v = auth(r.seg(2));
        List<Flight> l = new ArrayList<>();
        for (Flight f : db.flights.values()) {
            if (which.equals("latestflights")
                    || which.equals("friendsflights") && edge(v.uid, f.uid) != null
                    || which.equals("latestliked") && !f.likes.isEmpty()
                    || which.equals("latestcommented") && !f.comments.isEmpty()) l.add(f);
        }
        Comparator<Flight> order = which.equals("latestliked") ? (x, y) -> Long.compare(y.lastLike, x.lastLike)
                : which.equals("latestcommented") ? (x, y) -> Long.compare(y.lastComment, x.lastComment) : NEWEST;
        return feedList(l, v, order);
    }

    private Resp season(Req r) {
        User v = auth(r.seg(4));
        User p = user(r.seg(2));
        int year = num(r.seg(3));
        List<Flight> l = new ArrayList<>();
        for (Flight f : flightsOf(p.uid)) {
            if (year == 0 || year(f) == year) l.add(f);
        }
        return feedList(l, v, NEWEST);
    }

    /** bounds "neLat,neLng,swLat,swLng"; "?best=true" orders by score */
    private Resp area(Req r) {
        boolean best = "true".equals(r.p("best"));
        User v = auth(r.seg(3));
        // Expects four comma-separated numbers; with fewer, the index error becomes a 400 in
        // exchange.
        String[] b = decode(r.seg(2)).split(",");
        double neLat = dbl(b[0], 0), neLng = dbl(b[1], 0), swLat = dbl(b[2], 0), swLng = dbl(b[3], 0);
        List<Flight> l = new ArrayList<>();
        for (Flight f : db.flights.values()) {
            TrackFile.Fix to = f.track.all.get(f.track.takeoff);
            if (to.lat <= neLat && to.lat >= swLat && to.lon <= neLng && to.lon >= swLng) l.add(f);
        }
        return feedList(l, v, best ? BEST : NEWEST);
    }

    private Resp site(Req r, boolean hikes) {
        User v = auth(r.p("mtoken"));
        Site s = knownSite(num(r.seg(2)));
        List<Flight> l = new ArrayList<>();
        for (Flight f : db.flights.values()) if (f.sid == s.sid && (!hikes || f.track.hike)) l.add(f);
        Map<String, Object> m = obj("sid", "" + s.sid, "name", s.name, "lat", s.lat, "lon", s.lon, "country", s.country,
                "fav", v.favSites.contains("" + s.sid));
        m.put("flights", feedItems(l, v, "true".equals(r.p("best")) ? BEST : NEWEST));
        return json(m);
    }

    private Resp siteFav(Req r, boolean add) {
        User v = auth(r.seg(3));
        Site s = knownSite(num(r.seg(2)));
        if (add) v.favSites.add("" + s.sid);
        else v.favSites.remove("" + s.sid);
        return text("success");
    }

    private Resp visited(Req r) {
        User v = auth(r.seg(2));
        List<Object> out = new ArrayList<>();
        java.util.Set<Integer> seen = new java.util.LinkedHashSet<>();
        // Keeps each site once, in first-seen order, and skips site 0.
        for (Flight f : flightsOf(v.uid)) if (f.sid != 0 && seen.add(f.sid)) out.add(obj("sid", "" + f.sid));
        return text(Json.write(out));
    }

    private Resp favSites(Req r) {
        User v = auth(r.seg(2));
        List<Object> out = new ArrayList<>();
        for (String sid : v.favSites) out.add(obj("sid", sid));
        return text(Json.write(out));
    }

    /** POST multipart: files igc[..] or igc[]; glider, gtype, privacy, flightnote, notify[], auto, dupe */
    private Resp claim(Req r) {
        User u = auth(r.seg(2));
        List<Object> out = new ArrayList<>();
        for (Part p : r.files) {
            String fname = p.filename == null || p.filename.isEmpty() ? "track.igc" : p.filename;
            String md5 = digest("MD5", p.data);
            Map<String, Object> up = obj("filename", fname, "done", 1, "md5", md5, "privacy", "", "fid", "", "error", "",
                    "sname", "", "km", "", "duration", "");
            // A new upload with the same file name replaces the earlier record.
            u.uploads.removeIf(x -> x.get("filename").equals(fname));
            u.uploads.add(up);
            out.add(up);
            Flight same = null;
            // The same bytes as one of this user's earlier flights return that flight and store
            // nothing new.
            for (Flight f : flightsOf(u.uid)) if (f.md5.equals(md5)) same = f;
            if (same != null) {
                describe(up, same);
                continue;
            }
            TrackFile t;
            try {
                t = TrackFile.read(fname, p.data, now());
            } catch (RuntimeException e) {
                up.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
                continue;
            }
            Flight overlap = null;
            for (Flight f : flightsOf(u.uid)) {
                // Two time ranges overlap when each starts no later than the other ends.
                if (f.track.all.get(0).t <= t.all.get(t.all.size() - 1).t && t.all.get(0).t <= f.track.all.get(f.track.all.size() - 1).t) overlap = f;
            }
            if (overlap != null) {
                up.put("error", "overlaps flight " + overlap.id);
                // With dupe=true the flight is stored anyway, and its record keeps the overlap
                // error.
                if (!"true".equals(r.p("dupe"))) continue;
            }
            Flight f = new Flight();
            f.id = db.nextFid++;
            f.uid = u.uid;
            f.md5 = md5;
            f.file = p.data;
            f.track = t;
            String pr = r.p("privacy", "public");
            // Unknown privacy values fall back to public.
            f.privacy = Arrays.asList("public", "private", "unlisted", "friends", "loggedin", "external").contains(pr) ? pr : "public";
            f.glider = r.p("glider", "").trim();
            f.gtype = r.p("gtype", "1");
            f.note = r.p("flightnote", "").trim();
            f.noteTs = now();
            for (String n : r.all("notify[]")) {
                try {
                    f.notify.add(Integer.parseInt(n.trim()));
                } catch (NumberFormatException e) {
                    // not a user id
                }
            }
            f.sid = nearestSite(t);
            f.type = t.bestType();
            db.flights.put(f.id, f);
            describe(up, f);
        }
        // A request without any file part is answered with 400.
        if (out.isEmpty()) throw new Fail(400, "no igc file");
        return json(out);
    }

    private void describe(Map<String, Object> up, Flight f) {
        Site s = siteOf(f);
        up.put("privacy", f.privacy);
        up.put("fid", "" + f.id);
        up.put("sname", s == null ? "-" : s.name);
        up.put("km", "" + km(f));
        up.put("duration", duration(f));
    }

    private Resp md5List(Req r) {
        User u = auth(r.seg(2));
        List<Object> out = new ArrayList<>();
        for (Flight f : flightsOf(u.uid)) {
            Map<String, Object> m = obj("md5", f.md5, "id", "" + f.id);
            describe(m, f);
            m.remove("fid");
            out.add(m);
        }
        return json(out);
    }

    private Resp flight(Req r, String b) {
        switch (b) {
            case "view":
            case "import":
                return flightView(r, false);
            case "claim":
                return claim(r);
            case "edit":
                return edit(r);
            case "preview": {
                Flight f = flightById(r.seg(2).replace(".png", ""));
                // The preview of any flight that is not private is served without checking who
                // asks.
                if (f.privacy.equals("private")) throw new Fail(404, "no such flight");
                List<double[]> pts = new ArrayList<>();
                for (TrackFile.Fix x : f.track.flying()) pts.add(new double[]{x.lat, x.lon});
                return new Resp(200, "image/png", Png.track(pts, 160, 100));
            }
            case "igc":
            case "kml": {
                Flight f = flightById(r.seg(2));
                if (!viewable(f, auth(r.seg(3)))) throw new Fail(403, "not allowed");
                if (b.equals("igc")) return new Resp(200, "application/octet-stream", f.file);
                StringBuilder sb = new StringBuilder();
                for (TrackFile.Fix x : f.track.flying()) sb.append(x.lon).append(',').append(x.lat).append(',').append(x.alt).append(' ');
                return new Resp(200, "application/vnd.google-earth.kml+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>"
                        + esc(db.users.get(f.uid).name) + "</name><LineString><altitudeMode>absolute</altitudeMode><coordinates>" + sb.toString().trim()
                        + "</coordinates></LineString></Placemark></kml>").getBytes(StandardCharsets.UTF_8));
            }
            default:
                throw new Fail(404, "no such path");
        }
    }

    private static String noteHtml(String s) {
        return esc(s).replace("\n", "<br>");
    }

    private List<Object> comments(Flight f) {
        List<Object> out = new ArrayList<>();
        for (Comment c : f.comments) {
            out.add(obj("cuid", "" + c.uid, "commenter", db.users.get(c.uid).name, "comment", noteHtml(c.text), "age", (int) ((now() - c.ts) / 1000)));
        }
        return out;
    }

    /** E12 /flight/view/{fid}/{userId} (also /flight/import/...) and E13 /hikeandfly/view/{id}/{userId} */
    private Resp flightView(Req r, boolean hikeOnly) {
        User v = auth(r.segs.get(r.segs.size() - 1));
        Flight f = db.flights.get(num(r.seg(2)));
        if (f == null || !viewable(f, v)) return json(obj("error", "flight not found"));
        if (hikeOnly && !f.track.hike) return json(obj("error", "no hike in this flight"));
        TrackFile t = f.track;
        Site s = siteOf(f);
        TrackFile.Fix to = t.all.get(t.takeoff);
        Map<String, Object> fl = obj("id", "" + f.id, "uid", "" + f.uid, "uname", db.users.get(f.uid).name, "sname", s == null ? "-" : s.name,
                "gname", f.glider, "sid2", "" + f.sid, "sid", "" + f.sid, "privacy", f.privacy, "score", score(f), "km", km(f),
                "type", f.type, "gtype", f.gtype, "vmax", "" + (int) Math.round(t.vmax), "duration", duration(f),
                "date", DATE_TIME.format(Instant.ofEpochSecond(to.t)), "hmax", "" + t.hmax,
                "slat", s == null ? to.lat : s.lat, "slon", s == null ? to.lon : s.lon);
        String[] names = {null, "FREE_FLIGHT", "FREE_TRIANGLE", "FAI_TRIANGLE"};
        Map<String, Object> opt = new LinkedHashMap<>();
        for (int type = 1; type <= 3; type++) {
            if (t.opt[type] == null) continue;
            fl.put(names[type], round(t.typeKm[type], 2));
            List<Object> pts = new ArrayList<>();
            for (double d : t.opt[type]) pts.add(d);
            // Each optimisation's points go out as JSON text nested inside the JSON.
            opt.put("" + type, Json.write(pts));
        }
        List<Object> trk = new ArrayList<>();
        for (TrackFile.Fix x : t.flying()) trk.add(obj("ts", x.t, "alt", x.alt, "lat", x.lat, "lon", x.lon));
        List<Object> likes = new ArrayList<>();
        for (Integer uid : f.likes.keySet()) likes.add(obj("uid", "" + uid, "liker", db.users.get(uid).name));
        List<Object> sites = new ArrayList<>();
        List<Site> near = new ArrayList<>(Arrays.asList(Store.SITES));
        near.sort(Comparator.comparingDouble(x -> TrackFile.dist(to.lat, to.lon, x.lat, x.lon)));
        if (s != null) near.remove(s);
        if (s != null) near.add(0, s);
        // Takes five sites, the flight's own first, so the site list needs at least five entries.
        for (Site x : near.subList(0, 5)) sites.add(obj("sid", "" + x.sid, "name", x.name));
        List<Object> hikes = new ArrayList<>();
        Map<String, Object> m = obj("flight", fl, "maxvar", "" + round(t.maxVar, 1), "minvar", "" + round(t.minVar, 1),
                "ground", new ArrayList<>(), "trk", trk, "opt", opt, "likes", likes, "comments", comments(f), "sites", sites,
                "editable", f.uid == v.uid, "hikes", hikes);
        if (!f.note.isEmpty()) m.put("note", obj("note", noteHtml(f.note), "ts", DATE_TIME.format(Instant.ofEpochMilli(f.noteTs))));
        if (t.hike) {
            List<Object> seg = new ArrayList<>();
            // The hike is every fix up to and including takeoff.
            for (TrackFile.Fix x : t.all.subList(0, t.takeoff + 1)) seg.add(obj("lat", x.lat, "lon", x.lon));
            hikes.add(List.of(seg));
            m.put("hikeseg", obj("duration", t.hikeDuration, "km", round(t.hikeKm, 2), "alt", t.hikeAlt));
        }
        return json(m);
    }

    /** POST form delete=on, or privacy, sid, sidlock, note, glider, score (1-3) */
    private Resp edit(Req r) {
        Flight f = flightById(r.seg(2));
        User v = auth(r.seg(3));
        if (f.uid != v.uid) throw new Fail(403, "not your flight");
        if ("on".equals(r.p("delete"))) {
            db.flights.remove(f.id);
            for (Map<String, Object> up : db.users.get(f.uid).uploads) {
                if (up.get("fid").equals("" + f.id)) {
                    up.put("fid", "");
                    up.put("error", "deleted");
                }
            }
            return text("success");
        }
        String pr = r.p("privacy");
        // Editing accepts only four privacy values; any other leaves the privacy unchanged.
        if (pr != null && Arrays.asList("public", "private", "unlisted", "friends").contains(pr)) f.privacy = pr;
        if (r.p("sid") != null && Store.site(num(r.p("sid"))) != null) f.sid = num(r.p("sid"));
        if (r.p("note") != null && !r.p("note").trim().equals(f.note)) {
            f.note = r.p("note").trim();
            f.noteTs = now();
        }
        if (r.p("glider") != null) f.glider = r.p("glider").trim();
        if (r.p("score") != null) {
            int type = num(r.p("score"));
            // Only a type from 1 to 3 that has an optimisation is taken.
            if (type >= 1 && type <= 3 && f.track.opt[type] != null) f.type = type;
        }
        return text("success");
    }

    private Resp like(Req r, String b) {
        Flight f = flightById(r.seg(2));
        User v = auth(r.seg(3));
        if (!viewable(f, v)) throw new Fail(403, "not allowed");
        if (b.equals("like")) {
            if (!f.likes.containsKey(v.uid)) {
                // A repeated like changes nothing, and unlike leaves lastLike as it was.
                f.likes.put(v.uid, now());
                f.lastLike = now();
            }
        } else if (b.equals("unlike")) {
            f.likes.remove(v.uid);
        } else {
            throw new Fail(404, "no such path");
        }
        return text("success");
    }

    /** POST form comment -> all comments of the flight */
    private Resp comment(Req r) {
        User v = auth(r.seg(2));
        Flight f = flightById(r.seg(3));
        if (!viewable(f, v)) throw new Fail(403, "not allowed");
        String text = r.p("comment", "").trim();
        if (!text.isEmpty()) {
            Comment c = new Comment();
            c.uid = v.uid;
            c.text = text;
            c.ts = now();
            f.comments.add(c);
            f.lastComment = c.ts;
        }
        return text(Json.write(comments(f)));
    }

    private Resp external(Req r, String kind) {
        auth(r.p("__autologin"));
        String id = r.seg(2);
        if (kind.equals("xcontest")) {
            // Base64 of the xcontest URL, one escaped path segment: its last run of digits is the id
            String url = new String(Base64.getMimeDecoder().decode(decode(r.seg(2))), StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\D*$").matcher(url);
            // A URL ending in /4567/ gives 4567; with no digits at all, the whole text is tried as
            // the id, which num answers with 404.
            id = m.find() ? m.group(1) : url;
        }
        return json(obj("fid", "" + flightById(id).id));
    }

    // ------------------------------------------------------------------------------------------
    // chat

    private Map<String, Object> msgJson(Msg m) {
        Map<String, Object> o = obj("id", "" + m.id, "msg", m.msg, "pic", m.pic, "ts", m.ts / 1000, "fuid", "" + m.fuid,
                "from_name", db.users.get(m.fuid).name);
        if (m.lat != null && m.lon != null) {
            o.put("lat", m.lat);
            o.put("lon", m.lon);
        }
        return o;
    }

    private Group group(String gid, User member) {
        Group g = db.groups.get(num(gid));
        if (g == null) throw new Fail(404, "no such group");
        // A null member skips the membership check.
        if (member != null && !g.members.containsKey(member.uid)) throw new Fail(403, "not a member");
        return g;
    }

    private Group newGroup(User owner, String name, String kind, boolean isGroup, List<Integer> members) {
        Group g = new Group();
        g.id = db.nextGid++;
        g.owner = owner.uid;
        g.name = name;
        g.kind = kind;
        g.isGroup = isGroup;
        g.created = now();
        // false: a member does not share location in the group until join sets it.
        g.members.put(owner.uid, false);
        for (Integer m : members) g.members.putIfAbsent(m, false);
        db.groups.put(g.id, g);
        return g;
    }

    private String groupName(Group g, User viewer) {
        if (g.isGroup) return g.name;
        // A conversation that is not a group shows the other member's name, or the viewer's own
        // when the viewer is alone in it.
        for (Integer m : g.members.keySet()) if (m != viewer.uid) return db.users.get(m).name;
        return viewer.name;
    }

    /**
     * E17 /chat/newGroup/{userId}/{ids}/{name} and E18 without a name. With name "site" the ids are
     * site ids: the site's group (one per site) gets the user and every pilot with a flight there.
     * Otherwise the ids are user ids; an identical group of the same owner is reused.
     */
    private Resp createGroup(Req r) {
        User me = auth(r.seg(2));
        String name = r.segs.size() > 4 ? decode(r.seg(4)) : null;
        List<Integer> ids = new ArrayList<>();
        for (String s : decode(r.seg(3)).split(",")) {
            try {
                ids.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        Group g = null;
        if ("site".equals(name)) {
            Site s = knownSite(ids.isEmpty() ? 0 : ids.get(0));
            // One group per site, found by its kind and reused; it gains the caller and every
            // pilot with a flight there.
            for (Group x : db.groups.values()) if (("site:" + s.sid).equals(x.kind)) g = x;
            if (g == null) g = newGroup(me, s.name, "site:" + s.sid, true, new ArrayList<>());
            g.members.putIfAbsent(me.uid, false);
            for (Flight f : db.flights.values()) if (f.sid == s.sid) g.members.putIfAbsent(f.uid, false);
        } else {
            List<Integer> members = new ArrayList<>();
            for (Integer id : ids) if (db.users.containsKey(id) && id != me.uid) members.add(id);
            if (name == null) {
                List<String> names = new ArrayList<>();
                for (Integer id : members) names.add(db.users.get(id).name);
                name = String.join(", ", names);
            }
            java.util.Set<Integer> want = new java.util.HashSet<>(members);
            want.add(me.uid);
            // A group is reused only for the same owner, name and exact member set.
            for (Group x : db.groups.values()) {
                if (x.isGroup && x.owner == me.uid && x.kind.equals("group") && x.name.equals(name) && x.members.keySet().equals(want)) g = x;
            }
            if (g == null) g = newGroup(me, name, "group", true, members);
        }
        return json(obj("id", "" + g.id, "name", g.name));
    }

    private Resp chat(Req r, String b) {
        switch (b) {
            case "newGroup":
                return createGroup(r);
            case "getPMthread": {
                User me = auth(r.seg(2));
                User o = user(r.seg(3));
                // Ordering the two ids makes the thread key the same from either side.
                String kind = "pm:" + Math.min(me.uid, o.uid) + "-" + Math.max(me.uid, o.uid);
                Group g = null;
                for (Group x : db.groups.values()) if (x.kind.equals(kind)) g = x;
                if (g == null) g = newGroup(me, "", kind, false, List.of(o.uid));
                return json(obj("id", "" + g.id, "name", groupName(g, me)));
            }
            case "convos":
                return convos(r);
            case "searchPeople":
                return searchPeople(auth(r.seg(2)), r.segs.size() > 3 ? decode(r.seg(3)) : "");
            case "messages": {
                User me = auth(r.seg(3));
                Group g = group(r.seg(2), me);
                // Reading stores the message count, so every current message counts as read.
                g.read.put(me.uid, g.msgs.size());
                List<Object> out = new ArrayList<>();
                for (Msg m : g.msgs) out.add(msgJson(m));
                return json(out);
            }
            case "send":
            case "sendpic":
                return send(r, b.equals("sendpic"));
            case "getJoinMeta":
            case "join":
                return join(r, b.equals("join"));
            default:
                throw new Fail(404, "no such path");
        }
    }

    private Resp convos(Req r) {
        User me = auth(r.seg(2));
        List<Map<String, Object>> out = new ArrayList<>();
        // "/1/" asks for archived conversations; nothing can be archived, so that list is empty
        if (r.segs.size() > 3) return json(out);
        List<Group> mine = new ArrayList<>();
        for (Group g : db.groups.values()) if (g.members.containsKey(me.uid)) mine.add(g);
        mine.sort((x, y) -> Long.compare(last(y), last(x)));
        for (Group g : mine) {
            int unread = 0;
            // Unread messages are those after the stored count that others sent.
            for (Msg m : g.msgs.subList(Math.min(g.read.getOrDefault(me.uid, 0), g.msgs.size()), g.msgs.size())) if (m.fuid != me.uid) unread++;
            List<Object> users = new ArrayList<>();
            int other = me.uid;
            for (Integer m : g.members.keySet()) {
                users.add(obj("uid", "" + m, "name", db.users.get(m).name));
                if (m != me.uid) other = m;
            }
            Map<String, Object> d = obj("id", "" + g.id,
                    "pic", g.isGroup ? groupPic(g.id, "cover.png") : pic(other),
                    "name", groupName(g, me), "is_group", g.isGroup ? "1" : "0", "owner", "" + g.owner, "unread", unread, "users", users);
            if (!g.msgs.isEmpty()) d.put("lastMessage", msgJson(g.msgs.get(g.msgs.size() - 1)));
            out.add(d);
        }
        return json(out);
    }

    private static long last(Group g) {
        return g.msgs.isEmpty() ? g.created : g.msgs.get(g.msgs.size() - 1).ts;
    }

    /** POST form msg (lat, lon optional) or multipart file part pic -> the stored message */
    private Resp send(Req r, boolean pic) {
        User me = auth(r.seg(3));
        Group g = group(r.seg(2), me);
        Msg m = new Msg();
        m.id = db.nextMsg++;
        m.fuid = me.uid;
        m.ts = now();
        m.msg = r.p("msg", "");
        if (r.p("lat") != null && r.p("lon") != null) {
            m.lat = dbl(r.p("lat"), 0);
            m.lon = dbl(r.p("lon"), 0);
        }
        // A text message needs text or a location; a picture message may have empty text.
        if (pic) {
            db.chatPics.put(g.id + "/" + m.id, picPart(r).data);
            m.pic = groupPic(g.id, m.id + ".jpg");
        } else if (m.msg.isEmpty() && m.lat == null) {
            throw new Fail(400, "empty message");
        }
        g.msgs.add(m);
        g.read.put(me.uid, g.msgs.size());
        return json(msgJson(m));
    }

    private static String groupPic(int gid, String file) {
        return "https://backend.example/images/chat/groups/" + gid + "/" + file;
    }

    private Resp chatPic(Req r) {
        // /images/chat/groups/{gid}/{id}.jpg or cover.png
        String file = r.seg(4);
        // Covers are drawn from the group id: group 2 uses seed 17.
        if (file.equals("cover.png")) return new Resp(200, "image/png", Png.avatar(num(r.seg(3)) * 7 + 3, 96, false));
        // The message id is the file name up to its first dot: "12.jpg" gives 12.
        byte[] b = db.chatPics.get(num(r.seg(3)) + "/" + num(file.replaceAll("\\..*", "")));
        if (b == null) throw new Fail(404, "no such picture");
        return new Resp(200, "image/jpeg", b);
    }

    /** /chat/getJoinMeta|join/{gid}/{uid}/{hash}/{0|1}[/{userId}]; hash = hex SHA-256 of "gid-uid-mtoken" of the inviting member */
    private Resp join(Req r, boolean join) {
        Group g = group(r.seg(2), null);
        User inviter = user(r.seg(3));
        String hash = digest("SHA-256", (g.id + "-" + inviter.uid + "-" + inviter.mtoken).getBytes(StandardCharsets.UTF_8));
        // The hash must come from a current member; the case of the hex digits is ignored.
        if (!g.members.containsKey(inviter.uid) || !hash.equalsIgnoreCase(r.seg(4))) throw new Fail(403, "bad invitation");
        if (!join) return json(obj("gid", "" + g.id, "name", g.name, "pic", groupPic(g.id, "cover.png")));
        User me = auth(r.seg(6));
        // A fifth segment of "1" makes the joiner share location with the group.
        g.members.put(me.uid, r.seg(5).equals("1"));
        return json(obj("gid", "" + g.id, "name", groupName(g, me)));
    }

    // ------------------------------------------------------------------------------------------
    // api: notification prefs, weather stations

    private Resp api(Req r, String b) {
        switch (b) {
            case "notifpref": {
                User u = auth(r.seg(2));
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, Integer> e : u.notifPrefs.entrySet()) out.add(obj("key", e.getKey(), "val", e.getValue()));
                return json(out);
            }
            case "weather": {
                auth(r.seg(2));
                List<Object> out = new ArrayList<>();
                for (Station s : db.stations.values()) {
                    if (s.readings.isEmpty()) continue;
                    Reading x = s.readings.get(s.readings.size() - 1);
                    out.add(obj("id", s.id, "name", s.name, "lat", s.lat, "lon", s.lon, "severity", severity(x),
                            "d", compass(x.dir), "time", DATE_TIME.format(Instant.ofEpochMilli(x.ts)).substring(0, 16), "avg", x.avg, "gust", x.gust));
                }
                return text(Json.write(out));
            }
            case "ws":
                if (r.seg(2).equals("add")) return addStation(r);
                return stationReadings(r, r.seg(2).equals("short"));
            default:
                throw new Fail(404, "no such path");
        }
    }

    private static String compass(double deg) {
        String[] d = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Normalised to 0 to 359, then rounded to the nearest 45°: 350 gives 7.8, which rounds to
        // 8 and wraps to N; -45 gives NW.
        return d[(int) Math.round((((deg % 360) + 360) % 360) / 45.0) % 8];
    }

    /** 0 under 5 m/s gust, 1 under 8, 2 under 11, else 3 */
    private static int severity(Reading x) {
        return x.gust < 5 ? 0 : x.gust < 8 ? 1 : x.gust < 11 ? 2 : 3;
    }

    /** test set-up: POST form id, name, lat, lon (new station), dir, avg, gust (a reading), time (s, default now) */
    private Resp addStation(Req r) {
        String id = r.p("id");
        if (id == null || id.isEmpty()) throw new Fail(400, "no id");
        Station s = db.stations.get(id);
        if (s == null) {
            if (r.p("name") == null || r.p("lat") == null || r.p("lon") == null) throw new Fail(400, "new station needs name, lat, lon");
            s = new Station();
            s.id = id;
            db.stations.put(id, s);
        }
        s.name = r.p("name", s.name);
        s.lat = dbl(r.p("lat"), s.lat);
        s.lon = dbl(r.p("lon"), s.lon);
        if (r.p("avg") != null) {
            Reading x = new Reading();
            x.ts = r.p("time") != null ? (long) (dbl(r.p("time"), 0) * 1000) : now();
            x.dir = dbl(r.p("dir"), 0);
            x.avg = dbl(r.p("avg"), 0);
            x.gust = dbl(r.p("gust"), x.avg);
            s.readings.add(x);
            // Readings stay sorted by time, so the last one is the latest.
            s.readings.sort(Comparator.comparingLong(y -> y.ts));
        }
        return json(obj("id", s.id, "name", s.name, "readings", s.readings.size()));
    }

    private Station station(String id) {
        Station s = db.stations.get(id);
        if (s == null) throw new Fail(404, "no such station");
        return s;
    }

    private Resp stationReadings(Req r, boolean shortList) {
        auth(r.seg(4));
        Station s = station(decode(r.seg(3)));
        List<Object> out = new ArrayList<>();
        // short gives the newest six readings, newest first.
        for (int i = s.readings.size() - 1; i >= 0 && (!shortList || out.size() < 6); i--) {
            Reading x = s.readings.get(i);
            out.add(obj("time", DATE_TIME.format(Instant.ofEpochMilli(x.ts)), "dir", x.dir, "d", compass(x.dir), "avg", x.avg, "gust", x.gust));
        }
        return json(out);
    }

    // ------------------------------------------------------------------------------------------
    // web pages

    private int flightsAt(int sid) {
        int n = 0;
        for (Flight f : db.flights.values()) if (f.sid == sid) n++;
        return n;
    }

    private Resp explore(Req r) {
        // Login is optional here; without it, no site shows as a favourite.
        User v = findAuth(r.p("__autologin"));
        StringBuilder sb = new StringBuilder("<h1>Sites</h1><table><tr><th>Site</th><th>Country</th><th>Flights</th></tr>");
        for (Site s : Store.SITES) {
            boolean fav = v != null && v.favSites.contains("" + s.sid);
            sb.append("<tr><td>").append(esc(s.name))
                    .append(fav ? " &#9829;" : "").append("</td><td>").append(s.country).append("</td><td>").append(flightsAt(s.sid)).append("</td></tr>");
        }
        return html(sb.append("</table>").toString());
    }

    private Resp stationPage(Req r) {
        Station s = station(r.p("sid", ""));
        StringBuilder sb = new StringBuilder("<h1>" + esc(s.name) + "</h1><table><tr><th>Time (UTC)</th><th>Direction</th><th>Wind</th><th>Gust</th></tr>");
        for (int i = s.readings.size() - 1; i >= 0; i--) {
            Reading x = s.readings.get(i);
            sb.append("<tr><td>").append(DATE_TIME.format(Instant.ofEpochMilli(x.ts))).append("</td><td>").append(compass(x.dir))
                    .append("</td><td>").append(x.avg).append(" m/s</td><td>").append(x.gust).append(" m/s</td></tr>");
        }
        return html(sb.append("</table>").toString());
    }
}
