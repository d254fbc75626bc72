/*
 * Runs a polling call line for phones where pushes don't ring. The stored mode and the server's
 * stored advice decide, through follow, whether the foreground service should run; setMode and
 * refreshAdvice both end by calling it, and onStartCommand checks again once the service is in the
 * foreground. While it runs, a main-looper handler ticks every four seconds, fetches the incoming
 * rings on a background thread and hands the answer back to the main thread. There each ring id
 * not seen before is rung once through JRCalls and acked. The static fetch helper makes every HTTP
 * request here and is also used by other classes.
 */
package pro.torrifen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * JR's own call line, for phones where pushes don't ring: while the mode wants
 * it ("on", or "auto" when the server advises it), a foreground service asks
 * the server for rings every few seconds and rings each new one.
 */
public class JRLineService extends Service {
    /**
     * One preferences file holds both the "mode" string and the "wanted" advice flag.
     */
    private static final String PREFS = "jr_line";
    static final String CHANNEL = "jr_line";
    static final int NOTE_ID = 19029;
    /**
     * A tick starts a new request only when the previous one has finished, so slow answers skip
     * ticks instead of piling up requests.
     */
    private static final long POLL_MS = 4_000;

    /**
     * Ticks, answer handling and onDestroy all run on the main looper, so running, polling and
     * seen are only touched from that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ring ids already rung by this service object. The set lives only in memory, so a new service
     * instance starts with it empty.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * True from the first start command until onDestroy. While it is false, poll stops
     * rescheduling and late answers are dropped.
     */
    private boolean running = false;
    /**
     * True while a fetch thread is in flight; it keeps ticks from stacking requests.
     */
    private boolean polling = false;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "auto", "on" or "off"; "auto" until set. */
    static String mode(Context c) {
        return prefs(c).getString("mode", "auto");
    }

    /** The server's last advice: this phone needs the own line. */
    static boolean wanted(Context c) {
        // Stays false until an advice fetch has succeeded and stored a value.
        return prefs(c).getBoolean("wanted", false);
    }

    static void setMode(Context c, String mode) {
        // apply updates the in-memory preferences at once, so follow, called right after, already
        // reads the new mode.
        prefs(c).edit().putString("mode", mode).apply();
        follow(c);
    }

    private static boolean on(Context c) {
        String m = mode(c);
        // "on" always runs the line and "auto" runs it only when the advice says wanted. "off" or
        // any other string gives false.
        return "on".equals(m) || ("auto".equals(m) && wanted(c));
    }

    /** Starts or stops the line to match the mode and the advice. */
    private static void follow(Context c) {
        Intent i = new Intent(c, JRLineService.class);
        try {
            // A start the system refuses throws; it is caught below and logged with only the
            // exception's class name, and the line stays off.
            if (on(c)) ContextCompat.startForegroundService(c, i);
            else c.stopService(i);
        } catch (Exception e) {
            JRDiag.log(c, "call line refused: " + e.getClass().getSimpleName());
        }
    }

    /** Fetches the advice again, stores it and starts or stops the line. */
    static void refreshAdvice(Context ctx) {
        // The application context is taken so that the thread and the posted follow hold no
        // reference to the caller's context.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            String body = fetch("GET", "/api/app/line-advice", null);
            try {
                // A missing "wanted" key reads as false. On a failed fetch or an unreadable body
                // the old stored advice stays.
                if (body != null) prefs(app).edit()
                    .putBoolean("wanted", new JSONObject(body).optBoolean("wanted")).apply();
            } catch (Exception ignore) {}
            // follow runs on the main thread even when the fetch failed, so the line still matches
            // whatever mode and advice are stored.
            new Handler(Looper.getMainLooper()).post(() -> follow(app));
        }).start();
    }

    /** Tells the server that a ring reached this phone, and by which path. */
    static void ack(Context ctx, String ringId, String via) {
        // Without a ring id there is nothing to acknowledge, so no request is sent.
        if (ringId == null || ringId.isEmpty()) return;
        new Thread(() -> {
            try {
                // via names the path the ring took, for example "line" from this service's own
                // polling.
                fetch("POST", "/api/calls/ack",
                    new JSONObject().put("ring_id", ringId).put("via", via).toString());
            } catch (Exception ignore) {}
        }).start();
    }

    /** One request to JRChooser.SITE with the web session cookie: the body of a
     *  200 answer, else null. */
    static String fetch(String method, String path, String json) {
        HttpURLConnection c = null;
        try {
            // The WebView's cookies for the site are sent, so each request runs in the same
            // session as the page.
            String cookie = CookieManager.getInstance().getCookie(JRChooser.SITE);
            c = (HttpURLConnection) new URL(JRChooser.SITE + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(8000);
            // Both timeouts bound a single request to about 8 s to connect and 8 s to read.
            c.setReadTimeout(8000);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("User-Agent", "JRApp-line");
            // A request body is written only when json is given; the GET calls pass null.
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            String body = null;
            // Any status other than 200 gives null, the same result as a network error or an
            // exception.
            if (c.getResponseCode() == 200) {
                try (InputStream in = c.getInputStream()) {
                    body = new String(JRRingService.readAll(in), StandardCharsets.UTF_8);
                }
            }
            return body;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including after an exception, so no connection is left open.
            if (c != null) c.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The line's channel is created once, at minimum importance, so the ongoing notice stays
        // quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Call line",
                    NotificationManager.IMPORTANCE_MIN));
            }
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_jr)
            .setColor(ContextCompat.getColor(this, R.color.jr_accent))
            .setContentTitle("Ready for calls")
            .setContentText("JR's own call line is on")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .build();
        try {
            // From API 34 a foreground service must name its type; this one runs as a phone-call
            // service.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception e) {
            JRDiag.log(this, "call line refused: " + e.getClass().getSimpleName());
            // If the foreground start fails, the service stops itself and returns START_NOT_STICKY
            // so that the system does not recreate it.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The mode may have changed while the start was on its way.
        if (!on(this)) { stopSelf(); return START_NOT_STICKY; }
        // Repeated start commands, for example setMode("on") twice, reach this point again but
        // never start a second poll loop.
        if (!running) {
            running = true;
            JRDiag.log(this, "call line on");
            handler.post(this::poll);
        }
        // START_STICKY lets the system recreate a killed service. The recreated service runs
        // onStartCommand again and checks the mode there.
        return START_STICKY;
    }

    /**
     * Each tick reschedules itself, whether or not a request started. The fetch runs on a new
     * thread, and its answer is posted back to the handler.
     */
    private void poll() {
        if (!running) return;
        if (!polling) {
            polling = true;
            new Thread(() -> {
                String body = fetch("GET", "/api/calls/incoming", null);
                handler.post(() -> {
                    polling = false;
                    // polling is cleared even on a failed fetch, so the next tick can try again.
                    if (running && body != null) rings(body);
                });
            }).start();
        }
        // Example: a tick at 0 s starts a fetch that takes 9 s. The ticks at 4 s and 8 s skip,
        // polling is cleared at 9 s, and the next fetch starts at 12 s.
        handler.postDelayed(this::poll, POLL_MS);
    }

    /** Rings each ring not seen yet, with the keys a push carries, and acks it. */
    private void rings(String body) {
        try {
            // A reply without a "rings" array leaves list null, and the loop rings nothing.
            JSONArray list = new JSONObject(body).optJSONArray("rings");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                String id = r.optString("id");
                // seen.add returns false for an id already rung, so a ring listed on every poll
                // rings only once; empty ids are skipped.
                if (id.isEmpty() || !seen.add(id)) continue;
                // The map carries the same keys as a push, so JRCalls.ring treats line rings and
                // pushed rings alike.
                Map<String, String> data = new HashMap<>();
                data.put("call", r.optString("call"));
                data.put("call_state", "ring");
                data.put("ring_id", id);
                data.put("caller", r.optString("caller"));
                data.put("body", r.optString("body"));
                JRDiag.log(this, "line got " + data.get("call"));
                JRCalls.ring(this, data, "line-" + id);
                // The ack is sent even when the ring service is refused, because JRCalls.ring then
                // falls back to the plain notification.
                ack(this, id, "line");
            }
        } catch (Exception e) {
            // One malformed entry ends this answer. Rings earlier in the list have already rung
            // and are in seen.
            JRDiag.log(this, "line answer unreadable");
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        // Removes all pending ticks and posted answers. An answer posted later by a running fetch
        // thread finds running false and is dropped.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
