package pro.torrifen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

/**
 * What a ringing call still needs from the phone's settings (notifications,
 * the calls channel, the full-screen permission), and asking for it.
 */
final class JRCallSetup {
    // Makers known to stop apps in the background.
    private static final String[] OEMS = {"xiaomi", "huawei", "honor", "oppo", "vivo", "realme",
        "oneplus", "samsung", "meizu", "asus", "lenovo", "tecno", "infinix", "nokia", "sony"};

    private final AppCompatActivity act;
    // A settings screen was opened from maybeAsk.
    private boolean asked = false;

    JRCallSetup(AppCompatActivity act) {
        this.act = act;
    }

    static boolean notifications(Context c) {
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** The calls channel exists and is not below high importance. */
    static boolean channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(JRCalls.CHANNEL);
        return ch != null && ch.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    static boolean fullScreen(Context c) {
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    static boolean battery(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** The maker's name when it is known to stop apps in the background, else "". */
    static String oem() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        for (String o : OEMS) if (m.contains(o)) return Build.MANUFACTURER;
        return "";
    }

    /** Asks for the first thing a ringing call still needs; nothing when all is ready. */
    void maybeAsk() {
        JRCalls.channel(act);
        final String pkg = act.getPackageName();
        String msg;
        final Intent i;
        if (!notifications(act)) {
            msg = "Notifications for JR are off, so calls can't ring on this phone.";
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else if (!channel(act)) {
            msg = "JR's Calls notifications are turned down, so calls can't ring out loud.";
            i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                .putExtra(Settings.EXTRA_CHANNEL_ID, JRCalls.CHANNEL);
        } else if (!fullScreen(act)) {
            msg = "JR may not show calls on the lock screen yet.";
            i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + pkg));
        } else {
            return;
        }
        new android.app.AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Let JR calls ring")
            .setMessage(msg + "\n\nOpen the settings and allow it.")
            .setNegativeButton("Not now", null)
            .setPositiveButton("Open settings", (d, w) -> {
                asked = true;
                try {
                    act.startActivity(i);
                } catch (Exception e) {
                    act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg)));
                }
            })
            .show();
    }

    /** Back from a screen that maybeAsk opened: ask for what is still missing. */
    void onResume() {
        if (!asked) return;
        asked = false;
        if (notifications(act) && channel(act) && fullScreen(act)) JRDiag.log(act, "call setup ready");
        else maybeAsk();
    }
}
