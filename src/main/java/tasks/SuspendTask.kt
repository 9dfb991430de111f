package tasks

import android.net.Uri
import android.widget.Button
import android.widget.TextView
import app.lorrevel.ui2.ImagePickerDialog
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kind 2: the picture just taken by the picker's camera. The JPEG bytes are saved off the main
 * thread (ui2.SuspendTask kind 4 writes them to the cache and returns their FileProvider Uri); the
 * picker then closes with that Uri. A failed save lets the child take the picture again.
 */
class SuspendTask(
    val statusView: TextView,
    val dialog: ImagePickerDialog,
    val captureButton: Button,
    val bytes: ByteArray,
    completion: Continuation<*>?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val save = app.lorrevel.ui2.SuspendTask(dialog, bytes, null, 4) as suspend CoroutineScope.() -> Any?
        val uri = withContext(Dispatchers.IO, save) as Uri?
        if (uri != null) {
            dialog.finishWithUri(uri)
            return
        }
        statusView.text = "拍照失败，请重试"
        dialog.pending = false
        captureButton.isEnabled = true
        // takePicture stops the preview; it starts again for the next try.
        runCatching { dialog.camera?.startPreview() }
    }
}
