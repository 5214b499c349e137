/*
 * Capacitor plugin that shows an HTTPS page in a full-screen dialog with a WebView and resolves
 * the open call when the user leaves it. open keeps the call in pending and builds the dialog on
 * the UI thread. Main-frame navigations pass through intercept, which uses MobileBrowserNavigation
 * to let them load, resolve with an app URL, or launch an external intent. Windows opened by the
 * page become stacked popup WebViews, with hidden views kept in parents. In website mode the
 * light/dark theme is synced both ways between native chrome and page. finish releases everything
 * and clears pending, so a null pending means no session.
 */
package com.alvovex.robov;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@CapacitorPlugin(name = "MobileBrowser")
public class MobileBrowserPlugin extends Plugin {
    private ComponentDialog dialog;
    /**
     * Call from open that stays unresolved while the dialog is shown; most callbacks return early
     * when it is null.
     */
    private PluginCall pending;
    /**
     * The visible WebView: the root page or the top-most popup.
     */
    private WebView page;
    private LinearLayout content;
    private TextView error;
    private Uri app;
    private boolean website;
    private String theme = "light";
    /**
     * Script from open in website mode; when empty, no theme sync is installed or run.
     */
    private String themeScriptTemplate = "";
    private String themeStorageKey = "robov-front-theme";
    private String initialUrl;
    /**
     * True from a page start until its first drawn frame in website mode; while set, the page has
     * alpha 0.
     */
    private boolean websiteLoading;
    /**
     * Incremented on each navigation start, popup open and popup close, so a visual-state callback
     * from an earlier page cannot reveal a later one.
     */
    private long navigationId;
    private WebViewClient pageClient;
    private WebChromeClient chromeClient;
    /**
     * Document-start script handles per WebView, kept so they can be removed or replaced when the
     * theme changes.
     */
    private final Map<WebView, ScriptHandler> themeScripts = new HashMap<>();
    /**
     * Fallback theme reader: every 750 ms it reads the page's stored theme while the dialog has
     * focus and nothing is loading. It stops rescheduling once the session ends.
     */
    private final Runnable legacyThemePoll = new Runnable() {
        @Override public void run() {
            if (pending == null || !website || page == null) return;
            if (content.hasWindowFocus() && !websiteLoading) readLegacyTheme(page);
            content.postDelayed(this, 750);
        }
    };
    /**
     * Stack of WebViews hidden behind popups; the head is the direct parent of page.
     */
    private final ArrayDeque<WebView> parents = new ArrayDeque<>();
    /**
     * Popups that have not yet committed a non-blank page; if their first navigation is
     * intercepted they are closed rather than left blank.
     */
    private final Set<WebView> pendingPopups = new HashSet<>();

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        Uri target = Uri.parse(url);
        Uri configuredApp = Uri.parse(call.getString("appUrl", ""));
        // Checked on the calling thread so bad input is rejected before any UI work; both URLs
        // need https, a host and no user info.
        if (!isHttps(target) || !isHttps(configuredApp)) {
            call.reject("A valid HTTPS URL is required");
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Only one session at a time: a second open is rejected and the first is left
            // untouched.
            if (pending != null) {
                call.reject("A page is already open");
                return;
            }
            pending = call;
            app = configuredApp;
            website = call.getBoolean("website", false);
            String requestedTheme = call.getString("theme", theme);
            // An invalid or missing theme keeps the previous value, which starts as light.
            if (MobileBrowserTheme.isTheme(requestedTheme)) theme = requestedTheme;
            // Outside website mode the script is dropped, which disables theme sync for the
            // session.
            themeScriptTemplate = website ? call.getString("themeScript", "") : "";
            themeStorageKey = call.getString("themeStorageKey", "robov-front-theme");
            initialUrl = url;
            showPage();
        });
    }

    private static boolean isHttps(Uri uri) {
        return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
    }

    private MobileBrowserNavigation.Destination destination(Uri uri) {
        // Relies on app and initialUrl set by open, so it is only meaningful during a session.
        return MobileBrowserNavigation.destination(uri.toString(), initialUrl, app.toString(), website);
    }

    private int themeBackground() {
        return "dark".equals(theme) ? Color.rgb(22, 22, 22) : Color.WHITE;
    }

    /**
     * Recolours system bars, content, error text and page for the current theme; it returns early
     * while no dialog window exists. While a website is loading the content stays transparent, and
     * before Android O the navigation bar stays dark.
     */
    private void applyAppearance() {
        if (dialog == null || dialog.getWindow() == null) return;
        boolean dark = "dark".equals(theme);
        int color = themeBackground();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? Color.rgb(22, 22, 22) : color);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(!dark);
        bars.setAppearanceLightNavigationBars(!dark);
        bars.show(WindowInsetsCompat.Type.systemBars());
        content.setBackgroundColor(website && websiteLoading ? Color.TRANSPARENT : color);
        if (!website) window.setBackgroundDrawable(new ColorDrawable(color));
        error.setBackgroundColor(color);
        error.setTextColor(dark ? Color.WHITE : Color.rgb(22, 22, 22));
        if (page != null) page.setBackgroundColor(color);
    }

    private String themeScript() {
        return themeScriptTemplate
                .replace("__ROBOV_THEME__", JSONObject.quote(theme))
                .replace("__ROBOV_ORIGIN__", JSONObject.quote(MobileBrowserTheme.origin(initialUrl)));
    }

    @SuppressLint("RequiresFeature")
    private void installThemeSync(WebView view) {
        if (!website || themeScriptTemplate.isEmpty()) return;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(view, "RobovTheme",
                    Collections.singleton(MobileBrowserTheme.origin(initialUrl)),
                    (messageView, message, origin, mainFrame, replyProxy) -> {
                        // Ignores anything but strings from the visible view during a session.
                        // Both the sender origin and the view's current URL must match the initial
                        // origin in the main frame.
                        if (message.getType() != WebMessageCompat.TYPE_STRING
                                || messageView != page || pending == null) return;
                        if (!MobileBrowserTheme.accepts(origin.toString(), initialUrl, mainFrame, website)
                                || !MobileBrowserTheme.accepts(messageView.getUrl(), initialUrl, true, website))
                            return;
                        receiveWebsiteTheme(message.getData());
                    });
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            themeScripts.put(view, WebViewCompat.addDocumentStartJavaScript(view, themeScript(),
                    Collections.singleton(MobileBrowserTheme.origin(initialUrl))));
        }
    }

    private void updateTheme(String value) {
        // A valid theme always recolours the native chrome. Scripts are rebuilt and re-run in the
        // page and every parent only when the value changed during a website session.
        if (!MobileBrowserTheme.isTheme(value)) return;
        boolean changed = !theme.equals(value);
        theme = value;
        applyAppearance();
        if (!changed || !website || pending == null) return;
        // Each handle is removed and replaced, so later documents in that view get a script
        // carrying the new theme.
        for (Map.Entry<WebView, ScriptHandler> entry : themeScripts.entrySet()) {
            entry.getValue().remove();
            entry.setValue(WebViewCompat.addDocumentStartJavaScript(entry.getKey(), themeScript(),
                    Collections.singleton(MobileBrowserTheme.origin(initialUrl))));
        }
        applyWebsiteTheme(page);
        for (WebView parent : parents) applyWebsiteTheme(parent);
    }

    private void applyWebsiteTheme(WebView view) {
        // Runs the script at once in an already loaded page, but only when that view is on the
        // initial origin.
        if (view != null && !themeScriptTemplate.isEmpty()
                && MobileBrowserTheme.accepts(view.getUrl(), initialUrl, true, website)) {
            view.evaluateJavascript(themeScript(), null);
        }
    }

    private void receiveWebsiteTheme(String value) {
        // A repeat of the current theme is dropped, so themeChanged fires only on real changes. It
        // carries the new theme and the initial URL.
        if (!MobileBrowserTheme.isTheme(value) || theme.equals(value)) return;
        updateTheme(value);
        JSObject event = new JSObject();
        event.put("theme", value);
        event.put("url", initialUrl);
        notifyListeners("themeChanged", event);
    }

    private void readLegacyTheme(WebView source) {
        // The origin is checked twice. The script returns null on any other origin. The callback
        // checks again that the view is still visible and on that origin, since it may have
        // navigated meanwhile.
        if (!MobileBrowserTheme.accepts(source.getUrl(), initialUrl, true, website)) return;
        source.evaluateJavascript("(() => { if (location.origin !== "
                + JSONObject.quote(MobileBrowserTheme.origin(initialUrl))
                + ") return null; try { return localStorage.getItem("
                + JSONObject.quote(themeStorageKey) + "); } catch { return null; } })()", value -> {
            if (source != page || pending == null
                    || !MobileBrowserTheme.accepts(source.getUrl(), initialUrl, true, website)) return;
            // evaluateJavascript returns JSON, so a stored light arrives as the quoted string
            // "light"; any other value is ignored.
            if ("\"light\"".equals(value)) receiveWebsiteTheme("light");
            if ("\"dark\"".equals(value)) receiveWebsiteTheme("dark");
        });
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        String value = call.getString("theme", "");
        // Rejected before switching threads. A valid theme resolves even with no page open, since
        // applyAppearance then returns early.
        if (!MobileBrowserTheme.isTheme(value)) {
            call.reject("Invalid theme");
            return;
        }
        getActivity().runOnUiThread(() -> {
            updateTheme(value);
            call.resolve();
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showPage() {
        dialog = new ComponentDialog(getActivity(), android.R.style.Theme_Material_Light_NoActionBar);
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(themeBackground());
        // Pads the content by system bars, cutout and keyboard, because
        // setDecorFitsSystemWindows(false) lets the window extend under them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Sits above the WebViews and is shown only for main-frame failures outside website mode.
        error = new TextView(getContext());
        error.setText(R.string.mobile_page_error);
        error.setVisibility(View.GONE);
        content.addView(error);
        page = new WebView(getContext());
        configure(page);
        pageClient = new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads return false and proceed without classification.
                return request.isForMainFrame() && intercept(view, request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return intercept(view, Uri.parse(url));
            }
            // Catches loads that skipped shouldOverrideUrlLoading, such as redirects. Anything not
            // classed as WEBVIEW is stopped and handled as an intercepted link. Otherwise a new
            // navigation id starts and the page is hidden until drawn.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view != page || pending == null) return;
                Uri target = Uri.parse(url);
                if (destination(target) != MobileBrowserNavigation.Destination.WEBVIEW) {
                    view.stopLoading();
                    intercept(view, target);
                    return;
                }
                navigationId++;
                setWebsiteLoading(true);
                error.setVisibility(View.GONE);
            }
            @Override public void onPageCommitVisible(WebView view, String url) {
                // A popup counts as pending until it commits a non-blank document.
                if (!"about:blank".equals(url)) pendingPopups.remove(view);
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (!"about:blank".equals(url)) pendingPopups.remove(view);
                // The getUrl check skips finish events for pages the view has already left.
                if (website && view == page && pending != null && !"about:blank".equals(url)
                        && url.equals(view.getUrl())) {
                    // Without document-start scripts the theme is injected after load instead.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                        applyWebsiteTheme(view);
                    }
                    // Reveals the page once its content is drawn; the id check drops callbacks
                    // that belong to an earlier navigation, popup or close.
                    view.postVisualStateCallback(navigationId, new WebView.VisualStateCallback() {
                        @Override public void onComplete(long requestId) {
                            if (view == page && pending != null && requestId == navigationId) {
                                setWebsiteLoading(false);
                            }
                        }
                    });
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) {
                // Subresource failures are ignored, and an HTTP error status on the main document
                // counts like a network error.
                if (view == page && request.isForMainFrame()) pageFailed();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (view == page && request.isForMainFrame()) pageFailed();
            }
        };
        chromeClient = new WebChromeClient() {
            // Only the visible view of a live session may open windows. The popup shares the same
            // clients, so its links follow the same rules. The current page is hidden and pushed
            // onto parents, and the popup is handed back through the transport message.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message result) {
                if (view != page || pending == null) return false;
                WebView popup = new WebView(getContext());
                configure(popup);
                popup.setWebViewClient(pageClient);
                popup.setWebChromeClient(chromeClient);
                parents.push(page);
                pendingPopups.add(popup);
                page.setVisibility(View.GONE);
                page = popup;
                navigationId++;
                setWebsiteLoading(true);
                content.addView(popup, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                ((WebView.WebViewTransport) result.obj).setWebView(popup);
                result.sendToTarget();
                return true;
            }
            @Override public void onCloseWindow(WebView window) {
                // Only a close from the visible view is honoured, and closePopup ignores the root.
                if (window == page) closePopup();
            }
        };
        page.setWebViewClient(pageClient);
        page.setWebChromeClient(chromeClient);
        content.addView(page, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // In website mode the root page stays hidden until its first frame.
        setWebsiteLoading(true);
        dialog.setContentView(content);
        // Not cancelable, so back presses reach only the dispatcher callback and goBack.
        dialog.setCancelable(false);
        dialog.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goBack(); }
        });
        dialog.show();
        // A transparent, undimmed window keeps the activity behind visible while the page is
        // hidden.
        if (website) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        applyAppearance();
        ViewCompat.requestApplyInsets(content);
        page.loadUrl(initialUrl);
        // The localStorage poll runs only when web message listeners are unavailable.
        if (website && !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            content.postDelayed(legacyThemePoll, 750);
        }
    }

    private void setWebsiteLoading(boolean loading) {
        // No effect outside website mode. Loading sets alpha 0 and a transparent background; done
        // restores full opacity and the theme colour.
        if (!website || page == null) return;
        websiteLoading = loading;
        page.setAlpha(loading ? 0f : 1f);
        content.setBackgroundColor(loading ? Color.TRANSPARENT : themeBackground());
    }

    private void pageFailed() {
        // In website mode a failure ends the session. pending is cleared first so finish does not
        // resolve it, then the call is rejected with WEBSITE_LOAD_FAILED. Otherwise the error text
        // is shown and the dialog stays open.
        if (pending == null) return;
        if (website) {
            PluginCall call = pending;
            pending = null;
            finish(null);
            call.reject("The website could not be loaded", "WEBSITE_LOAD_FAILED");
            return;
        }
        error.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setBackgroundColor(themeBackground());
        installThemeSync(view);
    }

    private void closePopup() {
        // With no popup open it does nothing. Otherwise it destroys the visible popup and its
        // script handle, restores the latest parent, and increments navigationId so the popup's
        // pending visual callbacks are ignored.
        if (parents.isEmpty()) return;
        pendingPopups.remove(page);
        ScriptHandler script = themeScripts.remove(page);
        if (script != null) script.remove();
        page.stopLoading();
        content.removeView(page);
        page.destroy();
        page = parents.pop();
        page.setVisibility(View.VISIBLE);
        navigationId++;
        setWebsiteLoading(false);
    }

    private boolean intercept(WebView source, Uri uri) {
        // Returns true whenever the WebView must not load the URL itself; only WEBVIEW returns
        // false. APP resolves the call and tears everything down, EXTERNAL fires a view intent,
        // and BLOCKED just drops the navigation.
        switch (destination(uri)) {
            case WEBVIEW: return false;
            case APP: finish(uri.toString()); return true;
            case EXTERNAL:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Web links are limited to browsable activities.
                    if ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    }
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException exception) {
                    // When no app handles the link or the launch is refused, a toast is shown and
                    // the navigation is still consumed.
                    Toast.makeText(getContext(), R.string.mobile_no_link_handler, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        // After APP, finish has cleared page, so this is skipped. A popup that never showed a page
        // is closed on the next loop turn instead of staying blank. Otherwise loading ends, so the
        // current page becomes visible again.
        if (website && source == page) {
            if (pendingPopups.contains(source)) source.post(() -> { if (source == page) closePopup(); });
            else setWebsiteLoading(false);
        }
        return true;
    }

    private void goBack() {
        // Back goes through WebView history first, then closes popups. With neither left, website
        // mode sends the task to the background and other sessions end without a URL.
        if (page != null && page.canGoBack()) page.goBack();
        else if (!parents.isEmpty()) closePopup();
        else if (website) getActivity().moveTaskToBack(true);
        else finish(null);
    }

    private void finish(String url) {
        // pending is taken and cleared first, so callbacks fired during teardown see no session.
        // The call is resolved last, with url only when given. Repeated calls find pending null
        // and resolve nothing.
        PluginCall call = pending;
        pending = null;
        if (content != null) content.removeCallbacks(legacyThemePoll);
        for (ScriptHandler script : themeScripts.values()) script.remove();
        themeScripts.clear();
        if (page != null) {
            page.stopLoading();
            page.destroy();
            page = null;
        }
        while (!parents.isEmpty()) {
            WebView parent = parents.pop();
            parent.stopLoading();
            parent.destroy();
        }
        pendingPopups.clear();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (call != null) {
            JSObject result = new JSObject();
            if (url != null) result.put("url", url);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        // Resolves this call even when nothing was open; an open session's call resolves with an
        // empty result.
        getActivity().runOnUiThread(() -> {
            finish(null);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Ends any open session with the host, resolving its call without a URL.
        finish(null);
    }
}
