/*
 * Sorts a URL the embedded browser is about to load into one of four outcomes: return it to the
 * app, load it in the web view, hand it to another app, or block it. The target is checked against
 * the app origin and the initial page's origin. sameOrigin compares scheme, host and effective
 * port. Parse failures and unlisted schemes end as BLOCKED.
 */
package com.alvovex.robov;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class MobileBrowserNavigation {
    enum Destination { APP, WEBVIEW, EXTERNAL, BLOCKED }

    static Destination destination(String value, String initial, String app, boolean website) {
        if ("about:blank".equals(value)) return Destination.WEBVIEW;
        try {
            URI target = new URI(value);
            URI loginOrigin = new URI(initial);
            URI appOrigin = new URI(app);
            String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase(Locale.ROOT);
            if (target.getRawUserInfo() != null) return Destination.BLOCKED;
            if ((scheme.equals("https") || scheme.equals("http")) && target.getHost() != null) {
                String path = target.getPath() == null ? "/" : target.getPath();
                if (sameOrigin(target, appOrigin) && !path.equals("/backend")
                        && !path.startsWith("/backend/") && !path.equals("/mobile-website") && !path.startsWith("//")) {
                    return Destination.APP;
                }
                // Outside website mode any HTTPS host stays in the view and plain http is blocked.
                // In website mode only the login or app origin stays, and other web links go
                // EXTERNAL.
                if (scheme.equals("https") && (!website || sameOrigin(target, loginOrigin) || sameOrigin(target, appOrigin))) {
                    return Destination.WEBVIEW;
                }
                return website ? Destination.EXTERNAL : Destination.BLOCKED;
            }
            if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("sms")
                    || (website && scheme.equals("bale"))) {
                return Destination.EXTERNAL;
            }
        } catch (URISyntaxException exception) {
            return Destination.BLOCKED;
        }
        return Destination.BLOCKED;
    }

    private static boolean sameOrigin(URI first, URI second) {
        return first.getHost() != null && second.getHost() != null
                && first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && effectivePort(first) == effectivePort(second);
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
