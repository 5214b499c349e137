// Stand-in for what Robolectric's WebView lacks of the system WebView: a current WebView package
// (Capacitor reads its version), every evaluated script with its callback and every URL it is told
// to load (Robolectric keeps only the last), whether it was told to stop loading, and visual-state
// callbacks, which fire when a frame is drawn (drawFrame).
package host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {
    /** What any WebView was told, in order: loads and scripts. */
    public static final List<Told> TOLD = new ArrayList<>();

    @RealObject private WebView real;
    private final List<Map.Entry<Long, WebView.VisualStateCallback>> visualState = new ArrayList<>();
    /** Set when the page is told to stop loading. */
    public boolean stopped;

    public record Told(WebView view, String load, String script, ValueCallback<String> callback) {}

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Always returns this fixed package and version, whereas the real static method reports
        // the WebView provider installed on the device.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }

    @Override @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        TOLD.add(new Told(real, url, null, null));
    }

    @Override @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        TOLD.add(new Told(real, null, script, callback));
    }

    @Implementation
    protected void stopLoading() {
        // Only records the request, while the real WebView halts the page load in progress.
        stopped = true;
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        visualState.add(Map.entry(requestId, callback));
    }

    /** The page's frame is drawn: each visual-state callback posted before it fires once. */
    public void drawFrame() {
        List<Map.Entry<Long, WebView.VisualStateCallback>> due = new ArrayList<>(visualState);
        visualState.clear();
        for (Map.Entry<Long, WebView.VisualStateCallback> entry : due) entry.getValue().onComplete(entry.getKey());
    }
}
