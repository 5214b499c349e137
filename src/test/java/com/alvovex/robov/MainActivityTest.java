package com.alvovex.robov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getBridge().getPlugin("NativeOtp").getInstance() instanceof NativeOtpPlugin);
        assertTrue(activity.getBridge().getPlugin("MobileBrowser").getInstance() instanceof MobileBrowserPlugin);
        assertEquals("The page could not be loaded. Check your connection and try again.",
                activity.getString(R.string.mobile_page_error));
    }
}
