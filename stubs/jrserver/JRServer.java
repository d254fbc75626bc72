/*
 * Stand-in for the JR server (JRChooser.SITE), which can't be had here: the
 * calls and diagnostics API that the app uses, in memory, on the JDK's own HTTP
 * server. Start: java stubs/jrserver/JRServer.java [port] (default 8090), then
 * point the app at it with -Djr.site=http://127.0.0.1:PORT.
 * A session is the `session` cookie that the site's sign-in would set; any value
 * is taken.
 */
package jrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JRServer {
    static final long RING_MS = 45_000, TEST_WINDOW_MS = 600_000;
    static final int TESTS_PER_WINDOW = 3;

    /** What the server knows of one signed-in session. */
    public static final class Session {
        public volatile boolean appSeen;
        public final List<String> diag = new CopyOnWriteArrayList<>();
        final List<Long> tests = new ArrayList<>();
        public final List<long[]> rings = new CopyOnWriteArrayList<>(); // {ring id, call number, started at}
        public final Map<Long, String> acks = new ConcurrentHashMap<>(); // ring id -> path
        public volatile long lastRing = -1;
        /** An expired session is sent to the sign-in page, as the site does. */
        public volatile boolean expired;
    }

    /** Each request, as printed. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, Session> sessions = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "jr-rings");
        t.setDaemon(true);
        return t;
    });
    private long nextId = 1;
    public final HttpServer http;

    public JRServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); timer.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        JRServer s = new JRServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("JR server stand-in on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"), "session");
        int code;
        String out = "{}";
        synchronized (this) {
            Session s = sid == null ? null : sessions.computeIfAbsent(sid, k -> new Session());
            long now = System.currentTimeMillis();
            if (s != null) s.rings.removeIf(r -> now - r[2] > RING_MS);
            if (route.equals("GET /signin")) code = 200;
            else if (!route.startsWith("POST /api/") && !route.startsWith("GET /api/")) code = 404;
            else if (s == null) code = 401;
            else if (s.expired) {
                code = 302;
                ex.getResponseHeaders().set("Location", "/signin");
            }
            else switch (route) {
                case "POST /api/app/diag":
                    s.appSeen = true;
                    s.diag.add(body);
                    System.out.println("diagnostics from " + sid + ": " + body);
                    code = 200;
                    break;
                case "POST /api/calls/test-ring":
                    s.tests.removeIf(t -> now - t > TEST_WINDOW_MS);
                    if (!s.appSeen) code = 409;
                    else if (s.tests.size() >= TESTS_PER_WINDOW) code = 429;
                    else {
                        s.tests.add(now);
                        long id = nextId++;
                        String delay = field(body, "delay");
                        timer.schedule(() -> ring(s, id), delay == null ? 15 : Long.parseLong(delay),
                            TimeUnit.SECONDS);
                        code = 200;
                    }
                    break;
                case "GET /api/calls/incoming":
                    StringBuilder sb = new StringBuilder("{\"rings\":[");
                    for (long[] r : s.rings) {
                        if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                        sb.append("{\"id\":").append(r[0]).append(",\"call\":\"call-").append(r[1])
                            .append("\",\"caller\":\"JR test call\",\"body\":\"is calling the desk\"}");
                    }
                    out = sb.append("]}").toString();
                    code = 200;
                    break;
                case "POST /api/calls/decline":
                    String rid = field(body, "ring_id");
                    s.rings.removeIf(r -> String.valueOf(r[0]).equals(rid));
                    code = 200;
                    break;
                case "POST /api/calls/ack":
                    String id = field(body, "ring_id");
                    if (id == null || !id.matches("\\d+")) code = 400;
                    else {
                        s.acks.put(Long.parseLong(id), field(body, "via"));
                        code = 200;
                    }
                    break;
                case "GET /api/app/line-advice":
                    boolean wanted = s.lastRing >= 0 && !"fcm".equals(s.acks.get(s.lastRing));
                    out = "{\"wanted\":" + wanted + "}";
                    code = 200;
                    break;
                default:
                    code = 404;
            }
        }
        requests.add(route + " session=" + sid + " -> " + code);
        System.out.println(route + " session=" + sid + " -> " + code);
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private synchronized void ring(Session s, long id) {
        s.rings.add(new long[]{id, id, System.currentTimeMillis()});
        s.lastRing = id;
        System.out.println("ringing ring " + id + " (call-" + id + ")");
    }

    /** A session's view, for the tests that drive the stand-in. */
    public synchronized Session session(String sid) {
        return sessions.computeIfAbsent(sid, k -> new Session());
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) return kv[1];
        }
        return null;
    }

    /** A plain value of a flat JSON body: "k":123 or "k":"text". */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)\"|(\\d+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }
}
