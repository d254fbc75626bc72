package pro.torrifen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import jrserver.JRServer;

import java.util.ArrayList;
import java.util.List;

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

    /** MainActivity started as the launcher starts it. */
    static ActivityController<MainActivity> launch() {
        server();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("pro.torrifen.app");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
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
