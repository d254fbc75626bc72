package pro.torrifen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Calls that ring: the ring service, or the plain ringing notification on the
 * calls channel when it can't start, and the intents that open the call screen.
 */
final class JRCalls {
    static final String CHANNEL = "jr_calls";
    static final int NOTE_ID = 19028;

    private JRCalls() {}

    /** The calls channel: high importance with the ringtone. Created only when absent. */
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Calls",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("A JR call ringing on this phone");
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** Rings through the ring service, or the plain notification when it is refused. */
    static void ring(Context c, Map<String, String> data, String msgId) {
        if (!JRRingService.start(c, data, msgId)) ringNotification(c, data, msgId);
    }

    /** The plain ringing notification, tagged by the call so that stop can cancel it. */
    static void ringNotification(Context c, Map<String, String> data, String msgId) {
        channel(c);
        String call = data.get("call");
        String caller = data.get("caller") != null && !data.get("caller").isEmpty() ? data.get("caller") : "Someone";
        PendingIntent open = activity(c, data, msgId, "/?call=" + call,
            (int) (System.currentTimeMillis() & 0x7fffffff));
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_jr)
            .setColor(ContextCompat.getColor(c, R.color.jr_accent))
            .setContentTitle(caller)
            .setContentText("JR voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true);
        try { NotificationManagerCompat.from(c).notify(call, NOTE_ID, b.build()); }
        catch (SecurityException ignored) { /* notification permission revoked */ }
    }

    /** Stops the ring of this call, in the service and as a plain notification. */
    static void stop(Context c, String call) {
        JRRingService.stop(c, call);
        if (call != null) NotificationManagerCompat.from(c).cancel(call, NOTE_ID);
    }

    /** Opens MainActivity for the call, with the push data, as a notification tap does. */
    static PendingIntent activity(Context c, Map<String, String> data, String msgId, String path, int req) {
        Intent open = new Intent(c, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> e : data.entrySet()) open.putExtra(e.getKey(), e.getValue());
        open.putExtra("jr_call", data.get("call"))
            .putExtra("url", path)
            .putExtra("google.message_id", msgId != null ? msgId : String.valueOf(System.currentTimeMillis()));
        return PendingIntent.getActivity(c, req, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
