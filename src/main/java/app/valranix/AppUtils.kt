/*
 * Collects static helpers in the companion of an abstract class, plus a few instance methods and
 * abstract hooks that subclasses fill in for typeface creation. The helpers cover several areas:
 * file and stream copying, tracing, reflection, per-package usage ranges, locating emoji metadata
 * in a font file, parsing chat-completion replies sent as "data:" lines, and permission checks.
 * The parent-login UI follows a fixed call chain: showParentLoginDialog builds a dialog around
 * createLoginForm; once the form is attached, selectMode resets it; reloadCaptcha reloads the
 * image code; and refreshFormState recomputes every control's enabled, visible and text state.
 * createLoginForm creates one set of Ref cells (mode, busy flags, tokens, jobs) and passes the
 * same cells to every listener and helper, so a change made by one is seen by all. parseCompletion
 * turns a non-streaming reply into one stream line, so parseStream's limits and completion checks
 * govern both kinds of reply.
 */
package app.valranix

import android.app.AppOpsManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.StrictMode
import android.os.Trace
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope

import app.velbetra.android.MainApplication

import app.quiz.tasks.QuizTaskLambda as CapturedCallback

import cn.zilvbaoapp.android.R

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.StringWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import monitor.PackageFilter as CapturingLambda
import monitor.TextMapper as SharedLambda

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.lorrevel.ui2.AgreementCheckedListener
import app.lorrevel.ui2.AgreementLinkSpan as AgreementSpan
import app.lorrevel.ui2.AgreementVersion
import app.lorrevel.ui2.AiProviderConfig
import app.lorrevel.ui2.LorreVel
import quiz.AiSettingsStore
import app.lorrevel.ui2.AuthMode
import app.lorrevel.ui2.GateActivityBase as BaseActivity
import app.lorrevel.ui2.AccountLoadErrorHandler as BusyActionTask
import app.lorrevel.ui2.ControllerDetachListener as CancelJobsOnDetachListener
import app.lorrevel.ui2.CaptchaRefreshClickListener
import quiz.ChunkCallback
import app.lorrevel.ui2.DataLoader as EmptyAction
import app.lorrevel.ui2.ReviewAttachListener as InitFormOnAttachListener
import app.lorrevel.ui2.AnswerGrade as JudgeResult
import app.lorrevel.ui2.CaptchaRefresher as LoadCaptchaTask
import app.lorrevel.ui2.ManagementAction as LoginPurpose
import app.lorrevel.ui2.showToast
import app.lorrevel.ui2.GateFormClickListener as ModeTabClickListener
import quiz.ModelReply
import app.lorrevel.ui2.AnswerStateException as OfflineJudgeException
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.ParentAccountManager as ParentAccountService
import app.lorrevel.ui2.NameWatcher as PhoneTextWatcher
import app.lorrevel.ui2.QuizQuestion as Question
import app.lorrevel.ui2.ClearOnTextChange as ResetOnChangeWatcher
import quiz.Scene
import app.lorrevel.ui2.RegisterClickListener as SendCodeClickListener
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.LoginSubmitListener as SubmitClickListener
import quiz.TermLambdas
import quiz.ToolCall
import quiz.ToolCallBuilder
import app.lorrevel.ui2.FieldWatcher as VisibilityTextWatcher

import seq.KeyedSequence

import app.usage.ClassOpenTracker as PackageSession
import app.usage.EventRangeTask as SessionRangeCallback
import app.usage.AppEvent
import app.usage.EventType

abstract class AppUtils {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(variant: Int) {
    }

    abstract fun onResult(b: ValraNixManager?)
    companion object {

        // Cached reflective handle for Trace.isTagEnabled, used only below API 29. It stays null
        // until the first such call, and it is set in the same step as traceTagApp, so a non-null
        // value means traceTagApp is already loaded.
        @JvmField
        var isTagEnabledMethod: Method? = null

        // Tag value read reflectively from Trace.TRACE_TAG_APP and passed to isTagEnabledMethod.
        // It stays 0 until isTraceTagEnabled has done its lookup below API 29.
        @JvmField
        var traceTagApp: Long = 0

        // Returns how many leading characters of path form its root. For example, "/a/b" gives 1,
        // "//server/share/x" gives 15, "C:/dir" gives 3 and "C:" gives 2, while a relative path
        // such as "dir/x" gives 0. The value is a prefix length, not an index of a separator.
        @JvmStatic
        fun rootPathLength(path: String): Int {
            val sep = File.separatorChar
            val slash = path.indexOf(sep, 0)
            return when {
                slash == 0 -> {
                    // A doubled leading separator is read as a network path: the root ends just
                    // after the separator that follows the share name. "//server/share" has no
                    // such separator, so the whole length (14) is returned, while "//server" alone
                    // falls back to 1.
                    if (path.length > 1 && path[1] == sep) {
                        val next = path.indexOf(sep, 2)
                        if (next >= 0) path.indexOf(sep, next + 1).let { if (it >= 0) it + 1 else path.length } else 1
                    } else 1
                }
                // A separator directly after a colon is a drive prefix, so the root includes that
                // separator, giving slash + 1.
                slash > 0 && path[slash - 1] == ':' -> slash + 1
                // A colon with no separator at all makes the whole string the root.
                slash == -1 && path.contains(':') -> path.length
                else -> 0
            }
        }

        // Tries the names prefix0 to prefix99 in the cache directory and returns the first one
        // that createNewFile actually creates. createNewFile fails on a name that already exists,
        // so the file returned is new. Process and thread ids keep concurrent callers apart.
        // Returns null when there is no cache directory or when all 100 attempts exist or fail,
        // since an IOException only moves on to the next index.
        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            val cacheDir = context.cacheDir ?: return null
            val prefix = ".font${Process.myPid()}-${Process.myTid()}-"
            repeat(100) { index ->
                val file = File(cacheDir, "$prefix$index")
                try {
                    if (file.createNewFile()) return file
                } catch (e: IOException) {
                }
            }
            return null
        }

        // Opens the raw resource and copies it into file, closing the stream in finally even when
        // the copy throws. A missing resource makes openRawResource throw before any copy happens,
        // and that exception is not caught here.
        @JvmStatic
        fun copyRawResource(file: File, resources: Resources, resourceId: Int): Boolean {
            var stream: InputStream? = null
            try {
                stream = resources.openRawResource(resourceId)
                return copyStreamToFile(file, stream)
            } finally {
                closeQuietly(stream)
            }
        }

        // Overwrites outputFile (append is false) by copying inputStream in 1024-byte chunks until
        // read returns -1. Returns true on success, or false after logging any IOException. The
        // input stream is left open for the caller. Only the output stream is closed here.
        @JvmStatic
        fun copyStreamToFile(outputFile: File, inputStream: InputStream): Boolean {
            // Disk writes are allowed for this thread just for the copy. The previous policy is
            // put back in finally, so the caller's StrictMode policy is the same afterwards
            // whether the copy succeeds or fails.
            val previousPolicy = StrictMode.allowThreadDiskWrites()
            var outputStream: FileOutputStream? = null
            try {
                outputStream = FileOutputStream(outputFile, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val readCount = inputStream.read(buffer)
                    if (readCount == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, readCount)
                }
                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: ${e.message}")
                return false
            } finally {
                closeQuietly(outputStream)
                StrictMode.setThreadPolicy(previousPolicy)
            }
        }

        // Tells whether app-level tracing is on. On API 29 and above it uses the public
        // Trace.isEnabled. Below that it calls the hidden isTagEnabled through reflection, looking
        // it up once and caching it in the two companion fields.
        @JvmStatic
        fun isTraceTagEnabled(): Boolean {
            if (Build.VERSION.SDK_INT >= 29) {
                return Trace.isEnabled()
            }
            try {
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // An exception thrown inside isTagEnabled itself is rethrown unwrapped when it is
                // a RuntimeException, and wrapped otherwise. Only lookup or access failures reach
                // the log and give false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                return false
            }
        }

        // Creates modelClass through its public no-argument constructor. A missing constructor and
        // a non-public one both raise a RuntimeException, the first with the lookup failure as its
        // cause. InstantiationException and IllegalAccessException are wrapped the same way. An
        // exception thrown by the constructor, and a ClassCastException when the class is not a
        // ViewModel, pass through unchanged.
        @JvmStatic
        fun createViewModel(modelClass: Class<*>): ViewModel {
            val declaredConstructor: Constructor<*>
            try {
                declaredConstructor = modelClass.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
            if (!Modifier.isPublic(declaredConstructor.modifiers)) {
                throw RuntimeException("Cannot create an instance of $modelClass")
            }
            try {
                val instance = declaredConstructor.newInstance()
                return instance as ViewModel
            } catch (e: InstantiationException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
        }

        // Splits usage events into per-package foreground ranges and reports them through onRange.
        @JvmStatic
        fun aggregateUsageSessions(
            events: ArrayList<AppEvent>,
            rangeStart: Long,
            rangeEnd: Long,
            onRange: (String, Long, Long) -> Unit
        ) {
            // Keyed by package name. The insertion order of LinkedHashMap makes the final flush
            // and closeOtherSessions visit packages in the order they were first seen.
            val sessions = LinkedHashMap<String, PackageSession>()
            // Holds the time of the first closeOtherSessions call, and is null until then. It caps
            // the back-filled range for a package whose first event is an ordinal 1 or 2 event.
            val firstEventTime = Ref.ObjectRef<Long?>()
            for (event in events) {
                val type = event.type
                val className = event.className
                val packageName = event.packageName
                val timeStamp = event.timestamp
                // Branches on the ordinal of the event type, so this depends on the declaration
                // order of EventType. Ordinal 0 opens a class, 1 and 2 are handled together, 3
                // closes every package, and any other ordinal throws.
                when (type.ordinal) {
                    0 -> {
                        // Before a class of this package opens, every other package with open
                        // classes is reported as ending at this timestamp, so at most one package
                        // has pending classes at a time.
                        closeOtherSessions(sessions, firstEventTime, timeStamp, packageName)
                        val session = sessions.getOrPut(packageName) {
                            PackageSession(SessionRangeCallback(onRange, event, 0))
                        }
                        val activeClasses = session.pendingClasses
                        // The start time is taken only when the package goes from no pending
                        // classes to one. A second class opening in the same package keeps the
                        // earlier start.
                        if (activeClasses.isEmpty()) {
                            session.timestamp = timeStamp
                        }
                        activeClasses.add(className)
                    }
                    1, 2 -> {
                        val session = sessions[packageName]
                        val paused = EventType.APP_PAUSED
                        // First sight of this package is an ordinal 1 or 2 event, so it is assumed
                        // to have been in front since rangeStart. With rangeStart 1000 and this
                        // event at 5000, the report is (pkg, 1000, 5000) when firstEventTime is
                        // still null. If an earlier start event set firstEventTime to 3000, the
                        // report is (pkg, 1000, 3000).
                        if (session == null) {
                            val firstTime = firstEventTime.element
                            val end = Math.min(timeStamp, firstTime ?: timeStamp)
                            onRange(packageName, rangeStart, end)
                            val newSession = PackageSession(SessionRangeCallback(onRange, event, 1))
                            // For APP_PAUSED the fresh session immediately gets onClassResumed for
                            // this class. The other ordinal only creates the empty session.
                            if (type == paused) {
                                newSession.onClassResumed(className, timeStamp)
                            }
                            sessions[packageName] = newSession
                        } else if (type == paused) {
                            session.onClassResumed(className, timeStamp)
                        } else {
                            // The other 1/2 type first uses up a positive count in openCounts for
                            // the class. Only when the count is already 0 does it remove the class
                            // from pendingClasses. The range is reported only when that removal
                            // leaves no pending class, running from the stored start to this
                            // event's time.
                            val pausedCounts = session.openCounts
                            var count = pausedCounts[className] as Int? ?: 0
                            if (count > 0) {
                                count--
                                pausedCounts[className] = count
                            } else {
                                val activeClasses = session.pendingClasses
                                if (activeClasses.remove(className) && activeClasses.isEmpty()) {
                                    session.callback(session.timestamp, timeStamp)
                                }
                            }
                        }
                    }
                    // Ordinal 3 closes every package. Passing null as keepPackage matches no key,
                    // because all keys are non-null package names.
                    3 -> closeOtherSessions(sessions, firstEventTime, timeStamp, null)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // At the end, every package that still has pending classes is reported as running up
            // to rangeEnd. Afterwards every package, including ones with nothing pending, also
            // gets a zero-length (rangeEnd, rangeEnd) call.
            for ((packageName, session) in sessions) {
                val activeClasses = session.pendingClasses
                if (activeClasses.isNotEmpty()) {
                    session.callback(session.timestamp, rangeEnd)
                }
                activeClasses.clear()
                onRange(packageName, rangeEnd, rangeEnd)
            }
        }

        // Reports and clears every session except keepPackage's, ending each non-empty one at
        // time. Sessions are left in the map, so a later start event for the same package reuses
        // them.
        @JvmStatic
        fun closeOtherSessions(
            sessions: LinkedHashMap<String, PackageSession>,
            firstEventTime: Ref.ObjectRef<Long?>,
            time: Long,
            keepPackage: String?
        ) {
            for ((packageName, session) in sessions) {
                if (packageName != keepPackage) {
                    val activeClasses = session.pendingClasses
                    if (activeClasses.isNotEmpty()) {
                        session.callback(session.timestamp, time)
                    }
                    activeClasses.clear()
                }
            }
            // Only the first call records its time. Later calls never move firstEventTime.
            if (firstEventTime.element == null) {
                firstEventTime.element = time
            }
        }

        // Reads android.text.EmojiConsistency.getEmojiConsistencySet through reflection. It
        // returns an empty set when the class or method is missing, when the call returns null,
        // when any element is not an IntArray, or on any Throwable, so callers never see a
        // partially valid set.
        @JvmStatic
        fun getEmojiConsistencySet(): Set<*> {
            try {
                val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                val set = result as Set<*>
                for (item in set) {
                    if (item !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                return Collections.EMPTY_SET
            }
        }

        @JvmStatic
        fun javaClassOf(declaration: kotlin.jvm.internal.ClassBasedDeclarationContainer): Class<*> {
            return declaration.jClass
        }

        // Maps a primitive Java class to its boxed wrapper by primitive name: for example, the int
        // class becomes Integer and void becomes Void. Classes that are not primitive are returned
        // as they are.
        @JvmStatic
        fun javaObjectType(type: kotlin.reflect.KClass<*>): Class<*> {
            val javaClass = (type as kotlin.jvm.internal.ClassBasedDeclarationContainer).jClass
            if (javaClass.isPrimitive) {
                when (javaClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                }
            }
            return javaClass
        }

        // Last element reached when stepping from start towards end.
        @JvmStatic
        fun progressionLastElement(start: Int, end: Int, step: Int): Int {
            // For a positive step the last element is end minus ((end mod step − start mod step)
            // mod step). With start 0, end 10 and step 3, that is 10 − (1 − 0) = 9, matching 0, 3,
            // 6, 9. With start 1 and end 10 it is 10 itself.
            if (step > 0) {
                if (start < end) {
                    val endRem = end % step
                    // The remainder from % keeps the sign of the dividend (−7 % 3 is −1), so each
                    // remainder is shifted into 0 until step before use.
                    val endMod = if (endRem < 0) endRem + step else endRem
                    val startRem = start % step
                    val diff = (endMod - (if (startRem < 0) startRem + step else startRem)) % step
                    return end - (if (diff < 0) diff + step else diff)
                }
            } else {
                // This branch is reached only when step is 0 or below, so this check rejects
                // exactly a zero step.
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                // A negative step mirrors the formula: end plus ((start mod |step| − end mod
                // |step|) mod |step|). With start 10, end 0 and step −3, that is 0 + (1 − 0) = 1,
                // matching 10, 7, 4, 1.
                if (start > end) {
                    val positiveStep = -step
                    val startRem = start % positiveStep
                    val startMod = if (startRem < 0) startRem + positiveStep else startRem
                    val endRem = end % positiveStep
                    val diff = (startMod - (if (endRem < 0) endRem + positiveStep else endRem)) % positiveStep
                    return (if (diff < 0) diff + positiveStep else diff) + end
                }
            }
            // An empty progression, or one whose start equals end, returns end unchanged.
            return end
        }

        @JvmStatic
        fun aiProviderPresets(): List<*> {
            return AiProviderConfig.PROVIDERS
        }

        // Throws IllegalArgumentException when key is absent or holds something that getBundle
        // does not return as a Bundle.
        @JvmStatic
        fun requireBundle(bundle: Bundle, key: String): Bundle {
            return bundle.getBundle(key)
                ?: throw IllegalArgumentException(
                    "No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."
                )
        }

        // Cuts text to at most maxCodePoints code points without splitting a surrogate pair. The
        // length check comes first because code points never outnumber chars, which makes counting
        // unnecessary for short strings. For example, "a😀b" is 4 chars but 3 code points; with a
        // limit of 2 the cut lands at offset 3 and yields "a😀".
        @JvmStatic
        fun truncateCodePoints(maxCodePoints: Int, text: String): String {
            if (text.length > maxCodePoints && text.codePointCount(0, text.length) > maxCodePoints) {
                return text.substring(0, text.offsetByCodePoints(0, maxCodePoints))
            }
            return text
        }

        @JvmStatic
        fun lineSequenceOf(reader: BufferedReader): Sequence<String> {
            return reader.lineSequence()
        }

        // Maps the whole content at uri read-only. The descriptor and stream are closed by use
        // when the block ends, while the returned MappedByteBuffer keeps its mapping. Returns null
        // when the resolver gives no descriptor or any IOException occurs, including
        // FileNotFoundException.
        @JvmStatic
        fun mapUri(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver = context.contentResolver
            try {
                contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
                    if (descriptor == null) {
                        return null
                    }
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        val size = channel.size()
                        return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                return null
            }
        }

        // Grades without the network. It returns a correct JudgeResult only when AI is not
        // required, the answer is not blank, and the question accepts it. Every other case, a
        // wrong answer included, throws OfflineJudgeException with the same message.
        @JvmStatic
        fun judgeOffline(question: Question, answer: String, requiresAi: Boolean): JudgeResult {
            if (requiresAi || answer.isBlank() || !question.isCorrect(answer)) {
                throw OfflineJudgeException("\u624b\u673a\u65e0\u7f51\u7edc\uff0cAI \u6682\u65e0\u6cd5\u5224\u9898\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5\u3002")
            }
            return JudgeResult(true, "", 2)
        }

        /** Not [cancelable]: the compact form of the first-run guide, which has no 取消. */
        @JvmStatic @JvmOverloads
        fun showParentLoginDialog(activity: BaseActivity, purpose: LoginPurpose, onSuccess: Function1<*, *>, cancelable: Boolean = true) {
            val applicationContext = activity.applicationContext
            // When the account service is not configured, only a toast is shown and no dialog is
            // created. selectMode later shows the same text inside the form when the service
            // becomes unusable there.
            if (!((applicationContext as MainApplication).receiverProvider.value as ParentAccountService).isServiceConfigured()) {
                showToast(
                    activity,
                    "\u5f53\u524d\u7248\u672c\u6682\u65f6\u65e0\u6cd5\u767b\u5f55\u5bb6\u957f\u8d26\u53f7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                    false
                )
                return
            }
            val dialog = Dialog(activity)
            // A window feature has to be requested before setContentView. Requesting it after the
            // content is set throws.
            dialog.requestWindowFeature(1)
            dialog.setCancelable(cancelable)
            // The success callback captures the dialog together with onSuccess, so a finished
            // login can reach both.
            val onLoggedIn = CapturedCallback(1, dialog, onSuccess)
            // Passing null for onCancel when the dialog is not cancelable is what switches
            // createLoginForm into its compact layout and leaves out the cancel button.
            val form = createLoginForm(activity, purpose, if (cancelable) dialog::dismiss else null, SharedLambda(5) as (Boolean) -> Unit, onLoggedIn)
            // The form goes inside a ScrollView so its tall column can scroll inside the window
            // instead of being clipped.
            val scrollView = ScrollView(activity)
            scrollView.addView(form)
            dialog.setContentView(scrollView)
            // The window can be null, so the window settings are applied only when it exists. The
            // transparent background lets the form's own drawable, rounded on the top corners
            // only, show through.
            val window = dialog.window
            if (window != null) {
                window.addFlags(8192)
                window.setBackgroundDrawable(ColorDrawable(0))
                window.setLayout(-1, -2)
                window.setGravity(80)
                window.setSoftInputMode(16)
                window.setWindowAnimations(android.R.style.Animation_InputMethod)
            }
            dialog.show()
            // Runs after show. The form root was made focusable in touch mode in createLoginForm,
            // so it can take the focus itself.
            form.requestFocus()
        }

        // Locates the emoji metadata inside the font's 'meta' table.
        @JvmStatic
        fun readEmojiMetadata(buffer: MappedByteBuffer): androidx.emoji2.text.flatbuffer.MetadataList {
            // Works on a duplicate so the caller's buffer keeps its position and byte order. Font
            // headers are read big-endian from just past the 4-byte version field.
            val duplicate = buffer.duplicate()
            duplicate.order(ByteOrder.BIG_ENDIAN)
            duplicate.position(duplicate.position() + 4)
            val tableCount = duplicate.short.toInt() and 0xffff
            // More than 100 tables is treated as a malformed font rather than scanned.
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            // Skips the three 16-bit search fields that follow the table count, so reading starts
            // at the first table record.
            duplicate.position(duplicate.position() + 6)
            var metaOffset = -1L
            // Each table record is 16 bytes: a tag, a skipped checksum, a 32-bit offset read as
            // unsigned, and a skipped length. The scan stops at the first matching tag.
            for (index in 0 until tableCount) {
                val tag = duplicate.int
                duplicate.position(duplicate.position() + 4)
                val offset = duplicate.int.toLong() and 0xffffffffL
                duplicate.position(duplicate.position() + 4)
                // 'meta'
                if (1835365473 == tag) {
                    metaOffset = offset
                    break
                }
            }
            if (metaOffset != -1L) {
                // Moves to the absolute metaOffset, expressed as a relative step from the current
                // position.
                duplicate.position(duplicate.position() + (metaOffset - duplicate.position()).toInt())
                // Skips the three 32-bit header fields in front of the data-map count.
                duplicate.position(duplicate.position() + 12)
                val mapCount = duplicate.int.toLong() and 0xffffffffL
                var index = 0
                // Each data map has a tag, an offset relative to the start of the meta table, and
                // a length that is read and discarded. Only a map tagged as emoji data is used.
                while (index < mapCount) {
                    val tag = duplicate.int
                    val dataOffset = duplicate.int.toLong() and 0xffffffffL
                    duplicate.int
                    // 'Emji' or 'emji'
                    if (1164798569 != tag && 1701669481 != tag) {
                        index++
                        continue
                    }
                    duplicate.position((dataOffset + metaOffset).toInt())
                    val table = androidx.emoji2.text.flatbuffer.MetadataList()
                    // Emoji data is a FlatBuffer, which is little-endian. The first int is the
                    // offset from this position to the root table, so tablePosition is an absolute
                    // position in the duplicate.
                    duplicate.order(ByteOrder.LITTLE_ENDIAN)
                    val rootOffset = duplicate.getInt(duplicate.position())
                    val tablePosition = duplicate.position() + rootOffset
                    // __init keeps the buffer and the table position, and reads vtableStart and the
                    // vtable size from them.
                    table.__init(tablePosition, duplicate)
                    return table
                }
            }
            // Reached when there is no meta table, or no emoji map inside it.
            throw IOException("Cannot read metadata.")
        }

        // Gathers assistant text from "data:" lines and ignores every other line. Each parsed JSON
        // object goes to onEvent before its choices are examined, and each non-empty content piece
        // is appended and also passed to onChunk. A JSONException from a malformed payload
        // propagates. For example, a content line "Hi" followed by "data: [DONE]" returns "Hi".
        @JvmStatic
        @Throws(JSONException::class)
        fun collectStreamText(lines: Sequence<String>, onEvent: CapturedCallback, onChunk: ChunkCallback): String {
            val builder = StringBuilder()
            var finished = false
            for (line in lines) {
                if (!line.startsWith("data:")) {
                    continue
                }
                val payload = line.removePrefix("data:").trim()
                // [DONE] both counts as a normal end and stops reading immediately.
                if (payload == "[DONE]") {
                    finished = true
                    break
                }
                val json = JSONObject(payload)
                onEvent.invoke(json)
                val choices = json.optJSONArray("choices")
                val choice = choices?.optJSONObject(0)
                val delta = choice?.optJSONObject("delta")
                if (choice != null) {
                    // A finish_reason other than "stop" fails at once. A "stop" marks the reply as
                    // finished but keeps reading, so content in that same chunk or in later lines
                    // is still collected.
                    if (!choice.isNull("finish_reason")) {
                        if (choice.optString("finish_reason") != "stop") {
                            throw IllegalArgumentException("\u6a21\u578b\u56de\u590d\u672a\u6b63\u5e38\u7ed3\u675f")
                        }
                        finished = true
                    }
                    val content = delta?.opt("content") as? String
                    if (content == null || content.length <= 0) {
                        continue
                    }
                    builder.append(content)
                    onChunk.invoke(content)
                }
            }
            // The reply must have ended properly and produced some non-blank text. A stream that
            // runs out without [DONE] or a "stop" reason throws, as does one whose text is all
            // whitespace.
            if (!(finished && !builder.isBlank())) {
                throw IllegalArgumentException("\u6a21\u578b\u56de\u590d\u672a\u5b8c\u6210")
            }
            return builder.toString()
        }

        // Builds the whole login, register or recovery form as a LinearLayout and wires every
        // listener. The mutable state lives in Ref cells created below, and the same cells go to
        // each listener and helper so all of them read and write one shared state. The form must
        // be attached before selectMode runs, and the end of this method arranges for that.
        @JvmStatic
        fun createLoginForm(
            context: BaseActivity,
            purpose: LoginPurpose,
            onCancel: (() -> Unit)?,
            onModeChange: (Boolean) -> Unit,
            onSuccess: Function1<*, *>
        ): LinearLayout {
            val typeface = context.mediumTypeface
            val applicationContext = context.applicationContext
            val accountService = (applicationContext as MainApplication).receiverProvider.value as ParentAccountService
            // Compact layout is chosen solely by the absence of a cancel action: no header icon,
            // no cancel button, and different paddings and submit styling.
            val compact = onCancel == null
            // The extra management-password field exists only in the compact form, and only while
            // the gate store has no PIN yet.
            val askManagementPassword = compact && !LorreVel.helper.getGateStore(context).hasPin()
            val recoverManagement = purpose == LoginPurpose.RECOVER_MANAGEMENT
            // Either recovery purpose limits the form to the single RECOVER mode, which also hides
            // the tab bar and the agreement row further down.
            val modes = if (!recoverManagement && purpose != LoginPurpose.RECOVER) AuthMode.all else listOf(AuthMode.RECOVER)
            val root = LinearLayout(context)
            root.orientation = 1
            val horizontalPadding = context.dp(if (compact) 22 else 24)
            root.setPadding(
                horizontalPadding,
                context.dp(if (compact) 20 else 14),
                horizontalPadding,
                context.dp(if (compact) 16 else 22)
            )
            val background = GradientDrawable()
            background.setColor(-1)
            // The eight radii are x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so only the top two corners are rounded, by 28dp.
            background.cornerRadii = floatArrayOf(
                context.dpFloat(28.0f), context.dpFloat(28.0f), context.dpFloat(28.0f), context.dpFloat(28.0f),
                0.0f, 0.0f, 0.0f, 0.0f
            )
            root.background = background
            root.isFocusableInTouchMode = true
            val header: LinearLayout
            // In compact mode the header is the root itself, so the subtitle below is added
            // straight into root after this line of body text.
            if (compact) {
                context.addBodyText(root, "\u8bf7\u767b\u5f55\u60a8\u7684\u661f\u6865\u8d26\u53f7", 13, ColorPalette.textSecondary)
                    .setPadding(context.dp(2), 0, 0, context.dp(4))
                header = root
            } else {
                val handle = View(context)
                handle.background = context.roundedBackground(ColorPalette.handle, 3)
                val handleParams = LinearLayout.LayoutParams(context.dp(40), context.dp(5))
                handleParams.gravity = 1
                handleParams.bottomMargin = context.dp(18)
                root.addView(handle, handleParams)
                val titleRow = LinearLayout(context)
                titleRow.gravity = 16
                root.addView(titleRow)
                val icon = ImageView(context)
                icon.setImageDrawable(
                    context.tintedDrawable(if (recoverManagement) R.drawable.qg_ic_key else R.drawable.qg_ic_phone_card, -1)
                )
                icon.setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
                icon.background = context.diagonalGradient(Color.rgb(99, 102, 241), Color.rgb(139, 92, 246), 16)
                icon.importantForAccessibility = 2
                val iconParams = LinearLayout.LayoutParams(context.dp(48), context.dp(48))
                iconParams.rightMargin = context.dp(14)
                titleRow.addView(icon, iconParams)
                header = LinearLayout(context)
                header.orientation = 1
                titleRow.addView(header, LinearLayout.LayoutParams(0, -2, 1.0f))
                val title = context.addTitle(
                    header,
                    if (recoverManagement) "\u627e\u56de\u7ba1\u7406\u5bc6\u7801" else "\u5bb6\u957f\u8d26\u53f7",
                    20
                )
                title.typeface = Typeface.DEFAULT_BOLD
                title.setPadding(0, 0, 0, context.dp(2))
            }
            // The subtitle text starts empty and is filled by refreshFormState. In compact mode it
            // starts hidden, and refreshFormState shows it only for REGISTER.
            val subtitle = context.addBodyText(header, "", 13, ColorPalette.textSecondary)
            subtitle.setPadding(0, 0, 0, if (compact) context.dp(2) else 0)
            if (compact) {
                subtitle.visibility = 8
            }
            val tabBar = LinearLayout(context)
            tabBar.orientation = 0
            // The tab bar is shown only when there is more than one mode to pick.
            tabBar.visibility = if (modes.size > 1) 0 else 8
            tabBar.setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(4))
            tabBar.background = context.roundedBackground(ColorPalette.surfaceMuted, 14)
            // Compact forms put the tab bar at index 1, between the first body text and the
            // subtitle. Other forms append it after the title row.
            val tabBarIndex = if (compact) 1 else root.childCount
            val tabBarParams = LinearLayout.LayoutParams(-1, -2)
            tabBarParams.topMargin = context.dp(if (compact) 4 else 18)
            tabBarParams.bottomMargin = context.dp(if (compact) 2 else 8)
            root.addView(tabBar, tabBarIndex, tabBarParams)
            // The LinkedHashMap keeps the tabs in the order of modes. A selected tab gets a
            // rounded white background, and an unselected one has a transparent background.
            val tabs = modes.associateWithTo(LinkedHashMap<AuthMode, TextView>()) { mode ->
                val tab = TextView(context)
                tab.text = mode.label
                tab.textSize = 15.0f
                tab.typeface = typeface
                tab.gravity = 17
                tab.minHeight = context.dp(40)
                tab.isClickable = true
                tab.isFocusable = true
                val tabBackground = StateListDrawable()
                tabBackground.addState(intArrayOf(android.R.attr.state_selected), context.roundedBackground(-1, 11))
                tabBackground.addState(IntArray(0), ColorDrawable(0))
                tab.background = tabBackground
                tabBar.addView(tab, LinearLayout.LayoutParams(0, -2, 1.0f))
                tab
            }
            root.addView(View(context), LinearLayout.LayoutParams(1, context.dp(6)))
            // The 11-character limit matches the 11 digits that phonePattern accepts.
            val phoneInput = addFormInput(context, root, "\u624b\u673a\u53f7", 3, 11, R.drawable.qg_ic_phone)
            val codeRow = LinearLayout(context)
            codeRow.orientation = 0
            codeRow.gravity = 16
            root.addView(codeRow, LinearLayout.LayoutParams(-1, -2))
            val codeInput = context.addTextInput(codeRow, "\u77ed\u4fe1\u9a8c\u8bc1\u7801", inputType = 2)
            setInputIcon(context, codeInput, R.drawable.qg_ic_message)
            codeInput.setSingleLine(true)
            // The SMS code is limited to 6 characters.
            codeInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
            val codeParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            codeParams.topMargin = context.dp(4)
            codeParams.bottomMargin = context.dp(6)
            codeInput.layoutParams = codeParams
            val sendCodeButton = TextView(context)
            sendCodeButton.text = "\u53d1\u9001\u9a8c\u8bc1\u7801"
            sendCodeButton.textSize = 15.0f
            sendCodeButton.typeface = typeface
            sendCodeButton.gravity = 17
            sendCodeButton.isClickable = true
            sendCodeButton.isFocusable = true
            sendCodeButton.setPadding(context.dp(14), 0, context.dp(14), 0)
            // The colour state list gives the send button a separate text colour while it is
            // disabled, which refreshFormState triggers during countdowns, busy periods and before
            // a captcha id exists.
            sendCodeButton.setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), IntArray(0)),
                    intArrayOf(ColorPalette.textDisabled, ColorPalette.accent)
                )
            )
            val sendCodeBackground = StateListDrawable()
            val surfaceMuted = ColorPalette.surfaceMuted
            sendCodeBackground.addState(intArrayOf(-android.R.attr.state_enabled), context.roundedBackground(surfaceMuted, 14))
            sendCodeBackground.addState(IntArray(0), BaseActivity.rippleOver(context, context.roundedBackground(ColorPalette.accentSoft, 14), 14))
            sendCodeButton.background = sendCodeBackground
            val sendCodeParams = LinearLayout.LayoutParams(-2, context.dp(54))
            sendCodeParams.leftMargin = context.dp(10)
            sendCodeParams.topMargin = context.dp(4)
            sendCodeParams.bottomMargin = context.dp(6)
            codeRow.addView(sendCodeButton, sendCodeParams)
            val captchaPanel = LinearLayout(context)
            captchaPanel.orientation = 1
            captchaPanel.setPadding(context.dp(12), context.dp(4), context.dp(12), context.dp(8))
            captchaPanel.background = context.roundedBackground(surfaceMuted, 14)
            captchaPanel.visibility = 8
            // The captcha panel is inserted at codeRow's current index, which places it directly
            // above the code row.
            val captchaPanelIndex = root.indexOfChild(codeRow)
            val captchaPanelParams = LinearLayout.LayoutParams(-1, -2)
            captchaPanelParams.topMargin = context.dp(4)
            captchaPanelParams.bottomMargin = context.dp(6)
            root.addView(captchaPanel, captchaPanelIndex, captchaPanelParams)
            context.addBodyText(captchaPanel, "\u8bf7\u8f93\u5165\u56fe\u7247\u4e2d\u7684\u5b57\u7b26", 13, ColorPalette.textPrimary)
            val captchaRow = LinearLayout(context)
            captchaRow.gravity = 16
            captchaPanel.addView(captchaRow, LinearLayout.LayoutParams(-1, -2))
            val captchaImage = ImageView(context)
            captchaImage.scaleType = ImageView.ScaleType.FIT_CENTER
            captchaImage.contentDescription = "\u56fe\u5f62\u9a8c\u8bc1\u7801"
            captchaImage.background = context.roundedBackground(-1, 8)
            captchaRow.addView(captchaImage, LinearLayout.LayoutParams(0, context.dp(52), 1.0f))
            val refreshButton = context.addButton(captchaRow, "\u6362\u4e00\u5f20", onClick = EmptyAction(0) as () -> Unit)
            val refreshParams: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(-2, -2)
            refreshParams.marginStart = context.dp(8)
            refreshButton.layoutParams = refreshParams
            val captchaInputRow = LinearLayout(context)
            captchaInputRow.gravity = 16
            captchaPanel.addView(captchaInputRow, LinearLayout.LayoutParams(-1, -2))
            // The image code input is limited to 8 characters.
            val captchaInput = addFormInput(
                context, captchaInputRow, "\u56fe\u5f62\u9a8c\u8bc1\u7801", 524289, 8, R.drawable.qg_ic_image
            )
            val captchaInputParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            captchaInputParams.topMargin = context.dp(4)
            captchaInputParams.bottomMargin = context.dp(4)
            captchaInput.layoutParams = captchaInputParams
            val secondaryColor = ColorPalette.textSecondary
            val captchaStatus = context.addBodyText(captchaPanel, "", 12, secondaryColor)
            captchaStatus.accessibilityLiveRegion = 1
            // addFormInput also adds a password transformation for this input type, so the text is
            // masked.
            val passwordInput = addFormInput(
                context, root, "\u767b\u5f55\u5bc6\u7801", 129, 64,
                if (recoverManagement) R.drawable.qg_ic_shield else R.drawable.qg_ic_lock
            )
            val managementPasswordInput: EditText?
            if (askManagementPassword) {
                managementPasswordInput = addFormInput(
                    context, root,
                    "\u5bb6\u957f\u7ba1\u7406\u5bc6\u7801\uff1a\u7528\u4e8e\u5b69\u5b50\u7ba1\u63a7\u3001\u540e\u53f0\u8bbe\u7f6e",
                    129, 64, R.drawable.qg_ic_shield
                )
                // The same hint text is set again as a span scaled to 0.8 of the normal size, so
                // the long hint fits in the field.
                val hint = SpannableString("\u5bb6\u957f\u7ba1\u7406\u5bc6\u7801\uff1a\u7528\u4e8e\u5b69\u5b50\u7ba1\u63a7\u3001\u540e\u53f0\u8bbe\u7f6e")
                hint.setSpan(RelativeSizeSpan(0.8f), 0, hint.length, 33)
                managementPasswordInput.hint = hint
            } else {
                managementPasswordInput = null
            }
            val confirmPasswordInput = addFormInput(
                context, root, "\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801", 129, 64, R.drawable.qg_ic_lock
            )
            val agreementBox: CheckBox?
            if (!recoverManagement && purpose != LoginPurpose.RECOVER) {
                val agreementRow = LinearLayout(context)
                agreementRow.gravity = 16
                root.addView(agreementRow, LinearLayout.LayoutParams(-1, -2))
                agreementBox = CheckBox(context)
                context.styleCheckBox(agreementBox)
                agreementBox.contentDescription = "\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f\u4e09\u4efd\u534f\u8bae"
                agreementBox.minWidth = context.dp(44)
                agreementBox.minHeight = context.dp(44)
                agreementBox.gravity = 16
                agreementRow.addView(agreementBox, LinearLayout.LayoutParams(context.dp(44), -2))
                val agreementText = context.addBodyText(agreementRow, "", 12, secondaryColor)
                agreementText.layoutParams = LinearLayout.LayoutParams(0, -2, 1.0f)
                val builder = SpannableStringBuilder("\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f")
                (AgreementVersion.agreements as List<Pair<String, String>>).forEachIndexed { index, (title, url) ->
                    if (index == 2) {
                        builder.append("\u548c")
                    }
                    val start = builder.length
                    builder.append("\u300a").append(title).append("\u300b")
                    builder.setSpan(AgreementSpan(context, title, url), start, builder.length, 33)
                }
                agreementText.text = builder
                // LinkMovementMethod is needed for the clickable spans to receive taps.
                agreementText.movementMethod = LinkMovementMethod.getInstance()
            } else {
                agreementBox = null
            }
            // The error text starts hidden. A watcher that holds the error view itself is attached
            // to its text changes.
            val errorText = TextView(context)
            errorText.textSize = 13.0f
            errorText.setTextColor(ColorPalette.textPrimary)
            errorText.setPadding(context.dp(12), context.dp(9), context.dp(12), context.dp(9))
            errorText.background = context.roundedBackground(ColorPalette.surfaceMuted, 12)
            errorText.visibility = 8
            errorText.accessibilityLiveRegion = 1
            errorText.addTextChangedListener(VisibilityTextWatcher(0, errorText))
            val errorParams = LinearLayout.LayoutParams(-1, -2)
            errorParams.topMargin = context.dp(4)
            root.addView(errorText, errorParams)
            val actionRow = LinearLayout(context)
            actionRow.orientation = 0
            val actionRowParams = LinearLayout.LayoutParams(-1, -2)
            actionRowParams.topMargin = context.dp(6)
            root.addView(actionRow, actionRowParams)
            // Only the non-compact form gets a cancel button, which shares the action row with
            // submit at weights 1 and 1.4.
            if (onCancel != null) {
                val cancelButton = context.addButton(actionRow, "\u53d6\u6d88", onClick = onCancel)
                val cancelParams = LinearLayout.LayoutParams(0, -2, 1.0f)
                cancelParams.topMargin = context.dp(12)
                cancelParams.rightMargin = context.dp(6)
                cancelButton.layoutParams = cancelParams
            }
            // The submit label starts from the first mode. refreshFormState changes it whenever
            // the mode changes.
            val submitButton = context.addButton(actionRow, modes.first().actionText, true, onClick = EmptyAction(0) as () -> Unit)
            val submitParams = LinearLayout.LayoutParams(0, -2, 1.4f)
            submitParams.topMargin = context.dp(if (compact) 6 else 12)
            if (!compact) {
                submitParams.leftMargin = context.dp(6)
            }
            submitButton.layoutParams = submitParams
            if (compact) {
                val submitGradient = context.diagonalGradient(Color.rgb(76, 104, 255), Color.rgb(108, 92, 250), 26)
                val submitBackground = StateListDrawable()
                submitBackground.addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    context.roundedBackground(Color.rgb(226, 230, 240), 26)
                )
                submitBackground.addState(IntArray(0), context.rippleWith(submitGradient, 26, Color.argb(60, 255, 255, 255)))
                submitButton.background = submitBackground
                submitButton.setTextColor(
                    ColorStateList(
                        arrayOf(intArrayOf(-android.R.attr.state_enabled), IntArray(0)),
                        intArrayOf(ColorPalette.textDisabled, -1)
                    )
                )
                submitButton.minHeight = context.dp(52)
                submitButton.minimumHeight = context.dp(52)
                submitButton.setPadding(context.dp(18), 0, context.dp(18), 0)
            }
            // Shared mutable form state. Every listener gets these same Ref cells, so a change
            // made by one is seen by all, and the jobs are kept so they can be cancelled when the
            // form detaches.
            val selectedMode = Ref.ObjectRef<AuthMode>()
            selectedMode.element = modes.first()
            val sentCodePhone = Ref.ObjectRef<Any?>()
            val verifiedToken = Ref.ObjectRef<Any?>()
            val captchaId = Ref.ObjectRef<Any?>()
            val captchaJob = Ref.ObjectRef<Job?>()
            val captchaLoading = Ref.BooleanRef()
            val busy = Ref.BooleanRef()
            val requestJob = Ref.ObjectRef<Job?>()
            val countdownJob = Ref.ObjectRef<Job?>()
            // listOfNotNull drops the management-password input when it was not created.
            // refreshFormState uses this list to enable or disable every text field together.
            val editTexts = listOfNotNull(phoneInput, codeInput, passwordInput, managementPasswordInput, confirmPasswordInput)
            // The label is used in the hints built by refreshFormState, with prefixes added in
            // recovery mode.
            val passwordLabel = if (recoverManagement) {
                "\u5bb6\u957f\u7ba1\u7406\u5bc6\u7801"
            } else {
                "\u767b\u5f55\u5bc6\u7801"
            }
            // Each tab's listener receives its own mode plus all shared state. Clicking a tab
            // therefore switches mode through the same cells that submit and send-code read.
            for ((mode, tab) in tabs) {
                tab.setOnClickListener(
                    ModeTabClickListener(
                        refreshButton, submitButton, agreementBox, codeInput, passwordInput, managementPasswordInput,
                        confirmPasswordInput, captchaInput, captchaImage, codeRow, captchaPanel, root, errorText,
                        captchaStatus, subtitle, sendCodeButton, passwordLabel, tabs, editTexts, onModeChange, busy,
                        captchaLoading, selectedMode, sentCodePhone, verifiedToken, captchaJob, captchaId, countdownJob,
                        purpose, mode, accountService, context, compact
                    )
                )
            }
            if (agreementBox != null) {
                agreementBox.setOnCheckedChangeListener(
                    AgreementCheckedListener(
                        codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaLoading, captchaInput, captchaId,
                        confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                        subtitle, agreementBox, accountService, sendCodeButton, countdownJob, editTexts, tabs
                    )
                )
            }
            // Editing the phone number, the passwords or the code all reach verifiedToken through
            // these watchers. Each password or code watcher is given a distinct index.
            phoneInput.addTextChangedListener(PhoneTextWatcher(sentCodePhone, codeInput, verifiedToken))
            passwordInput.addTextChangedListener(ResetOnChangeWatcher(verifiedToken, 0))
            confirmPasswordInput.addTextChangedListener(ResetOnChangeWatcher(verifiedToken, 1))
            codeInput.addTextChangedListener(ResetOnChangeWatcher(verifiedToken, 2))
            // Mainland China mobile number.
            val phonePattern = Regex("1[3-9]\\d{9}")
            // The refresh button receives the same arguments as reloadCaptcha, so a tap can reload
            // the image code in the current mode.
            refreshButton.setOnClickListener(
                CaptchaRefreshClickListener(
                    captchaJob, captchaLoading, selectedMode, captchaStatus, accountService, context, captchaId,
                    captchaImage, captchaInput, codeRow, captchaPanel, refreshButton, busy, confirmPasswordInput,
                    managementPasswordInput, passwordInput, passwordLabel, compact, submitButton, subtitle, agreementBox,
                    sendCodeButton, countdownJob, editTexts, tabs, root, purpose
                )
            )
            sendCodeButton.setOnClickListener(
                SendCodeClickListener(
                    selectedMode, agreementBox, captchaId, phoneInput, phonePattern, errorText, captchaInput,
                    captchaImage, sentCodePhone, verifiedToken, codeInput, countdownJob, context, root, accountService,
                    codeRow, captchaPanel, refreshButton, busy, captchaLoading, confirmPasswordInput,
                    managementPasswordInput, passwordInput, passwordLabel, compact, submitButton, subtitle,
                    sendCodeButton, editTexts, tabs, captchaJob, captchaStatus, purpose, requestJob
                )
            )
            // The submit listener receives onSuccess and the requestJob cell as well. Through
            // runBusyAction a single in-flight request can be tracked and cancelled.
            submitButton.setOnClickListener(
                SubmitClickListener(
                    selectedMode, agreementBox, phoneInput, codeInput, passwordInput, recoverManagement,
                    managementPasswordInput, sentCodePhone, phonePattern, passwordLabel, confirmPasswordInput, errorText,
                    verifiedToken, root, context, compact, onSuccess, accountService, purpose, onModeChange, captchaJob,
                    captchaLoading, captchaStatus, captchaId, captchaImage, captchaInput, codeRow, captchaPanel,
                    refreshButton, busy, submitButton, subtitle, sendCodeButton, countdownJob, editTexts, tabs, requestJob
                )
            )
            // If root is not attached, the jobs are cancelled now; either way they are cancelled
            // when root detaches (the dialog closes).
            if (!root.isAttachedToWindow) {
                requestJob.element?.cancel(null)
                captchaJob.element?.cancel(null)
                countdownJob.element?.cancel(null)
            }
            // This listener cancels the request, captcha and countdown jobs when the root
            // detaches, for example when the dialog closes.
            root.addOnAttachStateChangeListener(CancelJobsOnDetachListener(root, requestJob, captchaJob, countdownJob))
            // A form that is already attached is reset to the first mode straight away.
            if (root.isAttachedToWindow) {
                selectMode(
                    refreshButton, submitButton, agreementBox, codeInput, passwordInput, managementPasswordInput,
                    confirmPasswordInput, captchaInput, captchaImage, codeRow, captchaPanel, root, errorText,
                    captchaStatus, subtitle, sendCodeButton, passwordLabel, tabs, editTexts, onModeChange,
                    captchaLoading, busy, selectedMode, sentCodePhone, verifiedToken, captchaJob, captchaId,
                    countdownJob, purpose, modes.first(), accountService, context, compact
                )
                return root
            }
            // A form that is not yet attached, such as one built by showParentLoginDialog before
            // dialog.show, is initialised by this listener once it attaches, instead of here.
            root.addOnAttachStateChangeListener(
                InitFormOnAttachListener(
                    root, modes, selectedMode, onModeChange, sentCodePhone, verifiedToken, codeInput, passwordInput,
                    managementPasswordInput, confirmPasswordInput, errorText, accountService, captchaJob,
                    captchaLoading, captchaStatus, context, captchaId, captchaImage, captchaInput, codeRow,
                    captchaPanel, refreshButton, busy, passwordLabel, compact, submitButton, subtitle, agreementBox,
                    sendCodeButton, countdownJob, editTexts, tabs, root, purpose
                )
            )
            return root
        }

        // Converts a non-streaming completion into a single stream line and parses it the same way.
        @JvmStatic
        @Throws(JSONException::class)
        fun parseCompletion(json: JSONObject): ModelReply {
            // Throws JSONException when choices, the first choice or its message is missing.
            val choices = json.getJSONArray("choices")
            val choice = choices.getJSONObject(0)
            val message = choice.getJSONObject("message")
            val toolCalls = message.optJSONArray("tool_calls")
            if (toolCalls != null) {
                // More than 4 tool calls fails this require with an IllegalArgumentException
                // before any call is renumbered.
                require(toolCalls.length() <= 4)
                val count = toolCalls.length()
                for (index in 0 until count) {
                    // Each call is given its position as "index", because parseStream reads that
                    // key with getInt and would fail without it.
                    toolCalls.getJSONObject(index).put("index", index)
                }
            }
            val delta = JSONObject().put("delta", message)
                .put("finish_reason", choice.getString("finish_reason"))
            val line = "data: " + JSONObject().put("choices", JSONArray().put(delta))
            // A single-line sequence is passed, so the size limits and completion rules of
            // parseStream apply unchanged. A "stop" reply without non-blank content is rejected
            // here too.
            return parseStream(sequenceOf(line))
        }

        // Switches the form to mode and clears everything tied to the previous mode: the phone the
        // code was sent to, the verified token, and all entered passwords and codes. onModeChange
        // receives true for any mode other than LOGIN. The error text becomes empty when the
        // service is configured, or holds the same message the dialog shows otherwise. The captcha
        // is then reloaded, and that reload also calls refreshFormState.
        @JvmStatic
        fun selectMode(
            refreshButton: Button,
            submitButton: Button,
            agreementBox: CheckBox?,
            codeInput: EditText,
            passwordInput: EditText,
            managementPasswordInput: EditText?,
            confirmPasswordInput: EditText,
            captchaInput: EditText,
            captchaImage: ImageView,
            codeRow: LinearLayout,
            captchaPanel: LinearLayout,
            root: LinearLayout,
            errorText: TextView,
            captchaStatus: TextView,
            subtitle: TextView,
            sendCodeButton: TextView,
            passwordLabel: String,
            tabs: LinkedHashMap<AuthMode, TextView>,
            editTexts: List<EditText>,
            onModeChange: (Boolean) -> Unit,
            captchaLoading: Ref.BooleanRef,
            busy: Ref.BooleanRef,
            selectedMode: Ref.ObjectRef<AuthMode>,
            sentCodePhone: Ref.ObjectRef<Any?>,
            verifiedToken: Ref.ObjectRef<Any?>,
            captchaJob: Ref.ObjectRef<Job?>,
            captchaId: Ref.ObjectRef<Any?>,
            countdownJob: Ref.ObjectRef<Job?>,
            purpose: LoginPurpose,
            mode: AuthMode,
            accountService: ParentAccountService,
            activity: BaseActivity,
            compact: Boolean
        ) {
            selectedMode.element = mode
            onModeChange(mode != AuthMode.LOGIN)
            sentCodePhone.element = null
            verifiedToken.element = null
            codeInput.text.clear()
            passwordInput.text.clear()
            managementPasswordInput?.text?.clear()
            confirmPasswordInput.text.clear()
            errorText.text = if (accountService.isServiceConfigured()) ""
            else "\u5f53\u524d\u7248\u672c\u6682\u65f6\u65e0\u6cd5\u767b\u5f55\u5bb6\u957f\u8d26\u53f7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
            reloadCaptcha(
                captchaJob, captchaLoading, selectedMode, captchaStatus, accountService, activity, captchaId,
                captchaImage, captchaInput, codeRow, captchaPanel, refreshButton, busy, confirmPasswordInput,
                managementPasswordInput, passwordInput, passwordLabel, compact, submitButton, subtitle, agreementBox,
                sendCodeButton, countdownJob, editTexts, tabs, root, purpose
            )
        }

        // Builds a ModelReply from "data:" lines by collecting content pieces, reasoning text and
        // tool-call fragments. Fragments are merged by their "index", and the sorted map returns
        // them in index order. Lines that are not data lines, and lines without choices, a first
        // choice or a delta, are skipped, and [DONE] stops reading. For example, two fragments
        // with index 0 carrying arguments "{\"a\"" and ":1}" make one ToolCall with arguments
        // {"a":1}.
        @JvmStatic
        @Throws(JSONException::class)
        fun parseStream(lines: Sequence<String>): ModelReply {
            val chunks = ArrayList<String>()
            val reasoning = StringBuilder()
            val toolCallBuilders = sortedMapOf<Int, ToolCallBuilder>()
            var finishReason = ""
            var totalLength = 0
            for (line in lines) {
                if (!line.startsWith("data:")) {
                    continue
                }
                val payload = line.removePrefix("data:").trim()
                if (payload == "[DONE]") {
                    break
                }
                // Any single payload over 256000 characters is rejected before JSON parsing.
                if (payload.length > 256000) {
                    throw IllegalArgumentException("\u6a21\u578b\u8fd4\u56de\u7684\u6570\u636e\u5757\u8fc7\u5927")
                }
                val choices = JSONObject(payload).optJSONArray("choices") ?: continue
                val choice = choices.optJSONObject(0) ?: continue
                // finish_reason is read before the delta check, so a final chunk without a delta
                // still sets it. A later non-null value replaces an earlier one.
                if (!choice.isNull("finish_reason")) {
                    finishReason = choice.getString("finish_reason")
                }
                val delta = choice.optJSONObject("delta") ?: continue
                val content = (delta.opt("content") as? String)?.takeIf { it.length > 0 }
                if (content != null) {
                    totalLength += content.length
                    // The total content is capped at 128000 characters. The chunk check runs
                    // before each add, so at most 16000 chunks are kept.
                    if (totalLength > 128000 || chunks.size >= 16000) {
                        throw IllegalArgumentException("\u6a21\u578b\u56de\u590d\u8fc7\u957f")
                    }
                    chunks.add(content)
                }
                val reasoningContent = delta.opt("reasoning_content") as? String
                if (reasoningContent != null) {
                    // Reasoning text is capped at 128000 characters in total, checked before each
                    // append.
                    if (reasoningContent.length + reasoning.length > 128000) {
                        throw IllegalArgumentException("\u6a21\u578b\u63a8\u7406\u5185\u5bb9\u8fc7\u957f")
                    }
                    reasoning.append(reasoningContent)
                }
                val toolCalls = delta.optJSONArray("tool_calls")
                if (toolCalls != null) {
                    if (toolCalls.length() > 4) {
                        throw IllegalArgumentException("\u5de5\u5177\u8c03\u7528\u6b21\u6570\u8fc7\u591a")
                    }
                    val count = toolCalls.length()
                    for (position in 0 until count) {
                        val call = toolCalls.getJSONObject(position)
                        val index = call.getInt("index")
                        // Each fragment must carry an index from 0 to 3 and be of type function. A
                        // missing type counts as function. The check throws
                        // IllegalArgumentException.
                        require(index >= 0 && index < 4 && call.optString("type", "function") == "function")
                        val builder = toolCallBuilders.getOrPut(index) { ToolCallBuilder() }
                        val id = call.opt("id") as? String
                        if (id != null) {
                            builder.id.append(id)
                        }
                        val function = call.optJSONObject("function")
                        val name = function?.opt("name") as? String
                        if (name != null) {
                            builder.name.append(name)
                        }
                        val arguments = function?.opt("arguments") as? String
                        if (arguments != null) {
                            builder.arguments.append(arguments)
                        }
                        // The limits apply to the merged totals after every fragment, so a long
                        // id, name or argument string is caught even when it arrives in small
                        // pieces.
                        require(builder.id.length <= 128 && builder.name.length <= 64 && builder.arguments.length <= 12352)
                    }
                }
            }
            // Without tool calls, the reply must finish with "stop" and contain some non-blank
            // content. With tool calls, it must finish with "tool_calls", and content is then
            // optional.
            val completed = if (toolCallBuilders.isEmpty()) {
                finishReason == "stop" && chunks.isNotEmpty() && chunks.any { !it.isBlank() }
            } else {
                finishReason == "tool_calls"
            }
            if (!completed) {
                throw IllegalArgumentException("\u6a21\u578b\u56de\u590d\u672a\u6b63\u5e38\u7ed3\u675f")
            }
            val toolCalls = toolCallBuilders.values.mapTo(ArrayList()) {
                ToolCall(it.id.toString(), it.name.toString(), it.arguments.toString())
            }
            // Every tool call needs a non-blank id and name, and no two calls may share an id.
            // Otherwise require throws.
            require(
                toolCalls.all { !it.id.isBlank() && !it.name.isBlank() } &&
                    toolCalls.map { it.id }.toSet().size == toolCalls.size
            )
            return ModelReply(chunks, reasoning.toString(), toolCalls)
        }

        // Adds a single-line text input with a start icon. The type is set again after creation,
        // and a password transformation is added for type 129. Assigning filters replaces any
        // filters the input already had with just the length limit.
        @JvmStatic
        fun addFormInput(
            activity: BaseActivity,
            parent: LinearLayout,
            hint: String,
            inputType: Int,
            maxLength: Int,
            iconRes: Int
        ): EditText {
            val input = activity.addTextInput(parent, hint, inputType = inputType)
            setInputIcon(activity, input, iconRes)
            input.setSingleLine(true)
            input.inputType = inputType
            if (inputType == 129) {
                input.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            return input
        }

        // Reads stream to its end into a byte array. The buffer starts at 8192 bytes or at the
        // stream's available estimate, whichever is larger. The stream is not closed.
        @JvmStatic
        @Throws(IOException::class)
        fun readBytes(stream: InputStream): ByteArray {
            val output = ByteArrayOutputStream(Math.max(8192, stream.available()))
            copyTo(stream, output)
            return output.toByteArray()
        }

        // The relative compound drawable uses the drawable's existing bounds, so the 20dp bounds
        // have to be set before attaching it. The icon sits on the start side, which is the right
        // side in right-to-left layouts.
        @JvmStatic
        fun setInputIcon(activity: BaseActivity, input: EditText, iconRes: Int) {
            val drawable = activity.tintedDrawable(iconRes, ColorPalette.textDisabled)
            drawable.setBounds(0, 0, activity.dp(20), activity.dp(20))
            input.setCompoundDrawablesRelative(drawable, null, null, null)
            input.compoundDrawablePadding = activity.dp(10)
        }

        // Reads reader to its end in 8192-character blocks, stopping when read returns a negative
        // count. The reader is not closed.
        @JvmStatic
        @Throws(IOException::class)
        fun readText(reader: Reader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        // Drops the current captcha first: it cancels the old job and clears the id, image and
        // input. LOGIN mode uses no captcha, and an unconfigured service shows a status message,
        // so both stop after a form refresh. Otherwise the loading flag is set and the form
        // refreshed before the load starts, which keeps the refresh button disabled while
        // captchaLoading is true.
        @JvmStatic
        fun reloadCaptcha(
            captchaJob: Ref.ObjectRef<Job?>,
            captchaLoading: Ref.BooleanRef,
            selectedMode: Ref.ObjectRef<AuthMode>,
            captchaStatus: TextView,
            accountService: ParentAccountService,
            activity: BaseActivity,
            captchaId: Ref.ObjectRef<Any?>,
            captchaImage: ImageView,
            captchaInput: EditText,
            codeRow: LinearLayout,
            captchaPanel: LinearLayout,
            refreshButton: Button,
            busy: Ref.BooleanRef,
            confirmPasswordInput: EditText,
            managementPasswordInput: EditText?,
            passwordInput: EditText,
            passwordLabel: String,
            compact: Boolean,
            submitButton: Button,
            subtitle: TextView,
            agreementBox: CheckBox?,
            sendCodeButton: TextView,
            countdownJob: Ref.ObjectRef<Job?>,
            editTexts: List<EditText>,
            tabs: LinkedHashMap<AuthMode, TextView>,
            root: LinearLayout,
            purpose: LoginPurpose
        ) {
            captchaJob.element?.cancel(null)
            captchaJob.element = null
            captchaLoading.element = false
            captchaId.element = null
            captchaImage.setImageDrawable(null)
            captchaInput.text.clear()
            val mode = selectedMode.element
            if (mode == AuthMode.LOGIN) {
                captchaStatus.text = ""
                refreshFormState(
                    codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaLoading, captchaInput, captchaId,
                    confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                    subtitle, agreementBox, accountService, sendCodeButton, countdownJob, editTexts, tabs
                )
                return
            }
            if (!accountService.isServiceConfigured()) {
                captchaStatus.text = "\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\u56fe\u5f62\u9a8c\u8bc1\u7801\u3002"
                refreshFormState(
                    codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaLoading, captchaInput, captchaId,
                    confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                    subtitle, agreementBox, accountService, sendCodeButton, countdownJob, editTexts, tabs
                )
                return
            }
            captchaLoading.element = true
            captchaStatus.text = "\u6b63\u5728\u52a0\u8f7d\u56fe\u5f62\u9a8c\u8bc1\u7801\u2026"
            refreshFormState(
                codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaLoading, captchaInput, captchaId,
                confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                subtitle, agreementBox, accountService, sendCodeButton, countdownJob, editTexts, tabs
            )
            val task = LoadCaptchaTask(
                captchaId, captchaImage, captchaStatus, activity, captchaJob, root, captchaLoading, accountService,
                purpose, mode, codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaInput,
                confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                subtitle, agreementBox, sendCodeButton, countdownJob, editTexts, tabs
            )
            // The job is created lazily and stored in captchaJob before start. The cell therefore
            // already refers to this job when the task begins, and a later reload or detach can
            // cancel it.
            val job = activity.lifecycleScope.launch(start = CoroutineStart.LAZY, block = task)
            captchaJob.element = job
            job.start()
            captchaJob.element = job
        }

        // Registers receiver so that it is not reachable from other apps. On API 33 and above a
        // flag does this. Below that, the receiver is guarded by the app-specific permission
        // packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", so only senders holding it
        // can deliver. When that permission is not granted, API 29 and above also try the name
        // built from opPackageName. If neither is granted, a RuntimeException is thrown instead of
        // registering.
        @JvmStatic
        fun registerReceiverNotExported(wrapper: ContextWrapper, receiver: BroadcastReceiver, filter: IntentFilter) {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= 33) {
                wrapper.registerReceiver(receiver, filter, null, null, 4)
                return
            }
            var permission = wrapper.applicationContext.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
            if (checkPermissionWithAppOps(wrapper, permission) != 0) {
                if (sdkInt >= 29) {
                    permission = wrapper.opPackageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
                    if (checkPermissionWithAppOps(wrapper, permission) == 0) {
                        wrapper.registerReceiver(receiver, filter, permission, null)
                        return
                    }
                }
                throw RuntimeException(
                    "Permission $permission is required by your application to receive broadcasts, please add it to your manifest"
                )
            }
            wrapper.registerReceiver(receiver, filter, permission, null)
        }

        // Starts one background action for the form, and returns at once if another is still
        // marked busy, so repeated taps start no second request. The busy flag and message are set
        // and the form refreshed before launch, so inputs, tabs and buttons are disabled while it
        // runs. The job is stored in requestJob, where the detach listener can cancel it.
        @JvmStatic
        fun runBusyAction(
            busy: Ref.BooleanRef,
            statusText: TextView,
            requestJob: Ref.ObjectRef<Job?>,
            activity: BaseActivity,
            codeRow: LinearLayout,
            selectedMode: Ref.ObjectRef<AuthMode>,
            captchaPanel: LinearLayout,
            refreshButton: Button,
            captchaLoading: Ref.BooleanRef,
            captchaInput: EditText,
            captchaId: Ref.ObjectRef<Any?>,
            confirmPasswordInput: EditText,
            managementPasswordInput: EditText?,
            passwordInput: EditText,
            passwordLabel: String,
            compact: Boolean,
            submitButton: Button,
            subtitle: TextView,
            agreementBox: CheckBox?,
            accountService: ParentAccountService,
            sendCodeButton: TextView,
            countdownJob: Ref.ObjectRef<Job?>,
            editTexts: List<EditText>,
            tabs: LinkedHashMap<AuthMode, TextView>,
            root: LinearLayout,
            message: String,
            action: Function1<*, *>
        ) {
            if (busy.element) {
                return
            }
            busy.element = true
            statusText.text = message
            refreshFormState(
                codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaLoading, captchaInput, captchaId,
                confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                subtitle, agreementBox, accountService, sendCodeButton, countdownJob, editTexts, tabs
            )
            requestJob.element = activity.lifecycleScope.launch(
                block = BusyActionTask(
                    action as suspend () -> Any?, root, statusText, activity, busy, codeRow, selectedMode, captchaPanel, refreshButton,
                    captchaLoading, captchaInput, captchaId, confirmPasswordInput, managementPasswordInput,
                    passwordInput, passwordLabel, compact, submitButton, subtitle, agreementBox, accountService,
                    sendCodeButton, countdownJob, editTexts, tabs
                )
            )
        }

        // Rounds to the nearest Int, with halves going up: 2.5 gives 3 and −2.5 gives −2. NaN
        // throws. Values beyond the Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE before the
        // Long result of Math.round is narrowed, so the narrowing cannot wrap.
        @JvmStatic
        fun roundToInt(value: Double): Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            if (value > 2.147483647E09) {
                return Int.MAX_VALUE
            }
            if (value < -2.147483648E09) {
                return Int.MIN_VALUE
            }
            return Math.round(value).toInt()
        }

        // Recomputes the visibility, enabled state, hint and text of every control from the shared
        // cells. It has no other side effects, so it is safe to call after any state change, and
        // every state change in this code calls it.
        @JvmStatic
        fun refreshFormState(
            codeRow: LinearLayout,
            selectedMode: Ref.ObjectRef<AuthMode>,
            captchaPanel: LinearLayout,
            refreshButton: Button,
            busy: Ref.BooleanRef,
            captchaLoading: Ref.BooleanRef,
            captchaInput: EditText,
            captchaId: Ref.ObjectRef<Any?>,
            confirmPasswordInput: EditText,
            managementPasswordInput: EditText?,
            passwordInput: EditText,
            passwordLabel: String,
            compact: Boolean,
            submitButton: Button,
            subtitle: TextView,
            agreementBox: CheckBox?,
            accountService: ParentAccountService,
            sendCodeButton: TextView,
            countdownJob: Ref.ObjectRef<Job?>,
            editTexts: List<EditText>,
            tabs: Map<AuthMode, TextView>
        ) {
            // The code row is shown in every mode except LOGIN, and the captcha panel always
            // follows the code row's visibility.
            codeRow.visibility = if (selectedMode.element != AuthMode.LOGIN) 0 else 8
            captchaPanel.visibility = if (codeRow.visibility == 0) 0 else 8
            refreshButton.isEnabled = !busy.element && !captchaLoading.element
            // The image code can be typed only after a captcha id has arrived, and never while
            // busy.
            captchaInput.isEnabled = !busy.element && captchaId.element != null
            confirmPasswordInput.visibility = if (selectedMode.element == AuthMode.RECOVER) 0 else 8
            managementPasswordInput?.visibility = if (selectedMode.element == AuthMode.REGISTER) 0 else 8
            val mode = selectedMode.element
            // RECOVER adds a prefix to the label, compact REGISTER uses its own wording, and other
            // cases use the label as is.
            passwordInput.hint = if (mode == AuthMode.RECOVER) {
                "\u65b0$passwordLabel"
            } else if (compact && mode == AuthMode.REGISTER) {
                "\u8d26\u53f7\u767b\u5f55\u5bc6\u7801"
            } else {
                passwordLabel
            }
            confirmPasswordInput.hint = "\u518d\u6b21\u8f93\u5165\u65b0$passwordLabel"
            submitButton.text = selectedMode.element.actionText
            subtitle.text = when (selectedMode.element) {
                AuthMode.LOGIN -> "\u7528\u624b\u673a\u53f7\u548c\u767b\u5f55\u5bc6\u7801\u767b\u5f55"
                AuthMode.REGISTER -> "\u6ce8\u518c\u8bf7\u4f7f\u7528\u5bb6\u957f\u624b\u673a\u53f7\uff0c\u4e0d\u8981\u7528\u88ab\u7ba1\u63a7\u624b\u673a\u7684\u53f7\u7801\u3002"
                AuthMode.RECOVER -> "\u9a8c\u8bc1\u624b\u673a\u53f7\u540e\u91cd\u8bbe$passwordLabel"
            }
            if (compact) {
                subtitle.visibility = if (selectedMode.element == AuthMode.REGISTER) 0 else 8
            }
            subtitle.setTextColor(if (selectedMode.element == AuthMode.REGISTER) ColorPalette.warning else ColorPalette.textSecondary)
            val agreementRow = agreementBox?.parent as? View
            agreementRow?.visibility = if (selectedMode.element != AuthMode.RECOVER) 0 else 8
            // Submitting needs a configured service, no busy action, and either RECOVER mode or a
            // checked agreement box. A form without an agreement box can therefore submit only in
            // RECOVER, which is its only mode.
            val canSubmit = accountService.isServiceConfigured() && !busy.element &&
                (selectedMode.element == AuthMode.RECOVER || agreementBox != null && agreementBox.isChecked)
            submitButton.isEnabled = canSubmit
            val countdown = countdownJob.element
            // Sending a code additionally needs a captcha id and no active countdown.
            sendCodeButton.isEnabled = canSubmit && captchaId.element != null && (countdown == null || !countdown.isActive)
            agreementBox?.isEnabled = !busy.element
            val activeCountdown = countdownJob.element
            // The send button's label reflects the same active-countdown test that disables it.
            sendCodeButton.text = if (activeCountdown != null && activeCountdown.isActive) {
                "\u7a0d\u540e\u91cd\u53d1"
            } else {
                "\u53d1\u9001\u9a8c\u8bc1\u7801"
            }
            for (input in editTexts) {
                input.isEnabled = !busy.element
            }
            // Tabs are dimmed and disabled while busy. The tab for the selected mode is marked
            // selected, which shows its background, and gets the accent text colour.
            for ((tabMode, tab) in tabs) {
                tab.isEnabled = !busy.element
                tab.isSelected = tabMode == selectedMode.element
                tab.setTextColor(if (tabMode == selectedMode.element) ColorPalette.accent else ColorPalette.textSecondary)
                tab.alpha = if (busy.element) 0.6f else 1.0f
            }
        }

        // Float overload: NaN throws. Math.round on a Float already returns an Int and saturates
        // at the Int bounds, so no clamping is needed here.
        @JvmStatic
        fun roundToInt(value: Float): Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            return Math.round(value)
        }

        // Builds the named text fields for a prompt. At most 5 terms come from vocabulary after
        // mapping through TO_TERM, two filters (the second also sees content) and KeyedSequence. A
        // null question leaves the stem, options and preset answer empty. A question with no
        // accepted answers falls back to its single answer. Only the last two recent questions are
        // included, one per line.
        @JvmStatic
        @Throws(IOException::class)
        fun buildPromptFields(
            scene: Scene,
            content: String,
            question: Question?,
            recentQuestions: ArrayList<*>,
            vocabulary: Sequence<*>
        ): Map<String, String> {
            val terms = KeyedSequence(
                vocabulary.map(TermLambdas.TO_TERM)
                    .filter(SharedLambda(14) as (Any?) -> Boolean)
                    .filter(CapturingLambda(1, content) as (Any?) -> Boolean),
                SharedLambda(2),
                1
            ).take(5)
            val clues = terms.joinToString("\u3001")
            val stem = question?.text ?: ""
            val options = question?.options?.joinToString(" / ") ?: ""
            var answers: String? = null
            if (question != null) {
                val accepted = question.answers
                answers = (if (accepted.isEmpty()) listOf(question.answer) else accepted).joinToString(" / ")
            }
            val presetAnswer = answers ?: ""
            return mapOf(
                "\u573a\u666f" to scene.title,
                "\u5f53\u524d\u5185\u5bb9" to content,
                "\u9898\u76ee" to stem,
                "\u9009\u9879" to options,
                "\u9884\u8bbe\u7b54\u6848" to presetAnswer,
                "\u6700\u8fd1\u63d0\u95ee" to recentQuestions.takeLast(2).joinToString("\n", transform = SharedLambda(15) as (Any?) -> CharSequence),
                "\u8bcd\u8868\u7ebf\u7d22" to clues
            )
        }

        // Saves any combination of the three settings; a null argument means "leave unchanged".
        // The body is synchronized on the gate store object, so concurrent saves run one after
        // another. With a config, the guidance flag goes through AiSettingsStore together with it.
        // Without one, the flag alone is committed synchronously, and a failed commit throws
        // IllegalStateException.
        @JvmStatic
        fun saveAiSettings(context: Context, config: AiProviderConfig?, guidanceEnabled: Boolean?, aiGateEnabled: Boolean?) {
            val settings = LorreVel.helper.getGateStore(context)
            synchronized(settings) {
                if (config != null) {
                    AiSettingsStore(context, 0).save(config, guidanceEnabled)
                } else if (guidanceEnabled != null) {
                    val sharedPreferences = context.applicationContext.getSharedPreferences("lorrevel-ai", 0)
                    if (!sharedPreferences.edit().putBoolean("guidanceEnabled", guidanceEnabled).commit()) {
                        throw IllegalStateException("\u8bbe\u7f6e\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                    }
                }
                if (aiGateEnabled != null) {
                    settings.setStudyAnalysis(aiGateEnabled)
                }
            }
            // The gate is refreshed only when the provider config or the gate flag changed. A
            // change of the guidance flag alone does not refresh it.
            if (config == null && aiGateEnabled == null) {
                return
            }
            val applicationContext = context.applicationContext
            ((applicationContext as MainApplication).repositoryProvider.value as ChildModeController).refreshGate()
        }

        // Writes the field that turns off model thinking into body, in a form that depends on
        // provider. One provider name sets enable_thinking to false, three others get a thinking
        // object with type "disabled", and any other name throws IllegalStateException.
        @JvmStatic
        @Throws(JSONException::class)
        fun disableThinking(provider: String, body: JSONObject) {
            when (provider) {
                "\u5343\u95ee" -> {
                    body.put("enable_thinking", false)
                }
                "Kimi", "DeepSeek", "\u706b\u5c71\u5f15\u64ce" -> {
                    body.put("thinking", JSONObject().put("type", "disabled"))
                }
                else -> throw IllegalStateException("\u8bf7\u9009\u62e9\u670d\u52a1\u5546")
            }
        }

        // Section names are cut to 127 characters because Trace.beginSection rejects longer names.
        @JvmStatic
        fun beginTraceSection(sectionName: String) {
            Trace.beginSection(if (sectionName.length > 127) sectionName.substring(0, 127) else sectionName)
        }

        // Converts the half-open range start until end into an inclusive IntRange ending at end −
        // 1, so 0 and 5 give 0..4. An end of Int.MIN_VALUE has no predecessor, so an empty range
        // is returned instead of wrapping around.
        @JvmStatic
        fun exclusiveRange(start: Int, end: Int): IntRange {
            if (end <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(start, end - 1)
        }

        // Checks a permission for this process. A null permission throws NullPointerException.
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the answer comes from
        // whether notifications are enabled: 0 when they are, −1 when they are not. Every other
        // permission goes to checkPermission with this process's pid and uid.
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String?): Int {
            if (permission == null) {
                throw NullPointerException("permission must be non-null")
            }
            if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                if (androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    return 0
                }
                return -1
            }
            return context.checkPermission(permission, Process.myPid(), Process.myUid())
        }

        // Returns 0 when the permission is held and its app op, if any, allows it. It returns −1
        // when the permission itself is denied or no package can be found for the uid, and −2 when
        // the app op does not allow it. A permission with no app op counts as granted once the
        // plain check passes.
        @JvmStatic
        fun checkPermissionWithAppOps(wrapper: ContextWrapper, permission: String): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var packageName: String? = wrapper.packageName
            if (wrapper.checkPermission(permission, myPid, myUid) == -1) {
                return -1
            }
            val op = AppOpsManager.permissionToOp(permission) ?: return 0
            // When the wrapper has no package name, the first package registered for this uid is
            // used.
            if (packageName == null) {
                val packagesForUid = wrapper.packageManager.getPackagesForUid(myUid)
                if (packagesForUid == null || packagesForUid.size <= 0) {
                    return -1
                }
                packageName = packagesForUid[0]
            }
            val currentUid = Process.myUid()
            val currentPackageName = wrapper.packageName
            val result: Int
            if (currentUid == myUid && Objects.equals(currentPackageName, packageName)) {
                // On API 29 and above the op must be allowed both for the calling uid with the
                // package name and for this uid with opPackageName. A missing AppOpsManager counts
                // as not allowed.
                if (Build.VERSION.SDK_INT >= 29) {
                    val appOpsManager = wrapper.getSystemService(AppOpsManager::class.java)
                    val callingUid = Binder.getCallingUid()
                    var mode = if (appOpsManager == null) 1 else appOpsManager.checkOpNoThrow(op, callingUid, packageName)
                    if (mode == 0) {
                        val opPackageName = wrapper.opPackageName
                        mode = appOpsManager?.checkOpNoThrow(op, myUid, opPackageName) ?: 1
                    }
                    result = mode
                } else {
                    result = wrapper.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
                }
            } else {
                result = wrapper.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
            }
            // Any non-zero app-op mode, and not only a single specific one, gives −2.
            if (result != 0) {
                return -2
            }
            return 0
        }

        // Closes closeable without hiding an earlier failure. With no cause, an exception from
        // close propagates. With a cause, the exception from close is added to it as suppressed,
        // and the cause is not thrown here. A null closeable does nothing.
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }

        // Only an IOException from close is swallowed. A RuntimeException still propagates, and
        // null is ignored.
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        // Clamps value into the range from minimumValue to maximumValue, so 15 with a range of 0
        // to 10 gives 10. A minimum above the maximum throws. A NaN value fails both comparisons
        // and comes back as NaN.
        @JvmStatic
        fun coerceIn(value: Float, minimumValue: Float, maximumValue: Float): Float {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue."
                )
            }
            if (value < minimumValue) {
                return minimumValue
            }
            if (value > maximumValue) {
                return maximumValue
            }
            return value
        }

        // Int overload with the same rules: for example −3 with a range of 0 to 10 gives 0, and an
        // inverted range throws.
        @JvmStatic
        fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue."
                )
            }
            if (value < minimumValue) {
                return minimumValue
            }
            if (value > maximumValue) {
                return maximumValue
            }
            return value
        }

        // Copies input to its end in 8192-byte blocks and returns the number of bytes copied.
        // Neither stream is flushed or closed.
        @JvmStatic
        fun copyTo(input: InputStream, output: OutputStream): Long {
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            var total = 0L
            while (read >= 0) {
                output.write(buffer, 0, read)
                total += read.toLong()
                read = input.read(buffer)
            }
            return total
        }
    }

    /**
     * Picks the font closest to style, where bit 1 asks for weight 700 (otherwise 400) and bit 2
     * asks for italic. The score is twice the weight difference plus 1 for an italic mismatch, so
     * italic only decides between fonts at the same weight distance. With style 3, a non-italic
     * 700 scores 1 and an italic 600 scores 200, so the first wins. Ties keep the earlier font,
     * and an empty array gives null.
     */
    open fun findBestFontMatch(
        fonts: Array<androidx.core.provider.FontsContractCompat.FontInfo>,
        style: Int
    ): androidx.core.provider.FontsContractCompat.FontInfo? {
        val targetWeight = if (style and 1 == 0) 400 else 700
        val wantItalic = (style and 2) != 0
        var bestMatch: androidx.core.provider.FontsContractCompat.FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            val penalty = if (font.isItalic == wantItalic) 0 else 1
            val weightDiff = abs(font.weight - targetWeight)
            val score = weightDiff * 2 + penalty
            if (bestMatch == null || bestScore > score) {
                bestMatch = font
                bestScore = score
            }
        }
        return bestMatch
    }

    abstract fun createFromFontInfos(context: Context?, fonts: Array<androidx.core.provider.FontsContractCompat.FontInfo>?, style: Int): Typeface?
    open fun createFromFontInfoWithFallback(
        context: Context?,
        infos: List<*>?,
        style: Int
    ): Typeface? {
        // The base version throws for every call. Only a subclass that overrides it supports this
        // call.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Builds a Typeface from a raw resource by copying it into a fresh temp file and loading that
     * path. The finally block deletes the temp file on every path, including success. A failed
     * copy or a RuntimeException gives null. context and resources must not be null, because the
     * !! operators throw first.
     */
    open fun createFromFallbackFile(
        context: Context?,
        resources: Resources?,
        resId: Int,
        filename: String?,
        style: Int
    ): Typeface? {
        val tempFile = createTempFontFile(context!!)
        tempFile ?: return null
        return try {
            if (!copyRawResource(tempFile, resources!!, resId)) {
                tempFile.delete()
                null
            } else {
                Typeface.createFromFile(tempFile.path)
            }
        } catch (e: RuntimeException) {
            tempFile.delete()
            null
        } finally {
            tempFile.delete()
        }
    }

    abstract fun createFromResource(
        context: Context?,
        familyEntry: androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry?,
        resources: Resources?,
        resId: Int
    ): Typeface?

    abstract fun checkTriple(cls: java.util.concurrent.Future<*>?, expect: Any?, update: Any?): Boolean
    abstract fun wrapTransformation(transformation: TransformationMethod?): TransformationMethod?
    abstract fun checkPair(cls: java.util.concurrent.Future<*>?, obj: Any?, obj2: Any?): Boolean
    abstract fun checkSlot(cls: java.util.concurrent.Future<*>?, field: Any?): Boolean
    abstract fun setFlagOther(enabled: Boolean)
    abstract fun setFlag(o: Boolean)
    abstract fun onThread(waiter: Any?, thread: Thread?)
    abstract fun onError(throwable: Throwable?)
    abstract fun applyInputFilters(filters: Array<InputFilter?>?): Array<InputFilter?>?
    abstract fun isSupported(): Boolean
    abstract fun onPair(waiter: Any?, next: Any?)
}
