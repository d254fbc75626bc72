/*
 * Robolectric tests of MainActivity as the launcher opens it, using Host helpers to launch, tap
 * views by their text, wait and check the server's recorded requests. They cover the chooser and
 * what each choice loads or keeps, its return after time away, the test-call and call-line rows,
 * the call setup dialog and the call intent. Host.reset runs before each test, and idle moves the
 * main looper's clock forward so that delayed work runs.
 */
package pro.torrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The app as the launcher starts it: the chooser, its links, call setup and the call screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The chooser's heading. showing treats the chooser as visible exactly when this text is among
     * the texts under the content view.
     */
    private static final String HEAD = "How do you want to open JR?";

    @Before
    public void reset() {
        Host.reset();
    }

    private static boolean showing(MainActivity a) {
        return Host.texts(a.findViewById(android.R.id.content)).contains(HEAD);
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launcherShowsChooserOverThePage() {
        // Set before launch, so the page's text zoom checked below is computed from it.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity a = Host.launch().get();
        assertTrue(showing(a));
        WebView web = a.getBridge().getWebView();
        assertEquals("https://app.tradedesk.example", web.getUrl());
        assertEquals(115, web.getSettings().getTextZoom());
        assertEquals(0xFF0D0E11, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertNotNull(a.getBridge().getPlugin("JRMedia"));
        assertNotNull(a.getBridge().getPlugin("FirebaseMessaging"));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        for (String id : new String[]{"jr", "jr_ring", "jr_calls"}) assertNotNull(id, nm.getNotificationChannel(id));
        // The static flag is already set once the launched activity is running.
        assertTrue(MainActivity.inForeground);
    }

    @Test
    public void cardStoresChoiceSetsCookieAndLoadsTheView() {
        MainActivity a = Host.launch().get();
        Host.tap(a.findViewById(android.R.id.content), "Mobile app view");
        // Choosing "Mobile app view" stores "app" as the last choice.
        assertEquals("app", JRChooser.last(a));
        // A Secure cookie: the stand-in is plain http, so it is read back as https.
        assertTrue(CookieManager.getInstance().getCookie(JRChooser.SITE.replace("http:", "https:")).contains("jr_view=app"));
        assertEquals(JRChooser.SITE + "/m", a.getBridge().getWebView().getUrl());
        // 200 ms of idle lets the chooser finish hiding before its absence is checked.
        idle(200);
        assertFalse(showing(a));
    }

    @Test
    public void noReloadOnSignInPageOrOnTheChosenView() {
        ActivityController<MainActivity> c = Host.launch();
        MainActivity a = c.get();
        WebView web = a.getBridge().getWebView();
        // The launcher-icon intent, delivered through newIntent, brings the chooser back.
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        web.loadUrl(JRChooser.SITE + "/login?next=/m");
        Host.tap(a.findViewById(android.R.id.content), "Mobile app view");
        // On the sign-in page with next=/m the choice does not reload, so the sign-in can finish.
        assertEquals(JRChooser.SITE + "/login?next=/m", web.getUrl());
        web.loadUrl(JRChooser.SITE + "/social");
        c.newIntent(icon);
        assertTrue(showing(a));
        Host.tap(a.findViewById(android.R.id.content), "Mobile app view");
        // The test expects /social to stay loaded when the app view is chosen again.
        assertEquals(JRChooser.SITE + "/social", web.getUrl());
        c.newIntent(icon);
        Host.tap(a.findViewById(android.R.id.content), "Full platform");
        // Switching to the full platform loads the site root.
        assertEquals(JRChooser.SITE + "/", web.getUrl());
    }

    @Test
    public void backWhileShowingSendsTheAppBack() {
        MainActivity a = Host.launch().get();
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back while the chooser shows moves the task to the background rather than finishing the
        // activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    /**
     * Away for ms (the stop time moved back, as the app reads the wall clock), then back.
     * The page answers the DV probe with pageSays; null when no
     * probe may come. onResume is called here so that the probe is the page's last script.
     */
    private static void away(ActivityController<MainActivity> c, long ms, String pageSays, Intent opened) {
        // Pauses and stops the activity, then pushes stoppedAt back by ms, so the activity sees ms
        // of time away.
        c.pause().stop();
        ReflectionHelpers.setField(c.get(), "stoppedAt", System.currentTimeMillis() - ms);
        // An intent delivered while away, such as a deep link, reaches onNewIntent before the
        // restart.
        if (opened != null) c.get().onNewIntent(opened);
        c.restart().start();
        ShadowWebView web = shadowOf(c.get().getBridge().getWebView());
        Object before = web.getLastEvaluatedJavascriptCallback();
        c.get().onResume();
        // A new callback object means that onResume evaluated a script on the page.
        boolean probed = web.getLastEvaluatedJavascriptCallback() != before;
        // A probe containing "DV.on" must run exactly when pageSays is given, and must not run
        // otherwise.
        assertEquals(pageSays != null, probed && web.getLastEvaluatedJavascript().contains("DV.on"));
        // Answers the probe as the page would, with a result string such as "1" or "null".
        if (pageSays != null) web.getLastEvaluatedJavascriptCallback().onReceiveValue(pageSays);
        c.get().onPause();
        // onPause balances the manual onResume before the controller resumes in the normal way.
        c.resume();
    }

    @Test
    public void showsAgainAfterTwoMinutesAwayUnlessDvRunsOrADeepLinkOpened() {
        ActivityController<MainActivity> c = Host.launch();
        MainActivity a = c.get();
        Host.tap(a.findViewById(android.R.id.content), "Full platform");
        idle(200);
        // 60 s is under the two-minute limit, so no probe runs and the chooser stays hidden.
        away(c, 60_000, null, null);
        assertFalse(showing(a));
        // 130 s is past the limit, but the page answers "1", so the chooser stays hidden.
        away(c, 130_000, "1", null);
        assertFalse(showing(a));
        // A deep link opened while away also keeps the chooser hidden, with no probe.
        away(c, 130_000, null, new Intent(Intent.ACTION_VIEW).putExtra("url", "/m/feed"));
        assertFalse(showing(a));
        away(c, 130_000, "null", null);
        // When the probe answers "null" after 130 s, the chooser shows again.
        assertTrue(showing(a));
    }

    @Test
    public void testCallRingMeReachesTheServerAndToasts() {
        Host.signIn("test-call");
        Host.server().session("test-call").appSeen = true;
        MainActivity a = Host.launch().get();
        Host.tap(a.findViewById(android.R.id.content), "Test call ringing");
        // Confirms the test-call dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast appears only after the server has answered, so the test waits for it.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Close JR and lock the phone now. It rings in 15 seconds.", ShadowToast.getTextOfLatestToast());
        // Each recorded request reads as the method, the path, the session and the status.
        assertTrue(Host.server().requests.contains("POST /api/calls/test-ring session=test-call -> 200"));
    }

    @Test
    public void callLineRowStoresTheModeStartsTheLineAndRefreshesTheLabel() {
        MainActivity a = Host.launch().get();
        // The row's label shows the current mode together with the advice. Item 1 of its list
        // picks always on, and item 2 picks off.
        Host.tap(a.findViewById(android.R.id.content), "Call line: Automatic (not needed now)  ›");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("on", JRLineService.mode(a));
        assertNotNull(Host.started(JRLineService.class));
        // The row's label refreshes only after 1.5 s of idle.
        idle(1500);
        assertTrue(Host.texts(a.findViewById(android.R.id.content)).contains("Call line: Always on  ›"));
        Host.tap(a.findViewById(android.R.id.content), "Call line: Always on  ›");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("off", JRLineService.mode(a));
        // Choosing off stops the line service.
        assertEquals(JRLineService.class.getName(),
            shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void afterAViewIsChosenCallSetupAsksForWhatIsMissing() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // With notifications off, call setup asks for the first missing thing, the app's
        // notification settings.
        shadowOf(nm).setNotificationsEnabled(false);
        ActivityController<MainActivity> c = Host.launch();
        MainActivity a = c.get();
        Host.tap(a.findViewById(android.R.id.content), "Full platform");
        // Call setup runs with a delay after a view is chosen, so 1.2 s of idle is needed before
        // the dialog shows.
        idle(1200);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Enabling notifications before the resume means that the follow-up check finds everything
        // ready.
        shadowOf(nm).setNotificationsEnabled(true);
        d.dismiss();
        c.pause().resume();
        // The latest dialog is still the old one, so the resume opened no new dialog.
        assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
        // The ready state is logged to the "lines" key of the "jr_diag" preferences.
        assertTrue(a.getSharedPreferences("jr_diag", 0).getString("lines", "").contains("call setup ready"));
    }

    @Test
    public void withEverythingReadyNoCallSetupDialog() {
        MainActivity a = Host.launch().get();
        Host.tap(a.findViewById(android.R.id.content), "Mobile app view");
        idle(1200);
        // With the defaults, nothing is missing, so no dialog is ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void callIntentShowsOverTheLockScreenAndStopsTheRinger() {
        // Shaped like the intent JRCalls.activity builds, with the call id and the path that opens
        // it.
        Intent call = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("jr_call", "call-9").putExtra("url", "/?call=call-9");
        MainActivity a = Host.launch(call).get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        // Opening the call screen sends ACT_STOP for this call to the ring service.
        Intent stop = Host.started(JRRingService.class);
        assertEquals(JRRingService.ACT_STOP, stop.getAction());
        assertEquals("call-9", stop.getStringExtra("call"));
        assertFalse(showing(a));
    }
}
