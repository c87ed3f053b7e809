/*
 * Stand-in for the SDK's servers, which can't be had here: the HTTP API, the statistics beacon,
 * the upload server and an RTMP sink, in one program on loopback with ephemeral ports. It answers
 * in the "retval"/"retinfo" JSON the SDK parses and keeps real state: it checks the app key and
 * the request signature, keeps users, SMS codes, sessions, lives, watches and upload sessions,
 * stores what the sink receives and serves it as the video's play URL, and records each
 * statistics report. No SMS can be sent, so the codes are readable from this object.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkApiServer {
    private static final String API_PATH = "/sdk/v1/";
    private static final long SMS_INTERVAL_MS = 60_000;
    private static final int BLOCK_SIZE = 64 * 1024;

    private final String appKeyId;
    private final String appSecret;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SdkApiServer");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private ServerSocket sink;
    private int counter = 1000;

    private static final class Sms {
        String phone, code;
        long sentAt;
        boolean verified;
    }

    private static final class Video {
        String vid, owner;
        boolean live, stopped;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final class Upload {
        long fileSize;
        String fileName;
        final Map<Integer, byte[]> parts = new TreeMap<>();
    }

    private static final class Task {
        byte[] data;
        int polls;
        String vid;
    }

    private final Map<String, Sms> smsById = new HashMap<>();
    private final Map<String, Sms> lastSmsByPhone = new HashMap<>();
    private final Map<String, String> userIdByPhone = new HashMap<>();
    private final Map<String, String> userBySession = new HashMap<>();
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<Integer, String> watches = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Task> tasks = new HashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();

    public SdkApiServer(String appKeyId, String appSecret) {
        this.appKeyId = appKeyId;
        this.appSecret = appSecret;
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        sink = new ServerSocket(0, 50, loopback);
        pool.execute(this::acceptStreams);
    }

    public synchronized void stop() {
        http.stop(0);
        try {
            sink.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** The value for the yzbsdk.host property. */
    public String apiHost() {
        return base() + API_PATH;
    }

    /** The value for the yzbsdk.statistics.host property. */
    public String statisticsHost() {
        return base() + "/sdk.gif?";
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The code of the last SMS sent to phone (with its country code, as the SDK sends it). */
    public synchronized String smsCode(String phone) {
        Sms sms = lastSmsByPhone.get(phone);
        return sms == null ? null : sms.code;
    }

    /** The statistics reports received so far, each as its query parameters. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    /** What the sink received for a live, or the published upload, of the video. */
    public synchronized byte[] videoData(String vid) {
        Video v = videos.get(vid);
        return v == null ? null : v.data.toByteArray();
    }

    /** Publishes data as a video of its own, as a finished upload would, and returns its vid. */
    public synchronized String addVideo(byte[] data) {
        Video v = newVideo(null);
        v.data.write(data, 0, data.length);
        return v.vid;
    }

    private Video newVideo(String owner) {
        Video v = new Video();
        v.vid = "v" + (++counter);
        v.owner = owner;
        videos.put(v.vid, v);
        return v;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/sdk.gif")) {
                synchronized (this) {
                    reports.add(q);
                }
                reply(ex, 200, ok(null));
            } else if (path.startsWith("/play/")) {
                byte[] data = videoData(path.substring("/play/".length()));
                if (data == null) {
                    reply(ex, 404, new byte[0]);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "video/x-flv");
                    reply(ex, 200, data);
                }
            } else if (path.equals("/upload")) {
                reply(ex, 200, upload(q, body));
            } else if (path.startsWith(API_PATH)) {
                reply(ex, 200, api(path.substring(API_PATH.length()), q));
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, error("E_SERVER"));
        }
    }

    private synchronized byte[] api(String endpoint, Map<String, String> q) {
        if (!appKeyId.equals(q.get("app_key_id")) || !signature(q).equals(q.get("app_signature"))) {
            return error("E_APP_INVALID_KEY_SECRET");
        }
        switch (endpoint) {
            case "smssend": return smsSend(q.get("phone"));
            case "smsverify": return smsVerify(q.get("sms_id"), q.get("sms_code"));
            case "user/register": return register(q.get("token"), q.get("nickname"));
            case "user/login": return login(q.get("token"), q.get("user_id"));
            case "user/logout":
                return userBySession.remove(q.get("sessionid")) == null ? error("E_SESSION") : ok("{}");
            case "video/livestart": return liveStart(q.get("sessionid"), q.get("title"));
            case "video/livestop": return liveStop(q.get("sessionid"), q.get("vid"));
            case "video/watchstart": return watchStart(q.get("vid"));
            case "video/watchstop":
                return q.get("vid") != null && q.get("vid").equals(watches.remove(parseInt(q.get("watchid"))))
                        ? ok("{}") : error("E_PARAM");
            case "upload/getuploadserver": return uploadServer(q.get("user_id"));
            case "upload/getpublishstatus": return publishStatus(q.get("taskid"));
            default: return error("E_PARAM");
        }
    }

    private String signature(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
            if (!e.getKey().equals("app_signature")) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5(sb.append(appSecret).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\d{1,4}_\\d{5,15}");
    }

    private byte[] smsSend(String phone) {
        if (!validPhone(phone)) {
            return error("E_API_INVALID_PHONE");
        }
        long now = System.currentTimeMillis();
        Sms last = lastSmsByPhone.get(phone);
        if (last != null && now - last.sentAt < SMS_INTERVAL_MS) {
            return error("E_SMS_INTERVAL");
        }
        Sms sms = new Sms();
        sms.phone = phone;
        sms.code = String.format("%06d", random.nextInt(1_000_000));
        sms.sentAt = now;
        String id = "s" + (++counter);
        smsById.put(id, sms);
        lastSmsByPhone.put(phone, sms);
        return ok("{\"sms_id\":\"" + id + "\",\"registered\":" + (userIdByPhone.containsKey(phone) ? 1 : 0) + "}");
    }

    private byte[] smsVerify(String smsId, String code) {
        Sms sms = smsById.get(smsId);
        if (sms == null || !sms.code.equals(code)) {
            return error("E_SMS_VERIFY");
        }
        sms.verified = true;
        return ok("{\"registered\":" + (userIdByPhone.containsKey(sms.phone) ? 1 : 0) + ",\"conflicted\":0}");
    }

    private byte[] register(String phone, String nickname) {
        if (!validPhone(phone)) {
            return error("E_API_INVALID_PHONE");
        }
        if (userIdByPhone.containsKey(phone)) {
            return error("E_USER_EXISTS");
        }
        boolean verified = false;
        for (Sms sms : smsById.values()) {
            verified |= sms.verified && sms.phone.equals(phone);
        }
        if (!verified) {
            return error("E_API_REGISTER_SMS");
        }
        if (nickname == null || nickname.isEmpty()) {
            return error("E_PARAM");
        }
        String userId = String.valueOf(++counter);
        userIdByPhone.put(phone, userId);
        return ok("{\"sessionid\":\"" + newSession(userId) + "\",\"user_id\":\"" + userId + "\"}");
    }

    private byte[] login(String phone, String userId) {
        if (userId == null || !userId.equals(userIdByPhone.get(phone))) {
            return error("E_USER_NOT_EXISTS");
        }
        return ok("{\"sessionid\":\"" + newSession(userId) + "\"}");
    }

    private String newSession(String userId) {
        String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        userBySession.put(session, userId);
        return session;
    }

    private byte[] liveStart(String session, String title) {
        String user = userBySession.get(session);
        if (user == null) {
            return error("E_SESSION");
        }
        if (title == null || title.isEmpty()) {
            return error("E_PARAM");
        }
        Video v = newVideo(user);
        v.live = true;
        String liveUrl = "rtmp://127.0.0.1:" + sink.getLocalPort() + "/live/" + v.vid;
        return ok("{\"vid\":\"" + v.vid + "\",\"live_url\":\"" + liveUrl + "\",\"live_id\":" + counter + "}");
    }

    private byte[] liveStop(String session, String vid) {
        String user = userBySession.get(session);
        Video v = videos.get(vid);
        if (user == null) {
            return error("E_SESSION");
        }
        if (v == null || !user.equals(v.owner)) {
            return error("E_VIDEO_NOT_EXISTS");
        }
        if (v.stopped) {
            return error("E_VIDEO_ALREADY_STOPPED");
        }
        v.stopped = true;
        return ok("{\"vid\":\"" + vid + "\",\"play_url\":\"" + base() + "/play/" + vid + "\"}");
    }

    private byte[] watchStart(String vid) {
        if (!videos.containsKey(vid)) {
            return error("E_VIDEO_NOT_EXISTS");
        }
        int watchId = ++counter;
        watches.put(watchId, vid);
        return ok("{\"play_url\":\"" + base() + "/play/" + vid + "\",\"watchid\":" + watchId
                + ",\"horizontal\":0}");
    }

    private byte[] uploadServer(String userId) {
        if (userId == null || userId.isEmpty()) {
            return error("E_PARAM");
        }
        String sid = "u" + (++counter);
        uploads.put(sid, new Upload());
        return ok("{\"sid\":\"" + sid + "\",\"upload_url\":\"" + base() + "/upload\"}");
    }

    private synchronized byte[] upload(Map<String, String> q, byte[] body) {
        Upload u = uploads.get(q.get("sid"));
        if (u == null) {
            return error("E_SESSION");
        }
        switch (String.valueOf(q.get("action"))) {
            case "init":
                u.fileSize = Long.parseLong(q.get("filesize"));
                u.fileName = q.get("filename");
                u.parts.clear();
                return ok("{\"max_block_size\":" + BLOCK_SIZE + "}");
            case "upload":
                if (body.length != parseInt(q.get("len")) || body.length > BLOCK_SIZE
                        || !md5(body).equals(q.get("hash"))) {
                    return error("E_PARAM");
                }
                u.parts.put(parseInt(q.get("part")), body);
                return ok("{}");
            case "complete":
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                for (byte[] part : u.parts.values()) {
                    file.write(part, 0, part.length);
                }
                byte[] data = file.toByteArray();
                if (data.length != u.fileSize || !md5(data).equals(q.get("hash"))) {
                    return error("E_PARAM");
                }
                Task task = new Task();
                task.data = data;
                String taskId = "t" + (++counter);
                tasks.put(taskId, task);
                uploads.remove(q.get("sid"));
                return ok("{\"taskid\":\"" + taskId + "\"}");
            default:
                return error("E_PARAM");
        }
    }

    /** Status 1 (publishing) on the first poll of a task, 3 (done, with vid and thumb) after. */
    private byte[] publishStatus(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            return error("E_PARAM");
        }
        if (task.polls++ == 0) {
            return ok("{\"status\":1}");
        }
        if (task.vid == null) {
            task.vid = addVideo(task.data);
        }
        return ok("{\"status\":3,\"vid\":\"" + task.vid + "\",\"thumb_url\":\"" + base() + "/thumb/"
                + task.vid + ".jpg\"}");
    }

    private void acceptStreams() {
        while (!sink.isClosed()) {
            try {
                Socket s = sink.accept();
                pool.execute(() -> receive(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The first line names the stream path, ".../<vid>"; every byte after it is the video's. */
    private void receive(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    return;
                }
                line.write(c);
            }
            String path = line.toString("UTF-8");
            Video v;
            synchronized (this) {
                v = videos.get(path.substring(path.lastIndexOf('/') + 1));
            }
            if (v == null || !v.live || v.stopped) {
                return;
            }
            byte[] buf = new byte[64 * 1024];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                synchronized (this) {
                    v.data.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(String info) {
        return ("{\"retval\":\"ok\"" + (info == null ? "" : ",\"retinfo\":" + info) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String code) {
        return ("{\"retval\":\"" + code + "\",\"reterr\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
