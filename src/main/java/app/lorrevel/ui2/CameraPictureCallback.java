/*
 * Receives the JPEG bytes from a camera capture and passes them to the image picker dialog. The
 * dialog's coroutine scope runs a task that also receives the preview text and the capture button.
 */
package app.lorrevel.ui2;

import android.hardware.Camera;
import android.widget.Button;
import android.widget.TextView;

import z1.Coroutines;
import tasks.SuspendTask;

public final class CameraPictureCallback implements Camera.PictureCallback {
    public final ImagePickerDialog dialog;
    public final TextView preview;
    public final Button captureButton;

    public CameraPictureCallback(Button button, TextView textView, ImagePickerDialog imagePickerDialog) {
        this.dialog = imagePickerDialog;
        this.preview = textView;
        this.captureButton = button;
    }

    @Override // android.hardware.Camera.PictureCallback
    public final void onPictureTaken(byte[] bArr, Camera camera) {
        ImagePickerDialog imagePickerDialog = this.dialog;
        // The callback only launches work in the dialog's scope; the byte array goes to the task
        // unchanged.
        Coroutines.launch(imagePickerDialog.scope, null, null, new SuspendTask(this.preview, imagePickerDialog, this.captureButton, bArr, null, 2), 3);
    }
}
