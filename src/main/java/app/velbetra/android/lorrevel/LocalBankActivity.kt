/*
 * Hosts the question-bank editor as a WebView page served by a loopback session, and finishes
 * itself whenever canUseBank stops allowing access. onResume builds the WebView once, delivers
 * picker results and permission outcomes that arrived while paused, and schedules page refreshes
 * that onPause cancels. Image choices flow from the WebView chooser through canOpenPicker, the
 * result launchers and pendingUri, and end in finishInternalPicker, which answers and clears
 * filePathCallback. pickerOpen is the shared flag that blocks a second picker and stops onStop
 * from finishing while a system picker is in front.
 */
package app.velbetra.android.lorrevel

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.velbetra.android.MainApplication
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.lorrevel.ui2.FileChooserClient
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.ImagePickerDialog
import app.lorrevel.ui2.LanServer
import app.lorrevel.ui2.LocalBankCallback
import app.lorrevel.ui2.LocalBankCondition
import app.lorrevel.ui2.LocalBankResultHandler
import app.lorrevel.ui2.LocalBankWebClient
import app.lorrevel.ui2.StudyBridge
import app.lorrevel.ui2.TemplateDownloadListener
import app.lorrevel.ui2.CategoryPresets
import ui.onActivityPaused
import app.lorrevel.ui2.neitherEnabled as parentAccessAllowed

class LocalBankActivity : GateActivityBase() {
    @JvmField var server: LanServer? = null
    @JvmField var webView: WebView? = null
    /**
     * Evaluated once on first access; it is passed to createSession and compared in canUseBank.
     */
    @JvmField val bankIdFlow = lazy { LocalBankCondition(this, 3).invoke() as Long? }
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by canOpenPicker and reset when a picker result arrives, so only one picker can be open
     * at a time.
     */
    @JvmField var pickerOpen = false
    @JvmField var pendingUri: Uri? = null
    @JvmField var pickerDialog: ImagePickerDialog? = null
    @JvmField var pendingSource: String? = null
    @JvmField var pendingPermission: String? = null
    /**
     * True only between onResume and onPause; refreshes, delivered picker URIs and requestClose do
     * nothing while it is false.
     */
    @Volatile @JvmField var resumed = false
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val refreshRunnable =
        Runnable {
            // Checked again here so a refresh that was already queued does nothing after onPause.
            if (resumed) {
                webView?.evaluateJavascript("window.lorrevelRefreshLocalBank?.()", null)
            }
        }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var job: Job? = null
    val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (!success) {
                pendingUri = null
                finishInternalPicker(null)
            }
        }
    val pickImageLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) finishInternalPicker(null) else pendingUri = uri
        }
    val saveDocumentLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            pickerOpen = false
            if (canUseBank()) {
                scope.launch {
                    runCatching {
                        checkNotNull(uri) { "未选择保存位置" }
                        // The asset is copied on the IO dispatcher; a null output stream raises
                        // the error whose message onFailure shows.
                        withContext(Dispatchers.IO) {
                            assets.open("LorreVel-question-template.xlsx").use { input ->
                                contentResolver.openOutputStream(uri)?.use { input.copyTo(it) }
                                    ?: error("保存目标不可写")
                            }
                        }
                    }.onSuccess { showMessage("题目模板已保存") }
                        .onFailure { showMessage(it.message ?: "题目模板保存失败") }
                }
            }
        }

    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), LocalBankResultHandler(this, 0) as ActivityResultCallback<Map<String, Boolean>>)
    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), LocalBankResultHandler(this, 1) as ActivityResultCallback<ActivityResult>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked again in onResume because access can change while the activity is in the
        // background.
        if (!canUseBank()) { finish(); return }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requestClose()
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) {
            return
        }
        if (!canUseBank()) { finish(); return }
        resumed = true
        handlePendingPermission()
        handlePendingUri()
        // The WebView is created only on the first resume; later resumes ask the existing page to
        // refresh.
        if (webView == null) {
            val root =
                createSheet(
                    "题库",
                    "点击日期可预设出题",
                    false,
                    "返回" to ::requestClose,
                    if (isChildEditor) null else ({ finishAffinity() }),
                )
            root.setPadding(0, 0, 0, 0)
            val opened =
                runCatching {
                    // Port 0 is passed here, and isLocalBankUrl later matches URLs against the
                    // socket's actual localPort.
                    val bankServer =
                        (applicationContext as MainApplication).lockProvider.value.createSession(
                            InetAddress.getByName("127.0.0.1"),
                            0,
                            { canUseBank() },
                            bankIdFlow.value,
                        )
                    server = bankServer
                    WebView(this@LocalBankActivity).apply {
                        setBackgroundColor(Color.rgb(246, 247, 251))
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // JavaScript is enabled for the bridge, but the page gets no access to
                        // files or content URIs.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // The child and parent editors keep separate bridge preferences.
                        val bridgePreferences = getSharedPreferences(
                            if (isChildEditor) "bank-view-child" else "bank-view-parent",
                            MODE_PRIVATE,
                        )
                        addJavascriptInterface(
                            StudyBridge(
                                bridgePreferences,
                                session::isStudyAnalysisEnabled,
                                LocalBankCondition(this@LocalBankActivity, 2),
                                LocalBankCallback(this@LocalBankActivity, this, 0),
                            ),
                            "LorreVelBankView",
                        )
                        webViewClient = LocalBankWebClient(this@LocalBankActivity, bankServer)
                        webChromeClient = FileChooserClient(this@LocalBankActivity, this@LocalBankActivity)
                        setDownloadListener(TemplateDownloadListener(this@LocalBankActivity, bankServer))
                        // A height of 0 with weight 1 lets the WebView fill whatever space the
                        // sheet's other children leave; -1 is MATCH_PARENT.
                        root.addView(this, LinearLayout.LayoutParams(-1, 0, 1f))
                        loadUrl(bankServer.origin + "/")
                    }
                }
            opened.fold(
                onSuccess = { webView = it },
                onFailure = {
                    releaseWebView()
                    addToneTextRow(root, "无法打开本机题库编辑器，请返回后重试。", CategoryPresets.error)
                },
            )
        } else if (resumed && canUseBank()) {
            webView?.evaluateJavascript("window.lorrevelRefreshLocalBank?.()", null)
        }
        // Every second the pending refresh is replaced and rescheduled 500 ms later, so the page
        // refreshes about once a second while resumed; the post below covers the first tick.
        job = scope.launch { while (isActive) {
            delay(1000)
            runOnUiThread { mainHandler.removeCallbacks(refreshRunnable); mainHandler.postDelayed(refreshRunnable, 500) }
        } }
        mainHandler.postDelayed(refreshRunnable, 500L)
    }

    fun requestClose() {
        if (resumed) finish()
    }

    /**
     * For the parent editor this is just the parent check. For the child editor it is true only
     * when that check fails and the start bank id is non-null and matches: 5 and 5 gives true,
     * while 5 and 6, or a passing parent check, gives false.
     */
    fun canUseBank(): Boolean {
        val allowed = parentAccessAllowed(
            (applicationContext as MainApplication).repositoryProvider.value.hasPendingState(),
            session.isEnabled(),
        )
        if (isChildEditor) {
            // The child editor only stays open for the bank it was started with.
            if (!allowed) {
                val expected = bankIdFlow.value
                val actual = session.childBankAccessRevision
                if (expected != null && expected == actual) {
                    return true
                }
            }
            return false
        }
        return allowed
    }

    fun releaseWebView() {
        webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        webView = null
        server?.close()
        server = null
    }

    fun saveTemplate() {
        if (!canOpenPicker()) return
        // canOpenPicker has already set pickerOpen, so a launch failure must clear it or no picker
        // could open again.
        runCatching { saveDocumentLauncher.launch("LorreVel-question-template.xlsx") }
            .onFailure { pickerOpen = false; showMessage("无法打开保存位置选择器") }
    }

    fun handlePendingUri() {
        val uri = pendingUri ?: return
        if (!resumed) return
        // Cleared before the access check, so a refused URI is not delivered on a later resume.
        pendingUri = null
        if (!canUseBank()) return
        scope.launch {
            finishInternalPicker(uri)
        }
    }

    fun canOpenPicker(): Boolean {
        if (resumed && !pickerOpen && canUseBank()) {
            // A pending state blocks system pickers even when canUseBank passes.
            if ((applicationContext as MainApplication).repositoryProvider.value.hasPendingState()) {
                showMessage("打开系统文件选择器前，请先在儿童桌面关闭管控")
                return false
            }
            pickerOpen = true
            return true
        }
        return false
    }

    fun finishInternalPicker(uri: Uri?) {
        pickerDialog = null
        pickerOpen = false
        val callback = filePathCallback
        // Cleared before answering, so each callback is invoked at most once.
        filePathCallback = null
        // The page receives null when no URI came back, the activity is paused or access was lost;
        // otherwise it receives a one-element array.
        callback?.onReceiveValue(uri?.takeIf { resumed && canUseBank() }?.let { arrayOf(it) })
    }

    val isChildEditor get() = intent.getBooleanExtra(EXTRA_CHILD_EDITOR, false)

    fun handlePendingPermission() {
        val source = pendingPermission ?: return
        pendingPermission = null
        // 0 is PERMISSION_GRANTED; any one granted permission is enough, so partial photo access
        // on Android 14 still opens the picker.
        if (canUseBank() && permissionsFor(source).any { ContextCompat.checkSelfPermission(this, it) == 0 }) {
            openInternalPicker(source)
        } else {
            showMessage(if (source == "camera") "请允许相机权限后拍照" else "请允许照片访问后选择图片")
            finishInternalPicker(null)
        }
    }

    fun openInternalPicker(source: String) {
        // pickerOpen must already have been set by canOpenPicker; if not, the chooser is answered
        // with null.
        if (!canUseBank() || isFinishing || !pickerOpen) { finishInternalPicker(null); return }
        val dialog = ImagePickerDialog(this, source == "camera", false, ::finishInternalPicker)
        dialog.show()
        pickerDialog = dialog
    }

    override fun onPause() {
        // Cleared first, so a refresh or delivery handled after this point treats the activity as
        // paused.
        resumed = false
        job?.cancel()
        job = null
        onActivityPaused(this)
        mainHandler.removeCallbacks(refreshRunnable)
        pickerDialog?.cancel()
        super.onPause()
    }

    override fun onStop() {
        // Leaving the screen closes the editor, except while a system picker is in front or during
        // a configuration change.
        if (!pickerOpen && !isChangingConfigurations) finish()
        super.onStop()
    }

    override fun onDestroy() {
        pickerDialog?.dismiss()
        // A chooser that is still waiting receives null before the WebView is destroyed.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        releaseWebView()
        // listFiles returns null when the directory is missing, and then nothing is deleted.
        File(cacheDir, "bank-images").listFiles()?.forEach(File::delete)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Android 14 adds the partial-selection permission, Android 13 uses READ_MEDIA_IMAGES, and
     * older versions use READ_EXTERNAL_STORAGE.
     */
    fun permissionsFor(source: String) =
        if (source == "camera") {
            arrayOf(Manifest.permission.CAMERA)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    companion object {
        @JvmStatic
        fun isLocalBankUrl(uri: Uri, server: LanServer) =
            uri.scheme == "http" && uri.host == "127.0.0.1" && uri.port == checkNotNull(server.serverSocket).localPort

        internal const val EXTRA_CHILD_EDITOR = "child-bank-editor"
    }
}
