/*
 * Collects diagnostics about call reliability. log keeps a rolling list of timestamped event lines
 * in private preferences. upload sends that list, along with device, notification, permission and
 * power-state facts, to SITE's diag endpoint. testRing asks the server for a delayed ring and
 * reports a short result word. Each call to upload or testRing does its network work on a new
 * background thread and sends the WebView's cookie for SITE, so the request carries the web
 * session. testRing records its own result through log before handing it back on the main looper.
 */
package pro.torrifen.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small diagnostics for call reliability. Events are kept locally; on upload
 * they are sent to /api/app/diag together with permission and state facts.
 */
final class JRDiag {

    /**
     * The stored value is a JSON array of strings, one per event.
     */
    private static final String PREFS = "jr_diag";
    private static final String KEY = "lines";
    private static final int MAX = 40;

    private JRDiag() {}

    /** Append one event line. Keeps only the newest MAX lines. */
    static synchronized void log(Context ctx, String line) {
        // The class lock from synchronized turns read, append and write into one step, so
        // testRing's thread and the UI thread can't overwrite each other's new line.
        try {
            android.content.SharedPreferences p =
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            org.json.JSONArray arr = new org.json.JSONArray(p.getString(KEY, "[]"));
            // The timestamp uses the device's time zone; Locale.US keeps the digits in ASCII.
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
            arr.put(ts + " " + line);
            org.json.JSONArray trimmed = new org.json.JSONArray();
            // For example, 41 entries after the append give start 1, which keeps the newest 40; 5
            // entries give start 0 and keep all of them. If the stored JSON fails to parse, the
            // event is silently dropped.
            int start = Math.max(0, arr.length() - MAX);
            for (int i = start; i < arr.length(); i++) trimmed.put(arr.get(i));
            p.edit().putString(KEY, trimmed.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Send log + current state to the backend (one-shot, best-effort), using
     * the web session cookie. Fire-and-forget.
     */
    static void upload(Context ctx) {
        // The thread keeps the application context instead of the activity, so it doesn't hold the
        // screen alive.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                android.content.SharedPreferences p =
                        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("lines", new org.json.JSONArray(p.getString(KEY, "[]")));
                // Stays "?" if the package lookup fails.
                String ver = "?";
                try { ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; }
                catch (Exception ignore) {}
                body.put("version", ver);
                body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("sdk", Build.VERSION.SDK_INT);
                body.put("notifications", JRCallSetup.notifications(app));
                body.put("channel", channelInfo(app));
                body.put("fullScreen", JRCallSetup.fullScreen(app));
                body.put("battery", JRCallSetup.battery(app));
                body.put("oem", JRCallSetup.oem());
                // Doze / standby: app standby bucket and background restriction
                if (Build.VERSION.SDK_INT >= 28) {
                    android.app.ActivityManager am = (android.app.ActivityManager)
                            app.getSystemService(Context.ACTIVITY_SERVICE);
                    // Below API 28 neither bgRestricted nor bucket is sent. A missing system
                    // service is reported as false, or as bucket -1.
                    body.put("bgRestricted", am != null && am.isBackgroundRestricted());
                    android.app.usage.UsageStatsManager usm =
                            (android.app.usage.UsageStatsManager)
                            app.getSystemService(Context.USAGE_STATS_SERVICE);
                    body.put("bucket", usm == null ? -1 : usm.getAppStandbyBucket());
                }

                // Without a session cookie nothing is sent and the body that was built is thrown
                // away.
                String cookie = CookieManager.getInstance().getCookie(JRChooser.SITE);
                if (cookie == null) return;
                HttpURLConnection c = (HttpURLConnection)
                        new URL(JRChooser.SITE + "/api/app/diag").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("User-Agent", "JRApp-diag");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request run to completion; its value is not
                // checked.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignore) {}
        }).start();
    }

    /** Importance of our two notification channels, as a compact string. */
    private static String channelInfo(Context ctx) {
        // Notification channels only exist from API 26 (O) on, so older devices report "n/a".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "n/a";
        android.app.NotificationManager nm =
                ctx.getSystemService(android.app.NotificationManager.class);
        if (nm == null) return "?";
        StringBuilder sb = new StringBuilder();
        // Produces something like "jr_ring=4 jr_calls=none"; trim removes the trailing space.
        for (String id : new String[]{"jr_ring", "jr_calls"}) {
            android.app.NotificationChannel ch = nm.getNotificationChannel(id);
            sb.append(id).append('=')
              .append(ch == null ? "none" : String.valueOf(ch.getImportance()))
              .append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Asks the backend to ring this phone in 15 seconds, using the web session
     * cookie. The result is handed to the callback on the main thread.
     *
     * Results: "ok" (scheduled), "noapp" (HTTP 409), "signin" (HTTP 401/302),
     * "wait" (HTTP 429), "offline" (no answer), otherwise "error <code>".
     */
    static void testRing(Context ctx, java.util.function.Consumer<String> done) {
        // Application context, so the background thread doesn't keep the caller alive.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // Stays "offline" if anything throws before a response code is read, for example when
            // the 8000 ms connect timeout runs out.
            String result = "offline";
            try {
                String cookie = CookieManager.getInstance().getCookie(JRChooser.SITE);
                HttpURLConnection c = (HttpURLConnection)
                        new URL(JRChooser.SITE + "/api/calls/test-ring").openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                // A sign-in redirect is answered as "signin", not followed to a 200 page.
                c.setInstanceFollowRedirects(false);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Without a cookie the request is still sent, and the server's answer decides the
                // result; a 401, for example, becomes "signin".
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("User-Agent", "JRApp-test");
                try (OutputStream os = c.getOutputStream()) {
                    os.write("{\"delay\":15}".getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                c.disconnect();
                // Only 200 counts as scheduled; other codes map as listed above, and the rest
                // become "error <code>".
                if (code == 200) result = "ok";
                else if (code == 409) result = "noapp";
                else if (code == 401 || code == 302) result = "signin";
                else if (code == 429) result = "wait";
                else result = "error " + code;
            } catch (Exception ignore) {}
            // This runs on the worker thread, which is why log is synchronized.
            log(app, "test call asked: " + result);
            final String r = result;
            // Posting to the main looper lets the callback touch views or show a Toast.
            new Handler(Looper.getMainLooper()).post(() -> done.accept(r));
        }).start();
    }
}
