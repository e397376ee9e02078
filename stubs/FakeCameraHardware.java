/*
 * Imitates a back camera under Robolectric. The repeating request is replayed every 33 ms on the
 * main looper, and captures are answered there. JPEG targets get a flat grey frame instead of a
 * real scene.
 */
package com.valbelio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's camera hardware, for the start under Robolectric (framework classes
 * only; CameraX and the plugin run unchanged on it). install() registers a back camera with
 * Robolectric's camera manager. As a shadow of the capture session it runs the repeating request
 * at ~30 fps on the main looper, answers capture requests, locks focus after a short scan on an AF
 * trigger and, for a request that targets a JPEG ImageReader, encodes a grey frame of the reader's
 * size and queues it into the reader.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class FakeCameraHardware extends ShadowCameraCaptureSessionImpl {
    private static final Map<ImageReader, ArrayDeque<Object[]>> PENDING = new WeakHashMap<>();

    @RealObject private CameraCaptureSessionImpl session;
    private final Handler sensor = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private CaptureRequest repeating;
    private Executor repeatingExecutor;
    private CaptureCallback repeatingCallback;
    private boolean afLocked;
    private int afScan;
    private long frameNumber;
    private int sequenceId;

    /** The phone's back camera, as CameraX queries it. */
    public static void install(Context context) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics values = Shadow.extract(camera);
        values.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        values.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        values.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        values.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        values.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        values.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        values.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        values.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // HAL formats: 0x21 BLOB (JPEG), 0x22 IMPLEMENTATION_DEFINED (preview), 0x23 YUV_420_888.
        for (int format = 0x21; format <= 0x23; format++) {
            for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
                streams.addOutputSize(format, size);
            }
        }
        values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        Shadows.shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    @Implementation
    protected synchronized int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
        if (repeating == null) sensor.postDelayed(tick, 33);
        repeating = request;
        repeatingExecutor = executor;
        repeatingCallback = callback;
        return ++sequenceId;
    }

    @Implementation
    protected synchronized int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
        int sequence = ++sequenceId;
        sensor.post(() -> {
            for (CaptureRequest request : requests) expose(request, executor, callback, sequence);
            long last = frameNumber;
            executor.execute(() -> callback.onCaptureSequenceCompleted(session, sequence, last));
        });
        return sequence;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        repeating = null;
        sensor.removeCallbacks(tick);
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private synchronized void tick() {
        if (repeating == null) return;
        expose(repeating, repeatingExecutor, repeatingCallback, sequenceId);
        sensor.postDelayed(tick, 33);
    }

    /** One sensor frame: 3A update, output buffers, then onCaptureStarted/onCaptureCompleted. */
    private void expose(CaptureRequest request, Executor executor, CaptureCallback callback, int sequence) {
        long frame = ++frameNumber;
        long timestamp = frame * 33_333_333L;
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        if (trigger != null && trigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE) {
            afLocked = false;
            // Focus always locks after exactly ten scan frames, whatever is in view; a real device
            // may instead report CONTROL_AF_STATE_NOT_FOCUSED_LOCKED.
            afScan = trigger == CaptureRequest.CONTROL_AF_TRIGGER_START ? 10 : 0; // lens sweep: ~330 ms
        }
        int afState;
        if (afScan > 0) {
            afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            afLocked = --afScan == 0;
        } else {
            boolean continuous = afMode != null && (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            afState = afLocked ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                : continuous ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED : CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
        Integer precapture = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        boolean metering = precapture != null && precapture == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START;

        for (Surface surface : request.getTargets()) {
            if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) continue;
            ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
            byte[] data = reader.getImageFormat() == ImageFormat.JPEG ? jpeg(reader.getWidth(), reader.getHeight()) : null;
            synchronized (PENDING) {
                PENDING.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(new Object[] {timestamp, data});
            }
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }

        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ShadowCaptureResult values = Shadow.extract(result);
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        values.set(CaptureResult.CONTROL_AF_MODE, afMode);
        values.set(CaptureResult.CONTROL_AF_STATE, afState);
        values.set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE));
        values.set(CaptureResult.CONTROL_AE_STATE, metering ? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        values.set(CaptureResult.CONTROL_AWB_MODE, request.get(CaptureRequest.CONTROL_AWB_MODE));
        values.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        // Flash state is always READY, whatever the request's flash mode, unlike a device, which
        // reports FIRED for frames lit by the flash.
        values.set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_READY);
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
        ReflectionHelpers.setField(CaptureResult.class, result, "mSequenceId", sequence);
        executor.execute(() -> {
            callback.onCaptureStarted(session, request, timestamp, frame);
            callback.onCaptureCompleted(session, request, result);
        });
    }

    /** The "sensor output": a mid-grey frame of the stream's size, JPEG-encoded. */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every frame is a uniform grey of the reader's size, not sensor content.
        bitmap.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** An acquired ImageReader image: takes the next queued frame's timestamp and JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;
        private byte[] data;

        @Override
        public void setTimeStamp(long ignored) {
            Object[] frame;
            synchronized (PENDING) {
                frame = PENDING.get((ImageReader) ReflectionHelpers.getField(image, "this$0")).poll();
            }
            data = (byte[]) frame[1];
            super.setTimeStamp((Long) frame[0]);
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer buffer = data == null ? ByteBuffer.allocate(0) : ByteBuffer.wrap(data);
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
