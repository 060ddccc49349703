package com.zenbetix.android.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface for the scanner. Frames go to the given preview callback once the
 * surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    /**
     * True when the camera supports auto focus, so a touch may ask for it.
     */
    public boolean autoFocusEnabled;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        List<String> focusModes = camera.getParameters().getSupportedFocusModes();
        autoFocusEnabled = focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        getHolder().addCallback(this);
    }

    /**
     * Opens the default camera, or returns null when it is missing or in use.
     */
    public static Camera getCameraInstance() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void autoFocus() {
        camera.autoFocus(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (IOException e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
