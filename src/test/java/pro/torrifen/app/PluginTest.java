/*
 * Drives the JRMedia plugin as the page would: a JSON message is posted to the WebView's
 * androidBridge interface with a fresh callbackId, and the JavaScript that the bridge then
 * evaluates back in the page is parsed into the call's result. Each test launches MainActivity
 * after Host.reset, which allows full-screen intents. Host.fullScreen(false) and the shadow
 * NotificationManager then take away one permission at a time, to check what callSetupState
 * reports and which settings screen openCallSettings opens.
 */
package pro.torrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;

/** The JRMedia plugin, called by the page through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private MainActivity a;
    /**
     * Each call gets a new callback id, so the wait below matches this call's answer and not one
     * left from an earlier call.
     */
    private int callbacks = 0;

    @Before
    public void start() {
        Host.reset();
        a = Host.launch().get();
    }

    /** What the page posts to androidBridge, and the bridge's answer to the page. */
    private JSONObject page(String method, String options) throws Exception {
        ShadowWebView web = shadowOf(a.getBridge().getWebView());
        String id = String.valueOf(++callbacks);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"JRMedia\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Polls until the last script evaluated in the WebView carries this callback id, which
        // shows that the bridge has answered this call.
        Host.waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        String js = web.getLastEvaluatedJavascript();
        // The answer is a JSON object wrapped in JavaScript; the part from the first "{" to the
        // last "}" is taken as that object.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    @Test
    public void saveImageWritesToMediaStoreAndClearsPending() throws Exception {
        // Empty options fail before anything is written, and the reason comes back in
        // error.message.
        assertEquals("no data", page("saveImage", "{}").getJSONObject("error").getString("message"));
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The output stream is registered for the URI that the shadow resolver gives its first
        // insert, which is the images collection with id 1, so the plugin's write lands in
        // "written".
        cr.registerOutputStream(android.net.Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        JSONObject r = page("saveImage", "{\"data\":\"" + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)
            + "\",\"name\":\"chart.png\",\"mime\":\"image/png\"}");
        assertTrue(r.getBoolean("success"));
        ContentValues row = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("chart.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The row is inserted with IS_PENDING 1 and, after the three decoded bytes are written,
        // updated to 0, in that order.
        assertEquals(1, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(3, written.size());
        assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void setBarsColoursTheWindowAndRejectsABadColour() throws Exception {
        assertTrue(page("setBars", "{\"color\":\"#112233\",\"light\":true}").getBoolean("success"));
        // "#112233" has no alpha part, so it is read as fully opaque, 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        // Without the "#" the colour is rejected, and the error message starts with "bars: ".
        JSONObject bad = page("setBars", "{\"color\":\"112233\"}");
        assertTrue(bad.getJSONObject("error").getString("message").startsWith("bars: "));
    }

    @Test
    public void callSetupStateTellsWhatIsMissing() throws Exception {
        // After reset both full-screen use and the channel are allowed, so the setup counts as
        // ready.
        JSONObject ready = page("callSetupState", "{}").getJSONObject("data");
        assertTrue(ready.getBoolean("ready"));
        // This changes only the OS answer for full-screen intents, so the channel stays true while
        // ready turns false.
        Host.fullScreen(false);
        JSONObject s = page("callSetupState", "{}").getJSONObject("data");
        assertEquals(false, s.getBoolean("fullScreen"));
        assertEquals(true, s.getBoolean("channel"));
        assertEquals(false, s.getBoolean("ready"));
    }

    @Test
    public void openCallSettingsOpensTheScreenOfWhatIsMissing() throws Exception {
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // With nothing missing, the call still opens a screen: the channel's notification
        // settings.
        page("openCallSettings", "{}");
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        Host.fullScreen(false);
        // With full-screen use denied, the full-screen permission screen is opened instead.
        page("openCallSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications turned off for the whole app, the app's notification settings open
        // even though "channel" was asked for.
        page("openCallSettings", "{\"which\":\"channel\"}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
    }
}
