/*
 * Opens a camera and previews it on the holder's surface for an ImagePickerDialog, which keeps the
 * open Camera in its camera field. surfaceCreated picks the first back-facing camera and turns the
 * preview to match the display rotation. It switches on continuous-picture focus when the camera
 * offers it, then starts the preview and enables the button. Any failure releases the camera and
 * shows an error text. surfaceDestroyed releases the camera and clears the field.
 */
package app.lorrevel.ui2;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public final class CameraSurfaceCallback implements SurfaceHolder.Callback {
    public final Button button;
    public final TextView errorText;
    public final ImagePickerDialog controller;

    public CameraSurfaceCallback(final Button button, final TextView errorText, final ImagePickerDialog controller) {
        this.controller = controller;
        this.button = button;
        this.errorText = errorText;
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder surfaceHolder, final int n, final int n2, final int n3) {
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder surfaceHolder) {
        final ImagePickerDialog controller = this.controller;
        final Button button = this.button;
        try {
            final int numberOfCameras = Camera.getNumberOfCameras();
            // First back-facing camera, or camera 0 when there is none.
            Integer backCamera = null;
            for (int index = 0; index < numberOfCameras; index++) {
                final Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                // Facing 0 is Camera.CameraInfo.CAMERA_FACING_BACK.
                if (info.facing == 0) {
                    backCamera = index;
                    break;
                }
            }
            // With no back camera, or no cameras at all, id 0 is tried anyway, and any failure
            // from that lands in the catch block.
            final int cameraId = backCamera != null ? backCamera : 0;
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Display rotation constants 0 to 3 map to 0, 90, 180 and 270 degrees.
            final int rotation = controller.context.getSystemService(WindowManager.class).getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rotation == 1) {
                degrees = 90;
            } else if (rotation == 2) {
                degrees = 180;
            } else if (rotation == 3) {
                degrees = 270;
            }
            // Example: sensor orientation 90 with the display at rotation 1 (90 degrees) gives (90
            // - 90 + 360) % 360 = 0. Adding 360 keeps the value non-negative before the modulo.
            final int orientation = (cameraInfo.orientation - degrees + 360) % 360;
            // Stored on the controller before any configuration, so the catch block can release it
            // if a later step throws.
            final Camera camera = Camera.open(cameraId);
            controller.camera = camera;
            camera.setDisplayOrientation(orientation);
            final Camera.Parameters parameters = camera.getParameters();
            // Uses the same angle for captured pictures as for the preview.
            parameters.setRotation(orientation);
            final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
            }
            camera.setParameters(parameters);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // The button is enabled only after the preview has started.
            button.setEnabled(true);
        } catch (Throwable failure) {
            final Camera camera = controller.camera;
            if (camera != null) {
                camera.release();
            }
            controller.camera = null;
            this.errorText.setText("无法打开相机，请检查相机权限或稍后重试");
        }
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        final ImagePickerDialog controller = this.controller;
        final Camera c = controller.camera;
        if (c != null) {
            c.release();
        }
        controller.camera = null;
    }
}
