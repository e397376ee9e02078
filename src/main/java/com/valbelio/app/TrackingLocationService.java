/*
 * Runs a time-limited location-sharing session as a foreground service. start() saves the expiry
 * to preferences and launches the service with the token, interval and expiry as extras.
 * onStartCommand registers GPS and network listeners on the main looper and schedules the expire
 * runnable. Each fix goes to one background thread, which POSTs it as JSON with the token as a
 * bearer credential. stop(), expiry or onDestroy removes the listeners and the uploader. isActive
 * reads only the stored expiry, not whether the service is running.
 */
package com.valbelio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that sends the phone's position to the tracking server at the requested
 * interval until the session expires. The session lives in preferences, so isActive answers
 * from the moment start is called until stop or expiry.
 */
public class TrackingLocationService extends Service implements LocationListenerCompat {
    private static final String TAG = "TrackingLocation";
    private static final String CHANNEL_ID = "live_tracker";
    private static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps network work off the main looper and sends uploads one at a time, in
     * the order the fixes arrived.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    /**
     * Clearing the session before stopSelf makes isActive false as soon as expiry fires.
     */
    private final Runnable expire = () -> {
        session(this).edit().clear().apply();
        stopSelf();
    };
    /**
     * Written on the main thread by each start command and read there by onLocationChanged, so a
     * new start replaces the token for later fixes.
     */
    private String token;

    public static void start(Context context, String uploadToken, long intervalMs, long expiresAt) {
        // The expiry is stored before the service even runs, so isActive turns true at once;
        // apply() updates the in-memory preferences immediately.
        session(context).edit().putLong("expiresAt", expiresAt).apply();
        Intent intent = new Intent(context, TrackingLocationService.class)
            .putExtra("uploadToken", uploadToken)
            .putExtra("intervalMs", intervalMs)
            .putExtra("expiresAt", expiresAt);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        session(context).edit().clear().apply();
        context.stopService(new Intent(context, TrackingLocationService.class));
    }

    public static boolean isActive(Context context) {
        // A missing key reads as 0, so a cleared or never-started session is inactive; e.g.
        // expiresAt = now - 1 also gives false.
        return session(context).getLong("expiresAt", 0L) > System.currentTimeMillis();
    }

    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences("live_tracker", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no token or expiry to resume, so the service ends instead of
        // tracking blind.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        token = intent.getStringExtra("uploadToken");
        // Missing extras fall back to 120000 ms (two minutes) and to expiry 0, and expiry 0 makes
        // the expire delay below 0.
        long interval = intent.getLongExtra("intervalMs", 120000L);
        long expiresAt = intent.getLongExtra("expiresAt", 0L);

        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26, and the foreground notification needs one
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Rastreamento ao vivo", NotificationManager.IMPORTANCE_LOW));
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Rastreamento ativo")
            .setContentText("Sua localização está sendo enviada.")
            .setOngoing(true)
            .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

        LocationManager manager = getSystemService(LocationManager.class);
        // A repeated start command re-registers with the new interval instead of adding a second
        // set of listeners.
        manager.removeUpdates(this);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // A minimum distance of 0 means updates are paced by time alone.
                manager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper());
            } catch (RuntimeException unavailable) {
                // A missing provider, or GPS with coarse location only: the other provider serves.
                Log.w(TAG, "Provider " + provider + " unavailable", unavailable);
            }
        }
        handler.removeCallbacks(expire);
        // For example, expiresAt = now + 60000 schedules expiry in 60000 ms, and a past expiry
        // clamps to 0 so the session ends on the next looper pass.
        handler.postDelayed(expire, Math.max(0L, expiresAt - System.currentTimeMillis()));
        // If the process is killed, the system restarts the service with the same intent, so the
        // token and interval come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The token is captured when the fix arrives, so a queued upload keeps the token that was
        // current then.
        String uploadToken = token;
        uploader.execute(() -> upload(location, uploadToken));
    }

    private void upload(Location location, String uploadToken) {
        try {
            JSONObject position = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("recordedAt", location.getTime());
            HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.tracking_server_url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + uploadToken);
            try (OutputStream body = connection.getOutputStream()) {
                body.write(position.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request and blocks this worker until the status arrives or the 15 s read
            // timeout fails.
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division picks the status class: 204 / 100 = 2 passes, while 401 / 100 = 4
            // is logged.
            if (code / 100 != 2) Log.w(TAG, "Upload refused: HTTP " + code);
        } catch (Exception error) {
            // Tracking goes on; the next fix is sent as usual.
            Log.w(TAG, "Upload failed", error);
        }
    }

    @Override
    public void onDestroy() {
        // The pending expiry is cancelled so it can't clear a session that a later start writes.
        handler.removeCallbacks(expire);
        getSystemService(LocationManager.class).removeUpdates(this);
        uploader.shutdown();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null makes the service start-only; nothing can bind to it.
        return null;
    }
}
