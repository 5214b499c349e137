/*
 * Unit-tests the routing and theme-origin rules without Robolectric.
 * MobileBrowserNavigation.destination is checked for a sign-in page (page) and for a website
 * (website), both opened from LOGIN with APP_URL. MobileBrowserTheme is checked for the origins it
 * gives and accepts.
 */
package com.alvovex.robov;

import static com.alvovex.robov.MobileBrowserNavigation.Destination.APP;
import static com.alvovex.robov.MobileBrowserNavigation.Destination.BLOCKED;
import static com.alvovex.robov.MobileBrowserNavigation.Destination.EXTERNAL;
import static com.alvovex.robov.MobileBrowserNavigation.Destination.WEBVIEW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    private static final String LOGIN = "https://login.example.com/sign-in";
    private static final String APP_URL = "https://app.example.com/";

    private static MobileBrowserNavigation.Destination page(String url) {
        return MobileBrowserNavigation.destination(url, LOGIN, APP_URL, false);
    }

    private static MobileBrowserNavigation.Destination website(String url) {
        return MobileBrowserNavigation.destination(url, LOGIN, APP_URL, true);
    }

    @Test
    public void destinations() {
        // The host is compared without regard to case, and the default port 443 counts the same as
        // no port.
        assertEquals(APP, page("https://APP.example.com/done?x=1"));
        assertEquals(APP, page("https://app.example.com:443/"));
        // /backend and paths under it stay in the WebView, but /backendx goes to the app, so the
        // prefix only matches whole path segments.
        assertEquals(WEBVIEW, page("https://app.example.com/backend"));
        assertEquals(WEBVIEW, page("https://app.example.com/backend/login"));
        assertEquals(APP, page("https://app.example.com/backendx"));
        assertEquals(WEBVIEW, page("https://app.example.com/mobile-website"));
        // A double slash after the host, or a port other than 443, keeps the URL off the app.
        assertEquals(WEBVIEW, page("https://app.example.com//evil.example.com"));
        assertEquals(WEBVIEW, page("https://app.example.com:8443/"));
        assertEquals(WEBVIEW, page("https://elsewhere.example.org/"));
        // A website keeps its own and the app's pages in the WebView but sends other sites and
        // http out. A sign-in page keeps other https sites in the WebView.
        assertEquals(WEBVIEW, website("https://login.example.com/other"));
        assertEquals(WEBVIEW, website("https://app.example.com/backend"));
        assertEquals(EXTERNAL, website("https://elsewhere.example.org/"));
        assertEquals(EXTERNAL, website("http://login.example.com/"));
        // Plain http and custom schemes are blocked on a sign-in page, while tel, mailto in any
        // case and sms go out; a website sends custom schemes out.
        assertEquals(BLOCKED, page("http://login.example.com/"));
        assertEquals(BLOCKED, page("http://app.example.com/"));
        assertEquals(EXTERNAL, page("tel:+100200300"));
        assertEquals(EXTERNAL, page("MAILTO:help@example.com"));
        assertEquals(EXTERNAL, page("sms:+100200300"));
        assertEquals(BLOCKED, page("bale://chat/1"));
        assertEquals(EXTERNAL, website("bale://chat/1"));
        // User info and a URL that does not parse are blocked in either mode.
        assertEquals(BLOCKED, website("https://user@app.example.com/"));
        assertEquals(BLOCKED, page("https://exa mple.com/"));
        assertEquals(WEBVIEW, website("about:blank"));
    }

    @Test
    public void themeOrigins() {
        // The origin is lowercased, loses the default port, path and query, and keeps a port such
        // as 8443.
        assertEquals("https://login.example.com", MobileBrowserTheme.origin("https://Login.Example.com:443/a?b"));
        assertEquals("https://login.example.com:8443", MobileBrowserTheme.origin("https://login.example.com:8443/"));
        // http, user info, unparsable text and null all give the empty string.
        assertEquals("", MobileBrowserTheme.origin("http://login.example.com/"));
        assertEquals("", MobileBrowserTheme.origin("https://u:p@login.example.com/"));
        assertEquals("", MobileBrowserTheme.origin("not a url"));
        assertEquals("", MobileBrowserTheme.origin(null));
        // accepts is true only with both flags true and a URL on the same origin as the opened
        // page; an http page never matches.
        assertTrue(MobileBrowserTheme.accepts("https://login.example.com/x", LOGIN, true, true));
        assertFalse(MobileBrowserTheme.accepts("https://login.example.com/x", LOGIN, false, true));
        assertFalse(MobileBrowserTheme.accepts("https://login.example.com/x", LOGIN, true, false));
        assertFalse(MobileBrowserTheme.accepts("https://app.example.com/", LOGIN, true, true));
        assertFalse(MobileBrowserTheme.accepts("", "http://login.example.com/", true, true));
    }
}
