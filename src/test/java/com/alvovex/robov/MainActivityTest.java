/*
 * Checks that starting MainActivity leaves it resumed with only the app's own load reported, that
 * both plugins sit under their bridge names, and that the page error text is defined.
 */
package com.alvovex.robov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsAndLoadsTheApp() {
        Host host = new Host();
        assertEquals("[MainActivity RESUMED, app loads https://localhost]", host.started().toString());
        assertTrue(host.activity.getBridge().getPlugin("NativeOtp").getInstance() instanceof NativeOtpPlugin);
        assertTrue(host.activity.getBridge().getPlugin("MobileBrowser").getInstance() instanceof MobileBrowserPlugin);
        assertEquals("The page could not be loaded. Check your connection and try again.",
                host.activity.getString(R.string.mobile_page_error));
    }
}
