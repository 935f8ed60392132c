/*
 * Stand-in for the app's backend. The real server can't be had, so this small HTTPS server answers
 * what the client code sends (RemoteAPI, the music upload/download managers, the playtime
 * statistics and the counseling bridge) from state it keeps in memory while it runs. Conversion is
 * a stand-in too: the uploaded audio is not filtered, only XOR-encrypted the way the app decrypts.
 * Start alone: mvn -q -o test-compile exec:java; from a test: BackendServer.ensureStarted().
 * Key material: stubs/backend/KEYS.md.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    public static final String API = "/mapi/v1";
    private static final String STORE_PASSWORD = "changeit";
    private static final String OWNER_THREAD = "backend-server-owner";
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 60 * 60;
    private static final int FREE_UPLOADS = 3;
    /** The cover art of every track: an 8x8 PNG. */
    private static final byte[] COVER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4saUCK2IYWhIA65h9ASZSqEAAAAAASUVORK5CYII=");
    private static final String TERMS_VERSION = "1";
    /** Basic-auth login of the papers (manual) area, handed to the app in /endpoints credentials. */
    private static final String[] PAPERS_LOGIN = {"papers", "stand-in-papers"};
    private static final String[][] HEADPHONES = {
            {"over-ear", "Over-ear", "Over-ear headphones"},
            {"on-ear", "On-ear", "On-ear headphones"},
            {"in-ear", "In-ear", "In-ear headphones"}};
    private static final String[][] COUNTRIES = {
            {"DE", "Deutschland"}, {"AT", "Österreich"}, {"CH", "Schweiz"},
            {"GB", "United Kingdom"}, {"US", "United States"}};
    /** In-app products (Play product id, days of paid access). */
    private static final Object[][] TARIFFS = {{"therapy_3_months", 90}, {"therapy_12_months", 365}};
    private static final String RATING_SCRIPT =
            "function analyze_recent_usage(recent) {\n"
            + "  var n = recent.length, sum = 0, significant = 0;\n"
            + "  for (var i = 0; i < n; i++) {\n"
            + "    var minutes = Number(recent[i]);\n"
            + "    if (!(minutes > 0)) minutes = 0;\n"
            + "    sum += minutes;\n"
            + "    if (minutes >= 30) significant++;\n"
            + "  }\n"
            + "  var avg = n > 0 ? sum / n : 0;\n"
            + "  var rating = avg >= 90 ? 5 : avg >= 60 ? 4 : avg >= 30 ? 3 : avg >= 10 ? 2 : 1;\n"
            + "  return {rating: rating, duration_avg: avg, day_count: n, day_count_significant: significant};\n"
            + "}\n";
    private static final String[] RATING_TEXTS = {
            "Less than 10 minutes a day: try to listen every day.",
            "Between 10 and 30 minutes a day: a good start, listen a bit longer.",
            "Between 30 and 60 minutes a day: well done, keep going.",
            "Between 60 and 90 minutes a day: very good.",
            "90 minutes a day or more: excellent."};

    private static BackendServer running;

    /** One account, with everything the server keeps for it. Read under synchronized (server). */
    public static final class User {
        public String id, email, password, countryCode, termsVersion, frequency, headphones;
        public long createdAt, payingUntil;
        public boolean counseling, wasPaying;
        public final Set<String> redeemedCoupons = new HashSet<>();
        public final Set<String> purchaseTokens = new HashSet<>();
        public final Map<String, Duration> durations = new LinkedHashMap<>();
        public String lastRelevantDurationId;
        public JSONObject counselingState = new JSONObject();
        /** Partner branding for the drawer (absent when null); the manual's version. */
        public JSONObject branding;
        public int papersVersion = 1;
        public final List<JSONObject> debugReports = new ArrayList<>();
        public final List<Upload> uploads = new ArrayList<>();
        /** Files received so far, deleted ones included: a lite user's free uploads count these. */
        public int uploadsMade;
    }

    public static final class Duration {
        public String id;
        public long from, to;
        public int quality;
        public boolean relevant;
    }

    /** An announced upload; audio is null until the file arrives. The conversion is its last one. */
    public static final class Upload {
        public String id, extref, md5, fileName, title, artist, album, trackNumber, discNumber;
        public long uploadedAt;
        public byte[] audio;
        public String convId, convSecret, convStatus, convError, convHeadphones;
        public Integer convFreq;
        /** analysis_result_rating: 1 when the audio can carry the user's frequency, else 0. */
        public int convRating;
        /** False once the server no longer has the track's files: the app then sees a dead track. */
        public boolean available = true;
    }

    private static final class Request {
        String method, path, base, deviceKey;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        byte[] body;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final Thread owner;
    private final int port;
    private final Properties coupons = new Properties();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    /** token id -> {token, user id, expires_at (s)} */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** device headers -> id of the user who last got a token there (see counselingState) */
    private final Map<String, String> deviceUsers = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    /**
     * App releases: the newest one and the oldest one still allowed (null: the calling app's own
     * version). A test may set them under synchronized (server); upgrade_status follows from them.
     */
    public String latestAppVersion, minimumAppVersion;

    private BackendServer(Path baseDir) throws Exception {
        JSONObject broker = new JSONObject(new String(Files.readAllBytes(
                baseDir.resolve("src/main/assets/supporting-files/URLBroker-release.json")), StandardCharsets.UTF_8));
        port = new URL(broker.getJSONObject("defaults").getJSONObject("endpoints")
                .getJSONObject("mapi:1").getString("baseURL")).getPort();
        try (Reader in = Files.newBufferedReader(baseDir.resolve("stubs/backend/coupons.properties"))) {
            coupons.load(in);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(baseDir.resolve("stubs/backend/keys/server.p12"))) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        // Under Robolectric, Conscrypt is the JVM's first security provider, and the JDK's own TLS
        // engine then fails to set up its EC groups (NamedGroup asks Conscrypt about binary curves
        // and gets an unchecked exception); so the server takes Conscrypt's engine when it is there.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server-worker");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        // A copy of this class from another class loader (e.g. another Robolectric sandbox) stops
        // this one by interrupting the owner thread, so the fixed port can change hands.
        owner = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                server.stop(0);
            }
        }, OWNER_THREAD);
        owner.setDaemon(true);
        owner.start();
    }

    /** Starts the server once per JVM on the port named in URLBroker-release.json. */
    public static synchronized BackendServer ensureStarted() {
        if (running == null) {
            try {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (OWNER_THREAD.equals(t.getName())) {
                        t.interrupt();
                        t.join(5000);
                    }
                }
                running = new BackendServer(Paths.get(System.getProperty("backend.basedir", System.getProperty("user.dir"))));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend failed to start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = ensureStarted();
        System.out.println("stand-in backend listening on https://127.0.0.1:" + s.port + API);
        s.owner.join();
    }

    // ---- state inspection for tests ----

    public int port() {
        return port;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** "METHOD path status" of every request so far. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** Forgets all accounts, tokens and uploads. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        deviceUsers.clear();
        requestLog.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Request r = new Request();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.headers = ex.getRequestHeaders();
            String host = r.headers.getFirst("Host");
            r.base = "https://" + (host != null ? host : "127.0.0.1:" + port);
            r.deviceKey = deviceKey(r.headers);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    r.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            synchronized (this) {
                reply = route(r);
                requestLog.add(r.method + " " + r.path + " " + reply.status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "internal_error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String deviceKey(Headers headers) {
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, List<String>> h : new TreeMap<>(headers).entrySet()) {
            if (h.getKey() != null && h.getKey().toUpperCase(Locale.ROOT).contains("DEVICE")) {
                key.append(h.getKey()).append('=').append(h.getValue()).append(';');
            }
        }
        return key.toString() + headers.getFirst("User-Agent");
    }

    private static String header(Request r, String suffix) {
        for (String name : r.headers.keySet()) {
            if (name != null && name.toUpperCase(Locale.ROOT).endsWith(suffix)) return r.headers.getFirst(name);
        }
        return null;
    }

    private Reply route(Request r) throws Exception {
        String call = r.method + " " + r.path;
        if (!r.path.startsWith(API + "/")) {
            if (call.equals("GET /tt_counseling")) return html(counselingPage());
            if (call.equals("GET /papers")) {
                // The app sends the standard Basic header: Base64 with padding.
                String auth = String.valueOf(r.headers.getFirst("Authorization"));
                String login = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : null;
                if (!(PAPERS_LOGIN[0] + ":" + PAPERS_LOGIN[1]).equals(login)) return error(401, "unauthorized", "papers_login");
                return html("<!DOCTYPE html><html><body><!-- stand-in backend -->"
                        + "<h1>Papers</h1><p>Stand-in backend: no papers.</p></body></html>");
            }
            if (call.equals("GET /files/cover.png")) return new Reply(200, "image/png", COVER_PNG);
            if (r.method.equals("GET") && r.path.startsWith("/files/")) return convertedFile(r.path.substring(7));
            return error(404, "not_found", "route");
        }
        String path = r.path.substring(API.length());
        switch (r.method + " " + path) {
            case "GET /endpoints":
                return json(200, new JSONObject().put("goto", r.base)
                        .put("you", new JSONObject().put("enviroment", "stand-in").put("version", "1"))
                        .put("credentials", new JSONObject().put(r.base + "/papers", new JSONObject()
                                .put("username", PAPERS_LOGIN[0]).put("password", PAPERS_LOGIN[1]))));
            case "POST /user":
                return register(r);
            case "POST /tokens":
                return tokens(r);
            case "GET /commons/base":
                return json(200, baseData());
            case "GET /commons/terms":
                return terms(r.query.get("version"));
            case "GET /coupons/check":
                return couponCheck(r.query.get("value"), null);
            case "POST /tt_counseling/interfaces/state":
                return counselingState(r);
            default:
                break;
        }
        Object auth = authenticate(r);
        if (auth instanceof Reply) return (Reply) auth;
        User u = (User) auth;
        switch (r.method + " " + path) {
            case "GET /user":
                return json(200, userJson(u, r));
            case "PUT /user/update":
                return updateUser(u, body(r));
            case "POST /coupons":
                return redeemCoupon(u, r.query.get("value"));
            case "GET /tariffs": {
                JSONArray list = new JSONArray();
                for (Object[] t : TARIFFS) list.put(new JSONObject().put("product_id", t[0]));
                return json(200, new JSONObject().put("tariffs", list));
            }
            case "POST /in_app_payments":
                return purchase(u, body(r));
            case "POST /hearing_durations":
                return postDurations(u, body(r));
            case "PUT /hearing_durations/update":
                return updateDurations(u, body(r));
            case "GET /hearing_durations/recent":
                return json(200, recent(u));
            case "GET /hearing_durations/full":
                return json(200, full(u));
            case "GET /hearing_durations/rating":
                return json(200, rating(r.base));
            case "GET /media/uploads_hash":
                return json(200, media(u, r, false));
            case "GET /media":
                return json(200, media(u, r, true));
            case "POST /upload_announcements":
                return announce(u, r, body(r));
            case "POST /debug": {
                JSONObject report = body(r);
                if (report.optString("type").isEmpty() || report.optJSONArray("payload") == null) {
                    return error(422, "unprocessable", "type_or_payload_missing");
                }
                u.debugReports.add(report);
                return json(201, new JSONObject());
            }
            default:
                break;
        }
        if (r.method.equals("POST") && path.startsWith("/uploads/")) return receiveUpload(u, path.substring(9), r.body);
        if (r.method.equals("POST") && path.startsWith("/media/") && path.endsWith("/convert")) {
            Upload up = upload(u, path.substring(7, path.length() - 8));
            if (up == null || up.audio == null) return error(404, "not_found", "upload");
            convert(up, u);
            return json(200, trackJson(up, r.base));
        }
        if (r.method.equals("DELETE") && path.startsWith("/media/")) return deleteMedia(u, path.substring(7));
        return error(404, "not_found", "route");
    }

    private static JSONObject body(Request r) throws JSONException {
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String error, String cause) {
        try {
            return json(status, new JSONObject().put("error", error).put("cause", cause));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the user of the X-LOGIN-ID / X-LOGIN-TOKEN pair, or a 403 the app reacts to. */
    private Object authenticate(Request r) {
        String[] token = tokens.get(String.valueOf(r.headers.getFirst("X-LOGIN-ID")));
        if (token == null || !token[0].equals(r.headers.getFirst("X-LOGIN-TOKEN")) || !users.containsKey(token[1])) {
            return error(403, "forbidden", "invalid_login");
        }
        if (Long.parseLong(token[2]) * 1000 <= System.currentTimeMillis()) return error(403, "forbidden", "token_expired");
        return users.get(token[1]);
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(BERLIN).toLocalDate();
    }

    private static boolean isPaying(User u) {
        return u.payingUntil > System.currentTimeMillis();
    }

    // ---- account ----

    private Reply register(Request r) throws JSONException {
        JSONObject body = body(r);
        JSONObject in = body.optJSONObject("user");
        if (in == null) in = new JSONObject();
        String email = in.optString("email").trim();
        String password = in.optString("password");
        String country = in.optString("country_code");
        String terms = in.has("terms_version") ? in.optString("terms_version") : TERMS_VERSION;
        Map<String, JSONArray> errors = new LinkedHashMap<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            errors.computeIfAbsent("email", k -> new JSONArray()).put("is invalid");
        } else if (userByEmail(email) != null) {
            errors.computeIfAbsent("email", k -> new JSONArray()).put("has already been taken");
        }
        if (password.length() < 8 || password.length() > 255) {
            errors.computeIfAbsent("password", k -> new JSONArray()).put("must be 8 to 255 characters long");
        }
        boolean knownCountry = false;
        for (String[] c : COUNTRIES) knownCountry |= c[0].equals(country);
        if (!knownCountry) errors.computeIfAbsent("country_code", k -> new JSONArray()).put("is not included in the list");
        if (!TERMS_VERSION.equals(terms)) errors.computeIfAbsent("terms_version", k -> new JSONArray()).put("is outdated");
        if (!body.optBoolean("health_privacy_checked", false)) {
            errors.computeIfAbsent("health_privacy", k -> new JSONArray()).put("must be accepted");
        }
        if (!errors.isEmpty()) return json(422, new JSONObject().put("errors", new JSONObject(errors)));
        User u = new User();
        u.id = newId(12);
        u.email = email;
        u.password = password;
        u.countryCode = country;
        u.termsVersion = terms;
        u.createdAt = System.currentTimeMillis();
        users.put(u.id, u);
        return json(201, new JSONObject().put("id", new JSONObject().put("id", u.id)));
    }

    private Reply tokens(Request r) throws JSONException {
        JSONObject in = body(r);
        User u = userByEmail(in.optString("username"));
        if (u == null || !u.password.equals(in.optString("password"))) {
            return error(403, "forbidden", "invalid_credentials");
        }
        String id = newId(8);
        String token = newId(24);
        long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
        tokens.put(id, new String[]{token, u.id, String.valueOf(expiresAt)});
        deviceUsers.put(r.deviceKey, u.id);
        return json(201, new JSONObject().put("id", id).put("token", token).put("user_id", u.id)
                .put("expires_at", expiresAt));
    }

    private JSONObject userJson(User u, Request r) throws JSONException {
        boolean paying = isPaying(u);
        JSONObject tariff = paying
                ? new JSONObject().put("short", "PREMIUM").put("long", "Premium")
                        .put("description", "Paid access until " + day(u.payingUntil))
                        .put("reminder_expires_at", u.payingUntil / 1000)
                : new JSONObject().put("short", "LITE").put("long", "Lite")
                        .put("description", FREE_UPLOADS + " free uploads").put("freeUploads", FREE_UPLOADS);
        return new JSONObject()
                .put("user", new JSONObject().put("id", u.id).put("first_name", "").put("last_name", "")
                        .put("email", u.email).put("email_confirmed", true).put("is_study_participant", false)
                        .put("terms_version", u.termsVersion).put("counseling", u.counseling))
                .put("therapy", new JSONObject().put("frequency", u.frequency).put("headphones", u.headphones))
                .put("abilities", new JSONObject()
                        .put("can", new JSONObject().put("change_frequency", true).put("upload", true))
                        .put("is_or_was_paying_customer", paying || u.wasPaying).put("paying_customer", paying)
                        .put("local_partner_search", false))
                .put("app", appJson(header(r, "-APPVER")))
                .put("app_settings", new JSONObject().put("low_quality", false).put("min_hearing_duration_chunk_length", 60))
                .put("tariff", tariff)
                .put("urls", new JSONObject().put("papers", r.base + "/papers").put("papers_version", u.papersVersion))
                .put("branding", u.branding)
                .put("debug_level", 0)
                .put("debug_interval", 300);
    }

    /** The app's upgrade_status: its version (header) against the minimum and the latest release. */
    private JSONObject appJson(String version) throws JSONException {
        String latest = older(version, latestAppVersion) ? latestAppVersion : version;
        if (older(latest, minimumAppVersion)) latest = minimumAppVersion;
        String status = older(version, minimumAppVersion) ? "UPDATE_FORCE"
                : older(version, latest) ? "UPDATE_AVAILABLE" : "UP_TO_DATE";
        return new JSONObject().put("id", "android").put("latest_available_version", latest).put("upgrade_status", status);
    }

    /** Whether dotted version a comes before b ("2.0.9" before "2.0.10"); false when either is null. */
    private static boolean older(String a, String b) {
        if (a == null || b == null) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) return d < 0;
        }
        return false;
    }

    private Reply updateUser(User u, JSONObject body) throws JSONException {
        JSONObject in = body.optJSONObject("user");
        if (in == null) return error(422, "unprocessable", "user_missing");
        String frequency = in.has("frequency") ? in.optString("frequency").trim() : u.frequency;
        String headphones = in.has("headphones") ? in.optString("headphones") : u.headphones;
        if (frequency != null) {
            try {
                int f = Integer.parseInt(frequency);
                if (f < 200 || f > 20000) return error(422, "unprocessable", "frequency_out_of_range");
            } catch (NumberFormatException e) {
                return error(422, "unprocessable", "frequency_invalid");
            }
        }
        if (headphones != null && !headphones.isEmpty()) {
            boolean known = false;
            for (String[] h : HEADPHONES) known |= h[0].equals(headphones);
            if (!known) return error(422, "unprocessable", "headphones_unknown");
        }
        boolean changed = !String.valueOf(frequency).equals(String.valueOf(u.frequency))
                || !String.valueOf(headphones).equals(String.valueOf(u.headphones));
        u.frequency = frequency;
        u.headphones = headphones;
        if (changed) {
            // New therapy settings make every uploaded track a new conversion for them.
            for (Upload up : u.uploads) {
                if (up.audio != null) convert(up, u);
            }
        }
        return json(200, new JSONObject());
    }

    private JSONObject baseData() throws JSONException {
        JSONArray headphones = new JSONArray();
        for (String[] h : HEADPHONES) {
            headphones.put(new JSONObject().put("id", h[0]).put("name_short", h[1]).put("name_long", h[2]));
        }
        JSONArray countries = new JSONArray();
        for (String[] c : COUNTRIES) countries.put(new JSONObject().put("code", c[0]).put("name", c[1]));
        return new JSONObject().put("headphones", headphones).put("local_partner_search", false)
                .put("countries", countries);
    }

    private Reply terms(String version) throws JSONException {
        if (version != null && !version.equals(TERMS_VERSION)) return error(404, "not_found", "terms_version");
        String note = "<p>Stand-in backend, terms version " + TERMS_VERSION + ".</p>";
        return json(200, new JSONObject().put("version", TERMS_VERSION)
                .put("gtc", "<h1>Terms and conditions</h1>" + note)
                .put("privacy", "<h1>Privacy policy</h1>" + note)
                .put("health_privacy", "<h1>Health data consent</h1>" + note)
                .put("health_privacy_plain", "Health data consent (stand-in backend)."));
    }

    // ---- coupons and payments ----

    private Reply couponCheck(String value, User u) throws JSONException {
        String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        String grant = coupons.getProperty(code);
        if (grant == null) return json(422, new JSONObject().put("error", "Invalid coupon code").put("cause", ""));
        if (u != null && u.redeemedCoupons.contains(code)) {
            return json(422, new JSONObject().put("error", "Coupon code already redeemed").put("cause", ""));
        }
        String[] parts = grant.trim().split("\\s+");
        return json(200, new JSONObject().put("value", code).put("days", Integer.parseInt(parts[0]))
                .put("counseling", parts.length > 1 && parts[1].equals("counseling")));
    }

    private Reply redeemCoupon(User u, String value) throws JSONException {
        Reply check = couponCheck(value, u);
        if (check.status != 200) return check;
        JSONObject grant = new JSONObject(new String(check.body, StandardCharsets.UTF_8));
        grantPaidDays(u, grant.getInt("days"));
        u.counseling |= grant.getBoolean("counseling");
        u.redeemedCoupons.add(grant.getString("value"));
        return json(201, grant.put("paying_until", u.payingUntil / 1000));
    }

    private static void grantPaidDays(User u, int days) {
        u.payingUntil = Math.max(u.payingUntil, System.currentTimeMillis()) + days * DAY_MILLIS;
        u.wasPaying = true;
    }

    private Reply purchase(User u, JSONObject body) throws JSONException {
        JSONObject receipt;
        try {
            receipt = new JSONObject(body.optString("receipt"));
        } catch (JSONException e) {
            return error(422, "invalid_receipt", "not_json");
        }
        String token = receipt.optString("purchaseToken");
        if (body.optString("signature").isEmpty() || token.isEmpty()) return error(422, "invalid_receipt", "unsigned");
        if (!u.purchaseTokens.add(token)) return error(422, "invalid_receipt", "already_used");
        JSONArray productIds = receipt.optJSONArray("productIds");
        String product = productIds != null ? productIds.optString(0) : receipt.optString("productId");
        for (Object[] t : TARIFFS) {
            if (t[0].equals(product)) {
                grantPaidDays(u, (Integer) t[1]);
                return json(201, new JSONObject().put("paying_until", u.payingUntil / 1000));
            }
        }
        u.purchaseTokens.remove(token);
        return error(422, "invalid_receipt", "unknown_product");
    }

    // ---- hearing durations ----

    private Reply postDurations(User u, JSONObject body) throws JSONException {
        JSONObject pack = body.optJSONObject("hearing_duration");
        JSONArray times = pack != null ? pack.optJSONArray("times") : null;
        if (times == null) return error(422, "unprocessable", "times_missing");
        List<Duration> received = new ArrayList<>();
        for (int i = 0; i < times.length(); i++) {
            JSONObject t = times.getJSONObject(i);
            Duration d = new Duration();
            d.id = t.getString("id");
            d.from = t.getLong("from_time");
            d.to = t.getLong("to_time");
            d.quality = t.getInt("quality");
            d.relevant = t.getBoolean("relevant");
            if (d.to < d.from) return error(422, "unprocessable", "to_time_before_from_time");
            received.add(d);
        }
        for (Duration d : received) {
            u.durations.put(d.id, d);
            if (d.relevant) u.lastRelevantDurationId = d.id;
        }
        return json(201, new JSONObject().put("received", received.size()));
    }

    private Reply updateDurations(User u, JSONObject body) throws JSONException {
        JSONArray ids = body.optJSONArray("ids");
        if (ids == null) return error(422, "unprocessable", "ids_missing");
        boolean relevant = body.optBoolean("relevant", true);
        int updated = 0;
        for (int i = 0; i < ids.length(); i++) {
            Duration d = u.durations.get(ids.getString(i));
            if (d == null) continue;
            d.relevant = relevant;
            if (relevant) u.lastRelevantDurationId = d.id;
            updated++;
        }
        return json(200, new JSONObject().put("updated", updated));
    }

    /** Minutes of relevant therapy listening (quality > 0) per German calendar day. */
    private static TreeMap<LocalDate, Double> minutesPerDay(User u) {
        TreeMap<LocalDate, Double> days = new TreeMap<>();
        for (Duration d : u.durations.values()) {
            if (!d.relevant || d.quality <= 0) continue;
            for (long from = d.from; from < d.to; ) {
                LocalDate date = day(from * 1000);
                long end = Math.min(d.to, date.plusDays(1).atStartOfDay(BERLIN).toEpochSecond());
                days.merge(date, (end - from) / 60.0, Double::sum);
                from = end;
            }
        }
        return days;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private JSONObject recent(User u) throws JSONException {
        LocalDate today = day(System.currentTimeMillis());
        long since = today.toEpochDay() - day(u.createdAt).toEpochDay();
        int count = (int) Math.max(1, Math.min(7, since + 1));
        Map<LocalDate, Double> days = minutesPerDay(u);
        JSONArray recent = new JSONArray();
        for (int i = 0; i < count; i++) recent.put(round2(days.getOrDefault(today.minusDays(i), 0.0)));
        return new JSONObject().put("today", today.format(DAY)).put("recent", recent)
                .put("last_duration_id", u.lastRelevantDurationId);
    }

    /** Quarters (newest first) of ISO weeks from the first therapy day up to today. */
    private JSONObject full(User u) throws JSONException {
        TreeMap<LocalDate, Double> days = minutesPerDay(u);
        days.values().removeIf(m -> m <= 0);
        JSONArray quarters = new JSONArray();
        if (days.isEmpty()) return new JSONObject().put("quarters", quarters);
        LocalDate start = days.firstKey();
        LocalDate today = day(System.currentTimeMillis());
        LocalDate q = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        for (; !q.plusMonths(3).isBefore(start.plusDays(1)); q = q.minusMonths(3)) {
            LocalDate qEnd = q.plusMonths(3).minusDays(1);
            Map<Integer, JSONObject> weeks = new LinkedHashMap<>();
            for (LocalDate d = start.isAfter(q) ? start : q; !d.isAfter(qEnd) && !d.isAfter(today); d = d.plusDays(1)) {
                int n = d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
                JSONObject w = weeks.computeIfAbsent(n, k -> new JSONObject());
                double minutes = days.getOrDefault(d, 0.0);
                w.put("n", n).put("days_total", w.optInt("days_total") + 1)
                        .put("days_therapy", w.optInt("days_therapy") + (minutes > 0 ? 1 : 0))
                        .put("duration", round2(w.optDouble("duration", 0) + minutes));
            }
            quarters.put(new JSONObject().put("n", (q.getMonthValue() - 1) / 3 + 1).put("year", q.getYear())
                    .put("first_week", q.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
                    .put("last_week", qEnd.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
                    .put("weeks", new JSONArray(weeks.values())));
        }
        return new JSONObject().put("start", start.format(DAY)).put("quarters", quarters);
    }

    private static JSONObject rating(String base) throws JSONException {
        JSONObject texts = new JSONObject();
        JSONObject videos = new JSONObject();
        for (int i = 0; i < RATING_TEXTS.length; i++) {
            texts.put(String.valueOf(i + 1), RATING_TEXTS[i]);
            videos.put(String.valueOf(i + 1), new JSONObject().put("sources", new JSONArray().put(new JSONObject()
                    .put("url", base + "/videos/feedback-" + (i + 1) + ".mp4").put("width", 640).put("format", "mp4"))));
        }
        return new JSONObject().put("script", RATING_SCRIPT).put("texts", texts).put("videos", videos);
    }

    // ---- media ----

    private static Upload upload(User u, String id) {
        for (Upload up : u.uploads) {
            if (up.id.equals(id)) return up;
        }
        return null;
    }

    private static List<Upload> uploaded(User u) {
        List<Upload> list = new ArrayList<>();
        for (Upload up : u.uploads) {
            if (up.audio != null) list.add(up);
        }
        return list;
    }

    private JSONObject media(User u, Request r, boolean withUploads) throws JSONException {
        List<Upload> list = uploaded(u);
        boolean paying = isPaying(u);
        int freeRemaining = Math.max(0, FREE_UPLOADS - u.uploadsMade);
        JSONArray tracks = new JSONArray();
        StringBuilder hash = new StringBuilder(paying + "/" + freeRemaining);
        int converting = 0;
        for (int i = 0; i < list.size(); i++) {
            Upload up = list.get(i);
            boolean playable = paying || i < FREE_UPLOADS;
            hash.append('|').append(up.id).append(':').append(up.convId).append(':').append(up.convStatus).append(':').append(playable).append(':').append(up.available);
            if (!"DONE".equals(up.convStatus) && !"ERROR_PERMANENT".equals(up.convStatus)) converting++;
            if (withUploads) tracks.put(trackJson(up, r.base).put("playable", playable));
        }
        JSONObject result = new JSONObject().put("uploads_hash", md5(hash.toString().getBytes(StandardCharsets.UTF_8)))
                .put("poll_interval_active", 2).put("poll_interval_nonactive", 10);
        if (withUploads) {
            result.put("currently_converting", converting).put("free_uploads_remaining", freeRemaining).put("uploads", tracks);
        }
        return result;
    }

    private JSONObject trackJson(Upload up, String base) throws JSONException {
        int[] meta = soundMeta(up.audio);
        String type = fileType(up);
        JSONObject conversion = new JSONObject().put("id", up.convId).put("status", up.convStatus)
                .put("available", "DONE".equals(up.convStatus) && up.available).put("outdated_version", false);
        if (up.convError != null) conversion.put("error", up.convError);
        if ("DONE".equals(up.convStatus)) {
            conversion.put("md5", md5(up.audio)).put("analysis_result_rating", up.convRating).put("file_size", up.audio.length).put("format", type)
                    .put("file", base + "/files/" + up.convSecret + "/" + up.convId + ".dat")
                    .put("conversion_params", new JSONObject().put("version_major", 2).put("version_minor", 0)
                            .put("version_release", 0).put("freq", up.convFreq).put("headphones", up.convHeadphones));
        }
        return new JSONObject().put("id", up.id).put("extref", up.extref).put("upload_date", up.uploadedAt)
                .put("demo_track", false).put("available", up.available).put("convertable", true).put("deletable", true)
                .put("playable", true).put("playable_seconds", meta[0])
                .put("coverart", new JSONObject().put("file", base + "/files/cover.png").put("width", 8).put("height", 8).put("brightness", 0.7))
                .put("file_name", up.fileName).put("file_size", up.audio.length).put("md5", up.md5)
                .put("snd_meta", new JSONObject().put("file_type", type).put("length", meta[0]).put("sampling_rate", meta[1]))
                .put("snd_tag_meta", new JSONObject().put("title", up.title).put("artist", up.artist)
                        .put("album", up.album).put("disc_number", up.discNumber).put("track_number", up.trackNumber))
                .put("conversion", conversion);
    }

    private static String fileType(Upload up) {
        byte[] a = up.audio;
        if (a.length >= 12 && new String(a, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) return "wav";
        if (a.length >= 4 && new String(a, 0, 4, StandardCharsets.ISO_8859_1).equals("fLaC")) return "flac";
        if (a.length >= 4 && new String(a, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")) return "ogg";
        if (a.length >= 8 && new String(a, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) return "m4a";
        String name = up.fileName == null ? "" : up.fileName;
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "mp3";
    }

    /** {length in s, sampling rate}: from a WAV or FLAC header, else estimated for 128 kbit/s. */
    private static int[] soundMeta(byte[] a) {
        ByteBuffer b = ByteBuffer.wrap(a);
        if (a.length >= 44 && new String(a, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            b.order(ByteOrder.LITTLE_ENDIAN);
            int rate = b.getInt(24), byteRate = b.getInt(28);
            if (byteRate > 0) return new int[]{(int) Math.max(1, Math.round((a.length - 44) / (double) byteRate)), rate};
        }
        if (a.length >= 26 && new String(a, 0, 4, StandardCharsets.ISO_8859_1).equals("fLaC")) {
            long bits = b.getLong(18);
            int rate = (int) (bits >>> 44);
            long samples = bits & 0xFFFFFFFFFL;
            if (rate > 0 && samples > 0) return new int[]{(int) Math.max(1, Math.round(samples / (double) rate)), rate};
        }
        return new int[]{Math.max(1, a.length / 16000), 44100};
    }

    private Reply announce(User u, Request r, JSONObject in) throws JSONException {
        String md5 = in.optString("md5").toLowerCase(Locale.ROOT);
        if (!md5.matches("[0-9a-f]{32}")) return error(422, "unprocessable", "md5_missing");
        if (!isPaying(u) && u.uploadsMade >= FREE_UPLOADS) return error(403, "forbidden", "upload_not_allowed");
        String extref = in.has("extref") ? in.optString("extref") : null;
        // A new announcement for the same local track replaces one whose file never arrived.
        u.uploads.removeIf(up -> up.audio == null && extref != null && extref.equals(up.extref));
        Upload up = new Upload();
        up.id = newId(12);
        up.extref = extref;
        up.md5 = md5;
        up.fileName = in.has("file_name") ? in.optString("file_name") : null;
        up.title = in.has("snd_tag_title") ? in.optString("snd_tag_title") : null;
        up.artist = in.has("snd_tag_artist") ? in.optString("snd_tag_artist") : null;
        up.album = in.has("snd_tag_album") ? in.optString("snd_tag_album") : null;
        up.trackNumber = in.has("snd_tag_track_number") ? in.optString("snd_tag_track_number") : null;
        up.discNumber = in.has("snd_tag_disc_number") ? in.optString("snd_tag_disc_number") : null;
        u.uploads.add(up);
        return json(201, new JSONObject().put("id", up.id).put("url", r.base + API + "/uploads/" + up.id));
    }

    private Reply receiveUpload(User u, String id, byte[] audio) throws JSONException {
        Upload up = upload(u, id);
        if (up == null) return error(404, "not_found", "upload");
        if (!md5(audio).equals(up.md5)) return error(422, "unprocessable", "md5_mismatch");
        up.audio = audio;
        up.uploadedAt = System.currentTimeMillis();
        u.uploadsMade++;
        convert(up, u);
        return json(201, new JSONObject().put("id", up.id));
    }

    /**
     * The stand-in conversion: a new conversion id for the user's current therapy, done at once,
     * rated against the audio's sampling rate.
     */
    private void convert(Upload up, User u) {
        up.convId = newId(12);
        up.convSecret = newId(16);
        up.convError = null;
        up.convFreq = null;
        up.convHeadphones = null;
        if (up.audio.length == 0) {
            up.convStatus = "ERROR_PERMANENT";
            up.convError = ":file_too_small";
        } else if (u.frequency == null) {
            up.convStatus = "WAITING_FOR_THERAPY";
        } else {
            up.convStatus = "DONE";
            up.convFreq = Integer.parseInt(u.frequency);
            up.convHeadphones = u.headphones;
            // the music can carry the frequency only below half the sampling rate (Nyquist)
            up.convRating = up.convFreq < soundMeta(up.audio)[1] / 2 ? 1 : 0;
        }
    }

    private Reply deleteMedia(User u, String ids) throws JSONException {
        JSONArray deleted = new JSONArray();
        for (String id : ids.split(",")) {
            Upload up = upload(u, id.trim());
            if (up != null && u.uploads.remove(up)) deleted.put(up.id);
        }
        if (deleted.length() == 0) return error(404, "not_found", "upload");
        return json(200, new JSONObject().put("deleted", deleted));
    }

    /** GET /files/{secret}/{conversion id}.dat: the audio XOR-encrypted with MediaUtils' key. */
    private Reply convertedFile(String rest) {
        int slash = rest.indexOf('/');
        String secret = slash < 0 ? rest : rest.substring(0, slash);
        for (User u : users.values()) {
            for (Upload up : u.uploads) {
                if (secret.equals(up.convSecret) && "DONE".equals(up.convStatus)
                        && rest.equals(secret + "/" + up.convId + ".dat")) {
                    StringBuilder key = new StringBuilder();
                    for (int i = 0; i < 10; i++) {
                        key.append(md5((up.id + up.convId + u.id + i).getBytes(StandardCharsets.UTF_8)));
                    }
                    byte[] k = key.toString().getBytes(StandardCharsets.UTF_8);
                    byte[] out = new byte[up.audio.length];
                    for (int n = 0; n < out.length; n++) out[n] = (byte) (up.audio[n] ^ k[n % k.length]);
                    return new Reply(200, "application/octet-stream", out);
                }
            }
        }
        return error(404, "not_found", "file");
    }

    // ---- counseling ----

    private static String counselingPage() {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Counseling</title></head>\n"
                + "<body><!-- Stand-in backend: minimal counseling page that shows the state kept by the server. -->\n"
                + "<h1>Counseling</h1><p id=\"state\">No state loaded yet.</p>\n"
                + "<script>\n"
                + "function ttc_callback(id, value) { document.getElementById('state').textContent = value; }\n"
                + "function ttc_error_callback(id, error) { document.getElementById('state').textContent = 'Error: ' + error; }\n"
                + "if (window.NativeApp) NativeApp.read_state('initial');\n"
                + "</script></body></html>\n";
    }

    /**
     * The app sends this without login headers for a host like 127.0.0.1 (RemoteAPI.configureRequest),
     * so the user is the one with a valid token if given, else the one that last got a token from
     * the same device headers. A non-empty body replaces the stored state; the stored state is returned.
     */
    private Reply counselingState(Request r) throws JSONException {
        Object auth = authenticate(r);
        User u = auth instanceof User ? (User) auth : users.get(deviceUsers.get(r.deviceKey));
        if (u == null) return error(401, "unauthorized", "no_user_for_device");
        JSONObject in = body(r);
        if (in.length() > 0) u.counselingState = in;
        return json(200, u.counselingState);
    }
}
