package pro.torrifen.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not a test): MainActivity launched from the launcher intent
 * under Robolectric, pointed at the JR server stand-in of stubs/ (which Host starts
 * on the port that jr.site names), printing what the screen shows. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = Host.launch().get();
        System.out.println("JR server: " + JRChooser.SITE);
        WebView web = a.getBridge().getWebView();
        System.out.println("WebView: " + web.getUrl());
        System.out.println("On screen:");
        for (String t : Host.texts(a.findViewById(android.R.id.content))) System.out.println("  " + t);
    }
}
