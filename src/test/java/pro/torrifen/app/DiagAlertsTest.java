/*
 * Checks, under Robolectric, the app's diagnostic log and its upload, the result codes of a test
 * ring, and how pushed data messages become notifications or speech. Each test starts from
 * Host.reset, so statics such as MainActivity.inForeground and the last upload time do not carry
 * over between tests in the same JVM. What the app sent is read back from Host.server(), the
 * JRServer running in this JVM, whose request list and sessions outlive single tests. Asynchronous
 * work is awaited with Host.waitFor, which idles the main looper between polls.
 */
package pro.torrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Diagnostics, the test call's answers, and push alerts. */
@RunWith(RobolectricTestRunner.class)
public class DiagAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Zeroing MainActivity.diagAt here matters for the resume test: a time left by an earlier
        // test could otherwise hold back its first upload.
        Host.reset();
    }

    /**
     * Reads the log where JRDiag.log keeps it, a JSON array under "lines" in the "jr_diag"
     * preferences; with nothing stored yet it yields an empty array.
     */
    private JSONArray lines() throws Exception {
        return new JSONArray(app.getSharedPreferences("jr_diag", 0).getString("lines", "[]"));
    }

    @Test
    public void logKeepsTheNewest40Lines() throws Exception {
        // 45 entries into a log of 40 drop the oldest five (event 0 to 4), so index 0 holds event
        // 5 and index 39 holds event 44; endsWith is used because each stored line has a prefix
        // before the text.
        for (int i = 0; i < 45; i++) JRDiag.log(app, "event " + i);
        JSONArray l = lines();
        assertEquals(40, l.length());
        assertTrue(l.getString(0).endsWith(" event 5"));
        assertTrue(l.getString(39).endsWith(" event 44"));
    }

    @Test
    public void uploadOnResumeSendsLinesStateAndSessionOnceAMinute() throws Exception {
        Host.signIn("diag");
        JRDiag.log(app, "ringing call-1");
        MainActivity a = Host.launch().get();
        Host.waitFor(() -> Host.server().session("diag").diag.size() == 1);
        JSONObject body = new JSONObject(Host.server().session("diag").diag.get(0));
        assertTrue(body.getJSONArray("lines").getString(0).endsWith(" ringing call-1"));
        assertEquals(35, body.getInt("sdk"));
        assertEquals("jr_ring=4 jr_calls=4", body.getString("channel"));
        assertTrue(body.getBoolean("notifications"));
        assertFalse(body.getBoolean("battery"));
        // All requests are counted, not only uploads, so the pause and resume within the minute
        // must send nothing at all; the 300 ms sleep gives a late request time to arrive.
        int asked = Host.server().requests.size();
        a.onPause();
        a.onResume();
        Thread.sleep(300);
        assertEquals(asked, Host.server().requests.size());
        assertEquals(1, Host.server().session("diag").diag.size());
    }

    @Test
    public void nothingIsUploadedWithoutASession() throws Exception {
        int asked = Host.server().requests.size();
        JRDiag.upload(app);
        JRDiag.testRing(app, r -> {});
        // The test ring's request reaches the server even without a session (the server answers
        // 401), so once the count grows an upload would have had time to show up too, and the
        // sleep widens that margin.
        Host.waitFor(() -> Host.server().requests.size() > asked);
        Thread.sleep(300);
        List<String> sent = Host.server().requests;
        // Only requests after the count taken at the start are checked, since the shared server
        // still lists those of earlier tests.
        for (String r : sent.subList(asked, sent.size())) assertFalse(r, r.startsWith("POST /api/app/diag"));
    }

    @Test
    public void testRingGivesEachResultOfTheServer() {
        List<String> got = new ArrayList<>();
        // The server runs but no session cookie is set, so this first ring gives "signin".
        Host.server();
        JRDiag.testRing(app, got::add);
        Host.waitFor(() -> got.size() == 1);
        Host.signIn("results");
        // Trace: on the first pass appSeen is still false, the server answers 409 and the result
        // is "noapp"; appSeen is then set, so the second pass gives "ok" and uses one of the three
        // test rings in the window.
        for (int i = 0; i < 2; i++) {
            JRDiag.testRing(app, got::add);
            int n = got.size();
            Host.waitFor(() -> got.size() > n);
            Host.server().session("results").appSeen = true;
        }
        // Two more rings use up the window's three (TESTS_PER_WINDOW), so the third gets 429,
        // reported as "wait".
        for (int i = 0; i < 3; i++) {
            JRDiag.testRing(app, got::add);
            int n = got.size();
            Host.waitFor(() -> got.size() > n);
        }
        // An expired session is redirected to /signin and comes back as "signin", the same as
        // having no session.
        Host.server().session("results").expired = true;
        JRDiag.testRing(app, got::add);
        Host.waitFor(() -> got.size() == 7);
        assertEquals(List.of("signin", "noapp", "ok", "ok", "ok", "wait", "signin"), got);
    }

    /**
     * A data-only message with no notification part; "speak" is "1" or "0", and the body's arrow
     * and "pts" are there to test the spoken form.
     */
    private static RemoteMessage alert(boolean speak) {
        return new RemoteMessage.Builder("jr@fcm.googleapis.com").setMessageId("a-1")
            .addData("title", "JR read").addData("body", "ES → 5 pts").addData("link", "/m/reads")
            .addData("speak", speak ? "1" : "0").build();
    }

    @Test
    public void dataOnlyAlertInTheBackgroundPostsANotificationThatOpensTheApp() {
        // inForeground is false after reset, so the service has to post the notification itself on
        // channel "jr".
        Robolectric.setupService(JRMessagingService.class).onMessageReceived(alert(false));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("jr", n.getChannelId());
        assertEquals("JR read", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/m/reads", open.getStringExtra("link"));
        assertEquals("a-1", open.getStringExtra("google.message_id"));
    }

    @Test
    public void noAlertNotificationInTheForegroundOrWithANotificationBlock() {
        MainActivity.inForeground = true;
        Robolectric.setupService(JRMessagingService.class).onMessageReceived(alert(false));
        MainActivity.inForeground = false;
        Bundle b = new Bundle();
        b.putString("title", "JR read");
        // The gcm.n.e flag and the gcm.notification. key give this message a notification part, as
        // FCM delivers them; the test expects neither message to produce a notification.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", "JR read");
        Robolectric.setupService(JRMessagingService.class).onMessageReceived(new RemoteMessage(b));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void alertWithSpeakIsReadAloud() throws Exception {
        JRMessagingService fcm = Robolectric.setupService(JRMessagingService.class);
        // onMessageReceived runs on its own thread because the call may wait for speech while the
        // test drives TextToSpeech's init and done callbacks from here.
        Thread t = new Thread(() -> fcm.onMessageReceived(alert(true)));
        t.start();
        Host.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports a successful engine start itself, through the shadow's stored init
        // listener.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.waitFor(() -> shadowOf(tts).getLastSpokenText() != null);
        // Title and body are joined with ". ", JR is spelled as letters, the arrow becomes " to "
        // with spaces on both sides, and "pts" becomes "points".
        assertEquals("J R read. E S  to  5 points", shadowOf(tts).getLastSpokenText());
        // Finishing utterance "jr" ends the speech; after that the thread is joined and the engine
        // must be shut down.
        shadowOf(tts).getUtteranceProgressListener().onDone("jr");
        t.join(5000);
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void sayableSpellsOutWholeWordsOnly() {
        // Worked cases: "&" becomes "and", "·" and "—" become ", ", and the arrow becomes "  to
        // ". JR is spelled out even inside JRVI and JRVoV, while ESG, NQX and GLD are not; ET
        // becomes "Eastern" and GLD becomes "gold".
        assertEquals("S and P, 5 points  to  E S", JRMessagingService.sayable("S&P · 5 pts → ES"));
        assertEquals("J R's J R V I and J R vol of vol", JRMessagingService.sayable("JR's JRVI and JRVoV"));
        assertEquals("ESG, NQX, 8 Eastern, gold", JRMessagingService.sayable("ESG — NQX — 8 ET · GLD"));
    }
}
