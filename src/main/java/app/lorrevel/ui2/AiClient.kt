/*
 * Serves as one two-slot holder for several unrelated jobs, and the constructor used decides what
 * `first` and `second` hold. The jobs are: chat requests to a configured AI provider (context and
 * provider config), Keystore-sealed JSON in shared preferences (preferences and entry name),
 * muting and restoring the music stream, weekday schedule overrides (daily windows and weekday
 * JSON), a catalog file cache, and collecting install prompts as a flow collector. Each method
 * casts the two slots to the types its own job needs. Calling a method on an instance built for
 * another job fails with ClassCastException. The schedule methods never modify the receiver; they
 * return a fresh AiClient built from a deep copy.
 */
package app.lorrevel.ui2

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioManager
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import app.velbetra.android.lorrevel.QuizHomeActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPair
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.MGF1ParameterSpec
import java.time.DayOfWeek
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONArray
import org.json.JSONObject
import android.content.Intent
import app.lorrevel.ui2.AiChatTask as RequestAttempt
import app.lorrevel.ui2.AiMathTurn as ChatReply
import app.lorrevel.ui2.AiRequestImage as AiImage
import app.lorrevel.ui2.Message as InstallMessage
import app.lorrevel.ui2.ConfirmIntent as InstallIntent
import app.lorrevel.ui2.GateSettings as QuizSettings
import app.lorrevel.ui2.ManualRuleForm as DayForm
import app.lorrevel.ui2.Marker as InstallPrompt
import app.lorrevel.ui2.PostJsonRequest as StreamingAttempt
import app.lorrevel.ui2.UpdateManager as UpdateInstaller

/**
 * Holds two values whose meaning depends on the constructor that was used:
 * an AI provider client, encrypted preferences, a media muter, schedule
 * overrides, a catalog cache or an install prompt collector.
 */
class AiClient : FlowCollector<Any?> {
    /**
     * First slot: Context, AudioManager, SharedPreferences, UpdateInstaller, cache directory,
     * daily window list or a Lazy, depending on the constructor.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    constructor(first: Any?, second: Any?) {
        // withSchedule and withDayForm build their results through this constructor, as (daily
        // windows, weekday overrides).
        this.first = first
        this.second = second
    }

    /**
     * Pairs the installer, whose prompt state emit consumes, with the activity that emit shows
     * messages on and starts install intents from.
     */
    constructor(installer: UpdateInstaller, activity: QuizHomeActivity, scope: kotlinx.coroutines.CoroutineScope) {
        first = installer
        second = activity
    }

    /**
     * The music-stream AudioManager and the private "quiz-media-restore" preferences form the
     * shared record through which muteMedia tells restoreMedia what to undo.
     */
    constructor(wrapper: ContextWrapper) {
        val applicationContext = wrapper.applicationContext
        first = applicationContext.getSystemService(AudioManager::class.java)
        second = applicationContext.getSharedPreferences("quiz-media-restore", 0)
    }

    constructor(source: monitor.DispatchFunction) {
        first = source
        second = StringBuilder()
    }

    /**
     * Both values are created lazily, so nothing is built until first read; decrypt expects
     * first's value to be a KeyPair.
     */
    constructor() {
        first = lazy(DataLoader(7))
        second = lazy(d1.ActionCallable(12, this))
    }

    /**
     * Kind 5 yields the catalog cache: a directory under cacheDir, plus a LinkedHashMap whose
     * third argument true orders entries by access. Any other kind yields a request client with
     * the stored provider config.
     */
    constructor(context: Context, kind: Int) {
        when (kind) {
            5 -> {
                first = File(context.cacheDir, "public-catalog-v1")
                second = LinkedHashMap<Any?, Any?>(16, 0.75f, true)
            }
            else -> {
                first = context
                second = AiSettingsStore(context, 0).loadConfig(null)
            }
        }
    }

    constructor(context: Context, config: AiProviderConfig) {
        first = context
        second = config
    }

    /**
     * Consumes one install prompt at a time. A null value, or a prompt that another collector
     * already cleared, does nothing. A message is shown directly. An install intent is started,
     * and if starting it throws, the active installer session is abandoned. If the system then no
     * longer knows that session, result code 3 with no data is reported to the installer. Errors
     * during that cleanup are swallowed by runCatching, so the failure message is still shown.
     */
    override suspend fun emit(value: Any?) {
        val prompt = value as InstallPrompt?
        val installer = first as UpdateInstaller
        val activity = second as QuizHomeActivity
        // compareAndSet clears the state only while it still equals this prompt, so each prompt is
        // acted on once, and a newer prompt that replaced it is left in place.
        if (prompt != null && installer.prompts.compareAndSet(prompt, null)) {
            when (prompt) {
                is InstallMessage -> activity.showMessage(prompt.text)
                is InstallIntent -> {
                    val launched = runCatching { activity.startActivity(prompt.intent) }
                    if (launched.isFailure) {
                        runCatching {
                            val packageInstaller = installer.packageInstaller
                            val sessionId = installer.activeSessionId()
                            if (sessionId != null) {
                                packageInstaller.abandonSession(sessionId)
                                if (packageInstaller.getSessionInfo(sessionId) == null) {
                                    installer.updateSession(sessionId, 3, null)
                                }
                            }
                        }
                        activity.showMessage("无法打开系统安装页面，请重试")
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Wraps content as a single user message. content is either the plain string or the part array
     * from buildMessageContent.
     */
    fun buildRequestBody(
        content: Any,
        stream: Boolean,
        thinking: Boolean,
    ): JSONObject {
        val config = second as AiProviderConfig
        val payload = JSONObject()
            .put("model", config.model)
            .put("stream", stream)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
        // The payload object itself is returned afterwards, so any change for the thinking option
        // must be made on it by applyThinkingOption.
        if (thinking) applyThinkingOption(config.provider, payload)
        return payload
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches the caller as a non-2xx status. The
     * timeouts are 15 s to connect and 60 s of silence between reads. For streams, identity
     * encoding and no-cache ask for uncompressed event lines that can be read as they arrive.
     */
    fun openConnection(stream: Boolean): HttpURLConnection {
        val config = second as AiProviderConfig
        val connection = URL(AiSettingsStore.endpointFor(first as Context, config)).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", "Bearer ${config.key}")
        if (stream) {
            connection.setRequestProperty("Accept", "text/event-stream")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
        }
        return connection
    }

    fun decrypt(encrypted: String, label: String): String {
        // 512 Base64 characters decode to exactly 384 bytes, which doFinal accepts only when the
        // private key's modulus has that size.
        require(encrypted.length == 512) { "加密验证无效" }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        val privateKey = ((first as Lazy<*>).value as KeyPair).private
        // The label is bound into OAEP, so a ciphertext made with a different label fails in
        // doFinal instead of decrypting.
        val labelSource = PSource.PSpecified(label.toByteArray(Charsets.UTF_8))
        cipher.init(
            Cipher.DECRYPT_MODE,
            privateKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, labelSource),
        )
        val plain = cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted))
        return String(plain, Charsets.UTF_8)
    }

    /**
     * Serializes the schedule pair: first as the encoded daily windows, second as the weekday
     * override object.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("dailyWindows", ScheduleCodec.encodeWindows(first as List<*>))
            .put("weekdays", second as JSONObject)

    /**
     * The stored value is Base64 of a 12-byte GCM IV followed by the ciphertext with its 128-bit
     * tag. A missing entry returns null and is left alone. Any failure deletes the entry through
     * writeSecure(null) and returns null; failures include bad Base64, fewer than 12 bytes, a lost
     * key, a tag mismatch and text that is not JSON.
     */
    fun readSecure(): JSONObject? {
        val preferences = first as SharedPreferences
        val name = second as String
        val stored = preferences.getString(name, null) ?: return null
        val result = runCatching {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = sessionKey()
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            // Must match writeSecure. Every entry except "session" is bound to its own name as
            // AAD, so a value copied under another name fails authentication.
            if (name != "session") {
                cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
            }
            val plain = cipher.doFinal(bytes.copyOfRange(12, bytes.size))
            JSONObject(String(plain, Charsets.UTF_8))
        }
        return result.getOrElse {
            writeSecure(null)
            null
        }
    }

    /**
     * Sends the given conversation with one function tool, calculate_math, whose only required
     * argument is a string "expression". The reply is parsed either as server-sent event lines or
     * as one JSON completion. The connection is disconnected in finally on both success and error.
     */
    fun sendWithMathTool(
        messages: JSONArray,
        multimodal: Boolean,
        thinking: Boolean,
        stream: Boolean,
        allowTools: Boolean,
        toolsSent: Boolean,
    ): ChatReply {
        val config = second as AiProviderConfig
        val payload = JSONObject()
            .put("model", config.model)
            .put("stream", stream)
            .put("messages", messages)
        val parameters = JSONObject()
            .put("type", "object")
            .put("additionalProperties", false)
            .put("required", JSONArray().put("expression"))
            .put("properties", JSONObject().put("expression", JSONObject().put("type", "string")))
        val function = JSONObject()
            .put("name", MATH_TOOL_NAME)
            .put("parameters", parameters)
            .put(
                "description",
                "本机数学解释器。接收 Python 风格的数学表达式、变量赋值和单行函数，返回一条结果或错误字符串。",
            )
        val tools = JSONArray().put(JSONObject().put("type", "function").put("function", function))
        // The tool definition is sent every time; allowTools only switches tool_choice between
        // "auto" and "none".
        payload.put("tools", tools).put("tool_choice", if (allowTools) "auto" else "none")
        if (thinking) applyThinkingOption(config.provider, payload)
        val connection = openConnection(stream)
        try {
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val statusCode = connection.responseCode
            // checkErrorResponse returns Nothing, so the reading code below runs only for 2xx
            // statuses.
            if (statusCode < 200 || statusCode >= 300) {
                checkErrorResponse(connection, multimodal, thinking, toolsSent, stream)
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                if (stream && !connection.contentType.orEmpty().startsWith("application/json", ignoreCase = true)) {
                    parseStreamedResponse(reader.lineSequence())
                } else {
                    // Reads one character more than allowed to detect an oversized reply.
                    val buffer = CharArray(256_001)
                    var length = 0
                    while (length < 256_001) {
                        val read = reader.read(buffer, length, 256_001 - length)
                        if (read < 0) break
                        length += read
                    }
                    require(length <= 256_000) { "模型回复过长" }
                    parseChatCompletion(JSONObject(String(buffer, 0, length)))
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /** The names the Java request tasks call openConnection, sendWithMathTool and readCached by. */
    fun openConnection2(stream: Boolean): HttpURLConnection = openConnection(stream)

    fun requestCompletion(
        messages: JSONArray,
        multimodal: Boolean,
        thinking: Boolean,
        stream: Boolean,
        allowTools: Boolean,
        toolsSent: Boolean,
    ): ChatReply = sendWithMathTool(messages, multimodal, thinking, stream, allowTools, toolsSent)

    fun readCache(key: String): JSONObject? = readCached(key)

    /** askParsed under the name the review and report tasks call it by. */
    fun askWithAttempts(systemPrompt: String, history: List<AiImage>, attempts: Int, validator: (Any?) -> Any?): Any? =
        askParsed(systemPrompt, history, attempts, validator)

    /**
     * Returns true when the music stream ends up at volume 0 or muted, and false when it stays
     * audible or anything throws. The first call saves the audible volume and sets the pending
     * flag before changing audio. A later call while pending is set only reapplies silence in the
     * saved mode, so the volume recorded first is never overwritten by a lowered one.
     */
    fun muteMedia(): Boolean {
        val preferences = second as SharedPreferences
        val audio = first as AudioManager
        val result = runCatching {
            var muted = true
            if (preferences.getBoolean("pending", false)) {
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0 &&
                    !audio.isStreamMute(AudioManager.STREAM_MUSIC)
                ) {
                    if (preferences.getString("mode", "volume") == "mute") {
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
                    } else {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    }
                }
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0 &&
                    !audio.isStreamMute(AudioManager.STREAM_MUSIC)
                ) {
                    muted = false
                }
            } else {
                // An already silent stream is left as is and nothing is saved, so pending stays
                // false and restoreMedia will return at once.
                val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (volume != 0 && !audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    // The record is committed synchronously and checked before the volume changes.
                    // A failed commit throws into runCatching and makes the result false, with
                    // audio left untouched.
                    check(
                        preferences.edit()
                            .putInt("volume", volume)
                            .putString("mode", "mute")
                            .putBoolean("pending", true)
                            .commit(),
                    )
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
                    // Fall back to volume zero when the stream cannot be muted.
                    if (!audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
                        // Switching mode to "volume" makes restoreMedia skip unmuting and only
                        // bring the volume back.
                        check(preferences.edit().putString("mode", "volume").commit())
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0 &&
                            !audio.isStreamMute(AudioManager.STREAM_MUSIC)
                        ) {
                            muted = false
                        }
                    }
                }
            }
            muted
        }
        if (result.exceptionOrNull() != null) {
            androidx.lifecycle.o0_2.n()
        }
        return result.getOrDefault(false)
    }

    /**
     * Reads assets/ai-prompts/<name>.txt and replaces each {{variable}} with its value from the
     * map, copying other text verbatim. Inserted values are not scanned again. The method throws
     * for a missing closing "}}", for an empty name or one containing a brace, and for a name
     * absent from the map. Example: "Hi {{who}}!" with who=Ann gives "Hi Ann!". "{{a{b}}" is
     * rejected, and a lone "}}" with no opening is kept literally.
     */
    fun loadPrompt(name: String, variables: Map<String, String>): String {
        val template = InputStreamReader((first as Context).assets.open("ai-prompts/$name.txt"), Charsets.UTF_8)
            .buffered(8192)
            .use { it.readText() }
        val builder = StringBuilder()
        var index = 0
        while (index < template.length) {
            var start = template.indexOf("{{", index)
            if (start < 0) {
                builder.append(template, index, template.length)
                break
            }
            builder.append(template, index, start)
            start += 2
            index = template.indexOf("}}", start)
            require(index >= 0) { "提示词变量缺少结束符" }
            val variable = template.substring(start, index)
            require(variable.isNotEmpty() && !variable.contains('{') && !variable.contains('}')) {
                "提示词变量格式无效"
            }
            val value = variables[variable] ?: error("提示词变量未提供：$variable")
            builder.append(value)
            // Skips the closing "}}", so scanning resumes in the template right after the
            // placeholder.
            index += 2
        }
        return builder.toString()
    }

    /**
     * Synchronized on this instance. The key is used directly as the file name inside the cache
     * directory. Files over 4,194,304 bytes (4 MiB) are skipped without being read. Unreadable or
     * unparsable files give null. A hit must carry a revision that CatalogRevision accepts, and
     * its last-modified time is then set to now to mark recent use.
     */
    @Synchronized
    fun readCached(key: String): JSONObject? {
        val file = File(first as File, key)
        if (file.length() > 4_194_304L) return null
        val cached = runCatching {
            JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
        }.getOrNull()
        if (cached != null && CatalogRevision.isValid(cached.optString("revision"))) {
            file.setLastModified(System.currentTimeMillis())
            return cached
        }
        return null
    }

    /**
     * Makes up to two streamed attempts, each through runWithFallback, and returns the first
     * successful text. UnsupportedImageModelException is never retried. An attempt that already
     * passed chunks to onText is not retried either, so the user never sees text twice. After two
     * failures it throws IllegalStateException with the last error as cause.
     */
    fun ask(
        text: String,
        images: List<AiImage>,
        onText: (String) -> Unit,
    ): String {
        val config = second as AiProviderConfig
        require(!config.model.isBlank() && !config.key.isBlank())
        val startedAt = SystemClock.elapsedRealtime()
        val content = buildMessageContent(text, images)
        var lastError: Exception? = null
        repeat(2) {
            // Fresh counters for each attempt, so chunks delivered by a failed attempt do not
            // count against the next one.
            val deliveredChunks = Ref.IntRef()
            val state = Ref.LongRef()
            try {
                return runWithFallback(
                    StreamingAttempt(this, content, images, state, startedAt, deliveredChunks, onText),
                ) as String
            } catch (e: Exception) {
                lastError = e
                // Text already shown cannot be requested a second time.
                if (e is UnsupportedImageModelException || deliveredChunks.element > 0) throw e
            }
        }
        throw IllegalStateException("AI 请求失败", lastError)
    }

    /**
     * Retries up to attempts times, returning the first reply that parse accepts. Exceptions
     * thrown by parse are caught too and cause another request. UnsupportedImageModelException
     * stops at once. With attempts of 0 or less it throws straight away, with a null cause.
     */
    fun askParsed(
        text: String,
        images: List<AiImage>,
        attempts: Int,
        parse: (Any?) -> Any?,
    ): Any? {
        val config = second as AiProviderConfig
        require(!config.model.isBlank() && !config.key.isBlank()) { "请先配置 AI" }
        val content = buildMessageContent(text, images)
        var lastError: Exception? = null
        repeat(attempts) {
            try {
                return parse(runWithFallback(RequestAttempt(this, content, images)))
            } catch (e: Exception) {
                lastError = e
                if (e is UnsupportedImageModelException) throw e
            }
        }
        throw IllegalStateException("AI 请求失败", lastError)
    }

    /**
     * askParsed for a reply holding one JSON value, bare or inside ``` fences; parse receives the
     * JSONObject or JSONArray.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> askJson(
        text: String,
        images: List<AiImage>,
        attempts: Int,
        parse: (Any?) -> T,
    ): T =
        askParsed(text, images, attempts) { reply ->
            var body = (reply as String).trim()
            // Strips a fenced reply. Example: "```json\n{\"a\":1}\n```" loses everything up to the
            // first newline and the closing three backticks, leaving {"a":1}. A parse failure
            // retries through askParsed.
            if (body.startsWith("```") && body.endsWith("```")) body = body.substringAfter('\n').dropLast(3).trim()
            parse(org.json.JSONTokener(body).nextValue())
        } as T

    fun askWithMathTool(
        text: String,
        images: List<AiImage>,
        onText: (String) -> Unit,
    ): String {
        val config = second as AiProviderConfig
        require(!config.model.isBlank() && !config.key.isBlank()) { "请先配置 AI" }
        // The math-tool instructions come before the user text, and the same combined prompt is
        // reused by the fallback below.
        val prompt = loadPrompt("math-tool", emptyMap()) + "\n\n" + text
        val content = buildMessageContent(prompt, images)
        // The tool run returns the reply as a list of parts, and onText receives them only after
        // the whole run has finished. If checkErrorResponse reports that tools are rejected
        // (ToolStateException), the request is redone as a plain streamed ask without tools.
        val parts = try {
            @Suppress("UNCHECKED_CAST")
            runWithFallback(RequestAttempt(content, this, images)) as List<String>
        } catch (_: ToolStateException) {
            return ask(prompt, images, onText)
        }
        for (part in parts) {
            onText(part)
        }
        return parts.joinToString("")
    }

    /**
     * Undoes muteMedia only while pending is set. It unmutes when the saved mode is "mute", then
     * brings the volume back to the saved value if that value is above 0. The preferences are
     * cleared only after every step succeeds. Any failure leaves the record in place for a later
     * call.
     */
    fun restoreMedia() {
        val audio = first as AudioManager
        val preferences = second as SharedPreferences
        if (!preferences.getBoolean("pending", false)) return
        val result = runCatching {
            val savedVolume = preferences.getInt("volume", 0)
            if (preferences.getString("mode", "volume") == "mute" &&
                audio.isStreamMute(AudioManager.STREAM_MUSIC)
            ) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
                check(!audio.isStreamMute(AudioManager.STREAM_MUSIC)) { "Media mute was not restored" }
            }
            val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (savedVolume > 0 && currentVolume != savedVolume) {
                runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0) }
                // Step towards the saved volume when setting it directly did not work.
                var volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Stepping is bounded by the stream's maximum volume, capped at 200, and stops
                // early when a step changes nothing. Example: saved 7, current 3 gives raises
                // 3→4→5→6→7 and stops on the match.
                val maxSteps = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtMost(200)
                var step = 0
                while (step < maxSteps && volume != savedVolume) {
                    audio.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        if (volume > savedVolume) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_RAISE,
                        0,
                    )
                    val next = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    if (next == volume) break
                    step++
                    volume = next
                }
                check(audio.getStreamVolume(AudioManager.STREAM_MUSIC) == savedVolume) {
                    "Media volume was not restored"
                }
            }
            // clear() wipes the whole file, pending included, so a later muteMedia starts over and
            // saves a fresh volume.
            check(preferences.edit().clear().commit())
        }
        if (result.exceptionOrNull() != null) {
            androidx.lifecycle.o0_2.n()
        }
    }

    /**
     * A null value removes the entry. The Keystore key requires randomized encryption, so the
     * cipher picks the IV itself and it is read back from cipher.iv. readSecure takes the first 12
     * bytes as that IV, and the AAD rule matches readSecure.
     */
    fun writeSecure(value: JSONObject?) {
        val name = second as String
        val encoded = if (value != null) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
            if (name != "session") {
                cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
            }
            val iv = cipher.iv
            val sealed = cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
            // Stored as IV followed by the ciphertext.
            Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
        } else {
            null
        }
        val editor = (first as SharedPreferences).edit()
        if (encoded == null) {
            editor.remove(name)
        } else {
            editor.putString(name, encoded)
        }
        editor.commit()
    }

    /**
     * Lays the day's "settings" overrides, key by key, over the base settings and decodes the
     * result. Example: base penaltyEnabled false with Monday override {"penaltyEnabled":true}
     * gives true on Monday. With a null day or no overrides, base is returned unchanged.
     */
    fun settingsFor(base: QuizSettings, day: DayOfWeek?): QuizSettings {
        if (day == null) return base
        val overrides = (second as JSONObject).optJSONObject(day.name)?.optJSONObject("settings") ?: return base
        val merged = base.toJson()
        for (key in overrides.keys()) {
            merged.put(key, overrides.get(key))
        }
        return ScheduleCodec.decodeSettings(merged)
    }

    /**
     * A day's own window list takes precedence; without one, the shared daily windows apply.
     */
    fun windowsFor(day: DayOfWeek): List<*> {
        val windows = (second as JSONObject).optJSONObject(day.name)?.optJSONArray("windows")
        if (windows != null) {
            return WindowCodec.decode(windows)
        }
        return first as List<*>
    }

    /**
     * Records a day form as the smallest set of overrides. Only keys whose edited value differs
     * from the saved one are considered. Each such key is stored when it differs from the base,
     * and removed when it matches the base. Windows are written only when they changed, and
     * dropped when they equal the daily list. An empty day entry is removed. Working on a toString
     * copy leaves this instance unchanged.
     */
    fun withDayForm(day: DayOfWeek, base: QuizSettings, saved: DayForm, form: DayForm): AiClient {
        val dailyWindows = first as List<*>
        val weekdays = JSONObject((second as JSONObject).toString())
        val dayOverrides = weekdays.optJSONObject(day.name) ?: JSONObject()
        val baseSettings = base.toJson()
        val savedSettings = saved.settings.toJson()
        val formSettings = form.settings
        formSettings.validate()
        val edited = formSettings.toJson()
        val changedKeys = edited.keys().asSequence()
            .filter(SettingsKeyFilter(edited, savedSettings, 1))
            .toCollection(LinkedHashSet())
        val settings = dayOverrides.optJSONObject("settings") ?: JSONObject()
        // A mode and its switch are always stored together.
        for ((modeKey, enabledKey) in listOf("penaltyMode" to "penaltyEnabled", "rewardMode" to "rewardEnabled")) {
            if (!changedKeys.contains(modeKey) && !changedKeys.contains(enabledKey)) continue
            changedKeys.remove(modeKey)
            changedKeys.remove(enabledKey)
            // Example: if penaltyMode changed and both penaltyMode and penaltyEnabled now match
            // the base, both overrides are removed, even though only one key was edited.
            if (edited.get(modeKey) == baseSettings.get(modeKey) && edited.get(enabledKey) == baseSettings.get(enabledKey)) {
                settings.remove(modeKey)
                settings.remove(enabledKey)
                continue
            }
            settings.put(modeKey, edited.get(modeKey)).put(enabledKey, edited.get(enabledKey))
        }
        for (key in changedKeys) {
            if (edited.get(key) == baseSettings.get(key)) {
                settings.remove(key)
                continue
            }
            settings.put(key, edited.get(key))
        }
        if (settings.length() == 0) {
            dayOverrides.remove("settings")
        } else {
            dayOverrides.put("settings", settings)
        }
        // Passing the form windows through an empty schedule on Monday normalizes them the same
        // way stored windows are, so the comparisons below are like with like. Monday is only a
        // carrier.
        val windows = WeekSchedule.EMPTY.withDay(DayOfWeek.MONDAY, form.windows).windowsFor(DayOfWeek.MONDAY)
        if (windows != saved.windows) {
            if (windows == dailyWindows) {
                dayOverrides.remove("windows")
            } else {
                dayOverrides.put("windows", ScheduleCodec.encodeWindows(windows))
            }
        }
        if (dayOverrides.length() == 0) {
            weekdays.remove(day.name)
        } else {
            weekdays.put(day.name, dayOverrides)
        }
        return AiClient(dailyWindows, weekdays)
    }

    /**
     * Decides whether to send the thinking switch, runs the attempt with that flag, and retries
     * once without it when the provider rejects the switch (ProbeStateException). Example:
     * provider "Kimi" with model "Kimi-K3-Preview" lowercases to "kimi-k3-preview", so the flag is
     * false and no retry can follow. The provider name match is case-sensitive; the model match is
     * not.
     */
    fun runWithFallback(attempt: (Boolean) -> Any?): Any? {
        val config = second as AiProviderConfig
        val normalized = config.model.lowercase(Locale.ROOT)
        // These Kimi models get no thinking switch.
        val sendThinking =
            config.provider != "Kimi" || (
                !normalized.startsWith("kimi-k3") &&
                    !normalized.startsWith("kimi-k2.7-code") &&
                    !normalized.startsWith("kimi-thinking") &&
                    !normalized.startsWith("kimi-k2-thinking")
                )
        return try {
            attempt(sendThinking)
        } catch (e: ProbeStateException) {
            if (!sendThinking) throw e
            attempt(false)
        }
    }

    /**
     * Returns a copy with each day's window overrides matching the given schedule. Days whose
     * effective windows already match are skipped. A day equal to the daily list loses its
     * override, and a day left empty is dropped.
     */
    fun withSchedule(schedule: WeekSchedule): AiClient {
        val dailyWindows = first as List<*>
        val weekdays = JSONObject((second as JSONObject).toString())
        for (day in DayOfWeek.values()) {
            val windows = schedule.windowsFor(day)
            // windowsFor reads this instance's overrides, not the copy; each day is visited once,
            // so the copy's edits never affect this check.
            if (windows == windowsFor(day)) continue
            val dayOverrides = weekdays.optJSONObject(day.name) ?: JSONObject()
            if (windows == dailyWindows) {
                dayOverrides.remove("windows")
            } else {
                dayOverrides.put("windows", ScheduleCodec.encodeWindows(windows))
            }
            if (dayOverrides.length() > 0) {
                weekdays.put(day.name, dayOverrides)
            } else {
                weekdays.remove(day.name)
            }
        }
        return AiClient(dailyWindows, weekdays)
    }

    companion object {
        private const val MATH_TOOL_NAME = "calculate_math"

        /**
         * Turns a non-2xx reply into a specific exception, checked in this order. An image
         * rejection, at any status, throws UnsupportedImageModelException. A 400/422 about the
         * thinking switch throws ProbeStateException. A 400/422 about tools throws
         * QuizStateException if it names streaming, or ToolStateException if tools were sent.
         * Anything else throws a generic IllegalStateException. Example: 400 with "Thinking is not
         * supported" and thinkingSent gives ProbeStateException.
         */
        @JvmStatic
        fun checkErrorResponse(
            connection: HttpURLConnection,
            multimodal: Boolean,
            thinkingSent: Boolean,
            mathTool: Boolean,
            streamSent: Boolean,
        ): Nothing {
            val statusCode = connection.responseCode
            // The whole error body is read and then cut to 4096 characters. A missing error stream
            // becomes an empty body, which matches only the generic case.
            val payload = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?.take(4096)
                .orEmpty()
            val lower = payload.lowercase()
            if (multimodal && (
                    lower.contains("image") ||
                        lower.contains("图片") ||
                        lower.contains("vision")
                    ) &&
                listOf("not support", "unsupported", "不支持", "无法处理").any { lower.contains(it) }
            ) {
                throw UnsupportedImageModelException()
            }
            // Only a rejection that names the thinking switch counts as unsupported thinking.
            if (thinkingSent && (statusCode == 400 || statusCode == 422) &&
                listOf("thinking", "思考", "reasoning").any { lower.contains(it) } &&
                listOf(
                    "unsupported", "not supported", "does not support", "not support",
                    "not permitted", "only supports", "only support", "unrecognized", "unknown",
                    "unexpected", "extra_forbidden", "extra inputs", "must be enabled",
                    "always enabled", "cannot disable", "can't disable", "不支持", "不可关闭",
                    "无法关闭", "仅支持", "仅允许", "必须开启", "始终开启",
                ).any { lower.contains(it) }
            ) throw ProbeStateException()
            // Only a rejection that names tool calling counts as unsupported tools.
            if ((mathTool || streamSent) && statusCode in listOf(400, 422) &&
                listOf("tool", "function call", "工具", "函数调用").any { lower.contains(it) } &&
                listOf(
                    "unsupported", "not support", "not allowed", "unknown",
                    "extra_forbidden", "不支持", "不允许",
                ).any { lower.contains(it) }
            ) {
                // A tool-related rejection without the streaming words, and without mathTool set,
                // falls through to the generic error.
                if (streamSent && (lower.contains("stream") || lower.contains("流式"))) {
                    throw QuizStateException()
                }
                if (mathTool) throw ToolStateException()
            }
            throw IllegalStateException("模型接口未成功返回")
        }

        @JvmStatic
        fun digestOf(first: String, second: String, fields: JSONObject): String {
            val pairs = JSONArray()
            val keys = fields.keys().asSequence().toMutableList()
            keys.sort()
            for (key in keys) {
                pairs.put(JSONArray().put(key).put(fields.get(key)))
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val canonical = JSONArray().put(first).put(second).put(pairs).toString()
            val hash = digest.digest(canonical.toByteArray(Charsets.UTF_8))
            return hash.joinToString("", transform = MappingFunction(1) as (Byte) -> CharSequence)
        }

        @JvmStatic
        fun sessionKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val existing = keyStore.getKey("lorrevel-family-session", null) as? SecretKey
            if (existing != null) return existing
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    "lorrevel-family-session",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            return generator.generateKey()
        }

        @JvmStatic
        fun buildMessageContent(prompt: String, images: List<AiImage>): Any {
            if (images.isEmpty()) return prompt
            val parts = JSONArray().put(JSONObject().put("type", "text").put("text", prompt))
            for (item in images) {
                item.label?.let { label ->
                    parts.put(JSONObject().put("type", "text").put("text", label))
                }
                val imagePart = JSONObject().put("type", "image_url")
                val urlPart = JSONObject()
                var url = item.data
                val comma = url.indexOf(',')
                if (comma <= 0 ||
                    !url.substring(0, comma).startsWith("data:image/") ||
                    !url.substring(0, comma).endsWith(";base64")
                ) {
                    throw IllegalArgumentException("图片格式不正确")
                }
                val bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
                if (bytes.isEmpty()) {
                    throw IllegalArgumentException("图片为空")
                }
                if (bytes.size > 512_000) {
                    val bounds = BitmapFactory.Options()
                    bounds.inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        throw IllegalArgumentException("无法读取图片")
                    }
                    var sampleSize = 1
                    // Picks the power-of-two sample size that brings both sides to 2400 px or
                    // less. Example: 5000×3000 needs 4, since 2500 is still over, giving 1250×750.
                    while (bounds.outWidth / sampleSize > 2400 || bounds.outHeight / sampleSize > 2400) {
                        sampleSize *= 2
                    }
                    val sampled = BitmapFactory.Options()
                    sampled.inSampleSize = sampleSize
                    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampled)
                        ?: throw IllegalStateException("无法读取图片")
                    // Re-encode as JPEG on white, lowering quality and then size until it fits.
                    url = run compress@{
                        try {
                            var attempt = 0
                            // At most 8 rounds. Each round flattens onto white, because JPEG has
                            // no alpha, and tries qualities 90 down to 40. If none fits, it scales
                            // both sides by 0.75 for the next round, e.g. 1250×750 → 937×562.
                            while (attempt < 8) {
                                val flattened = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(flattened)
                                canvas.drawColor(Color.WHITE)
                                canvas.drawBitmap(bitmap, 0f, 0f, null)
                                try {
                                    for (quality in listOf(90, 80, 70, 60, 50, 40)) {
                                        val output = ByteArrayOutputStream()
                                        check(flattened.compress(Bitmap.CompressFormat.JPEG, quality, output))
                                        val jpeg = output.toByteArray()
                                        if (jpeg.size <= 512_000) {
                                            return@compress "data:image/jpeg;base64," +
                                                Base64.encodeToString(jpeg, Base64.NO_WRAP)
                                        }
                                    }
                                } finally {
                                    flattened.recycle()
                                }
                                val scaled = Bitmap.createScaledBitmap(
                                    bitmap,
                                    (bitmap.width * 0.75).toInt().coerceAtLeast(1),
                                    (bitmap.height * 0.75).toInt().coerceAtLeast(1),
                                    true,
                                )
                                // createScaledBitmap can return the same object when the size does
                                // not change, as with 1×1. Recycling it then would destroy the
                                // bitmap still in use.
                                if (scaled !== bitmap) {
                                    bitmap.recycle()
                                }
                                attempt++
                                bitmap = scaled
                            }
                            throw IllegalStateException("图片压缩失败，请更换图片")
                        } finally {
                            // Recycles whichever bitmap is current, after either the early return
                            // or the final throw.
                            bitmap.recycle()
                        }
                    }
                }
                parts.put(imagePart.put("image_url", urlPart.put("url", url)))
            }
            return parts
        }
    }
}

/*
 * The names this file reads for helpers that other classes hold: the install state of the update
 * manager, the request-shape functions of AppUtils, and the schedule and catalog codecs.
 */
private val UpdateInstaller.prompts: kotlinx.coroutines.flow.MutableStateFlow<Any?>
    get() = _installState

/**
 * Null when the installer has no active session, and emit then skips abandoning.
 */
private fun UpdateInstaller.activeSessionId(): Int? = getInstallerSessionId()

private fun UpdateInstaller.updateSession(sessionId: Int, resultCode: Int, data: Intent?) =
    onInstallResult(sessionId, resultCode, data)

private fun applyThinkingOption(provider: String, payload: JSONObject) =
    app.valranix.AppUtils.disableThinking(provider, payload)

private fun parseStreamedResponse(lines: Sequence<String>): ChatReply = app.valranix.AppUtils.parseStream(lines)

private fun parseChatCompletion(completion: JSONObject): ChatReply = app.valranix.AppUtils.parseCompletion(completion)

private object ScheduleCodec {
    // The cast is unchecked, so an element that is not a TimeWindow fails only when it is used as
    // one.
    fun encodeWindows(windows: List<*>): JSONArray = (windows as List<TimeWindow>).toJsonPairs()

    fun decodeSettings(settings: JSONObject): QuizSettings = parseGateSettings(settings)
}

private object WindowCodec {
    fun decode(windows: JSONArray): List<*> = LorreVelHelper.parseDailyWindows(windows)
}

private object CatalogRevision {
    /**
     * matches requires the whole revision string to fit the pattern, not just a part of it.
     */
    fun isValid(revision: String): Boolean = DataPatterns.hashPattern.matches(revision)
}

/** Keeps the keys whose edited value differs from the saved one: JsonFieldsDiffer. */
@Suppress("UNCHECKED_CAST")
private fun SettingsKeyFilter(edited: JSONObject, saved: JSONObject, kind: Int): (String) -> Boolean =
    JsonFieldsDiffer(edited, saved, kind) as (String) -> Boolean
