/*
 * Reduces HTTPS URLs to a lowercase origin and decides whether a page or message belongs to the
 * initial page's origin in website mode.
 */
package com.alvovex.robov;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class MobileBrowserTheme {
    static boolean isTheme(String theme) {
        return "light".equals(theme) || "dark".equals(theme);
    }

    static String origin(String value) {
        try {
            URI url = new URI(value);
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
                    || url.getRawUserInfo() != null) return "";
            int port = url.getPort();
            return "https://" + url.getHost().toLowerCase(Locale.ROOT)
                    + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (URISyntaxException | NullPointerException exception) {
            return "";
        }
    }

    static boolean accepts(String source, String initial, boolean mainFrame, boolean website) {
        String allowed = origin(initial);
        // An empty initial origin never matches anything.
        return website && mainFrame && !allowed.isEmpty() && allowed.equals(origin(source));
    }
}
