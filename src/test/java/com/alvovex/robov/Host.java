/*
 * Drives MainActivity through scripted steps and turns what changed into report lines. Each run
 * parses one JSON line, then either posts a bridge message or acts out a WebView, user or system
 * event on the open dialog. After that, settle drains the loopers and report compares the current
 * state with what it last reported. The fields told, answered and toasts are indexes into logs
 * that only grow (SystemWebView.TOLD and the toast count), so each entry is reported or answered
 * once. The fields dialog, colour, text and visible hold the last reported dialog state, so only
 * changes give lines.
 */
package com.alvovex.robov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import host.SmsUserConsent;
import host.SystemWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Starts MainActivity under Robolectric and plays, one script line at a time, the web front end
 * (a "page" line is posted to the bridge as Capacitor's JavaScript posts it) and the phone around
 * the app (a "host" line is what the system WebView, the user or the system does). Each line gives
 * back what the page is sent and what the phone shows.
 */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final WebView app;
    /**
     * Incremented before each post, so a fresh Host's first message has callbackId "1" and later
     * ones count up from there.
     */
    private int callbackId;
    /**
     * How many SystemWebView.TOLD entries report has already turned into lines.
     */
    private int told;
    /**
     * How many TOLD entries stored-theme has already looked at, so each script callback is
     * answered at most once.
     */
    private int answered;
    /**
     * Toasts already reported; each newer toast count adds a line.
     */
    private int toasts;
    /**
     * Set once the task is seen moved to the back, so that line appears only once.
     */
    private boolean movedBack;
    private Dialog dialog;
    /**
     * Last reported status bar colour. It is reset to 0 when a dialog is shown, so a new dialog's
     * first non-zero colour always gives a line.
     */
    private int colour;
    private String text = "";
    /**
     * Null until the page's visibility is first reported, so the first state gives a line whether
     * it is hidden or visible.
     */
    private Boolean visible;
    /**
     * Lines made while acting (a dialog going back), which report adds after the dialog's own
     * state.
     */
    private final List<String> shown = new ArrayList<>();

    Host() {
        // TOLD is static and so outlives each test. Clearing it before the activity starts keeps
        // out entries from earlier Hosts and lets told start at 0.
        SystemWebView.TOLD.clear();
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before the next line runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // report uses this WebView to tell the app's own loads and scripts apart from the
        // dialog's.
        app = activity.getBridge().getWebView();
    }

    /** What starting the app showed. */
    List<String> started() {
        settle();
        List<String> lines = report();
        // The lifecycle state goes first, for example "MainActivity RESUMED", ahead of what the
        // start showed.
        lines.add(0, "MainActivity " + activity.getLifecycle().getCurrentState());
        return lines;
    }

    List<String> run(String line) throws JSONException {
        JSONObject step = new JSONObject(line);
        // A line with "page" becomes a bridge message, with missing options sent as an empty
        // object; any other line must carry "host" or getString throws.
        if (step.has("page")) post(step.getString("page"), step.optJSONObject("options"));
        else act(step);
        settle();
        return report();
    }

    /** Runs the lines and gives all that they showed, a line each. */
    String play(String... lines) throws JSONException {
        StringBuilder all = new StringBuilder();
        // A step that changed nothing adds no text, so a script with nothing to report gives the
        // empty string.
        for (String line : lines) run(line).forEach(each -> all.append(each).append('\n'));
        return all.toString();
    }

    private void post(String call, JSONObject options) throws JSONException {
        // The call is split at its first dot, so "MobileBrowser.open" gives pluginId
        // "MobileBrowser" and methodName "open"; a call with no dot makes substring throw.
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", call.substring(0, call.indexOf('.')))
                .put("methodName", call.substring(call.indexOf('.') + 1))
                .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadow(app).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }

    private void act(JSONObject step) throws JSONException {
        String event = step.getString("host");
        WebView page = page();
        // These events need a WebView in the dialog; back, stored-theme, sms, sms-timeout and
        // destroy do not.
        if (page == null && List.of("load", "link", "fail", "popup", "close-window").contains(event)) {
            throw new IllegalStateException("No page is open for " + step);
        }
        switch (event) {
            case "load" -> load(page, step.getString("url"));
            case "link" -> {
                // A link that the client does not take over is loaded by the WebView itself, as a
                // real WebView would do.
                if (!shadow(page).getWebViewClient().shouldOverrideUrlLoading(page, request(step.getString("url")))) {
                    load(page, step.getString("url"));
                }
            }
            // The plugin does not read the error itself, which only the WebView can make.
            case "fail" -> shadow(page).getWebViewClient().onReceivedError(page, request(page.getUrl()), null);
            case "popup" -> {
                // The message carries a WebViewTransport. When onCreateWindow returns true, the
                // client has put its new WebView into the transport, and that view then loads url;
                // when it returns false, nothing is loaded here.
                Message result = new Handler(Looper.getMainLooper()).obtainMessage();
                result.obj = page.new WebViewTransport();
                if (shadow(page).getWebChromeClient().onCreateWindow(page, false, true, result)) {
                    load(((WebView.WebViewTransport) result.obj).getWebView(), step.getString("url"));
                }
            }
            case "close-window" -> shadow(page).getWebChromeClient().onCloseWindow(page);
            case "back" -> {
                // With no dialog, back goes to the activity's dispatcher.
                if (dialog == null) {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
                // Comparing goBack counts before and after shows whether the dialog went back in
                // history; the line names the URL the page is at afterwards.
                int back = shadow(page).getGoBackInvocations();
                dialog.onBackPressed();
                if (shadow(page).getGoBackInvocations() > back) shown.add("dialog goes back to " + page.getUrl());
            }
            case "stored-theme" -> {
                // Moves the main looper's clock on by 750 ms, running anything posted for up to
                // then, before the pending script callbacks are answered.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
                List<SystemWebView.Told> all = SystemWebView.TOLD;
                // Each unanswered evaluation that has a callback gets the theme as a JSON string
                // literal, so dark arrives as "dark" in quotes. Entries without a callback are
                // passed over.
                for (; answered < all.size(); answered++) {
                    if (all.get(answered).callback() != null) {
                        all.get(answered).callback().onReceiveValue(JSONObject.quote(step.getString("theme")));
                    }
                }
            }
            case "sms" -> SmsUserConsent.smsArrives(activity, step.getString("text"), step.getBoolean("consent"));
            case "sms-timeout" -> SmsUserConsent.timeout(activity);
            // Ends the activity through pause, stop and destroy, in that order.
            case "destroy" -> controller.pause().stop().destroy();
            default -> throw new IllegalArgumentException("Unknown host line: " + step);
        }
    }

    /** The WebView loads url by itself: started, committed, finished, then its frame is drawn. */
    private static void load(WebView view, String url) {
        SystemWebView web = shadow(view);
        WebViewClient client = web.getWebViewClient();
        // stopped is cleared first and checked after onPageStarted, so a load the client stops
        // there never reaches history, commit, finish or a drawn frame.
        web.stopped = false;
        client.onPageStarted(view, url, null);
        if (web.stopped) return;
        web.pushEntryToHistory(url);
        client.onPageCommitVisible(view, url);
        client.onPageFinished(view, url);
        web.drawFrame();
    }

    /** The dialog's visible WebView: the newest one that is not hidden behind a popup. */
    private WebView page() {
        return page(views());
    }

    private static WebView page(List<View> views) {
        WebView page = null;
        // The last WebView in drawing order wins, so a popup added over the main page is chosen in
        // its place.
        for (View view : views) if (view instanceof WebView web) page = web;
        return page;
    }

    /** The dialog's visible views, in drawing order. */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
        return views;
    }

    /** The visible views, in drawing order. */
    private static void collect(View view, List<View> views) {
        // A view that is not visible is skipped together with all its children, so a hidden page
        // or label is neither picked nor read.
        if (view.getVisibility() != View.VISIBLE) return;
        views.add(view);
        // A WebView's own children are not walked; only the WebView itself is collected.
        if (view instanceof ViewGroup group && !(view instanceof WebView)) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
        }
    }

    private static WebResourceRequest request(String url) {
        // A plain GET for the main frame with a user gesture and no redirect, which is what
        // shouldOverrideUrlLoading and onReceivedError receive.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Lets the plugins' thread (and any other) and the main thread run what they have queued, over
     * a few rounds, as each hands work to the other.
     */
    private void settle() {
        // Five rounds: each round drains the other live loopers and then the main one. Work that
        // is handed back and forth more often stays queued until the next settle.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> report() {
        List<String> lines = new ArrayList<>();
        // The tracked dialog is reported once when it stops showing and is then dropped, so a
        // later dialog can be picked up.
        if (dialog != null && !dialog.isShowing()) {
            lines.add("dialog dismissed");
            dialog = null;
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog is only taken up when none is tracked and the latest one is showing.
        if (dialog == null && latest != null && latest.isShowing()) {
            dialog = latest;
            lines.add("dialog shown");
            // The phone gives a window that it shows the focus.
            ((ShadowViewRootImpl) Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
            // Clearing the remembered state makes the new dialog's colour, text and page
            // visibility be reported afresh.
            colour = 0;
            text = "";
            visible = null;
        }
        if (dialog != null) {
            if (dialog.getWindow().getStatusBarColor() != colour) {
                colour = dialog.getWindow().getStatusBarColor();
                // The mask drops alpha, so 0xff161616 prints as "#161616".
                lines.add(String.format("dialog colour #%06x", colour & 0xffffff));
            }
            List<View> views = views();
            String now = "";
            // The text is every visible TextView's text joined in drawing order.
            for (View view : views) if (view instanceof TextView label) now += label.getText();
            // text is updated whenever it changes, but a line is given only when the new text is
            // non-empty, so text that disappears adds nothing.
            if (!now.equals(text) && !(text = now).isEmpty()) lines.add("dialog shows text: " + now);
            WebView page = page(views);
            // The page counts as visible when its alpha is above 0; a line is given only when that
            // changes.
            if (page != null && !Boolean.valueOf(page.getAlpha() > 0).equals(visible)) {
                visible = page.getAlpha() > 0;
                lines.add(visible ? "dialog page visible" : "dialog page hidden");
            }
        }
        lines.addAll(shown);
        shown.clear();
        List<String> toPage = new ArrayList<>();
        for (; told < SystemWebView.TOLD.size(); told++) {
            SystemWebView.Told entry = SystemWebView.TOLD.get(told);
            String fromNative = "window.Capacitor.fromNative(";
            // Entries from other WebViews (the dialog page or a popup) go straight into the lines.
            // The app's loads and fromNative calls are held for the end, and its other scripts are
            // dropped.
            if (entry.view() != app) {
                lines.add(entry.load() != null ? "dialog loads " + entry.load() : "dialog runs " + entry.script());
            } else if (entry.load() != null) {
                toPage.add("app loads " + entry.load());
            } else if (entry.script().startsWith(fromNative)) {
                // Strips "window.Capacitor.fromNative(" and the closing parenthesis, leaving the
                // JSON result sent to the page.
                toPage.add("to page: " + entry.script().substring(fromNative.length(), entry.script().length() - 1));
            }
        }
        // Drains every activity started since the last report.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            lines.add("activity started: " + intent.getAction() + " " + intent.getData()
                    + (intent.getCategories() == null ? "" : " " + intent.getCategories()));
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        if (!movedBack && shadowOf(activity).isTaskMovedToBack()) {
            movedBack = true;
            lines.add("task moved to the background");
        }
        // Messages to the page always come last, after what the phone showed.
        lines.addAll(toPage);
        return lines;
    }

    private static SystemWebView shadow(WebView view) {
        return Shadow.extract(view);
    }
}
