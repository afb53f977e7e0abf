package com.fenrivia.chinawisdom.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stands for the app's backend, which cannot be reached here: a small HTTP server on 127.0.0.1 (a
 * free port) answering every endpoint of core.http.config.ApiConfig from its own state, in the
 * reply envelope the app's client reads, {"code": 200, "msg": "ok", "data": ...}; refusals keep
 * HTTP 200 with another code and a msg, and a request without a known bearer token gets HTTP 401.
 * Point the app at it with the system property chinawisdom.baseUrl = {@link #baseUrl()}.
 */
public final class BackendServer implements Closeable {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private final Map<String, Folder> folders = new HashMap<>();
    private String firmwareType, firmwareVersion;
    private int seq;

    private static final class User {
        String token, userNo, phone, aliasId;
    }

    private static final class Device {
        String name, deviceNo, deviceSn, token, deviceType, color;
        transient User owner;
    }

    private static final class Folder {
        String folderNo, folderName, folderColor;
    }

    private static final class Meeting {
        int id, state;
        String conNo, title, address, conDate, conDuration, errorInfo, conLabel, folderNo, folderName, folderColor;
        transient String recordAudioUrl, keypointList, photoList, promptNo, asrLanguageCode;
        transient boolean recycled;
        transient User owner;
    }

    /** A refusal: the reply's code and msg. */
    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Forgets devices, meetings, folders and firmware; accounts stay. */
    public synchronized void clear() {
        deviceTokens.clear();
        devices.clear();
        meetings.clear();
        folders.clear();
        firmwareType = firmwareVersion = null;
    }

    /** An account the backend knows, and the token its app session sends. */
    public synchronized void addUser(String token, String userNo, String phone, String aliasId) {
        User u = new User();
        u.token = token;
        u.userNo = userNo;
        u.phone = phone;
        u.aliasId = aliasId;
        users.put(token, u);
    }

    /** A folder that meetings can be moved into (created elsewhere, in the web app). */
    public synchronized void addFolder(String folderNo, String name, String color) {
        Folder f = new Folder();
        f.folderNo = folderNo;
        f.folderName = name;
        f.folderColor = color;
        folders.put(folderNo, f);
    }

    /** The newest firmware released for a device type, as the OTA endpoint reports it. */
    public synchronized void publishFirmware(String deviceType, String versionNo) {
        firmwareType = deviceType;
        firmwareVersion = versionNo;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        JsonObject p = params(ex);
        int status = 200;
        JsonObject reply = new JsonObject();
        try {
            synchronized (this) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                User user = auth == null || !auth.startsWith("Bearer ") ? null : users.get(auth.substring(7));
                if (user == null) {
                    status = 401;
                    throw new Refused(401, "未登录");
                }
                reply.add("data", GSON.toJsonTree(route(ex.getRequestMethod() + " " + path, p, user)));
            }
            reply.addProperty("code", 200);
            reply.addProperty("msg", "ok");
        } catch (Refused r) {
            reply.addProperty("code", r.code);
            reply.addProperty("msg", r.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The JSON body's "params" object, or the query string's pairs. */
    private static JsonObject params(HttpExchange ex) throws IOException {
        JsonObject p = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body = read(ex.getRequestBody());
        if (!body.isEmpty()) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("params")) json.getAsJsonObject("params").entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        }
        return p;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String required(JsonObject p, String key) {
        String v = str(p, key);
        if (v == null || v.isEmpty()) throw new Refused(400, "缺少参数 " + key);
        return v;
    }

    private static int intOr(JsonObject p, String key, int fallback) {
        String v = str(p, key);
        return v == null ? fallback : Integer.parseInt(v);
    }

    private Object route(String route, JsonObject p, User user) {
        String[] parts = route.split(" ", 2);
        String method = parts[0], path = parts[1];
        if (method.equals("POST") && path.startsWith("cos/temp-token/")) return cosToken();
        if (method.equals("GET") && path.startsWith("device/info/")) return ownDevice(user, path.substring("device/info/".length()));
        if (method.equals("DELETE") && path.startsWith("device/unbind/")) return unbind(user, path.substring("device/unbind/".length()));
        if (method.equals("POST") && path.startsWith("meeting/delete/")) {
            meeting(user, path.substring("meeting/delete/".length())).recycled = true;
            return true;
        }
        switch (route) {
            case "GET ota/version": return version(user);
            case "POST device/token": return deviceToken(p);
            case "POST device/bind-state": return bindState(p);
            case "POST device/bind": return bind(user, p);
            case "POST device/list": return page(devices.values().stream().filter(d -> d.owner == user).collect(Collectors.toList()), p);
            case "POST device/rename": return rename(user, p);
            case "GET meeting/list": return meetingList(user, p);
            case "POST meeting/create": return createMeeting(user, p);
            case "POST meeting/update": return updateMeeting(user, p);
            case "POST meeting/transfer": return transfer(user, p);
            case "POST meeting/batch/destroy": return batch(user, p, m -> meetings.remove(m.conNo));
            case "POST meeting/batch/restore": return batch(user, p, m -> m.recycled = false);
            case "POST meeting/batch/delete": return batch(user, p, m -> m.recycled = true);
            case "POST folder/move": return moveToFolder(user, p);
            default: throw new Refused(404, "未知接口 " + route);
        }
    }

    private Map<String, Object> cosToken() {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> t = new LinkedHashMap<>();
        // Random values shaped like Tencent Cloud temporary credentials; unlike the ones the STS
        // service issues, no COS request signed with them is accepted.
        t.put("tmpSecretId", "AKID" + UUID.randomUUID().toString().replace("-", ""));
        t.put("tmpSecretKey", UUID.randomUUID().toString().replace("-", ""));
        t.put("sessionToken", UUID.randomUUID().toString());
        t.put("startTime", now);
        t.put("expiredTime", now + 1800);
        return t;
    }

    private Map<String, Object> version(User user) {
        if (firmwareVersion == null) throw new Refused(1006, "暂无固件版本");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("versionNo", firmwareVersion);
        v.put("deviceType", firmwareType);
        v.put("userNo", user.userNo);
        v.put("phone", user.phone);
        v.put("aliasId", user.aliasId);
        return v;
    }

    private String deviceToken(JsonObject p) {
        String token = UUID.randomUUID().toString();
        deviceTokens.put(token, required(p, "deviceType"));
        return token;
    }

    private Map<String, Object> bindState(JsonObject p) {
        String sn = required(p, "deviceSn");
        Device d = devices.get(sn);
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("deviceSN", sn);
        s.put("deviceType", d == null ? str(p, "deviceType") : d.deviceType);
        s.put("state", d == null ? 0 : 1);
        if (d != null) {
            s.put("userNo", d.owner.userNo);
            s.put("phone", d.owner.phone);
            s.put("aliasId", d.owner.aliasId);
        }
        return s;
    }

    private String bind(User user, JsonObject p) {
        String sn = required(p, "deviceSn");
        String type = deviceTokens.remove(required(p, "token"));
        if (type == null) throw new Refused(1001, "设备令牌无效");
        Device d = devices.get(sn);
        if (d != null && d.owner != user) throw new Refused(1002, "设备已被其他账号绑定");
        if (d == null) {
            d = new Device();
            d.deviceNo = "DN" + (++seq);
            d.deviceSn = sn;
            d.owner = user;
            devices.put(sn, d);
        }
        d.name = str(p, "name");
        d.deviceType = str(p, "deviceType");
        d.token = str(p, "token");
        d.color = str(p, "color");
        return d.deviceNo;
    }

    private Device ownDevice(User user, String sn) {
        Device d = devices.get(sn);
        if (d == null || d.owner != user) throw new Refused(1003, "设备不存在");
        return d;
    }

    private Device byNo(User user, String deviceNo) {
        for (Device d : devices.values()) {
            if (d.owner == user && d.deviceNo.equals(deviceNo)) return d;
        }
        throw new Refused(1003, "设备不存在");
    }

    private boolean rename(User user, JsonObject p) {
        byNo(user, required(p, "deviceNo")).name = required(p, "name");
        return true;
    }

    private boolean unbind(User user, String deviceNo) {
        devices.remove(byNo(user, deviceNo).deviceSn);
        return true;
    }

    private Map<String, Object> page(List<?> all, JsonObject p) {
        int current = Math.max(1, intOr(p, "current", 1)), size = intOr(p, "size", 10);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("records", all.stream().skip((long) (current - 1) * size).limit(size).collect(Collectors.toList()));
        page.put("total", all.size());
        page.put("size", size);
        page.put("current", current);
        return page;
    }

    private Meeting meeting(User user, String conNo) {
        Meeting m = meetings.get(conNo);
        if (m == null || m.owner != user) throw new Refused(1005, "会议记录不存在");
        return m;
    }

    private Map<String, Object> meetingList(User user, JsonObject p) {
        String title = str(p, "title"), label = str(p, "conLabel"), folder = str(p, "folderNo");
        boolean recycle = "1".equals(str(p, "queryRecycle")), uncategorized = "1".equals(str(p, "queryUncategorized"));
        List<Meeting> found = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            if (m.owner != user || m.recycled != recycle) continue;
            if (title != null && (m.title == null || !m.title.contains(title))) continue;
            if (label != null && !label.equals(m.conLabel)) continue;
            if (folder != null && !folder.equals(m.folderNo)) continue;
            if (uncategorized && m.folderNo != null) continue;
            found.add(0, m);
        }
        return page(found, p);
    }

    private String createMeeting(User user, JsonObject p) {
        Meeting m = new Meeting();
        m.id = ++seq;
        m.conNo = "CN" + m.id;
        m.owner = user;
        m.title = str(p, "title");
        m.conDate = required(p, "conDate");
        m.address = str(p, "address");
        m.conLabel = str(p, "conLabel");
        m.conDuration = str(p, "conDuration");
        m.recordAudioUrl = required(p, "recordAudioUrl");
        m.keypointList = str(p, "keypointList");
        m.photoList = str(p, "photoList");
        meetings.put(m.conNo, m);
        return m.conNo;
    }

    private boolean updateMeeting(User user, JsonObject p) {
        Meeting m = meeting(user, required(p, "conNo"));
        if (str(p, "title") != null) m.title = str(p, "title");
        if (str(p, "address") != null) m.address = str(p, "address");
        return true;
    }

    private boolean transfer(User user, JsonObject p) {
        Meeting m = meeting(user, required(p, "conNo"));
        m.promptNo = str(p, "promptNo");
        m.asrLanguageCode = str(p, "asrLanguageCode");
        m.state = 1;
        return true;
    }

    private List<Meeting> listed(User user, JsonObject p) {
        JsonArray list = p.getAsJsonArray("conNoList");
        if (list == null || list.size() == 0) throw new Refused(400, "缺少参数 conNoList");
        List<Meeting> found = new ArrayList<>();
        list.forEach(e -> found.add(meeting(user, e.getAsString())));
        return found;
    }

    private boolean batch(User user, JsonObject p, java.util.function.Consumer<Meeting> change) {
        listed(user, p).forEach(change);
        return true;
    }

    private boolean moveToFolder(User user, JsonObject p) {
        Folder f = folders.get(required(p, "folderNo"));
        if (f == null) throw new Refused(1007, "目录不存在");
        for (Meeting m : listed(user, p)) {
            m.folderNo = f.folderNo;
            m.folderName = f.folderName;
            m.folderColor = f.folderColor;
        }
        return true;
    }
}
