/*
 * Opens a camera and decodes QR codes from its preview. onResume or startCameraPreview call
 * openCamera, which opens the camera and registers this fragment as its preview callback.
 * surfaceCreated attaches the display surface, whether it appears before or after the camera
 * opens. Each frame goes to onPreviewFrame, which sends at most one frame at a time to a single
 * decoder thread. A decoded text is then posted to the main thread, where the found and
 * previewWanted flags decide whether the listener gets it. The listener should be set before
 * frames arrive, or the code is dropped.
 */
package com.ralrorel.scandeal.helpers;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralrorel.scandeal.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera QR code scanner shown in qr_capture_customer's CameraPreview. It uses the back camera,
 * else the front one, decodes the preview frames off the main thread and hands the first code of
 * each preview to the ScenerLister on the main thread. The preview starts by itself when the
 * fragment is first shown; afterwards startCameraPreview and stopCameraPreview switch it.
 */
public class QRReader extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ScenerLister {
        void scanResult(String text);
    }

    /**
     * Called each time a camera has been opened, so isBackCam tells which one it is.
     */
    public interface onStartLister {
        void onStart();
    }

    private ScenerLister scenerLister;
    private onStartLister startLister;

    private Camera camera;
    /**
     * Also stays true when no camera reports a facing, and in that case openCamera falls back to
     * Camera.open().
     */
    private boolean backCam = true;
    private boolean flash = false;
    /**
     * Whether the preview should run while the fragment is shown. True at first, so the first
     * showing starts it.
     */
    private boolean previewWanted = true;
    /**
     * Set once a code has been handed over; further frames of that preview are ignored.
     */
    private boolean found = false;
    /**
     * Stays null when the layout has no CameraPreview, and the preview then runs without a
     * display.
     */
    private SurfaceHolder holder;
    /**
     * Lets openCamera attach the display only once the surface exists; if the surface comes later,
     * surfaceCreated attaches it.
     */
    private boolean surfaceReady = false;
    /**
     * Read when the camera opens and copied into each decode task.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Created lazily on the first frame and shut down in onDestroy. A single thread means decodes
     * never overlap.
     */
    private ExecutorService decoder;
    /**
     * Shared between the camera callback and the decoder thread, so it is atomic.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setScenerLister(ScenerLister scenerLister) {
        this.scenerLister = scenerLister;
    }

    public void setOnStartLister(onStartLister startLister) {
        this.startLister = startLister;
    }

    public boolean isBackCam() {
        return backCam;
    }

    /**
     * Switches the torch of the back camera; the setting is kept when the preview restarts.
     */
    public void enableFlash(boolean enable) {
        flash = enable;
        applyFlash();
    }

    public void startCameraPreview() {
        // When the fragment is not resumed, this only records the request, and onResume opens the
        // camera.
        previewWanted = true;
        if (isResumed()) {
            openCamera();
        }
    }

    public void stopCameraPreview() {
        // Clearing previewWanted also stops a result that is already posted from reaching the
        // listener, because the main-thread check reads it.
        previewWanted = false;
        releaseCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qr_capture_customer, container, false);
        CameraPreview preview = findPreview(view);
        if (preview != null) {
            holder = preview.getHolder();
            holder.addCallback(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After stopCameraPreview the camera stays closed across pause and resume.
        if (previewWanted) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause, because the Camera API grants one client at a
        // time.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (decoder != null) {
            decoder.shutdownNow();
            decoder = null;
        }
        super.onDestroy();
    }

    /**
     * Depth-first search in child order; the first CameraPreview found wins, and the root itself
     * counts.
     */
    private static CameraPreview findPreview(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CameraPreview preview = findPreview(group.getChildAt(i));
                if (preview != null) {
                    return preview;
                }
            }
        }
        return null;
    }

    private void openCamera() {
        // A second call while the camera is open does nothing and keeps found unchanged.
        if (camera != null) {
            return;
        }
        // Reset so that each newly opened preview can hand over one code.
        found = false;

        // The back camera if there is one, else the front one.
        int cameraId = -1;
        int frontId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
                if (frontId < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontId = i;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // With a front camera at 0 and a back camera at 1, cameraId is 1 and backCam is true. With
        // only a front camera at 0, cameraId becomes 0 and backCam is false. With no facing found,
        // both ids stay -1 and Camera.open() picks the default.
        backCam = cameraId >= 0 || frontId < 0;
        if (cameraId < 0) {
            cameraId = frontId;
        }

        try {
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            Log.e("QRReader", "camera: " + e.getMessage());
            camera = null;
        }
        if (camera == null) {
            return;
        }

        // A focus failure is only logged, and the preview still starts.
        try {
            setDisplayOrientation(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e("QRReader", "parameters: " + e.getMessage());
        }

        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // The callback is set before startPreview so the first frames are not lost.
            camera.setPreviewCallback(this);
            if (surfaceReady) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e("QRReader", "preview: " + e.getMessage());
        }
        // applyFlash does nothing for a front camera.
        applyFlash();

        if (startLister != null) {
            startLister.onStart();
        }
    }

    private void setDisplayOrientation(int cameraId) {
        if (cameraId < 0 || getActivity() == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation gives 0 to 3, so multiplying by 90 turns it into degrees.
        int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored. For example, orientation 270 with the display at 90
            // gives (360 - 0) % 360 = 0.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // For example, orientation 90 with the display at 0 gives 90, and with the display at
            // 90 it gives 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    private void applyFlash() {
        // Camera.setParameters throws a RuntimeException when the camera rejects the torch mode,
        // so that failure is logged rather than raised.
        if (camera == null || !backCam) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("QRReader", "flash: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        try {
            // The callback is removed first, so no frame reaches onPreviewFrame for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        } catch (RuntimeException e) {
            Log.e("QRReader", "release: " + e.getMessage());
        }
        // Cleared even when releasing failed, so openCamera can open the camera again.
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                // The surface arrived after the camera opened, so the preview is restarted with
                // the display attached.
                camera.stopPreview();
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (Exception e) {
                Log.e("QRReader", "surface: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }

    /**
     * Frames arrive in the camera's NV21 format. One frame is decoded at a time; frames arriving
     * meanwhile are skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // compareAndSet lets exactly one frame claim the decoder, and every frame that arrives
        // while it is busy is dropped.
        if (found || data == null || !decoding.compareAndSet(false, true)) {
            return;
        }
        // The sizes are copied here on the camera thread, so the task decodes with the sizes of
        // the preview that produced the frame.
        final int width = previewWidth;
        final int height = previewHeight;
        if (decoder == null) {
            decoder = Executors.newSingleThreadExecutor();
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text;
                try {
                    text = decode(data, width, height);
                } finally {
                    // cleared before the result is handed on, so the next frame is taken
                    decoding.set(false);
                }
                if (text != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flags are checked again on the main thread. Two queued results,
                            // or a stop in between, must not both reach the listener, so only the
                            // first result of a preview is handed on.
                            if (!found && previewWanted && scenerLister != null) {
                                found = true;
                                scenerLister.scanResult(text);
                            }
                        }
                    });
                }
            }
        });
    }

    private static String decode(byte[] data, int width, int height) {
        // An NV21 frame starts with its width*height luminance bytes. At 640x480 that means at
        // least 307200 bytes, of a full frame of 460800, and a shorter buffer is rejected.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        try {
            // Only the luminance plane is read, over the whole frame and without mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        } catch (RuntimeException e) {
            Log.e("QRReader", "decode: " + e.getMessage());
            return null;
        }
    }
}
