package com.valbelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start under Robolectric: opens MainActivity and plays the parts this machine lacks. Each
 * script line is a plugin call as the app's JavaScript makes it (LiveTracker.status {}) or a host
 * action: grant PERMISSION, allow-installs, file PATH, location on|off, gps LAT LON, wait MS,
 * tap BUTTON, back. ${cache} is the app's cache dir, ${now+MS} a time MS from now in epoch ms.
 * Run: mvn test -Dtest=Launcher -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static Launcher current;
    private final List<String> printed = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private Application app;
    private MessageHandler javaScript;
    private TextureView preview;
    private String dialog = "closed";
    private int callbackId;
    private int startId;

    @Test
    public void start() throws Exception {
        run(Files.readAllLines(Paths.get(System.getProperty("script"))).toArray(new String[0]));
    }

    /** Runs the script from the app's start and returns every line it printed. */
    public static List<String> run(String... script) throws Exception {
        current = new Launcher();
        current.play(script);
        return current.printed;
    }

    private void play(String[] script) throws Exception {
        // Robolectric reports no WebView package; Capacitor refuses to start below its minimum version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = RuntimeEnvironment.getApplication();
        FakeCameraHardware.install(app);
        // Robolectric keeps this across runs; a phone starts with installs from the app not allowed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        javaScript = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        LocationManager location = app.getSystemService(LocationManager.class);
        for (String raw : script) {
            String line = expand(raw.trim());
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "grant": shadowOf(app).grantPermissions("android.permission." + arg); break;
                case "allow-installs": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); break;
                case "file": Files.createDirectories(Paths.get(arg).getParent()); Files.write(Paths.get(arg), new byte[] {'P', 'K'}); break;
                case "location": shadowOf(location).setLocationEnabled(arg.equals("on")); break;
                case "gps":
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(arg.split(" ")[0]));
                    fix.setLongitude(Double.parseDouble(arg.split(" ")[1]));
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(location).simulateLocation(fix);
                    break;
                case "wait": idle(Long.parseLong(arg)); break;
                case "tap": views(ShadowDialog.getLatestDialog()).stream().filter(v -> v instanceof Button && arg.contentEquals(((Button) v).getText())).findFirst().get().performClick(); break;
                case "back": ShadowDialog.getLatestDialog().onBackPressed(); break;
                default: call(words[0], arg.isEmpty() ? "{}" : arg);
            }
            idle(100);
            Dialog shown = ShadowDialog.getLatestDialog();
            String text = shown != null && shown.isShowing() ? String.join(" | ", texts(shown)) : "closed";
            if (!text.equals(dialog)) print("dialog: " + text);
            dialog = text;
        }
    }

    private String expand(String line) {
        line = line.replace("${cache}", app.getCacheDir().getPath());
        Matcher now = Pattern.compile("\\$\\{now([+-]\\d+)}").matcher(line);
        return now.find() ? now.replaceAll(String.valueOf(System.currentTimeMillis() + Long.parseLong(now.group(1)))) : line;
    }

    /** Posts the call to the bridge as the WebView does, then waits up to a second for its reply. */
    private void call(String target, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        javaScript.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", target.split("\\.")[0]).put("methodName", target.split("\\.")[1])
            .put("options", new JSONObject(options)).toString());
        for (int t = 0; t < 20 && printed.stream().noneMatch(p -> p.contains("\"callbackId\":\"" + id + "\"")); t++) idle(50);
    }

    /** Lets time pass on the main looper and the wall clock alike, playing the system's part meanwhile. */
    private void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) print("activity: " + started.toUri(0));
            hostServices();
            Dialog shown = ShadowDialog.getLatestDialog();
            // The screen's part: Robolectric never draws, so the preview gets its surface here.
            for (View view : shown != null && shown.isShowing() ? views(shown) : new ArrayList<View>()) {
                if (view instanceof TextureView && view != preview && ((TextureView) view).getSurfaceTextureListener() != null) {
                    preview = (TextureView) view;
                    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
                }
            }
        }
    }

    /** Creates and starts the services that the app starts, and destroys those stopped. */
    @SuppressWarnings("unchecked")
    private void hostServices() throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
                print("service created: " + name);
            }
            services.get(name).withIntent(started).startCommand(0, ++startId);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) destroy(stopped.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) destroy(name);
        }
    }

    private void destroy(String name) {
        if (!services.containsKey(name)) return;
        services.remove(name).destroy();
        print("service destroyed: " + name);
    }

    private static List<View> views(Dialog shown) {
        List<View> all = new ArrayList<>();
        all.add(shown.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) all.add(group.getChildAt(c));
            }
        }
        return all;
    }

    private static List<String> texts(Dialog shown) {
        List<String> texts = new ArrayList<>();
        for (View view : views(shown)) if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private void print(String line) {
        // A photo's base64 is cut short.
        line = line.replaceAll("(base64,[A-Za-z0-9+/\\\\=]{16})[A-Za-z0-9+/\\\\=]+", "$1...");
        System.out.println(line);
        printed.add(line);
    }

    /** Prints every message that the bridge sends back to JavaScript. */
    @Implements(WebView.class)
    public static class EchoWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            current.print("js: " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider, so Capacitor's service worker hook gets a no-op controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
