/*
 * Robolectric tests of ringing calls. Pushes go through JRMessagingService, the ring service is
 * built from the very intent the app handed to the system, and the Decline action and
 * JRLineService run against Host's server, whose sessions keep their rings, acks and request log.
 * Timing rules, the 45 s ring limit, the server checks and the four-second line polls, are driven
 * by advancing the main looper's clock.
 */
package pro.torrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Calls that ring: pushes, the ring service, Decline and JR's own call line. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Host.reset();
    }

    /**
     * A data push as the server sends it, with the caller "Ana" and a message id built from the
     * ring id.
     */
    private static RemoteMessage push(String call, String state, String ringId) {
        return new RemoteMessage.Builder("jr@fcm.googleapis.com").setMessageId("m-" + ringId)
            .addData("call", call).addData("call_state", state).addData("ring_id", ringId)
            .addData("caller", "Ana").build();
    }

    /** The ring service, started by the intent the app handed to the system. */
    private static ServiceController<JRRingService> ring(Intent started) {
        // Creating the service and sending it one start command runs it as the system would run
        // the started intent.
        return Robolectric.buildService(JRRingService.class, started).create().startCommand(0, 1);
    }

    /** The ring service ringing this call, with this ring id ("" for none). */
    private ServiceController<JRRingService> ringing(String call, String ringId) {
        // An empty ring id means the server has no ring for this call to check.
        JRRingService.start(app, push(call, "ringing", ringId).getData(), "m");
        return ring(Host.started(JRRingService.class));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pushRingsInTheBackgroundAcksAndEndStops() {
        Host.signIn("push");
        // Creates a ring on the server for the session and returns its id, which the push then
        // uses as ring_id and in "call-"+id.
        long id = Host.ring("push");
        JRMessagingService fcm = Robolectric.setupService(JRMessagingService.class);
        fcm.onMessageReceived(push("call-" + id, "ringing", String.valueOf(id)));
        ServiceController<JRRingService> s = ring(Host.started(JRRingService.class));
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        // The two actions include Decline, which the decline test sends.
        assertEquals(2, n.actions.length);
        // The ack arrives from a background request and names "fcm" as the path.
        Host.waitFor(() -> "fcm".equals(Host.server().session("push").acks.get(id)));

        fcm.onMessageReceived(push("call-" + id, "end", String.valueOf(id)));
        // The "end" push hands the ring service a new start command, and on that command it stops
        // itself.
        s.withIntent(Host.started(JRRingService.class)).startCommand(0, 2);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void noNativeRingInTheForeground() {
        // While the app is in the foreground a ringing push starts no ring service.
        MainActivity.inForeground = true;
        Robolectric.setupService(JRMessagingService.class).onMessageReceived(push("call-1", "ringing", "1"));
        assertNull(Host.started(JRRingService.class));
    }

    @Test
    public void refusedForegroundStartGivesThePlainRingingNotification() {
        // The start itself is accepted; the failure comes later, when the service's
        // startForeground throws.
        JRCalls.ring(app, push("call-2", "ringing", "2").getData(), "m-2");
        ServiceController<JRRingService> s = Robolectric.buildService(JRRingService.class,
            Host.started(JRRingService.class)).create();
        shadowOf(s.get()).setThrowInStartForeground(new IllegalStateException("not allowed now"));
        s.startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The fallback notification is tagged with the call id, so JRCalls.stop can cancel it with
        // that tag.
        Notification n = shadowOf(nm).getNotification("call-2", JRCalls.NOTE_ID);
        assertEquals("jr_calls", n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals("call-2", open.getStringExtra("jr_call"));
        assertEquals("/?call=call-2", open.getStringExtra("url"));
        JRCalls.stop(app, "call-2");
        assertNull(shadowOf(nm).getNotification("call-2", JRCalls.NOTE_ID));
    }

    @Test
    public void soundAndVibrationFollowTheRingerMode() {
        // Gives the default ringtone a 1000 ms duration and no preparation delay, so the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager am = app.getSystemService(AudioManager.class);
        Vibrator vib = app.getSystemService(Vibrator.class);
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        boolean[] sound = {true, false, false};
        // Normal mode rings and vibrates, vibrate mode only vibrates, and silent mode does
        // neither.
        boolean[] buzz = {true, true, false};
        for (int i = 0; i < modes.length; i++) {
            am.setRingerMode(modes[i]);
            ServiceController<JRRingService> s = ringing("call-" + i, "");
            // A non-null player field means that sound is playing.
            assertEquals(sound[i], ReflectionHelpers.getField(s.get(), "player") != null);
            assertEquals(buzz[i], shadowOf(vib).isVibrating());
            s.destroy();
            // Destroying the service stops the vibration.
            assertFalse(shadowOf(vib).isVibrating());
        }
    }

    @Test
    public void ringStopsAfter45SecondsAndIgnoresAStopForAnotherCall() {
        ServiceController<JRRingService> s = ringing("call-3", "");
        // A stop for another call reaches the service as a start command and leaves this ring
        // going.
        JRRingService.stop(app, "call-other");
        s.withIntent(Host.started(JRRingService.class)).startCommand(0, 2);
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        idle(44_000);
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        // Ringing 44 s is not enough; the 45th second ends it.
        idle(1_000);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void ringStopsWithinSecondsOnceTheServerNoLongerListsIt() {
        Host.signIn("gone");
        long id = Host.ring("gone");
        ServiceController<JRRingService> s = ringing("call-" + id, String.valueOf(id));
        // The request count taken here shows whether the ring service has asked the server again.
        int asked = Host.server().requests.size();
        idle(3_000);
        // The check has finished when a new request is logged and checking is false again.
        Host.waitFor(() -> Host.server().requests.size() > asked && !(Boolean) ReflectionHelpers.getField(s.get(), "checking"));
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        // With the session expired, a check still leaves the ring going.
        Host.server().session("gone").expired = true;
        int redirected = Host.server().requests.size();
        idle(3_000);
        Host.waitFor(() -> Host.server().requests.size() > redirected && !(Boolean) ReflectionHelpers.getField(s.get(), "checking"));
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        Host.server().session("gone").expired = false;
        // Once the server lists no ring, the next check stops the service.
        Host.server().session("gone").rings.clear();
        idle(3_000);
        Host.waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void declineStopsTheRingAndTellsTheServer() {
        Host.signIn("decline");
        long id = Host.ring("decline");
        ServiceController<JRRingService> s = ringing("call-" + id, String.valueOf(id));
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        Notification.Action decline = null;
        for (Notification.Action a : n.actions) if (a.title.toString().equals("Decline")) decline = a;
        try { decline.actionIntent.send(); } catch (Exception e) { throw new AssertionError(e); }
        // Idling delivers the Decline broadcast to JRCallReceiver, which sends ACT_STOP.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = Host.started(JRRingService.class);
        assertEquals(JRRingService.ACT_STOP, stop.getAction());
        assertEquals("call-" + id, stop.getStringExtra("call"));
        // The decline request runs on its own thread, so the test waits until the server has
        // removed the ring.
        Host.waitFor(() -> Host.server().session("decline").rings.isEmpty());
    }

    @Test
    public void lineOnRingsEachListedRingOnceAndAcksLineOffStopsIt() {
        Host.signIn("line");
        // Mode "on" starts the line service at once.
        JRLineService.setMode(app, "on");
        ServiceController<JRLineService> line = Robolectric.buildService(JRLineService.class,
            Host.started(JRLineService.class)).create().startCommand(0, 1);
        Notification n = shadowOf(line.get()).getLastForegroundNotification();
        assertEquals("Ready for calls", n.extras.getString(Notification.EXTRA_TITLE));
        long id = Host.ring("line");
        // Each round moves time on by one poll interval until the server records an ack with
        // "line".
        Host.waitFor(() -> { idle(4_000); return "line".equals(Host.server().session("line").acks.get(id)); });
        Intent rang = Host.started(JRRingService.class);
        // The ring service receives the push-shaped keys in the "data" bundle.
        assertEquals(String.valueOf(id), rang.getBundleExtra("data").getString("ring_id"));
        int asked = Host.server().requests.size();
        // Two more polls still list the same ring, but seen keeps it from ringing again.
        Host.waitFor(() -> { idle(4_000); return Host.server().requests.size() > asked + 1; });
        assertNull(Host.started(JRRingService.class));

        JRLineService.setMode(app, "off");
        // Mode "off" stops the service right away.
        assertEquals(JRLineService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void automaticLineFollowsTheServersAdvice() {
        Host.signIn("advice");
        // In this test an outstanding ring without an ack leads the server to advise the line.
        Host.ring("advice");
        JRLineService.refreshAdvice(app);
        // The mode is still the default "auto", so the stored advice alone starts the line.
        Host.waitFor(() -> Host.started(JRLineService.class) != null);
        assertTrue(JRLineService.wanted(app));
        // Once the last ring has an "fcm" ack, the advice turns false and the line stops.
        Host.server().session("advice").acks.put(Host.server().session("advice").lastRing, "fcm");
        JRLineService.refreshAdvice(app);
        Host.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        assertFalse(JRLineService.wanted(app));
    }
}
