package pro.torrifen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Away longer than this and the land screen shows again on return.
    private static final long AWAY_MS = 120_000L;
    /**
     * Set in onResume and cleared in onPause; volatile so reads from other threads see the latest
     * value.
     */
    public static volatile boolean inForeground;
    private long stoppedAt = 0;
    private JRChooser chooser;
    private JRCallSetup setup;
    // A deep link or a notification opened the app — leave the chosen tab be.
    private boolean openedForSomething = false;

    /** True for a plain launcher intent — the land screen goes up on those.
     *  Deep links and notifications bring a target tab. */
    private static boolean isLauncher(Intent i) {
        if (i == null) return false;
        // A call intent carries a target, so it never counts as a plain launch even if its action
        // is MAIN.
        if (i.getStringExtra("jr_call") != null) return false;
        if (i.getStringExtra("google.message_id") != null || i.getStringExtra("url") != null
                || i.getStringExtra("link") != null || i.getData() != null) return false;
        return Intent.ACTION_MAIN.equals(i.getAction());
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        if (setup != null) setup.onResume();
        // Diagnostics upload, throttled to once a minute.
        if (System.currentTimeMillis() - diagAt > 60_000L) {
            diagAt = System.currentTimeMillis();
            JRDiag.upload(this);
            // Re-read the background-activity advice too.
            JRLineService.refreshAdvice(this);
        }
        // A stoppedAt of 0 means no stop since the last resume, so it is never "away". Stopped 130
        // s ago (over 120 000 ms) counts as away. It is cleared right after, so only this resume
        // sees it.
        boolean away = stoppedAt > 0 && System.currentTimeMillis() - stoppedAt > AWAY_MS;
        stoppedAt = 0;
        if (away && !openedForSomething && chooser != null && !chooser.showing()) {
            // Ask the page whether DV is running (in the page or any iframe);
            // the land screen goes up only when it isn't.
            String probe = "(function(){try{if(window.DV&&DV.on)return 1;"
                + "var f=document.querySelectorAll('iframe');"
                + "for(var i=0;i<f.length;i++){try{var w=f[i].contentWindow;"
                + "if(w.DV&&w.DV.on)return 1}catch(e){}}"
                + "}catch(e){}return 0})()";
            try {
                // The callback gets the script result as a JSON string, "1" only when the page
                // reports a running DV; anything else, including "null", shows the chooser.
                getBridge().getWebView().evaluateJavascript(probe, v -> {
                    if (!"1".equals(v) && chooser != null) chooser.show();
                });
            } catch (Exception e) {
                // If the probe can't run, the chooser shows anyway; chooser is known to be
                // non-null here.
                chooser.show();
            }
        }
        // Cleared each resume, so only the resume right after a deep link or notification skips
        // the chooser.
        openedForSomething = false;
    }
    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }
    @Override
    public void onStop() {
        stoppedAt = System.currentTimeMillis();
        super.onStop();
    }

    // Last in-app diagnostics upload. Static: Activities recreate on rotation
    // and the throttle must survive it.
    private static long diagAt = 0;

    /** A call intent shows this activity over the lock screen, turns the
     *  screen on (API 27+) and stops the ringer. */
    private void forCall(Intent intent) {
        if (intent == null || intent.getStringExtra("jr_call") == null) return;
        // setShowWhenLocked and setTurnScreenOn exist only on API 27+.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        JRCalls.stop(this, intent.getStringExtra("jr_call"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forCall(intent);
        // Tapping the icon while the app is already open shows the land screen.
        if (isLauncher(intent)) {
            if (chooser != null) chooser.show();
        } else {
            // Any non-launcher intent, call or deep link alike, keeps the next resume from showing
            // the chooser.
            openedForSomething = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate() builds the bridge.
        registerPlugin(JRMediaPlugin.class);
        // Restore the last chosen tab.
        JRChooser.applyLast(this);
        super.onCreate(savedInstanceState);
        forCall(getIntent());
        chooser = new JRChooser(this, getBridge().getWebView());
        setup = new JRCallSetup(this);
        chooser.after = setup::maybeAsk;
        // The ringing notification's channel — created up front so it exists
        // before the first call arrives.
        JRRingService.channel(this);
        // A fresh icon launch always lands on the chooser.
        if (isLauncher(getIntent())) chooser.show();
        // The calls notification channel, created up front.
        JRCalls.channel(this);
        // Dark backdrop behind the WebView so no white flashes during load.
        getWindow().getDecorView().setBackgroundColor(0xFF0D0E11);
        // Match the WebView's text zoom to the device's font scale, kept
        // between 100% and 115%.
        try {
            float s = getResources().getConfiguration().fontScale;
            // Clamped to 1.0–1.15 before scaling: font scale 1.3 gives 115, 0.85 gives 100, 1.1
            // gives 110.
            int pct = Math.round(100f * Math.max(1f, Math.min(s, 1.15f)));
            getBridge().getWebView().getSettings().setTextZoom(pct);
        } catch (Exception e) { }
        // General notification channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Created only when absent, so the user's changes to the channel are kept.
            if (nm != null && nm.getNotificationChannel("jr") == null) {
                NotificationChannel ch = new NotificationChannel(
                    "jr", "JR", android.app.NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("New reads, calls and alerts from JR");
                ch.enableVibration(true);
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                nm.createNotificationChannel(ch);
            }
        }
    }
}
