/*
 * Main Capacitor activity that registers the app's three custom plugins with the bridge.
 */
package com.valbelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(AutoFocusCameraPlugin.class);
        registerPlugin(LiveTrackerPlugin.class);
        // Plugins are registered before super.onCreate so the bridge it creates already knows
        // them.
        super.onCreate(savedInstanceState);
    }
}
