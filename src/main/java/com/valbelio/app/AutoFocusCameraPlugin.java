/*
 * Runs a full-screen CameraX capture session from a single JavaScript call. capture checks
 * permission, keeps the call alive and builds a dialog on the UI thread. A CaptureSession then
 * binds the back camera, asks for centre autofocus and saves each shot to the cache. Each JPEG is
 * read back on a worker thread, turned into a base64 data URL and sent as an onPhotoCaptured event
 * while the original call stays pending. The call is settled once, resolved by Concluir or
 * rejected on cancel, dismissal or error, under the finished flag shared by all session callbacks.
 */
package com.valbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Foco automático com CameraX.
 * O usuário pode executar várias capturas; o JavaScript só conclui quando a sessão termina.
 */
@CapacitorPlugin(name = "AutoFocusCamera")
public class AutoFocusCameraPlugin extends Plugin {

    /**
     * Rejects at once when camera permission is missing or no activity is attached. Otherwise the
     * same call is settled later, after any number of photos.
     */
    @PluginMethod
    public void capture(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Permissao de camera nao concedida.");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("A tela da camera nao esta disponivel.");
            return;
        }

        // Keeps the bridge from discarding the call when this method returns, so it can still be
        // resolved or rejected when the session ends.
        call.setKeepAlive(true);
        activity.runOnUiThread(() -> showCamera(call, activity));
    }

    /**
     * Builds the whole UI in code: a preview filling the screen, a status box at the top and a
     * bottom panel with three buttons. It wires the buttons and dialog events to a new session and
     * starts the camera after the dialog is shown.
     */
    private void showCamera(PluginCall call, Activity activity) {
        PreviewView previewView = new PreviewView(activity);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.addView(previewView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView status = new TextView(activity);
        status.setText("Enquadre a comanda e mantenha o celular parado.");
        status.setTextColor(Color.WHITE);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        status.setBackground(background(0xCC151515, dp(activity, 12)));
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        statusParams.setMargins(dp(activity, 16), dp(activity, 24), dp(activity, 16), 0);
        root.addView(status, statusParams);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 18));
        panel.setBackground(background(0xCC151515, dp(activity, 16)));
        TextView hint = new TextView(activity);
        hint.setText("O disparo acontece apos a camera confirmar o foco.");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        panel.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        buttonsParams.topMargin = dp(activity, 8);
        panel.addView(buttons, buttonsParams);

        Button capture = new Button(activity);
        capture.setText("Fotografar");
        capture.setAllCaps(false);
        Button flash = new Button(activity);
        flash.setText("Flash: OFF");
        flash.setAllCaps(false);
        Button finish = new Button(activity);
        finish.setText("Concluir");
        finish.setAllCaps(false);

        // Width 0 with weight 1 splits the row evenly between the three buttons. The same params
        // object is reused for each one.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(activity, 52), 1);
        buttonParams.setMargins(dp(activity, 2), 0, dp(activity, 2), 0);
        buttons.addView(capture, buttonParams);
        buttons.addView(flash, buttonParams);
        buttons.addView(finish, buttonParams);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        panelParams.setMargins(dp(activity, 12), 0, dp(activity, 12), dp(activity, 12));
        root.addView(panel, panelParams);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setCancelable(true);

        CaptureSession session = new CaptureSession(call, activity, dialog, previewView, status);
        capture.setOnClickListener(v -> session.takePicture());
        flash.setOnClickListener(v -> session.toggleFlash(flash));
        finish.setOnClickListener(v -> session.finishSession());
        // Back press leads to cancel. Every dismissal leads to cancelIfOpen, including the dismiss
        // done by finishSession or fail, where finished is already true and nothing happens.
        dialog.setOnCancelListener(d -> session.cancel());
        dialog.setOnDismissListener(d -> session.cancelIfOpen());

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }
        dialog.show();
        // Layout is set again after show so the window still fills the screen once it is
        // displayed.
        if (window != null) {
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
        }
        // Camera binding starts last, once every listener that can settle the call is in place.
        session.bindCamera();
    }

    /**
     * Holds the state of one capture dialog. All flag reads and writes run on the main thread
     * through the main executor, the handler or click listeners, so no locking is used. Once
     * finished is set, every callback and button returns early.
     */
    private final class CaptureSession {
        /**
         * Main-looper handler used for the focus timeout and for posting results back from the
         * encoding thread. cleanup clears all of its pending tasks.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PluginCall call;
        private final Activity activity;
        private final Dialog dialog;
        private final PreviewView previewView;
        private final TextView status;
        private ProcessCameraProvider cameraProvider;
        private ImageCapture imageCapture;
        private Camera camera;
        private boolean isFlashOn = false;
        /**
         * True from the shutter until the photo is delivered or fails. It blocks a second shot and
         * silences focus updates meanwhile.
         */
        private boolean captureStarted;
        /**
         * Set only on a successful focus result and never reset, so every later photo in the
         * session reports true.
         */
        private boolean focusConfirmed;
        private boolean finished;

        CaptureSession(PluginCall call, Activity activity, Dialog dialog, PreviewView previewView, TextView status) {
            this.call = call;
            this.activity = activity;
            this.dialog = dialog;
            this.previewView = previewView;
            this.status = status;
        }

        /**
         * Gets the process-wide camera provider asynchronously. The listener runs on the main
         * executor and returns early if the session ended while waiting.
         */
        void bindCamera() {
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
            future.addListener(() -> {
                if (finished) return;
                try {
                    cameraProvider = future.get();
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());

                    imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                        .build();

                    // Casts the activity to LifecycleOwner for binding. Any exception here,
                    // including a failed bind, goes to fail and rejects the call.
                    camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);
                    status.setText("Focando... mantenha a comanda parada.");
                    // This post lives on the view, not the handler, so cleanup does not remove it,
                    // and requestFocus checks finished itself. The 4500 ms timer only shows its
                    // hint if neither focus success nor a capture has happened.
                    previewView.postDelayed(() -> requestFocus(camera), 400);
                    handler.postDelayed(() -> {
                        if (finished || captureStarted || focusConfirmed) return;
                        status.setText("Foco nao confirmado. Ajuste a distancia ou fotografe manualmente.");
                    }, 4500);
                } catch (Exception error) {
                    fail("Nao foi possivel abrir a camera.", error);
                }
            }, ContextCompat.getMainExecutor(activity));
        }

        /**
         * Meters the preview centre (0.5, 0.5 in normalized view coordinates) for autofocus and
         * exposure, auto-cancelling after 5 seconds. An unsuccessful or failed result only changes
         * the status text, so manual capture stays available.
         */
        private void requestFocus(Camera camera) {
            if (finished || captureStarted) return;
            MeteringPoint point = previewView.getMeteringPointFactory().createPoint(0.5f, 0.5f);
            FocusMeteringAction action = new FocusMeteringAction.Builder(
                point,
                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE
            )
                .setAutoCancelDuration(5, TimeUnit.SECONDS)
                .build();
            ListenableFuture<FocusMeteringResult> result = camera.getCameraControl().startFocusAndMetering(action);
            result.addListener(() -> {
                if (finished || captureStarted) return;
                try {
                    if (!result.get().isFocusSuccessful()) {
                        status.setText("Foco nao confirmado. Ajuste a distancia ou fotografe manualmente.");
                        return;
                    }
                    focusConfirmed = true;
                    status.setText("Foco confirmado. Fotografando...");
                } catch (Exception error) {
                    status.setText("Nao consegui confirmar o foco. Toque em Fotografar agora.");
                }
            }, ContextCompat.getMainExecutor(activity));
        }

        /**
         * Ignored when finished or while a shot is in flight. Before binding completes it only
         * shows a waiting message. Each shot writes to a UUID-named JPEG in the cache, so quick
         * successive shots use distinct files.
         */
        void takePicture() {
            if (finished || captureStarted) return;
            if (imageCapture == null) {
                status.setText("A camera ainda esta iniciando. Aguarde um instante.");
                return;
            }
            captureStarted = true;
            status.setText("Capturando comanda...");
            File output = new File(activity.getCacheDir(), "comanda-" + UUID.randomUUID() + ".jpg");
            ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(output).build();
            imageCapture.takePicture(options, ContextCompat.getMainExecutor(activity), new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(ImageCapture.OutputFileResults results) {
                    encodeAndFinish(output);
                }

                @Override
                public void onError(ImageCaptureException error) {
                    // The file is removed and captureStarted is reset so the user can try again.
                    // The pending call stays open.
                    output.delete();
                    captureStarted = false;
                    status.setText("A foto falhou. Tente novamente ou ajuste o enquadramento.");
                }
            });
        }

        /**
         * Reads the whole file into memory off the main thread and encodes it as base64 without
         * line breaks. The result is posted back to the handler, and the file is deleted on both
         * paths. If the session ended meanwhile, the photo is dropped. A read error ends the whole
         * session through fail, unlike a capture error.
         */
        private void encodeAndFinish(File file) {
            new Thread(() -> {
                try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
                    // Base64 adds about a third, so a 3 MB JPEG becomes roughly 4 MB of text
                    // crossing the bridge.
                    String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                    handler.post(() -> {
                        file.delete();
                        if (finished) return;
                        JSObject ret = new JSObject();
                        ret.put("dataUrl", dataUrl);
                        ret.put("focusConfirmed", focusConfirmed);
                        // Photos reach JavaScript only as events, not as the call's result, so a
                        // listener for onPhotoCaptured has to be registered to receive them.
                        notifyListeners("onPhotoCaptured", ret);
                        captureStarted = false;
                        status.setText("Foto capturada! Enquadre a proxima ou clique Concluir.");
                    });
                } catch (Exception error) {
                    file.delete();
                    handler.post(() -> fail("Nao foi possivel preparar a foto.", error));
                }
            }).start();
        }

        /**
         * The flag and label change even when no camera is bound yet. Torch errors are swallowed.
         */
        void toggleFlash(Button flashButton) {
            isFlashOn = !isFlashOn;
            flashButton.setText(isFlashOn ? "Flash: ON" : "Flash: OFF");
            if (camera != null) {
                try {
                    camera.getCameraControl().enableTorch(isFlashOn);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Resolves with no data, since photos already went out as events. finished is set before
         * dismiss, so the resulting dismiss callback does nothing.
         */
        void finishSession() {
            if (finished) return;
            finished = true;
            cleanup();
            call.setKeepAlive(false);
            call.resolve();
            if (dialog.isShowing()) dialog.dismiss();
        }

        /**
         * Same teardown as finishSession, but the call is rejected instead of resolved.
         */
        void cancel() {
            if (finished) return;
            finished = true;
            cleanup();
            call.setKeepAlive(false);
            call.reject("Captura cancelada pelo usuario.");
            if (dialog.isShowing()) dialog.dismiss();
        }

        void cancelIfOpen() {
            if (!finished) cancel();
        }

        /**
         * Ends the session on camera or encoding errors, passing the exception along with the
         * rejection.
         */
        private void fail(String message, Exception error) {
            if (finished) return;
            finished = true;
            cleanup();
            call.setKeepAlive(false);
            call.reject(message, error);
            if (dialog.isShowing()) dialog.dismiss();
        }

        /**
         * Drops pending handler tasks such as the focus timeout and unbinds every use case, which
         * releases the camera.
         */
        private void cleanup() {
            handler.removeCallbacksAndMessages(null);
            if (cameraProvider != null) cameraProvider.unbindAll();
        }
    }

    /**
     * Rounded, semi-transparent box used behind the status text and the button panel.
     */
    private static GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Converts dp to pixels. For example, 16 dp at density 2.75 gives round(44.0) = 44.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
