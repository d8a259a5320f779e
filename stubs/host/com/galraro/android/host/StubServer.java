/*
 * Stand-in for the app's backend (the services, metadata, media and short-link hosts of
 * BuildEnvironment and MetadataInterface), which can't be had. It answers, over https on this
 * machine, the endpoints the app calls, with the paths, parameters and JSON names of its Retrofit
 * interfaces, and keeps its state in memory: accounts (the app's own, "nadakita", among them),
 * devices, issued OAuth tokens and its settings. stubs/hosts maps the hosts to 127.0.0.1; its key
 * pair is made at build time (pom).
 */
package com.galraro.android.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static StubServer running;

    // Settings: what the version check answers, the short links it knows, the banner sizes.
    public volatile String minVersion = "1.0.0";
    public volatile String currentVersion = "1.0.0";
    public volatile String updateURL = "https://media.example/nada.apk";
    public volatile double updateSizeMB = 12.5;
    public final Map<String, String> shortLinks = new ConcurrentHashMap<>();

    /** "METHOD path" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<Integer, JsonObject> profiles = new HashMap<>();
    private final Map<String, String[]> accounts = new HashMap<>();      // username -> {password, userId}
    private final Map<String, Integer> deviceIds = new HashMap<>();      // unique id -> device id
    private final Map<String, Integer> deviceUsers = new HashMap<>();    // unique id -> userId
    private final Map<String, Integer> accessTokens = new HashMap<>();   // token -> userId
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private int nextUserId = 1;
    private int nextDeviceId = 1;

    private final HttpsServer server;

    /** The endpoints of one part of the app, beside the accounts and tokens this class answers. */
    public interface Endpoints {
        /** {status, JSON body}, or null when the request is not one of this part's; userId is null when unauthenticated. */
        Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                        String body, Integer userId);
    }

    private final List<Endpoints> parts = new ArrayList<>();
    private com.sun.net.httpserver.Headers headers;

    private StubServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Listens where stubs/hosts sends the app's hosts.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("services.example"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        // The app's own account, whose profile its feed offers to follow; no known password signs it in.
        profiles.put(nextUserId, new JsonParser().parse("{\"UserId\":" + nextUserId + ",\"FirstName\":\"Nada Kita\",\"BirthYear\":0,"
                + "\"IsPublic\":true,\"OptedIn\":false,\"Logins\":[{\"Type\":\"Username\",\"Value\":\"nadakita\"}],\"Devices\":[],"
                + "\"Subscriptions\":[],\"Followers\":[],\"Following\":[],\"Blocked\":[]}").getAsJsonObject());
        accounts.put("nadakita", new String[]{UUID.randomUUID().toString(), String.valueOf(nextUserId++)});
        add(new AccountEndpoints());
        add(new KotlinEndpoints());
        add(new SyncEndpoints());
        add(new PlayerEndpoints());
        add(new RadioEndpoints());
        add(new KotlinAccountEndpoints());
        add(new KotlinContentEndpoints(part(RadioEndpoints.class)));
        add(new ProfileEndpoints());
        server.start();
    }

    /** Starts the server once for this process, or hands back the one running. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer();
        }
        return running;
    }

    /** Stops the server, as when the service is down. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Adds the endpoints of a part of the app; a part is added once. */
    public synchronized void add(Endpoints part) {
        for (Endpoints known : parts) {
            if (known.getClass() == part.getClass()) {
                return;
            }
        }
        parts.add(part);
    }

    /** The profile of a user (null if none), which parts may change in place. */
    public synchronized JsonObject profile(int userId) {
        return profiles.get(userId);
    }

    /** The logins: username -> {password, userId}. */
    public Map<String, String[]> accounts() {
        return accounts;
    }

    /** The endpoints of a part, as added. */
    public <T extends Endpoints> T part(Class<T> type) {
        for (Endpoints known : parts) {
            if (type.isInstance(known)) {
                return type.cast(known);
            }
        }
        return null;
    }

    /** The user a device id was registered for, or null. */
    public synchronized Integer deviceUser(int deviceId) {
        for (Map.Entry<String, Integer> device : deviceIds.entrySet()) {
            if (device.getValue() == deviceId) {
                return deviceUsers.get(device.getKey());
            }
        }
        return null;
    }

    /** A header of the request being answered (null if it has none). */
    public synchronized String header(String name) {
        return headers == null ? null : headers.getFirst(name);
    }

    /** Forgets every access token it issued, as when they expire; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            Object[] answer;
            synchronized (this) {
                headers = exchange.getRequestHeaders();
                answer = answer(host, method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            // A part may answer bytes of another type: {status, bytes, content type}.
            byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1]
                    : new Gson().toJson((JsonElement) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.length > 2 ? (String) answer[2] : "application/json; charset=utf-8");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** {status, JSON body} for a request. */
    private Object[] answer(String host, String method, String path, Map<String, String> query, String body, String authorization) {
        if (host.equals("shortener.example") && path.equals("/yourls-api.php")) {
            String longUrl = shortLinks.get(query.get("shorturl"));
            if (longUrl == null) {
                return error(404, "message", "Error: short URL not found");
            }
            JsonObject expanded = new JsonObject();
            expanded.addProperty("longurl", longUrl);
            return ok(expanded);
        }
        if (host.equals("metadata.example") && method.equals("GET") && path.equals("/api/v2/groups/adbannersizes")) {
            JsonObject banner = new JsonObject();
            banner.addProperty("Name", "banner");
            banner.addProperty("Width", 320);
            banner.addProperty("Height", 50);
            JsonArray sizes = new JsonArray();
            sizes.add(banner);
            return ok(sizes);
        }
        boolean services = host.equals("services.example");
        if (services && method.equals("POST") && path.equals("/oauth/token")) {
            return token(form(body));
        }
        if (services && method.equals("GET") && path.equals("/api/v2/application/thumbor")) {
            return ok(new JsonPrimitive("https://media.example/thumbor/"));
        }
        if (services && method.equals("GET") && path.equals("/api/v2/application/grantURL")) {
            JsonObject grant = new JsonObject();
            grant.addProperty("grantURL", "https://services.example/oauth/token");
            return ok(grant);
        }
        if (services && method.equals("GET") && path.equals("/api/v2/application/checkversion")) {
            JsonObject version = new JsonObject();
            version.addProperty("CurrentVersion", currentVersion);
            version.addProperty("MinVersion", minVersion);
            version.addProperty("UpdateURL", updateURL);
            version.addProperty("UpdateSizeMB", updateSizeMB);
            return ok(version);
        }
        if (services && method.equals("PUT") && path.equals("/api/v2/users/registerbydevice")) {
            return registerByDevice(new JsonParser().parse(body).getAsJsonObject());
        }
        Integer userId = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        for (Endpoints part : parts) {
            Object[] answer = part.answer(this, host, method, path, query, body, userId);
            if (answer != null) {
                return answer;
            }
        }
        if (!services) {
            return error(404, "message", "no such endpoint");
        }
        if (userId == null) {
            return error(401, "message", "Authorization has been denied for this request.");
        }
        if (method.equals("POST") && path.equals("/api/v2/users/me/device")) {
            addDevice(userId, new JsonParser().parse(body).getAsJsonObject());
            JsonObject value = new JsonObject();
            value.addProperty("Value", true);
            return ok(value);
        }
        if (method.equals("GET") && path.matches("/api/v2/users/\\d+/profile")) {
            JsonObject profile = profiles.get(Integer.valueOf(path.split("/")[4]));
            return profile == null ? error(404, "message", "no such user") : ok(profile);
        }
        return error(404, "message", "no such endpoint");
    }

    /** A device user is made once per unique id; registering again gives the same user the new password. */
    private Object[] registerByDevice(JsonObject request) {
        Integer known = deviceUsers.get(request.get("UniqueId").getAsString());
        JsonObject profile = known == null ? null : profiles.get(known);
        if (profile == null) {
            profile = new JsonObject();
            int userId = nextUserId++;
            profile.addProperty("UserId", userId);
            profile.addProperty("FirstName", request.get("DisplayName").getAsString());
            profile.add("Language", request.get("Language"));
            profile.addProperty("BirthYear", 0);
            profile.addProperty("IsPublic", false);
            profile.addProperty("OptedIn", false);
            JsonObject login = new JsonObject();
            login.addProperty("Type", "Device");
            login.addProperty("Value", "device-" + userId);
            JsonArray logins = new JsonArray();
            logins.add(login);
            profile.add("Logins", logins);
            profile.add("Devices", new JsonArray());
            for (String list : new String[]{"Subscriptions", "Followers", "Following", "Blocked"}) {
                profile.add(list, new JsonArray());
            }
            profiles.put(userId, profile);
            addDevice(userId, request);
        }
        String username = profile.getAsJsonArray("Logins").get(0).getAsJsonObject().get("Value").getAsString();
        accounts.put(username, new String[]{request.get("Password").getAsString(), profile.get("UserId").getAsString()});
        return ok(profile);
    }

    private void addDevice(int userId, JsonObject request) {
        String uniqueId = request.get("UniqueId").getAsString();
        if (!deviceIds.containsKey(uniqueId)) {
            JsonObject device = new JsonObject();
            device.addProperty("DeviceId", nextDeviceId);
            device.addProperty("UniqueId", uniqueId);
            device.add("DisplayName", request.get("DisplayName"));
            profiles.get(userId).getAsJsonArray("Devices").add(device);
            deviceIds.put(uniqueId, nextDeviceId++);
            deviceUsers.put(uniqueId, userId);
        }
    }

    /** The OAuth token endpoint: password and refresh_token grants; anything unknown is invalid_grant. */
    private Object[] token(Map<String, String> form) {
        Integer userId = null;
        if ("password".equals(form.get("grant_type"))) {
            String[] account = form.get("username") == null ? null : accounts.get(form.get("username"));
            if (account != null && account[0].equals(form.get("password"))) {
                userId = Integer.valueOf(account[1]);
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            userId = form.get("refresh_token") == null ? null : refreshTokens.remove(form.get("refresh_token"));
        } else {
            return error(400, "error", "unsupported_grant_type");
        }
        if (userId == null) {
            return error(400, "error", "invalid_grant");
        }
        Base64.Encoder base64 = Base64.getEncoder();
        String payload = "{\"sub\":\"" + userId + "\"}";
        String access = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "Bearer");
        token.addProperty("refresh_token", refresh);
        token.addProperty("expires_in", 3600);
        return ok(token);
    }

    public static Object[] ok(JsonElement body) {
        return new Object[]{200, body};
    }

    /** An error body whose first member names the error, as OAuth's {"error": ...}. */
    public static Object[] error(int status, String name, String message) {
        JsonObject body = new JsonObject();
        body.addProperty(name, message);
        return new Object[]{status, body};
    }

    private static Map<String, String> form(String encoded) throws IllegalArgumentException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return values;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
