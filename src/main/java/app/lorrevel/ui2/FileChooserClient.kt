/*
 * Handles WebView file requests for LocalBankActivity, choosing between the activity's in-app
 * picker and the system file chooser. When controlled, or for camera capture of images, images go
 * through the in-app picker after a permission check and other files are refused. Otherwise the
 * system chooser is launched. Every path returns true, and each refusal answers the callback with
 * null so the page is not left waiting.
 */
package app.lorrevel.ui2

import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.LocalBankActivity

/**
 * The activity is used only to reach the application; all picker state lives on host.
 */
class FileChooserClient(
    val activity: LocalBankActivity,
    val host: LocalBankActivity
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        val acceptsImage = params.acceptTypes.any { it.startsWith("image/") }
        val controlled = (activity.applicationContext as MainApplication).repositoryProvider.value.hasPendingState()
        // While controlled (or for camera capture of images) only the in-app picker may be used.
        if (controlled || params.isCaptureEnabled && acceptsImage) {
            // The in-app picker needs the host resumed, no picker already open and canUseBank
            // true; otherwise the request is cancelled below.
            if (host.resumed && !host.pickerOpen && host.canUseBank()) {
                if (!acceptsImage) {
                    callback.onReceiveValue(null)
                    host.showMessage("\u7ba1\u63a7\u671f\u95f4\u8bf7\u5728\u5176\u4ed6\u8bbe\u5907\u5bfc\u5165\u6587\u4ef6")
                    return true
                }
                // The open flag and callback are stored before any permission step, so the picker
                // or permission result can answer the page later.
                host.pickerOpen = true
                host.filePathCallback = callback
                val source = if (params.isCaptureEnabled) "camera" else "gallery"
                // The picker opens at once if any one permission for the source is already
                // granted.
                for (permission in host.permissionsFor(source)) {
                    if (ContextCompat.checkSelfPermission(host, permission) == PackageManager.PERMISSION_GRANTED) {
                        host.openInternalPicker(source)
                        return true
                    }
                }
                // pendingSource tells the permission result which picker to open. If the launch
                // throws, it is cleared and the picker is finished with null.
                host.pendingSource = source
                val launch = runCatching { host.permissionLauncher.launch(host.permissionsFor(source)) }
                if (launch.isFailure) {
                    host.pendingSource = null
                    host.showMessage("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6743\u9650\u786e\u8ba4")
                    host.finishInternalPicker(null)
                }
                return true
            }
            callback.onReceiveValue(null)
            return true
        }
        if (!host.canOpenPicker()) {
            callback.onReceiveValue(null)
            return true
        }
        host.filePathCallback = callback
        val launch = runCatching { host.fileChooserLauncher.launch(params.createIntent()) }
        // If the chooser cannot launch, pickerOpen and the stored callback are reset and the page
        // gets null.
        if (launch.isFailure) {
            host.pickerOpen = false
            host.filePathCallback = null
            callback.onReceiveValue(null)
            host.showMessage("\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6\u9009\u62e9\u5668")
        }
        return true
    }
}
