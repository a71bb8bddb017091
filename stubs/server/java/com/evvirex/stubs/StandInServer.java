/*
 * STAND-IN for the web server and the app (render) server: the real ones command other machines
 * and are not to be had here. One process serves both on okhttp's mockwebserver: the web API that
 * the request classes call, the WebSocket proxy /websocket/{ip}/{port}, and (AppServer) the app
 * server's WebSocket port. Every answer is computed from the request and from the data file
 * standin-data.json (apps, regions, users, clients, tasks); tasks made by start info are kept
 * in memory, and so are captchas, login tokens and what clients report.
 *
 * Start: mvn -q test-compile exec:java@stand-in, with the settings standin.host (127.0.0.1),
 * standin.webPort (8180), standin.appPort (8181) and standin.data (a data file to use instead).
 * Tests start it in-process on free ports with start(host, 0, 0).
 */
package com.evvirex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** The envelope codes: success (Result.RESPONSE_OK), not found, refused. */
    public static final int CODE_OK = 1000;
    public static final int CODE_NOT_FOUND = 1001;
    public static final int CODE_REFUSED = 1002;

    private final JSONObject mData;
    private final String mHost;
    private final Map<String, JSONObject> mTasks = new LinkedHashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, JSONObject> mTokens = new HashMap<>();
    private final List<String> mRoomCodes = new ArrayList<>();
    private final List<String> mRecords = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom mRandom = new SecureRandom();
    private final MockWebServer mWeb = new MockWebServer();
    private final AppServer mApp;
    private int mNextUid = 1000;

    private StandInServer(JSONObject data, String host) throws JSONException {
        mData = data;
        mHost = host;
        JSONArray tasks = data.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            mTasks.put(task.getString("taskId"), task);
        }
        mApp = new AppServer(this);
    }

    /**
     * Starts both servers on host; a port of 0 takes a free one.
     */
    public static StandInServer start(String host, int webPort, int appPort) throws IOException, JSONException {
        String path = System.getProperty("standin.data");
        String text;
        if (path != null) {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        StandInServer server = new StandInServer(new JSONObject(text), host);
        server.mWeb.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return server.route(request);
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e.getMessage()));
                }
            }
        });
        server.mWeb.start(InetAddress.getByName(host), webPort);
        server.mApp.start(InetAddress.getByName(host), appPort);
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(System.getProperty("standin.host", "127.0.0.1"),
                Integer.getInteger("standin.webPort", 8180), Integer.getInteger("standin.appPort", 8181));
        log("web server on " + server.webAddress() + ", app server on " + server.mHost + ":" + server.appPort());
        Thread.currentThread().join();
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    public String webAddress() {
        return mHost + ":" + mWeb.getPort();
    }

    public String host() {
        return mHost;
    }

    public int appPort() {
        return mApp.port();
    }

    /** What clients reported or sent, in order: "clientInfo ...", "online ...", "keepalive", ... */
    public List<String> records() {
        synchronized (mRecords) {
            return new ArrayList<>(mRecords);
        }
    }

    void record(String line) {
        log(line);
        mRecords.add(line);
    }

    public String captchaAnswer(String captchaId) {
        synchronized (this) {
            return mCaptchas.get(captchaId);
        }
    }

    /** A task as the web API hands it out: its record plus the app server that runs it. */
    public synchronized JSONObject task(String taskId) throws JSONException {
        JSONObject task = mTasks.get(taskId);
        if (task == null) {
            return null;
        }
        return new JSONObject(task.toString())
                .put("renderServerIp", mHost)
                .put("renderServerPort", appPort());
    }

    synchronized void setStreaming(String taskId) throws JSONException {
        mTasks.get(taskId).put("streaming", true);
    }

    JSONArray serverVersion() throws JSONException {
        return mData.getJSONArray("serverVersion");
    }

    public void shutdown() throws IOException {
        mApp.shutdown();
        mWeb.shutdown();
    }

    private synchronized MockResponse route(RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        // the request classes send "//taskInfo/getTask"; an encoded slash ("/%2FdoLogin") is no route
        String path = url.encodedPath().replaceAll("/+", "/");
        if (path.startsWith("/websocket/")) {
            String[] parts = path.split("/");
            return new MockResponse().withWebSocketUpgrade(new ProxyLink(parts[2], Integer.parseInt(parts[3])));
        }
        if (path.startsWith("/images/")) {
            return image(path);
        }
        Map<String, String> q = params(url, request);
        MockResponse refusal = appKeyRefusal(q);
        switch (path) {
            case "/appli/getAppliList":
                return refusal != null ? refusal : ok("ok", page(q, byType(mData.getJSONArray("apps"), q.get("appliType"))));
            case "/appli/getStartInfo":
                return refusal != null ? refusal : startInfo(q);
            case "/taskInfo/getTask": {
                JSONObject task = task(q.get("taskId"));
                return task == null ? fail(CODE_NOT_FOUND, "task not found") : ok("ok", task);
            }
            case "/client/info": {
                if (find(mData.getJSONArray("apps"), "appliId", q.get("appliId")) == null) {
                    return fail(CODE_NOT_FOUND, "appli not found");
                }
                record("clientInfo task=" + q.get("tastId") + " appli=" + q.get("appliId") + " prodType=" + q.get("prodType")
                        + " client=" + q.get("clientType") + " device=" + q.get("deviceInfo"));
                return ok("ok", "");
            }
            case "/getVersionInfo":
                return ok(mData.getJSONObject("version").toString(), "");
            case "/renderServer/regionList":
                return ok("ok", mData.getJSONArray("regions"));
            case "/client/online":
            case "/client/offline":
            case "/client/heartbeat":
            case "/client/reportResource":
            case "/client/getRunMode":
                return clientCall(path, q);
            case "/client/log/error":
                record("error " + q.get("errorCode") + " " + q.get("errorMsg") + " from " + q.get("clientMac"));
                return ok("logged " + q.get("errorCode"), "");
            case "/captcha":
                return captcha("1".equals(q.get("base64")));
            case "/doLogin":
                return login(q, request.getHeader("captchaId"));
            case "/credential/search": {
                JSONObject user = mTokens.get(request.getHeader("authorization"));
                return user == null ? fail(CODE_REFUSED, "invalid token") : ok("ok", new JSONObject()
                        .put("loginId", user.getString("loginId")).put("userName", user.getString("userName"))
                        .put("role", user.getString("role")));
            }
            case "/getRoomCode": {
                String code;
                do {
                    code = String.format("%06d", mRandom.nextInt(1000000));
                } while (mRoomCodes.contains(code));
                mRoomCodes.add(code);
                return ok("ok", code);
            }
            case "/client/search":
                return clientSearch(q);
            default:
                return new MockResponse().setResponseCode(404).setBody("no route " + path);
        }
    }

    private static Map<String, String> params(HttpUrl url, RecordedRequest request) {
        Map<String, String> q = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            q.put(name, url.queryParameter(name));
        }
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && contentType.startsWith("application/json")) {
            try {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                    String name = it.next();
                    q.put(name, body.optString(name));
                }
            } catch (JSONException e) {
                log("unreadable JSON body: " + e.getMessage());
            }
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : request.getBody().readUtf8().split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static MockResponse envelope(int code, String message, Object result) throws JSONException {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("code", code).put("message", message).put("result", result).toString());
    }

    private static MockResponse ok(String message, Object result) throws JSONException {
        return envelope(CODE_OK, message, result);
    }

    private static MockResponse fail(int code, String message) throws JSONException {
        return envelope(code, message, null);
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String sign(String key, String secret, String timestamp) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((key + secret + timestamp).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An app key must be known, and where it is signed, the signature must fit its secret. */
    private MockResponse appKeyRefusal(Map<String, String> q) throws JSONException {
        String appKey = q.get("appKey");
        if (appKey == null) {
            return null;
        }
        JSONObject key = find(mData.getJSONArray("appKeys"), "appKey", appKey);
        if (key == null) {
            return fail(CODE_REFUSED, "unknown appKey");
        }
        String signature = q.get("signature");
        if (signature != null && !signature.equals(sign(appKey, key.getString("appSecret"), q.get("timestamp")))) {
            return fail(CODE_REFUSED, "signature mismatch");
        }
        return null;
    }

    private List<JSONObject> byType(JSONArray apps, String type) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            if (type == null || type.isEmpty() || type.equals(apps.getJSONObject(i).getString("appliType"))) {
                list.add(apps.getJSONObject(i));
            }
        }
        return list;
    }

    private static JSONObject page(Map<String, String> q, List<JSONObject> items) throws JSONException {
        int size = Math.max(1, intParam(q, "pageSize", 20));
        int current = Math.max(1, intParam(q, "page", 1));
        JSONArray records = new JSONArray();
        for (int i = (current - 1) * size; i < Math.min(items.size(), current * size); i++) {
            records.put(items.get(i));
        }
        return new JSONObject().put("current", current).put("size", size).put("total", items.size())
                .put("pages", (items.size() + size - 1) / size).put("records", records);
    }

    /** Records a new task for the app (or joins the given one) and answers its start info. */
    private MockResponse startInfo(Map<String, String> q) throws JSONException {
        JSONObject app = find(mData.getJSONArray("apps"), "appliId", q.get("appliId"));
        if (app == null) {
            return fail(CODE_NOT_FOUND, "appli not found");
        }
        JSONObject task = q.get("taskId") == null ? null : mTasks.get(q.get("taskId"));
        if (task == null) {
            String region = q.get("regionId") != null ? q.get("regionId")
                    : mData.getJSONArray("regions").getJSONObject(0).getString("regionId");
            task = new JSONObject().put("taskId", "task-" + UUID.randomUUID()).put("appliId", app.getString("appliId"))
                    .put("regionId", region).put("uid", mNextUid++).put("wsProxy", "0").put("preferPublicIp", "")
                    .put("noOperationTimeout", "300");
            mTasks.put(task.getString("taskId"), task);
        }
        task.put("playerMode", intParam(q, "playerMode", 0)).put("userType", intParam(q, "userType", 1))
                .put("useGamepad", app.getInt("useGamepad"));
        if (q.get("roomCode") != null) {
            task.put("roomCode", q.get("roomCode"));
        }
        record("startInfo " + task.getString("taskId") + " appli=" + app.getString("appliId") + " client=" + q.get("clientMac"));
        return ok("ok", task(task.getString("taskId")));
    }

    private MockResponse clientCall(String path, Map<String, String> q) throws JSONException {
        JSONObject client = find(mData.getJSONArray("clients"), "clientMac", q.get("clientMac"));
        if (client == null) {
            return fail(CODE_NOT_FOUND, "client not found");
        }
        String id = client.getString("clientId");
        switch (path) {
            case "/client/online":
            case "/client/offline":
                client.put("status", path.endsWith("online") ? "1" : "0");
                record(path.substring(8) + " " + id);
                return ok("ok", id);
            case "/client/heartbeat":
                record("heartbeat " + id);
                return ok("1".equals(client.getString("status")) ? "online" : "offline", "");
            case "/client/reportResource":
                record("resource " + id + " mem=" + q.get("memUsed") + "/" + q.get("memTotal") + " battery=" + q.get("batteryHead"));
                return ok("ok", "report-" + mRecords.size());
            default:
                JSONObject body = new JSONObject().put("code", CODE_OK).put("message", "ok").put("result",
                        new JSONObject().put("runMode", client.getString("runMode")).put("appliId", client.getString("appliId")));
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
        }
    }

    /**
     * Signed by an admin key (adminKey, timestamp, signature) or filtered by the type of the app
     * each client runs.
     */
    private MockResponse clientSearch(Map<String, String> q) throws JSONException {
        JSONArray clients = mData.getJSONArray("clients");
        List<JSONObject> list = new ArrayList<>();
        String adminKey = q.get("adminKey");
        if (adminKey != null) {
            JSONObject admin = find(mData.getJSONArray("admins"), "adminKey", adminKey);
            if (admin == null || !sign(adminKey, admin.getString("adminSecret"), q.get("timestamp")).equals(q.get("signature"))) {
                return fail(CODE_REFUSED, "signature mismatch");
            }
        }
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            JSONObject app = find(mData.getJSONArray("apps"), "appliId", client.getString("appliId"));
            if (adminKey != null || q.get("appliType") == null || q.get("appliType").equals(app.getString("appliType"))) {
                list.add(new JSONObject(client.toString()).put("appliName", app.getString("appliName")));
            }
        }
        return ok("ok", page(q, list));
    }

    /** A new captcha: four digits, shown as a PNG of seven-segment digits. */
    private MockResponse captcha(boolean base64) throws JSONException {
        String id = UUID.randomUUID().toString();
        String code = String.format("%04d", mRandom.nextInt(10000));
        mCaptchas.put(id, code);
        log("captcha " + id + " = " + code);
        byte[] png = CaptchaImage.draw(code);
        if (base64) {
            return ok("data:image/png;base64," + Base64.getEncoder().encodeToString(png), "").setHeader("captchaId", id);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setHeader("captchaId", id)
                .setBody(new Buffer().write(png));
    }

    /** A captcha answers once; then the user's password is checked and a token issued. */
    private MockResponse login(Map<String, String> q, String captchaId) throws JSONException {
        String code = captchaId == null ? null : mCaptchas.remove(captchaId);
        if (code == null || !code.equals(q.get("captcha"))) {
            return fail(CODE_REFUSED, "captcha mismatch");
        }
        JSONObject user = find(mData.getJSONArray("users"), "loginId", q.get("loginId"));
        if (user == null || !user.getString("password").equals(q.get("password"))) {
            return fail(CODE_REFUSED, "wrong login id or password");
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user);
        return ok("ok", new JSONObject().put("token", token).put("loginId", user.getString("loginId")));
    }

    private MockResponse image(String path) {
        try (InputStream in = StandInServer.class.getResourceAsStream(path)) {
            if (in == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(in.readAllBytes()));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /**
     * One proxied link: opens the app server at ip:port, says "200" once linked and "500" when it
     * can't be reached, answers the keep-alive "1000" and relays binary frames both ways.
     */
    private static class ProxyLink extends WebSocketListener {
        private final String mTargetUrl;
        private WebSocket mTarget;

        ProxyLink(String ip, int port) {
            mTargetUrl = "ws://" + ip + ":" + port + "/";
        }

        @Override
        public void onOpen(WebSocket client, Response response) {
            mTarget = new OkHttpClient().newWebSocket(new Request.Builder().url(mTargetUrl).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket target, Response response) {
                    client.send("200");
                }

                @Override
                public void onMessage(WebSocket target, ByteString bytes) {
                    client.send(bytes);
                }

                @Override
                public void onClosing(WebSocket target, int code, String reason) {
                    target.close(1000, null);
                    client.close(1000, null);
                }

                @Override
                public void onFailure(WebSocket target, Throwable t, Response response) {
                    log("proxy to " + mTargetUrl + " failed: " + t);
                    client.send("500");
                }
            });
        }

        @Override
        public void onMessage(WebSocket client, String text) {
            if ("1000".equals(text)) {
                client.send("1000");
            }
        }

        @Override
        public void onMessage(WebSocket client, ByteString bytes) {
            mTarget.send(bytes);
        }

        @Override
        public void onClosing(WebSocket client, int code, String reason) {
            client.close(1000, null);
            mTarget.close(1000, null);
        }
    }
}
