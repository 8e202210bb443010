/*
 * Stand-in for the track services the app calls, which can't be had here: accounts (token
 * exchange, AES keys), tracks, track maps, published runs, badges, the version file and the
 * geolocation of the caller. One handler answers on HTTP 127.0.0.1:80 and HTTPS 127.0.0.1:443,
 * whatever the host name. Its data comes from the folder it is given: services.json (users with
 * their short tokens, tracks with their control posts and maps, the first-run badge, a position
 * per caller address) and files/ (served as they are under their paths: IsAlive.htm, the version
 * file, thumbnails, maps, badge logos). Long tokens, runs and badges won live in memory.
 */
package standin.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackServices implements HttpHandler {

    /** How far a published run's point may lie from its control post. */
    static final double POST_RADIUS_METERS = 50;

    private static final Pattern XML_KEY =
            Pattern.compile("<Modulus>(.*)</Modulus>\\s*<Exponent>(.*)</Exponent>", Pattern.DOTALL);

    private final Path dataDir;
    private final Data data;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** Only this server knows it: it wraps the AES keys handed out as EncAesStorage. */
    private final byte[] masterKey = new byte[16];
    private final Map<String, String> userOfLongToken = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> badgesOfUser = new ConcurrentHashMap<>();
    private final Map<String, List<String>> runsOfUser = new ConcurrentHashMap<>();

    TrackServices(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.data = gson.fromJson(Files.readString(dataDir.resolve("services.json")), Data.class);
        random.nextBytes(masterKey);
    }

    /**
     * Starts the servers once per process, with the data folder and keystore named by the system
     * properties standin.data and standin.keystore (both set by the build).
     */
    public static synchronized void startOnce() throws Exception {
        if (System.getProperty("standin.running") != null) {
            return;
        }
        TrackServices handler = new TrackServices(Paths.get(System.getProperty("standin.data")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.setProperty("standin.running", "true");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/auth/exchangetoken")) {
                send(exchange, 200, exchangeToken(gson.fromJson(body, TokenRequest.class)));
            } else if (path.equals("/auth/getaeskey")) {
                send(exchange, 200, aesKeyFor(body));
            } else if (path.equals("/rest/tracks")) {
                send(exchange, 200, tracks(gson.fromJson(body, Filter.class), userOf(exchange)));
            } else if (path.startsWith("/rest/trackimage/")) {
                Track track = track(path.substring("/rest/trackimage/".length()));
                send(exchange, track == null ? 404 : 200, track == null ? "Unknown track" : gson.toJson(track.Map));
            } else if (path.equals("/rest/badges")) {
                String user = userOf(exchange);
                send(exchange, user == null ? 401 : 200, user == null ? "Not authorized" : badges(user));
            } else if (path.equals("/rest/donetracks")) {
                send(exchange, 200, publish(gson.fromJson(body, DoneTrack.class), userOf(exchange)));
            } else if (path.equals("/rest/geolocation")) {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, gson.toJson(data.positions.get(caller)));
            } else {
                sendFile(exchange, path);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    /** An unknown short token gets no tokens: the JSON null. */
    private String exchangeToken(TokenRequest request) throws Exception {
        User user = null;
        for (User u : data.users) {
            if (u.ShortToken.equals(request.ShortToken)) {
                user = u;
            }
        }
        if (user == null) {
            return "null";
        }
        byte[] aesKey = newAesKey();
        String longToken = UUID.randomUUID().toString();
        userOfLongToken.put(longToken, user.UserName);
        Map<String, String> response = new LinkedHashMap<>();
        response.put("EncAesKey", b64(rsa(publicKeyFromXml(request.ConsumerPublicKey), aesKey)));
        response.put("EncLongToken", b64(aes(Cipher.ENCRYPT_MODE, aesKey, longToken.getBytes(StandardCharsets.UTF_8))));
        response.put("UserName", user.UserName);
        return gson.toJson(response);
    }

    private String aesKeyFor(String xmlPublicKey) throws Exception {
        byte[] aesKey = newAesKey();
        Map<String, String> response = new LinkedHashMap<>();
        response.put("EncAesKey", b64(rsa(publicKeyFromXml(xmlPublicKey), aesKey)));
        response.put("EncAesStorage", b64(aes(Cipher.ENCRYPT_MODE, masterKey, aesKey)));
        return gson.toJson(response);
    }

    /**
     * The user whose long token the request carries: the AES key comes back from storekey, and
     * consumertoken is the long token encrypted with it. Null when either is missing or wrong.
     */
    private String userOf(HttpExchange exchange) {
        String storeKey = exchange.getRequestHeaders().getFirst("storekey");
        String consumerToken = exchange.getRequestHeaders().getFirst("consumertoken");
        if (storeKey == null || consumerToken == null) {
            return null;
        }
        try {
            byte[] aesKey = aes(Cipher.DECRYPT_MODE, masterKey, unb64(storeKey));
            String longToken = new String(aes(Cipher.DECRYPT_MODE, aesKey, unb64(consumerToken)), StandardCharsets.UTF_8);
            return userOfLongToken.get(longToken);
        } catch (Exception e) {
            return null;
        }
    }

    /** With MyOwnTracks and a known user, that user's tracks; else all tracks. */
    private String tracks(Filter filter, String user) {
        boolean own = filter != null && Boolean.TRUE.equals(filter.MyOwnTracks) && user != null;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Track t : data.tracks) {
            if (own && !user.equals(t.CreatedBy)) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("Id", t.Id);
            info.put("TrackName", t.TrackName);
            info.put("TrackLength", t.TrackLength);
            info.put("Level", t.Level);
            info.put("TrackCategoryId", t.TrackCategoryId);
            info.put("TrackImagePath", t.TrackImagePath);
            info.put("CreatedBy", t.CreatedBy);
            info.put("ControlPosts", t.ControlPosts);
            list.add(info);
        }
        return gson.toJson(list);
    }

    /** Dates in the services' form, /Date(milliseconds)/. */
    private String badges(String user) {
        List<Map<String, Object>> badges = badgesOfUser.getOrDefault(user, new ArrayList<>());
        return gson.toJson(badges);
    }

    /**
     * Records a run that passes every control post of its track in order, each point within
     * POST_RADIUS_METERS of its post and no earlier than the one before. A user's first recorded
     * run earns the first-run badge.
     */
    private synchronized String publish(DoneTrack run, String user) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("IsSucces", false);
        answer.put("HasNewBange", false);
        Track track = run == null ? null : track(run.TrackId);
        if (user == null) {
            answer.put("InfoMessage", "The device is not authorized.");
            return gson.toJson(answer);
        }
        if (track == null) {
            answer.put("InfoMessage", "Unknown track.");
            return gson.toJson(answer);
        }
        String fault = checkPoints(track, run.TrackPointsInfo);
        if (fault != null) {
            answer.put("InfoMessage", fault);
            return gson.toJson(answer);
        }
        List<String> runs = runsOfUser.computeIfAbsent(user, k -> new ArrayList<>());
        runs.add(track.Id);
        List<Point> points = sortedPoints(run.TrackPointsInfo);
        long millis = points.get(points.size() - 1).time - points.get(0).time;
        answer.put("IsSucces", true);
        answer.put("InfoMessage", String.format("%s: run %d of %s recorded, %02d:%02d:%02d.", track.TrackName,
                runs.size(), user, millis / 3600000, millis / 60000 % 60, millis / 1000 % 60));
        if (runs.size() == 1) {
            Map<String, Object> badge = new LinkedHashMap<>();
            badge.put("Id", UUID.randomUUID().toString());
            badge.put("BadgeName", data.firstRunBadge.BadgeName);
            badge.put("BadgeLogoPath", data.firstRunBadge.BadgeLogoPath);
            badge.put("EarnDate", "/Date(" + System.currentTimeMillis() + ")/");
            badgesOfUser.computeIfAbsent(user, k -> new ArrayList<>()).add(badge);
            answer.put("HasNewBange", true);
        }
        return gson.toJson(answer);
    }

    private String checkPoints(Track track, List<RunPoint> runPoints) {
        if (runPoints == null || runPoints.size() != track.ControlPosts.size()) {
            return "The run does not hold every control post of " + track.TrackName + ".";
        }
        List<Point> points = sortedPoints(runPoints);
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            LatLon post = track.ControlPosts.get(i);
            if (p.number != i || distanceMeters(p.la, p.lo, post.la, post.lo) > POST_RADIUS_METERS) {
                return "The run misses control post " + i + " of " + track.TrackName + ".";
            }
            if (i > 0 && p.time < points.get(i - 1).time) {
                return "The run reaches control post " + i + " before the one before it.";
            }
        }
        return null;
    }

    private static List<Point> sortedPoints(List<RunPoint> runPoints) {
        List<Point> points = new ArrayList<>();
        for (RunPoint rp : runPoints) {
            Point p = new Point();
            p.number = rp.ControlPostNumber == null ? -1 : rp.ControlPostNumber;
            p.la = rp.Location == null ? 0 : rp.Location.la;
            p.lo = rp.Location == null ? 0 : rp.Location.lo;
            p.time = rp.TouchDateTime == null ? 0 : rp.TouchDateTime.getTime();
            points.add(p);
        }
        points.sort((a, b) -> Integer.compare(a.number, b.number));
        return points;
    }

    private Track track(String id) {
        for (Track t : data.tracks) {
            if (t.Id.equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }

    /** Any other GET: the file under files/ of the data folder. */
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        Path files = dataDir.resolve("files").normalize();
        Path file = files.resolve(path.substring(1)).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private byte[] newAesKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return key;
    }

    private static PublicKey publicKeyFromXml(String xml) throws Exception {
        Matcher m = XML_KEY.matcher(xml);
        if (!m.find()) {
            throw new IllegalArgumentException("Not an RSAKeyValue: " + xml);
        }
        BigInteger modulus = new BigInteger(1, unb64(m.group(1)));
        BigInteger exponent = new BigInteger(1, unb64(m.group(2)));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static byte[] rsa(PublicKey key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    // The JSON shapes: field names are those of the data file and of the app's requests.
    static class Data {
        List<User> users;
        List<Track> tracks;
        Badge firstRunBadge;
        HashMap<String, LatLon> positions;
    }

    static class User {
        String UserName;
        String ShortToken;
    }

    static class Track {
        String Id;
        String TrackName;
        int TrackLength;
        int Level;
        int TrackCategoryId;
        String TrackImagePath;
        String CreatedBy;
        List<LatLon> ControlPosts;
        TrackMap Map;
    }

    static class TrackMap {
        String TrackImagePath;
        LatLon CoordinateNE;
        LatLon CoordinateSW;
    }

    static class LatLon {
        double la;
        double lo;
    }

    static class Badge {
        String BadgeName;
        String BadgeLogoPath;
    }

    static class TokenRequest {
        String ConsumerPublicKey;
        String ShortToken;
    }

    static class Filter {
        Boolean MyOwnTracks;
    }

    static class DoneTrack {
        String TrackId;
        List<RunPoint> TrackPointsInfo;
    }

    static class RunPoint {
        Integer ControlPostNumber;
        LatLon Location;
        Date TouchDateTime;
    }

    private static class Point {
        int number;
        double la;
        double lo;
        long time;
    }
}
