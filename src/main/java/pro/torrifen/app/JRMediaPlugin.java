package pro.torrifen.app;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * Native methods beyond the upstream plugins:
 * - saveImage: write base64 image data into the public Pictures collection
 *   via MediaStore. Scoped storage on Android 10+, so no file permission is
 *   needed; anything older is rejected.
 * - setBars: status/nav bar colour + icon darkness via WindowCompat.
 * - openCallSettings / callSetupState: deep-links into and state of the
 *   settings a full-screen call ring needs.
 */
@CapacitorPlugin(name = "JRMedia")
public class JRMediaPlugin extends Plugin {

    @PluginMethod
    public void saveImage(PluginCall call) {
        String data = call.getString("data");
        String name = call.getString("name", "TorriFen.jpg");
        String mime = call.getString("mime", "image/jpeg");
        if (data == null || data.isEmpty()) { call.reject("no data"); return; }
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices are rejected
        // before any decoding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("old android"); return; }
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // "save failed" rejection.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TorriFen");
            // The row stays hidden from other apps while IS_PENDING is 1, so no one sees a
            // half-written image; it is cleared only after the bytes are written.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver cr = getContext().getContentResolver();
            // A null uri means the provider refused the row; nothing was created, so there is
            // nothing to clean up.
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) { call.reject("insert failed"); return; }
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new Exception("no stream");
                os.write(bytes);
            } catch (Exception e) {
                // The pending row is removed, so no empty hidden entry is left behind.
                cr.delete(uri, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, done, null, null);
            JSObject r = new JSObject();
            r.put("uri", uri.toString());
            call.resolve(r);
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openCallSettings(PluginCall call) {
        // Deep-link into the app's settings so the user can grant the fullscreen-
        // call pieces: the full-screen intent permission (Android 14+) and the
        // calls channel. Picks the screen from what is missing or from "which".
        String pkg = getContext().getPackageName();
        String which = call.getString("which", "");
        boolean notifs = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        android.content.Intent i;
        // Disabled app notifications win over "which", because no channel or full-screen setting
        // helps while they are off.
        if (!notifs || "notifications".equals(which)) {
            i = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg);
        } else if (Build.VERSION.SDK_INT >= 34 && nm != null && !nm.canUseFullScreenIntent() && !"channel".equals(which)) {
            i = new android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                android.net.Uri.parse("package:" + pkg));
        } else if (Build.VERSION.SDK_INT >= 26) {
            // Per-channel settings exist only from API 26; older devices get the app detail page.
            i = new android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg)
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "jr_calls");
        } else {
            i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + pkg));
        }
        // startActivity from a non-Activity context requires NEW_TASK. The fallback intent sets it
        // too.
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // The chosen screen could not be opened: fall back to the app's detail page.
            try {
                getContext().startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + pkg)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
            } catch (Exception e2) { call.reject("no settings screen"); }
        }
    }

    @PluginMethod
    public void callSetupState(PluginCall call) {
        // One read of the call-setup gaps.
        JRCalls.channel(getContext()); // make sure the channel exists before reading it
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        JSObject r = new JSObject();
        boolean notifications = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        // Without a NotificationManager, or below API 26 where channels do not exist, the channel
        // counts as fine.
        boolean channel = nm == null || Build.VERSION.SDK_INT < 26 || JRCallSetup.channel(getContext());
        // The full-screen intent permission exists from API 34 only; below that it counts as granted.
        boolean fullScreen = nm == null || Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent();
        r.put("notifications", notifications);
        r.put("channel", channel);
        r.put("fullScreen", fullScreen);
        r.put("battery", JRCallSetup.battery(getContext()));
        r.put("native", true);
        // Battery is reported but left out of "ready", so it never blocks readiness.
        r.put("ready", notifications && channel && fullScreen);
        call.resolve(r);
    }

    @PluginMethod
    public void setBars(PluginCall call) {
        String color = call.getString("color", "#0D0E11");
        // getBoolean returns a boxed value, and comparing with TRUE avoids an unboxing
        // NullPointerException.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        // Window and decor changes must run on the UI thread. The call is settled inside the
        // runnable, so the JS promise waits for the change.
        getActivity().runOnUiThread(() -> {
            try {
                android.view.Window w = getActivity().getWindow();
                // parseColor throws on strings it cannot parse, for example "0D0E11" without the
                // '#'; the catch rejects the call.
                w.getDecorView().setBackgroundColor(Color.parseColor(color));
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
                // true gives a light bar appearance, which means dark icons.
                c.setAppearanceLightStatusBars(light);
                c.setAppearanceLightNavigationBars(light);
                call.resolve();
            } catch (Exception e) { call.reject("bars: " + e.getMessage()); }
        });
    }
}
