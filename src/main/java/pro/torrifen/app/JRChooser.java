/*
 * Shows a full-screen overlay on top of the activity's content where the user picks one of two
 * site views, "full" or "app", and then points the WebView at the matching page. Each pick is
 * saved in private preferences and copied into a jr_view cookie on SITE, so applyLast can set the
 * cookie again on a later start before anything loads. show builds the overlay and turns on the
 * Back callback. Tapping a card runs choose, which saves the pick, sets the cookie and navigates
 * if needed; hide then fades the overlay out and turns the callback off, and the optional after
 * runnable runs a little later. The same screen also starts a test ring through JRDiag and picks
 * the JRLineService mode.
 */
package pro.torrifen.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * On each launch: a full-screen chooser between the full platform and the
 * mobile app view.
 * Only navigates when not on a login/registration page and not already on
 * the chosen view. "Last used" is remembered and marked.
 */
final class JRChooser {

    /**
     * Preference file and key that last() reads and choose() writes; the stored value is the mode
     * string that choose received.
     */
    private static final String PREFS = "jr_chooser";
    private static final String LAST = "last";
    // The system property jr.site points the app at another server, such as the stand-in.
    static final String SITE = System.getProperty("jr.site", "https://app.tradedesk.example");

    private final AppCompatActivity act;
    private final WebView web;
    /**
     * Non-null from the moment show attaches the overlay until hide starts; showing(), show() and
     * hide() all rely on this field.
     */
    private View overlay;

    /** Runs shortly after a view was chosen. */
    Runnable after;

    /**
     * The callback is registered with the activity as its lifecycle owner but starts disabled, so
     * Back works as usual until show turns it on.
     */
    JRChooser(AppCompatActivity act, WebView web) {
        this.act = act;
        this.web = web;
        act.getOnBackPressedDispatcher().addCallback(act, backCb);
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * constructor registers it.
     */
    private final OnBackPressedCallback backCb = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // while the chooser shows, Back sends the app to the background
            act.moveTaskToBack(true);
        }
    };

    /**
     * hide clears overlay before its fade begins, so this returns false while the fade is still
     * running.
     */
    boolean showing() {
        return overlay != null;
    }

    /**
     * Returns "full" when nothing has been chosen yet, so on first use the full-platform card
     * carries the "Last used" mark.
     */
    static String last(Activity ctx) {
        return ctx.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString(LAST, "full");
    }

    /** Sets the view cookie from the last choice. */
    static void applyLast(Activity ctx) {
        // With no saved choice this sets the desktop cookie, because last() falls back to "full".
        setCookie(last(ctx));
    }

    /**
     * Any mode other than "app" maps to "desktop". A Max-Age of 31536000 seconds is 365 days, and
     * flush writes the cookie store to storage so the value survives a quick exit.
     */
    private static void setCookie(String mode) {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie(SITE, "jr_view=" + ("app".equals(mode) ? "app" : "desktop")
                + "; Max-Age=31536000; Path=/; Secure; SameSite=Lax");
        cm.flush();
    }

    /**
     * Converts density-independent pixels to whole screen pixels; for example, 16 dp at density
     * 2.75 gives 44 px.
     */
    private int dp(float d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                act.getResources().getDisplayMetrics()));
    }

    private TextView text(String t, float sp, int color, boolean bold) {
        TextView tv = new TextView(act);
        tv.setText(t);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setLineSpacing(0, 1.18f);
        return tv;
    }

    /**
     * When last is true the card gets a 2 dp green border and a badge; otherwise it gets a 1 dp
     * grey border. Tapping the card calls choose(mode).
     */
    private View card(String mode, String title, String tag, String desc, boolean last) {
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(18), dp(16), dp(18), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF16181D);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(last ? 2 : 1), last ? 0xFF1FC77E : 0xFF2A2D35);
        c.setBackground(bg);
        c.setClickable(true);
        c.setFocusable(true);
        // The whole card is the clickable element, so screen readers announce it as the title and
        // the description together.
        c.setContentDescription(title + ". " + desc);

        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = text(title, 19, 0xFFF2F3F5, true);
        // Width 0 with weight 1 gives the title all the leftover width, which pushes the badge to
        // the right edge.
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (last) {
            TextView badge = text("Last used", 11.5f, 0xFF1FC77E, true);
            badge.setPadding(dp(9), dp(3), dp(9), dp(3));
            GradientDrawable bb = new GradientDrawable();
            // A radius far larger than the badge height rounds both ends fully, which gives a pill
            // shape.
            bb.setCornerRadius(dp(999));
            bb.setStroke(dp(1), 0xFF1FC77E);
            badge.setBackground(bb);
            top.addView(badge);
        }
        c.addView(top);
        TextView tg = text(tag, 13.5f, 0xFF1FC77E, false);
        tg.setPadding(0, dp(3), 0, dp(8));
        c.addView(tg);
        c.addView(text(desc, 14.5f, 0xFF9AA0AB, false));
        c.setOnClickListener(v -> choose(mode));
        return c;
    }

    /**
     * The early return stops repeated calls from stacking several overlays. The overlay is added
     * to android.R.id.content, above the WebView.
     */
    void show() {
        if (overlay != null) return;
        final String last = last(act);
        ScrollView root = new ScrollView(act);
        root.setBackgroundColor(0xFF0D0E11);
        // Fill-viewport lets the column take the full height, so CENTER_VERTICAL can centre the
        // cards when they are shorter than the screen. Being clickable makes the overlay take
        // touches so they don't reach the WebView underneath.
        root.setFillViewport(true);
        root.setClickable(true);
        root.setFitsSystemWindows(true);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(dp(22), dp(28), dp(22), dp(28));

        ImageView logo = new ImageView(act);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(64));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = dp(18);
        col.addView(logo, lp);

        TextView head = text("How do you want to open JR?", 23, 0xFFF2F3F5, true);
        head.setGravity(Gravity.CENTER);
        col.addView(head);

        TextView sub = text("You choose each time you open the app.", 14, 0xFF9AA0AB, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(6), 0, dp(24));
        col.addView(sub);

        // Both cards share this one params object.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(14);
        // The "Last used" flags come from the saved choice, which is read once when show runs.
        col.addView(card("full", "Full platform",
                "Everything JR has, as on a computer",
                "The bias engines with their charts and levels, the economic calendar, "
                        + "the track record and Trust page, research, your desks and the "
                        + "Network, plus your plan and billing. Best with the phone turned "
                        + "sideways or on a larger screen.",
                "full".equals(last)), clp);
        col.addView(card("app", "Mobile app view",
                "Made for the phone, quick and simple",
                "The Network feed, messages, calls, desks and alerts, in large print "
                        + "for one hand, with JR's market reads in short. Plans and billing "
                        + "stay in the full platform.",
                "app".equals(last)), clp);

        // Test call: asks the server to ring this phone.
        TextView test = text("Test call ringing", 14.5f, 0xFF1FC77E, true);
        test.setGravity(Gravity.CENTER);
        test.setPadding(dp(12), dp(14), dp(12), dp(6));
        test.setClickable(true);
        test.setOnClickListener(v -> testCall());
        col.addView(test, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // JR's own call line: on, off or automatic.
        lineRow = text(lineLabel(), 13.5f, 0xFF9AA0AB, false);
        lineRow.setGravity(Gravity.CENTER);
        lineRow.setPadding(dp(12), dp(4), dp(12), dp(6));
        lineRow.setClickable(true);
        lineRow.setOnClickListener(v -> chooseLine());
        col.addView(lineRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) act.findViewById(android.R.id.content)).addView(root,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = root;
        // Back is intercepted only once the overlay is actually attached.
        backCb.setEnabled(true);
    }

    /**
     * Kept so the delayed refresh in chooseLine can update its text; it stays null until show has
     * run.
     */
    private TextView lineRow;

    /**
     * For example, mode "auto" with wanted() true gives "Call line: Automatic (on for this phone)
     * ›". Any mode other than "on" or "off" is shown as automatic.
     */
    private String lineLabel() {
        String mode = JRLineService.mode(act);
        boolean auto = JRLineService.wanted(act);
        String state;
        if ("on".equals(mode)) state = "Always on";
        else if ("off".equals(mode)) state = "Off";
        else state = "Automatic (" + (auto ? "on for this phone" : "not needed now") + ")";
        return "Call line: " + state + "  ›";
    }

    private void chooseLine() {
        final String[] modes = {"auto", "on", "off"};
        final String[] labels = {
                "Automatic (recommended)\nJR turns its own call line on only if calls don't reach this phone otherwise.",
                "Always on\nCalls always come through JR's own line too. A small \"Ready for calls\" notification stays, and it uses a little battery.",
                "Off\nCalls reach this phone only the usual way. On some phones they then can't ring while JR is closed."
        };
        // An unknown stored mode gives an index of -1, and Math.max then preselects "auto". Keep
        // modes and labels in the same order, because the tapped index w selects from both.
        int cur = java.util.Arrays.asList(modes).indexOf(JRLineService.mode(act));
        new android.app.AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("JR's call line")
                .setSingleChoiceItems(labels, Math.max(cur, 0), (d, w) -> {
                    JRLineService.setMode(act, modes[w]);
                    d.dismiss();
                    // refresh the label after a short delay
                    act.getWindow().getDecorView().postDelayed(() -> {
                        // The label is rebuilt from the service's current mode instead of from the
                        // tapped value.
                        if (lineRow != null) lineRow.setText(lineLabel());
                    }, 1500);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Asks the server to ring this phone in 15 seconds, like a real call, and
     * shows the result as a toast.
     */
    private void testCall() {
        // testRing hands its result back on the main thread, so showing a Toast from the callback
        // is fine.
        new android.app.AlertDialog.Builder(act,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Test call ringing")
                .setMessage("JR will call this phone in 15 seconds, exactly like a real call.\n\n"
                        + "Tap Ring me, then close JR (swipe it away from your recent apps) "
                        + "and lock the screen.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ring me", (d, w) -> JRDiag.testRing(act, result -> {
                    String msg;
                    // These strings match the results JRDiag.testRing returns; anything else, such
                    // as "error 500", is shown in parentheses.
                    if ("ok".equals(result))
                        msg = "Close JR and lock the phone now. It rings in 15 seconds.";
                    else if ("noapp".equals(result))
                        msg = "Sign in to JR on this phone first (pick a view, sign in), then try again.";
                    else if ("signin".equals(result))
                        msg = "Sign in to JR first, then try again.";
                    else if ("wait".equals(result))
                        msg = "A few tests already — wait 10 minutes and try again.";
                    else if ("offline".equals(result))
                        msg = "No connection. Check the internet and try again.";
                    else msg = "Couldn't start the test (" + result + ").";
                    android.widget.Toast.makeText(act, msg, android.widget.Toast.LENGTH_LONG).show();
                }))
                .show();
    }

    /**
     * Clearing overlay and turning off Back before the 160 ms fade lets show() build a fresh
     * overlay right away. The old view is removed from its parent only when the fade ends.
     */
    private void hide() {
        final View ov = overlay;
        if (ov == null) return;
        overlay = null;
        backCb.setEnabled(false);
        ov.animate().alpha(0f).setDuration(160).withEndAction(() -> {
            // The null check skips removal if the view has already been detached.
            ViewGroup p = (ViewGroup) ov.getParent();
            if (p != null) p.removeView(ov);
        }).start();
    }

    private void choose(String mode) {
        // apply() saves in the background, but the new value is visible to last() at once.
        act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString(LAST, mode).apply();
        setCookie(mode);

        // only navigate if not on login/registration anyway and if not on the
        // desired view
        String url = web.getUrl() == null ? "" : web.getUrl();
        String path;
        try {
            // An empty or unparsable URL, or one with no path, ends up as "", which counts as
            // neither auth nor mobile.
            String p = Uri.parse(url).getPath();
            path = p == null ? "" : p;
        } catch (Exception e) { path = ""; }
        // Only the exact paths "/m" and "/social" count as mobile; "/m/feed", for example, does
        // not.
        boolean mobile = path.equals("/m") || path.equals("/social");
        boolean auth = path.startsWith("/login") || path.startsWith("/auth")
                || path.startsWith("/register");
        // For example, on SITE + "/m" choosing "app" counts as the same view and nothing reloads,
        // while on SITE + "/" it loads SITE + "/m". A page on another host is never the same view,
        // so it is replaced unless its path looks like sign-in.
        boolean same = url.startsWith(SITE) && ("app".equals(mode) == mobile);
        if (!auth && !same) {
            web.loadUrl(SITE + ("app".equals(mode) ? "/m" : "/"));
        }
        // The overlay hides whether or not navigation happened. If after is set, it then runs 1200
        // ms later on the UI thread through the decor view.
        hide();
        // Run the follow-up after a short delay.
        if (after != null) act.getWindow().getDecorView().postDelayed(after, 1200);
    }
}
