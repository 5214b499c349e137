/*
 * Capacitor activity that registers the NativeOtpPlugin and MobileBrowserPlugin classes before
 * super.onCreate builds the bridge.
 */
package com.alvovex.robov;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeOtpPlugin.class);
        registerPlugin(MobileBrowserPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
