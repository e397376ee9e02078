/*
 * Bridges JavaScript to a background location service. Its methods report notification and
 * location readiness, open notification settings, and start, stop or query
 * TrackingLocationService. start requires location permission and location being switched on, then
 * validates the session data before passing token, interval and expiry to the service. stop and
 * status delegate to the service's static methods.
 */
package com.valbelio.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LiveTracker")
public class LiveTrackerPlugin extends Plugin {
    /**
     * Before Android 13 notifications need no runtime permission, so granted is true there without
     * any check.
     */
    @PluginMethod
    public void prepare(PluginCall call) {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        call.resolve(new JSObject().put("notificationGranted", granted));
    }

    /**
     * Android 8 and later open the app's own notification page. Older versions fall back to the
     * app details screen.
     */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(settings);
            call.resolve();
        } catch (Exception error) {
            call.reject("Não foi possível abrir as configurações de notificação.", error);
        }
    }

    /**
     * Reports both checks without requesting anything, so the page can choose which prompt to
     * show.
     */
    @PluginMethod
    public void checkAvailability(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permissionGranted", hasLocationPermission());
        result.put("locationEnabled", isLocationEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!hasLocationPermission()) {
            call.reject("Autorize a localização do aparelho antes de iniciar o rastreamento.");
            return;
        }
        if (!isLocationEnabled()) {
            call.reject("A localização do celular está desligada. Ative Localização/GPS e tente novamente.");
            return;
        }

        startService(call);
    }

    /**
     * Without intervalMs the interval defaults to 120000 ms, or two minutes. A missing expiresAt
     * defaults to 0, which always fails the future-time test. Tokens shorter than 40 characters
     * are rejected. The interval is passed on as given and echoed back in the result.
     */
    private void startService(PluginCall call) {
        String token = call.getString("uploadToken", "");
        // intervalMs is read from the raw JSON data with optLong rather than through the call
        // helpers.
        long interval = call.getData().optLong("intervalMs", 120000L);
        long expiresAt = call.getLong("expiresAt", 0L);
        if (token.length() < 40 || expiresAt <= System.currentTimeMillis()) {
            call.reject("Dados de sessão de rastreamento inválidos.");
            return;
        }

        // Repeats the check made in start before the service is launched.
        if (!isLocationEnabled()) {
            call.reject("A localização do celular está desligada. Ative Localização/GPS e tente novamente.");
            return;
        }

        try {
            TrackingLocationService.start(getContext(), token, interval, expiresAt);
            JSObject result = new JSObject();
            result.put("active", true);
            result.put("intervalMs", interval);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Não foi possível iniciar o serviço de localização.", error);
        }
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 9 and later have one master switch. Earlier versions count location as on if either
     * the GPS or the network provider is enabled. A missing LocationManager counts as off.
     */
    private boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Always resolves active false, without checking whether the service was running.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        TrackingLocationService.stop(getContext());
        call.resolve(new JSObject().put("active", false));
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(new JSObject().put("active", TrackingLocationService.isActive(getContext())));
    }
}
