package pro.torrifen.app;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService;

/**
 * FCM receiver. Dispatches on what keys are present:
 *
 *  1. Call payloads ("call" and "call_state" in data) — end or ring the
 *     native call.
 *  2. Data-only payloads (title/body inside "data") — while the app is not
 *     in the foreground, the notification is built here, optionally read
 *     aloud. Messages carrying a notification block are left alone.
 */
public class JRMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // super runs first so the messaging plugin still receives every message, including those
        // handled natively below.
        super.onMessageReceived(message);
        java.util.Map<String, String> data = message.getData();
        String call = data.get("call");
        String state = data.get("call_state");
        // Both keys must be non-empty. A payload with only one of them falls through to the alert
        // path.
        if (call != null && !call.isEmpty() && state != null && !state.isEmpty()) {
            // Delivery delay in whole seconds, for example sent 90 500 ms ago gives 90. It is -1
            // when the sent time is unknown.
            long age = message.getSentTime() > 0
                ? (System.currentTimeMillis() - message.getSentTime()) / 1000 : -1;
            JRDiag.log(this, "got " + call + " " + state + " prio=" + message.getPriority()
                + " orig=" + message.getOriginalPriority() + " late=" + age + "s open=" + MainActivity.inForeground);
            // "end" is handled before the ack and whatever the foreground state, so a ring can
            // always be stopped.
            if ("end".equals(state)) {
                JRCalls.stop(this, call);
                return;
            }
            // The ack is sent even when the app is in the foreground and no native ring follows.
            JRLineService.ack(this, data.get("ring_id"), "fcm");
            // No native ring while the app is in the foreground.
            if (MainActivity.inForeground) return;
            JRCalls.ring(this, data, message.getMessageId());
            return;
        }
        if (message.getNotification() != null) return; // notification payloads are not built here
        if (!data.containsKey("title")) return;
        if (MainActivity.inForeground) return;
        show(data, message.getMessageId());
        // speak blocks this thread for up to 21 s: 6 s for engine init plus 15 s for the
        // utterance.
        if ("1".equals(data.get("speak"))) speak(data);
    }

    /** Read-aloud of the alert via the native TextToSpeech engine, using the
     *  voice/rate saved by the app under "jr_voice_bg". Only speaks when the
     *  ringer is in normal mode. */
    private void speak(java.util.Map<String, String> data) {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
            String raw = sp.getString("jr_voice_bg", null);
            org.json.JSONObject cfg = raw == null ? new org.json.JSONObject() : new org.json.JSONObject(raw);
            // A missing config or a missing "on" key both mean speaking is enabled.
            if (!cfg.optBoolean("on", true)) return;
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            // If no AudioManager is available, the ringer check is skipped and speech goes ahead.
            if (am != null && am.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL) return;
            String text = sayable(data.get("title") + ". " + (data.get("body") == null ? "" : data.get("body")));
            java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // A single-element array lets the init lambda write the status. It starts as ERROR,
            // so a timeout counts as failure.
            final int[] status = { android.speech.tts.TextToSpeech.ERROR };
            android.speech.tts.TextToSpeech tts = new android.speech.tts.TextToSpeech(getApplicationContext(), s -> {
                status[0] = s; ready.countDown();
            });
            if (!ready.await(6, java.util.concurrent.TimeUnit.SECONDS) || status[0] != android.speech.tts.TextToSpeech.SUCCESS) {
                tts.shutdown();
                return;
            }
            String voiceName = cfg.optString("voice", "");
            boolean picked = false;
            if (!voiceName.isEmpty() && tts.getVoices() != null) {
                for (android.speech.tts.Voice v : tts.getVoices()) {
                    if (voiceName.equals(v.getName())) { tts.setVoice(v); picked = true; break; }
                }
            }
            // US English is used when no voice is saved or the saved name is not installed.
            if (!picked) tts.setLanguage(java.util.Locale.US);
            tts.setSpeechRate((float) cfg.optDouble("rate", 1.0));
            tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { done.countDown(); }
                @Override public void onError(String id) { done.countDown(); }
            });
            // Progress callbacks fire only for utterances with an id, and done depends on onDone
            // or onError.
            tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_ADD, new android.os.Bundle(), "jr" + System.currentTimeMillis());
            // The engine is shut down after 15 s even if the utterance never finished.
            done.await(15, java.util.concurrent.TimeUnit.SECONDS);
            tts.shutdown();
        } catch (Exception e) {
            // swallow — read-aloud is best-effort
        }
    }

    /** Make the text pronounceable: spell out acronyms such as "JR" and
     *  replace symbols the engine would drop. */
    static String sayable(String text) {
        // Rules match whole words only, for example "S&P · 5 pts → ES" becomes "S and P, 5 points
        // to  E S".
        return text
            .replaceAll("\\bJRVoV\\b", "J R vol of vol")
            .replaceAll("\\bJRVI\\b", "J R V I")
            .replaceAll("\\bJR('s)?\\b", "J R$1")
            .replaceAll("\\bS&P\\b", "S and P")
            .replaceAll("\\bNQ\\b", "N Q")
            .replaceAll("\\bES\\b", "E S")
            .replaceAll("\\bGLD\\b", "gold")
            .replaceAll("\\bpts\\b", "points")
            .replaceAll("\\bET\\b", "Eastern")
            .replaceAll("\\s*[·—]\\s*", ", ")
            .replace("→", " to ");
    }

    private void show(java.util.Map<String, String> data, String id) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // When FCM gives no id, a millisecond timestamp stands in, so the extra is always present.
        open.putExtra("google.message_id", id != null ? id : String.valueOf(System.currentTimeMillis()));
        // Every data key is copied, so a tap hands the full payload to MainActivity.
        for (java.util.Map.Entry<String, String> e : data.entrySet()) open.putExtra(e.getKey(), e.getValue());
        // Masked to 31 bits to stay non-negative. A fresh request code per notification keeps
        // FLAG_UPDATE_CURRENT from overwriting the extras of an earlier one. The same number is
        // reused as the notify id.
        int requestId = (int) (System.currentTimeMillis() & 0x7fffffff);
        PendingIntent pi = PendingIntent.getActivity(this, requestId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = data.get("body") == null ? "" : data.get("body");
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "jr")
            .setSmallIcon(R.drawable.ic_stat_jr)
            .setColor(ContextCompat.getColor(this, R.color.jr_accent))
            .setContentTitle(data.get("title"))
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);
        // Posted under data.tag, or "jr" when none is given.
        String tag = data.get("tag") != null ? data.get("tag") : "jr";
        try { NotificationManagerCompat.from(this).notify(tag, requestId, nb.build()); }
        catch (SecurityException ignored) { /* notification runtime permission revoked mid-flight */ }
    }
}
