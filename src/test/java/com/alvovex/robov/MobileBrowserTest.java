/*
 * Plays MobileBrowser scripts through Host and checks the report lines. SIGN_IN opens a sign-in
 * page that resolves once navigation reaches appUrl. WEBSITE opens a website with a dark theme, a
 * theme script with placeholders, and a storage key. Each test gets a fresh Host, so callbackIds
 * restart at 1 and the first open is always callback 1. assertShown checks parts of a report,
 * while assertEquals pins the whole report of a step.
 */
package com.alvovex.robov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileBrowserTest {
    /**
     * org.json's parser accepts single-quoted strings, which keeps these scripts readable inside
     * Java literals.
     */
    private static final String SIGN_IN = "{'page': 'MobileBrowser.open', 'options': "
            + "{'url': 'https://login.example.com/sign-in', 'appUrl': 'https://app.example.com/'}}";
    private static final String WEBSITE = "{'page': 'MobileBrowser.open', 'options': "
            + "{'url': 'https://shop.example.com/', 'appUrl': 'https://app.example.com/', 'website': true, "
            + "'theme': 'dark', 'themeScript': 'apply(__ROBOV_THEME__, __ROBOV_ORIGIN__)', 'themeStorageKey': 'shop-theme'}}";
    private final Host host = new Host();

    private static String load(String url) {
        return "{'host': 'load', 'url': '" + url + "'}";
    }

    private static String link(String url) {
        return "{'host': 'link', 'url': '" + url + "'}";
    }

    private static void assertShown(String shown, String... expected) {
        // Each expected piece must appear somewhere in shown, and shown is the failure message
        // when one does not.
        for (String line : expected) assertTrue(shown, shown.contains(line));
    }

    @Test
    public void signInPageResolvesWithTheAppUrl() throws Exception {
        assertShown(host.play(SIGN_IN), "dialog shown\ndialog colour #ffffff\ndialog page visible\n"
                + "dialog loads https://login.example.com/sign-in\n");
        // A link to the app URL with a path and query closes the dialog and resolves open with
        // that exact URL; "save":false means the call is over.
        String shown = host.play(load("https://login.example.com/sign-in"), link("https://app.example.com/done?x=1"));
        assertShown(shown, "dialog dismissed\nto page: {\"save\":false,\"callbackId\":\"1\",\"pluginId\":\"MobileBrowser\","
                + "\"methodName\":\"open\",\"success\":true,\"data\":{\"url\":\"https:\\/\\/app.example.com\\/done?x=1\"}}");
    }

    @Test
    public void signInPageLinksOutAndShowsLoadErrors() throws Exception {
        host.play(SIGN_IN, load("https://login.example.com/sign-in"));
        // A tel: link starts ACTION_VIEW with no category.
        assertEquals("activity started: android.intent.action.VIEW tel:+100200300\n", host.play(link("tel:+100200300")));
        // Another https site and an ftp link report nothing at all.
        assertEquals("", host.play(link("https://elsewhere.example.org/"), link("ftp://files.example.com/")));
        // checkActivities(true) makes Robolectric fail startActivity when no activity matches, so
        // the mailto link ends in a toast.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("toast: No app on this phone can open this link.\n", host.play(link("mailto:help@example.com")));
        // In sign-in mode a failed load keeps the dialog open and shows the error text.
        assertEquals("dialog shows text: The page could not be loaded. Check your connection and try again.\n",
                host.play("{'host': 'fail'}"));
    }

    @Test
    public void openChecksItsUrlsAndAllowsOnePage() throws Exception {
        String invalid = "\"success\":false,\"error\":{\"message\":\"A valid HTTPS URL is required\"}";
        // The next three are rejected: an http URL, a URL with user info, and an appUrl that is
        // not a URL.
        assertShown(host.play("{'page': 'MobileBrowser.open', 'options': {'url': 'http://login.example.com/', 'appUrl': 'https://app.example.com/'}}"), invalid);
        assertShown(host.play("{'page': 'MobileBrowser.open', 'options': {'url': 'https://user@login.example.com/', 'appUrl': 'https://app.example.com/'}}"), invalid);
        assertShown(host.play("{'page': 'MobileBrowser.open', 'options': {'url': 'https://login.example.com/', 'appUrl': 'app'}}"), invalid);
        assertTrue(host.play(SIGN_IN).startsWith("dialog shown"));
        // A second open while a page is open is rejected.
        assertShown(host.play(WEBSITE), "\"success\":false,\"error\":{\"message\":\"A page is already open\"}");
    }

    @Test
    public void websiteShowsItsFirstFrameSendsOtherSitesOutAndRejectsFailure() throws Exception {
        // The website page starts hidden and shows only once its first frame is drawn after the
        // load.
        assertShown(host.play(WEBSITE), "dialog page hidden");
        assertShown(host.play(load("https://shop.example.com/")), "dialog page visible");
        assertEquals("activity started: android.intent.action.VIEW https://elsewhere.example.org/ "
                + "{android.intent.category.BROWSABLE}\n", host.play(link("https://elsewhere.example.org/")));
        assertEquals("activity started: android.intent.action.VIEW bale://chat/1\n", host.play(link("bale://chat/1")));
        // In website mode a failed load closes the dialog and rejects open with
        // WEBSITE_LOAD_FAILED.
        assertShown(host.play("{'host': 'fail'}"), "dialog dismissed\nto page: ",
                "\"success\":false,\"error\":{\"message\":\"The website could not be loaded\",\"code\":\"WEBSITE_LOAD_FAILED\"}");
    }

    @Test
    public void popupsStackAndClose() throws Exception {
        host.play(WEBSITE, load("https://shop.example.com/"), link("https://shop.example.com/cart"));
        // A same-site popup gets the theme script run in it.
        assertShown(host.play("{'host': 'popup', 'url': 'https://shop.example.com/help'}"), "dialog runs apply(\"dark\"");
        assertEquals("", host.play("{'host': 'close-window'}"));
        assertEquals("activity started: android.intent.action.VIEW https://pay.example.net/ {android.intent.category.BROWSABLE}\n",
                host.play("{'host': 'popup', 'url': 'https://pay.example.net/'}"));
        // After the popup closes, back steps the main page from cart to the shop root.
        assertEquals("dialog goes back to https://shop.example.com/\n", host.play("{'host': 'back'}"));
    }

    @Test
    public void backGoesThroughHistoryThenPopupsThenEnds() throws Exception {
        host.play(WEBSITE, load("https://shop.example.com/"), link("https://shop.example.com/cart"),
                "{'host': 'popup', 'url': 'https://shop.example.com/help'}", link("https://shop.example.com/help/2"));
        // History here is shop root then cart in the main page, and help then help/2 in the popup.
        // The first back leaves help/2, the second reports nothing, and the third leaves cart.
        assertEquals("dialog goes back to https://shop.example.com/help\n", host.play("{'host': 'back'}"));
        assertEquals("", host.play("{'host': 'back'}"));
        assertEquals("dialog goes back to https://shop.example.com/\n", host.play("{'host': 'back'}"));
        // With no history left, back moves the task to the background and the dialog is not
        // dismissed.
        assertEquals("task moved to the background\n", host.play("{'host': 'back'}"));
        host.play("{'page': 'MobileBrowser.close'}", SIGN_IN, load("https://login.example.com/sign-in"));
        // On a sign-in page, back with no history closes the dialog and resolves open with empty
        // data.
        assertShown(host.play("{'host': 'back'}"), "dialog dismissed\nto page: ",
                "\"methodName\":\"open\",\"success\":true,\"data\":{}}");
    }

    @Test
    public void themeRecoloursAndFollowsTheWebsite() throws Exception {
        // The themeChanged listener is added first, so the stored theme later comes back as an
        // event.
        host.play("{'page': 'MobileBrowser.addListener', 'options': {'eventName': 'themeChanged'}}", WEBSITE,
                load("https://shop.example.com/"));
        assertShown(host.play("{'page': 'MobileBrowser.setTheme', 'options': {'theme': 'light'}}"), "dialog colour #ffffff\n"
                + "dialog runs apply(\"light\", \"https:\\/\\/shop.example.com\")\nto page: ",
                "\"methodName\":\"setTheme\",\"success\":true}");
        // The stored dark theme recolours the bar to #161616, reads localStorage under the given
        // key, and sends theme and url to the listener.
        assertShown(host.play("{'host': 'stored-theme', 'theme': 'dark'}"), "dialog colour #161616\n",
                "localStorage.getItem(\"shop-theme\")", "\"success\":true,\"data\":{\"theme\":\"dark\",\"url\":\"https:\\/\\/shop.example.com\\/\"}}");
        assertShown(host.play("{'page': 'MobileBrowser.setTheme', 'options': {'theme': 'blue'}}"),
                "\"success\":false,\"error\":{\"message\":\"Invalid theme\"}}");
    }

    @Test
    public void closeAndDestroyEndTheOpenCall() throws Exception {
        host.play(SIGN_IN);
        String ended = "\"callbackId\":\"%s\",\"pluginId\":\"MobileBrowser\",\"methodName\":\"open\",\"success\":true,\"data\":{}}";
        // close resolves the open call (callback 1) and then itself (callback 2).
        assertShown(host.play("{'page': 'MobileBrowser.close'}"), "dialog dismissed\nto page: ", ended.formatted(1),
                "\"callbackId\":\"2\",\"pluginId\":\"MobileBrowser\",\"methodName\":\"close\",\"success\":true}");
        host.play(SIGN_IN);
        // Destroying the activity also resolves the second open, which is callback 3.
        assertShown(host.play("{'host': 'destroy'}"), "dialog dismissed\nto page: ", ended.formatted(3));
    }
}
