/*
 * Drives the whole app end to end through Launcher scripts and checks the printed bridge replies,
 * dialogs, launched activities and service events. Each test gets a fresh Launcher, so callback
 * ids restart at 1, and an id in an expectation counts that script's plugin calls in order.
 */
package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job run from MainActivity through the launcher, as the app's JavaScript, the user and the phone drive it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A 40-character token, which the start calls accept; the same token with its first character
     * cut is one of the starts expected to fail.
     */
    private static final String TOKEN = "0123456789012345678901234567890123456789";

    private static String run(String... script) throws Exception {
        // JSON's escaped slashes are undone and double quotes become single, so expectations can
        // be written without escaping.
        return String.join("\n", Launcher.run(script)).replace("\\/", "/").replace('"', '\'');
    }

    /**
     * Each expected part only needs to appear somewhere in the output, in any order.
     */
    private static void assertHas(String out, String... expected) {
        for (String part : expected) assertTrue(part + " missing from:\n" + out, out.contains(part));
    }

    @Test
    public void startRegistersThePluginsWithTheBridge() throws Exception {
        String out = run("LiveTracker.status {}", "ApkInstaller.install {}", "AutoFocusCamera.capture {}");
        // With no permissions or arguments, every plugin still answers, which shows that all three
        // are registered.
        assertHas(out, "'callbackId':'1','pluginId':'LiveTracker','methodName':'status','success':true,'data':{'active':false}",
            "Caminho do APK não informado.", "Permissao de camera nao concedida.");
    }

    @Test
    public void installHandsACachedApkToTheInstallerOnceAllowed() throws Exception {
        String out = run("file ${cache}/app.apk", "ApkInstaller.install {\"path\":\"${cache}/app.apk\"}", "allow-installs",
            "ApkInstaller.install {\"path\":\"file://${cache}/app.apk\"}");
        // launchFlags=0x1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the
        // content URI from the file provider.
        assertHas(out, "'data':{'permissionRequired':true}", "activity: package:com.valbelio.app#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end",
            "'callbackId':'2','pluginId':'ApkInstaller','methodName':'install','success':true}",
            "activity: content://com.valbelio.app.fileprovider/cache/app.apk#Intent;action=android.intent.action.INSTALL_PACKAGE;type=application/vnd.android.package-archive;launchFlags=0x1;");
    }

    @Test
    public void installRejectsFilesOutsideTheCache() throws Exception {
        // Three paths are refused: a ".." escape out of the cache, a sibling folder whose name
        // starts with the cache path, and a missing file.
        String out = run("file ${cache}2/app.apk", "allow-installs", "ApkInstaller.install {\"path\":\"${cache}/../cache2/app.apk\"}",
            "ApkInstaller.install {\"path\":\"${cache}2/app.apk\"}", "ApkInstaller.install {\"path\":\"${cache}/missing.apk\"}");
        // Splitting on the message and subtracting one counts its occurrences, e.g. three matches
        // between other text give four pieces.
        assertEquals(out, 3, out.split("O arquivo APK baixado não está disponível no cache do app").length - 1);
        // No refused path may start any activity.
        assertTrue(out, !out.contains("activity:"));
    }

    @Test
    public void captureSendsEachPhotoAndResolvesOnConcluir() throws Exception {
        // The waits give the fake camera time to scan focus and encode a frame; tapping the flash
        // button first turns flash on.
        String out = run("grant CAMERA", "AutoFocusCamera.addListener {\"eventName\":\"onPhotoCaptured\"}", "AutoFocusCamera.capture {}", "wait 1000",
            "tap Flash: OFF", "tap Fotografar", "wait 1500", "tap Fotografar", "wait 1500", "tap Concluir");
        assertHas(out, "dialog: Foco confirmado. Fotografando...", "| Flash: ON |",
            "'callbackId':'2','pluginId':'AutoFocusCamera','methodName':'capture','success':true}", "dialog: closed");
        // Each Fotografar tap must emit one onPhotoCaptured event with a JPEG data URL (its base64
        // starts with /9j/) and confirmed focus.
        assertEquals(out, 2, out.split("'data':\\{'dataUrl':'data:image/jpeg;base64,/9j/[^']*','focusConfirmed':true}").length - 1);
    }

    @Test
    public void backCancelsTheCapture() throws Exception {
        // Back must reject the pending capture and close the dialog.
        assertHas(run("grant CAMERA", "AutoFocusCamera.capture {}", "wait 500", "back"), "'error':{'message':'Captura cancelada pelo usuario.'}", "dialog: closed");
    }

    @Test
    public void prepareAndNotificationSettings() throws Exception {
        // The same prepare call is made before and after the grant, so only the permission
        // differs.
        String out = run("LiveTracker.prepare {}", "grant POST_NOTIFICATIONS", "LiveTracker.prepare {}", "LiveTracker.openNotificationSettings {}");
        assertHas(out, "{'notificationGranted':false}", "{'notificationGranted':true}",
            "activity: #Intent;action=android.settings.APP_NOTIFICATION_SETTINGS;S.android.provider.extra.APP_PACKAGE=com.valbelio.app;end");
    }

    @Test
    public void startChecksPermissionSwitchTokenAndExpiry() throws Exception {
        // ${now+60000} expands to wall-clock epoch ms one minute ahead; replacing "now+" with
        // "now-" puts the expiry in the past.
        String start = "LiveTracker.start {\"uploadToken\":\"" + TOKEN + "\",\"intervalMs\":5000,\"expiresAt\":${now+60000}}";
        // Each start fails for one reason: no permission, location off, short token, past expiry.
        String out = run("LiveTracker.checkAvailability {}", start, "grant ACCESS_FINE_LOCATION", "location off", "LiveTracker.checkAvailability {}", start,
            "location on", start.replace(TOKEN, TOKEN.substring(1)), start.replace("now+", "now-"));
        assertHas(out, "{'permissionGranted':false,'locationEnabled':true}", "Autorize a localização do aparelho",
            "{'permissionGranted':true,'locationEnabled':false}", "A localização do celular está desligada.");
        // Both the short token and the past expiry give the same invalid-session error.
        assertEquals(out, 2, out.split("Dados de sessão de rastreamento inválidos.").length - 1);
        // No rejected start may launch the tracking service.
        assertTrue(out, !out.contains("service created"));
    }

    @Test
    public void trackingUploadsEachFixWithTheTokenUntilStopped() throws Exception {
        List<String> received = new ArrayList<>();
        // The server adds one line to received per upload it gets.
        HttpServer server = TrackingServer.serve(8787, received::add);
        try {
            // The 5000 ms wait matches intervalMs, so the second fix is not held back by the
            // interval.
            String out = run("grant ACCESS_FINE_LOCATION", "LiveTracker.start {\"uploadToken\":\"" + TOKEN + "\",\"intervalMs\":5000,\"expiresAt\":${now+60000}}",
                "gps -23.5505 -46.6333", "wait 5000", "gps -23.551 -46.634", "wait 500", "LiveTracker.status {}", "LiveTracker.stop {}", "LiveTracker.status {}");
            assertHas(out, "{'active':true,'intervalMs':5000}", "service created: com.valbelio.app.TrackingLocationService",
                "'methodName':'status','success':true,'data':{'active':true}", "'methodName':'stop','success':true,'data':{'active':false}",
                "service destroyed", "'callbackId':'4','pluginId':'LiveTracker','methodName':'status','success':true,'data':{'active':false}");
            // Two fixes give exactly two uploads; none is repeated or lost.
            assertEquals(2, received.size());
            // Accuracy 5 is the value the gps script step sets on every fix.
            assertTrue(received.get(0), received.get(0).matches("position \\{\"latitude\":-23.5505,\"longitude\":-46.6333,\"accuracy\":5,\"recordedAt\":\\d+} token=" + TOKEN));
            assertTrue(received.get(1), received.get(1).startsWith("position {\"latitude\":-23.551,\"longitude\":-46.634,"));
        } finally {
            // Stopping in finally frees port 8787 even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void trackingStopsItselfAtExpiry() throws Exception {
        // Coarse permission only, so tracking must run without GPS; the expiry of 1500 ms passes
        // during the 2000 ms wait, so the service stops itself.
        String out = run("grant ACCESS_COARSE_LOCATION", "LiveTracker.start {\"uploadToken\":\"" + TOKEN + "\",\"intervalMs\":5000,\"expiresAt\":${now+1500}}",
            "LiveTracker.status {}", "wait 2000", "LiveTracker.status {}");
        assertHas(out, "'callbackId':'2','pluginId':'LiveTracker','methodName':'status','success':true,'data':{'active':true}",
            "service destroyed", "'callbackId':'3','pluginId':'LiveTracker','methodName':'status','success':true,'data':{'active':false}");
    }
}
