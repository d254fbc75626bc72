/*
 * Drives an incoming call from the first ring to dismissal. start() copies the push payload into
 * an intent. onStartCommand() unpacks it, puts the service in the foreground with the CallStyle
 * notification from build(), and calls sound() for the wake lock, looping ringtone and vibration.
 * Two timers then run on the main-thread handler: a fixed deadline that calls finish(), and a
 * repeating check() that reads the server's incoming list on a worker thread and posts the answer
 * back. The ring state in call, ringId, player, vib and wake is written on the main thread, and
 * finish() or onDestroy() releases all of it.
 */
package pro.torrifen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Rings a call and holds the call screen up while the server still rings it.
 *
 * Runs as a foreground service with a partial wake lock, plays the ringtone and
 * vibration itself, and polls the server so a call that stopped ringing
 * dismisses the call screen within seconds. It gives up after RING_MS anyway.
 */
public class JRRingService extends Service {
    static final String CHANNEL = "jr_ring";
    /**
     * The ID is fixed, so a repeated ring updates the same notification instead of adding a second
     * one.
     */
    static final int NOTE_ID = 19027;
    static final String ACT_RING = "pro.torrifen.app.RING";
    static final String ACT_STOP = "pro.torrifen.app.RING_STOP";
    /**
     * The wake lock in sound() lasts RING_MS + 5000 = 50 s, so it outlives this deadline.
     */
    private static final long RING_MS = 45_000;
    /**
     * The first poll runs 3 s after a ring starts, and each later poll 3 s after the previous
     * answer arrives. With the 6 s timeouts, one round can take about 15 s.
     */
    private static final long CHECK_MS = 3_000;

    /**
     * Timers and poll results all run on the main looper. One removeCallbacksAndMessages(null)
     * cancels the deadline and the poll together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vib;
    private PowerManager.WakeLock wake;
    /**
     * Null means idle. ACT_STOP matching and check() rescheduling both read this.
     */
    private String call = null;
    /**
     * An empty value means there is no server ID to look for, so check() only reschedules itself.
     */
    private String ringId = "";
    private long startedAt = 0;
    /**
     * Keeps at most one poll request in flight.
     */
    private volatile boolean checking = false;

    /** Start ringing for this call. Returns false if the OS refused to start
     *  the foreground service. */
    static boolean start(Context c, Map<String, String> data, String msgId) {
        Intent i = new Intent(c, JRRingService.class).setAction(ACT_RING);
        Bundle b = new Bundle();
        // The map is copied into a Bundle of strings, and onStartCommand() turns it back into a
        // map.
        for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        i.putExtra("data", b).putExtra("msg_id", msgId == null ? "" : msgId);
        // Any exception from starting the service, such as an OS refusal, becomes false so the
        // caller can fall back.
        try { ContextCompat.startForegroundService(c, i); return true; }
        catch (Exception ex) { return false; }
    }

    /** Stop ringing — call id is checked so a stale accept/decline for an
     *  older call can't dismiss a newer one. */
    static void stop(Context c, String callId) {
        try {
            Intent i = new Intent(c, JRRingService.class).setAction(ACT_STOP);
            // Without an ID the extra is absent, and onStartCommand() treats a missing ID as a
            // stop for any call.
            if (callId != null) i.putExtra("call", callId);
            c.startService(i);
        } catch (Exception ignored) {}
    }

    /** The ringing notification's channel — SILENT, because the service plays
     *  the ringtone itself and a notification sound would be on top of that. */
    static void channel(Context c) {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left untouched, because its sound and importance can't be changed
        // after creation.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("A JR call ringing — JR plays your ringtone itself");
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as an unknown action and ends the service below.
        String a = intent == null ? null : intent.getAction();
        if (ACT_STOP.equals(a)) {
            String c = intent.getStringExtra("call");
            // A stop applies when idle, when it names no call, or when the IDs match. A stop for
            // call A while B rings is ignored.
            if (call == null || c == null || c.equals(call)) finish();
            return START_NOT_STICKY;
        }
        if (!ACT_RING.equals(a)) { finish(); return START_NOT_STICKY; }

        Map<String, String> data = new HashMap<>();
        Bundle b = intent.getBundleExtra("data");
        // Keys whose value isn't a string come back as null.
        if (b != null) for (String k : b.keySet()) data.put(k, b.getString(k));
        String call = data.get("call");
        // Without a call ID there is nothing to ring or to match a stop against.
        if (call == null || call.isEmpty()) { finish(); return START_NOT_STICKY; }
        // Creating the channel here means it exists even if the activity never created it.
        channel(this);

        Notification n = build(data, intent.getStringExtra("msg_id"));
        try {
            // API 34 requires a foreground service type. Here it is phone call.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception e) {
            // Foreground start refused: fall back to a plain ringing notification.
            JRDiag.log(this, "ring service refused: " + e.getClass().getSimpleName() + " " + e.getMessage());
            // The call fields are not set on this path, so the running ring state stays as it was.
            JRCalls.ringNotification(this, data, intent.getStringExtra("msg_id"));
            stopSelf();
            return START_NOT_STICKY;
        }
        JRDiag.log(this, "ringing " + call + " (call screen up)");

        // A repeat ring for the call already ringing keeps its ringtone going. A different call,
        // or a missing player (vibrate or silent mode, or a failed ringtone), runs sound() again.
        boolean same = call.equals(this.call);
        this.call = call;
        this.ringId = data.get("ring_id") == null ? "" : data.get("ring_id");
        this.startedAt = System.currentTimeMillis();
        if (!same || player == null) sound();
        // A repeat ring resets the window: a ring at t=0 and a repeat at t=30 s end at t=75 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::finish, RING_MS);
        handler.postDelayed(this::check, CHECK_MS);
        return START_NOT_STICKY;
    }

    private Notification build(Map<String, String> data, String msgId) {
        String call = data.get("call");
        String caller = data.get("caller") != null && !data.get("caller").isEmpty() ? data.get("caller") : "Someone";
        String body = data.get("body") == null ? "" : data.get("body");
        String rid = data.get("ring_id") == null ? "" : data.get("ring_id");
        // The three PendingIntents use req, req+1 and req+2 as request codes, so they don't
        // replace each other.
        int req = (int) (System.currentTimeMillis() & 0x7fffffff);

        // Tapping the notification opens the call page. Accept adds answer=<ring_id> only when a
        // ring ID is known.
        PendingIntent content = JRCalls.activity(this, data, msgId, "/?call=" + call, req);
        PendingIntent accept = JRCalls.activity(this, data, msgId,
            "/?call=" + call + (rid.isEmpty() ? "" : "&answer=" + rid), req + 1);
        // Decline goes to JRCallReceiver with the call and ring IDs, not to the activity.
        PendingIntent decline = PendingIntent.getBroadcast(this, req + 2,
            new Intent(this, JRCallReceiver.class).setAction("pro.torrifen.app.CALL_DECLINE")
                .putExtra("call", call).putExtra("ring_id", rid),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Person p = new Person.Builder().setName(caller).setImportant(true).build();
        // The body is shown only when it begins with "is calling the desk". Any other body shows
        // "JR voice call".
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_jr)
            .setColor(ContextCompat.getColor(this, R.color.jr_accent))
            .setContentTitle(caller)
            .setContentText(!body.startsWith("is calling the desk") ? "JR voice call" : body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(content)
            // Full-screen intent: the call screen comes up on the lock screen.
            .setFullScreenIntent(content, true)
            .addPerson(p)
            // CallStyle gives the notification Answer/Decline buttons.
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(p, decline, accept));
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of letting API 31+
        // defer it.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    @SuppressWarnings("deprecation")
    private void sound() {
        // Clearing first means a re-ring never leaves a second player, vibration or wake lock
        // running.
        stopSound();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager, the ringer is treated as normal.
        int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        JRDiag.log(this, "ringer mode " + (mode == AudioManager.RINGER_MODE_NORMAL ? "sound"
            : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "silent")
            + " ring volume " + (am == null ? "?" : am.getStreamVolume(AudioManager.STREAM_RING) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_RING)));
        try {
            // The lock times out by itself, so it is released even if finish() never runs.
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "jr:ring");
            wake.acquire(RING_MS + 5_000);
        } catch (Exception ignored) {}

        // Ringtone: only when the ringer isn't silent/vibrate, so a phone set
        // to silent doesn't ring out loud. Vibration follows below unless the
        // ringer is fully silent.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                // This falls back to the system default ringtone when no ringtone is set.
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                player.setDataSource(this, uri);
                player.setLooping(true);
                // prepare() loads the ringtone before start(). Looping keeps it playing until
                // stopPlayer().
                player.prepare();
                player.start();
            } catch (Exception e) {
                JRDiag.log(this, "ringtone failed: " + e.getMessage());
                // On failure player stays null, so a repeat ring for the same call tries sound()
                // again.
                stopPlayer();
            }
        }
        // Vibration runs in normal and vibrate modes.
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    vib = vm == null ? null : vm.getDefaultVibrator();
                } else {
                    vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                }
                // The pattern is no delay, 900 ms on, 700 ms off. Repeat index 0 loops it until
                // cancel().
                long[] pat = {0, 900, 700};
                if (vib != null) {
                    if (Build.VERSION.SDK_INT >= 26)
                        vib.vibrate(VibrationEffect.createWaveform(pat, 0),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                    else vib.vibrate(pat, 0);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Ask the server whether the call is still ringing; stop when it isn't.
     *  Fail-OPEN: only an explicit, readable "no longer ringing" stops us —
     *  a network blip or a logged-out WebView must never cut a live call. */
    private void check() {
        // The timer stays alive while the poll is skipped, so polling resumes once a ring ID
        // arrives or the request in flight ends.
        if (call == null || ringId.isEmpty() || checking) {
            handler.postDelayed(this::check, CHECK_MS);
            return;
        }
        checking = true;
        // The ring ID is captured, so the answer is checked against the ring it asked about.
        final String id = ringId;
        new Thread(() -> {
            Boolean stillRinging = null;
            HttpURLConnection c = null;
            try {
                // The WebView's cookies carry the signed-in session.
                String cookies = CookieManager.getInstance().getCookie(JRChooser.SITE);
                c = (HttpURLConnection) new URL(JRChooser.SITE + "/api/calls/incoming").openConnection();
                c.setConnectTimeout(6_000);
                c.setReadTimeout(6_000);
                // A sign-in redirect is a non-200 status too, not the sign-in page's 200.
                c.setInstanceFollowRedirects(false);
                if (cookies != null) c.setRequestProperty("Cookie", cookies);
                c.setRequestProperty("User-Agent", "JRApp-ring");
                // Any non-200 status leaves stillRinging null, which keeps the ring going.
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        String body = new String(readAll(in), StandardCharsets.UTF_8);
                        // This is a text match, not a JSON parse: for ring ID 42, "id":42, and
                        // "id":42} both count as still ringing.
                        stillRinging = body.contains("\"id\":" + id + ",")
                            || body.contains("\"id\":" + id + "}") || body.contains("\"id\": " + id);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            final Boolean result = stillRinging;
            // The result goes back to the main thread, where the ring fields live.
            handler.post(() -> {
                checking = false;
                // An answer about an older ring can't end a newer one that started during the
                // request.
                if (Boolean.FALSE.equals(result) && id.equals(this.ringId)) {
                    JRDiag.log(this, "stopped: no longer ringing on the server");
                    finish();
                } else if (call != null) {
                    handler.postDelayed(this::check, CHECK_MS);
                }
            });
        }).start();
    }

    /**
     * Reading stops at end of stream or once 65536 bytes are held. The last read can add up to
     * 4095 bytes more.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0 && out.size() < 65536) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Each step has its own try, so a failed stop still lets release run.
     */
    private void stopPlayer() {
        try { if (player != null) player.stop(); } catch (Exception ignored) {}
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
    }
    private void stopSound() {
        stopPlayer();
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        vib = null;
        // The wake lock is released only while held, because its timeout may already have released
        // it.
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
        wake = null;
    }
    private void finish() {
        // The timers are cancelled first, so neither the deadline nor a poll fires after teardown.
        handler.removeCallbacksAndMessages(null);
        stopSound();
        // Clearing these makes any later stop match, and stops check() from rescheduling.
        call = null; ringId = "";
        try {
            // This removes the ringing notification along with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        stopSelf();
    }

    /**
     * This covers the case where the system destroys the service without finish().
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); stopSound(); super.onDestroy(); }
    /**
     * The service is started only, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
