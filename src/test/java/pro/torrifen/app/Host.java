package pro.torrifen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import jrserver.JRServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, which Robolectric leaves to whoever starts the app:
 * an installed WebView package, a ServiceWorkerController (a shadow, as
 * Robolectric has none) and the launcher intent.
 */
@Implements(ServiceWorkerController.class)
public class Host {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    private static JRServer server;

    /** The JR server stand-in, started once on the port of JRChooser.SITE. */
    static synchronized JRServer server() {
        if (server == null) {
            try {
                server = new JRServer(java.net.URI.create(JRChooser.SITE).getPort());
            } catch (java.io.IOException e) {
                throw new IllegalStateException("no JR server stand-in at " + JRChooser.SITE, e);
            }
        }
        return server;
    }

    /** The user's full-screen notification permission, which the OS answers for (API 34+). */
    static void fullScreen(boolean allowed) {
        Class<?> service = ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.app.INotificationManager");
        Object answer = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
            (proxy, m, args) -> m.getName().equals("canUseFullScreenIntent") ? (Object) allowed
                : m.getReturnType() == boolean.class ? (Object) false : null);
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", answer);
    }

    /** MainActivity started as the launcher starts it. */
    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("pro.torrifen.app"));
    }

    /** MainActivity started by this intent, on a phone with an installed WebView. */
    static ActivityController<MainActivity> launch(Intent i) {
        server();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Clears what outlives a test in this JVM: the app's statics, the messaging plugin's
     *  bridge and the cookie handler that Capacitor installs. */
    static void reset() {
        MainActivity.inForeground = false;
        ReflectionHelpers.setStaticField(MainActivity.class, "diagAt", 0L);
        FirebaseMessagingPlugin.staticBridge = null;
        java.net.CookieHandler.setDefault(null);
        fullScreen(true);
    }

    /** Signs this session in, as the site's sign-in sets its cookie. */
    static void signIn(String session) {
        server();
        CookieManager.getInstance().setCookie(JRChooser.SITE, "session=" + session + "; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Path=/");
    }

    /** A ring the server lists for this session, as a call from the site starts one: its id. */
    static long ring(String session) {
        server().session(session).appSeen = true;
        long before = server().session(session).lastRing;
        JRLineService.fetch("POST", "/api/calls/test-ring", "{\"delay\":0}");
        waitFor(() -> server().session(session).lastRing != before);
        return server().session(session).lastRing;
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Taps the clickable view that shows this text. */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not on screen: " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The next service started for this class, skipping others. */
    static Intent started(Class<?> service) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    /** The texts shown under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
