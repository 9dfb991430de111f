/*
 * Keeps a family server in step with this device's daily study progress and carries out the
 * server's remote bank commands. maybeSync and launchSync throttle work with elapsed-realtime
 * stamps and start runSync on an IO scope, where a mutex lets only one run proceed at a time; the
 * constructor also starts a run at once. Each run has syncProject pull with a hash tag of local
 * progress, answer any management request riding on the pull, upload days whose hashes differ from
 * the server's, then resolve, apply and acknowledge one command, repeating up to eight times.
 * Images in fetched questions are stored locally through cacheImage, with a preference map from
 * server image ID to stored path.
 */
package app.lorrevel.ui2

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.RemoteBankJob
import app.widget.DrawableManager
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class SyncManager(
    val context: Context
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and with it every later
     * sync.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val apiProvider = lazy { (context.applicationContext as MainApplication).receiverProvider.value as ParentAccountManager }
    private val storeProvider = lazy { LorreVel.helper.getGateStore(context) }
    private val prefsProvider = lazy { context.getSharedPreferences("bitmap_ids", Context.MODE_PRIVATE) }
    /**
     * Serializes runSync bodies, so the run started in init and runs started by launchSync never
     * pull or upload at the same time.
     */
    private val mutex = Mutex()
    private val workerProvider = lazy { FamilySync(getApi(), getStore(), { QuizActivity.isActive }) }
    val syncHelper = DrawableManager(context, getApi()) { maybeSync() }
    var pendingJob: Job? = null
    /**
     * Starting 30 s below zero lets the first maybeSync sync even shortly after boot: at
     * elapsedRealtime 1000, 1000 − (−30000) = 31000 ≥ 30000.
     */
    var lastSyncTime = -30000L
    var lastCheckTime = -5000L
    var syncJob: Job? = null

    init {
        // This run sets neither syncJob nor lastSyncTime, so an early launchSync still starts its
        // own run, which then waits on the mutex.
        scope.launch { runSync() }
    }

    /**
     * The device counts as ready only with a configured service, a stored session and a non-empty
     * owner; every sync path checks this first.
     */
    fun isReady(): Boolean {
        val api = getApi()
        return api.isServiceConfigured() && api.hasStoredSession()
            && getApi().getOwner().length > 0
    }

    @Synchronized
    fun maybeSync() {
        if (!isReady()) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastCheckTime >= 5000L) {
            lastCheckTime = now
            scope.launch {
                try {
                    worker().syncDays(getApi().getOwner())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        }
        scheduleBankJob()
        if (now - lastSyncTime < 30000L) return
        launchSync()
    }

    /**
     * Skips while the previous sync is active; the stamp is set before launching, so the 30 s
     * window counts from the start of a run, not its end.
     */
    @Synchronized
    fun launchSync() {
        val job = syncJob
        if (job != null && job.isActive) return
        lastSyncTime = SystemClock.elapsedRealtime()
        syncJob = scope.launch { runSync() }
    }

    suspend fun runSync() {
        mutex.withLock {
            // Without readiness or an active network the run ends quietly, releasing the lock.
            if (!isReady() || !NetworkMonitor.get(context).hasActiveNetwork()) {
                return@withLock
            }
            // The owner is read once, so syncProject and the day sync work for the same owner even
            // if it changes meanwhile.
            val owner = getApi().getOwner()
            syncProject(owner)
            // Follow-up work must not fail the sync itself
            try {
                worker().syncDays(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each pass leaves the whole function, not just the pass, when the server sends no command,
     * when a new command for today must wait for an open quiz, when the task yields no result, or
     * on any non-cancellation error; only an acknowledged command leads to another pass.
     */
    suspend fun syncProject(owner: String) {
        // Up to 8 server commands are handled per sync run
        repeat(8) {
            try {
                val progress = getStore().progressByDay()
                val days = progress.keys().asSequence().toMutableList()
                // Sorting makes the tag independent of the order in which the JSON keys come back.
                days.sort()
                val hashes = LinkedHashMap<String, String>()
                for (day in days) {
                    hashes[day] = sha256Hex(progress.getJSONObject(day))
                }
                val entries = hashes.map { (day, hash) -> "$day:$hash" }
                // Days d1 and d2 with hashes h1 and h2 give the array ["d1:h1","d2:h2"], whose
                // SHA-256 is the tag sent with the pull.
                val tag = sha256Hex(JSONArray(entries))
                val today = getStore().getCurrentDate()
                val pullBody = JSONObject()
                    .put("tag", tag)
                    .put("today", today.toString())
                    .put("privateEnabled", getStore().isPrivateBankOwner(owner))
                // The device model, trimmed and cut to 64 characters, names the device; an empty
                // model falls back to a fixed name.
                var deviceName = Build.MODEL.trim().take(64)
                if (deviceName.isEmpty()) {
                    deviceName = "安卓设备"
                }
                val pull = getApi().postOwnerRequest(owner, "pull", pullBody.put("name", deviceName))
                // A family-website session's management request rides on the pull; the device
                // answers a study request of the signed-in parent sealed with the request's key
                // (StudyPayloadSealer), any other through AdminServer.handleRequest, and reports the reply.
                pull.optJSONObject("manage")?.let { manage ->
                    val admin = (context.applicationContext as MainApplication).lockProvider.value as AdminServer
                    // Any failure in parsing or handling becomes status 400 with the exception
                    // message, or a fixed text when it has none, so a failed request still gets a
                    // reply.
                    val reply = runCatching {
                        val operation = manage.getString("operation")
                        val payload = manage.optJSONObject("payload") ?: JSONObject()
                        // The sealed study path needs both a study operation and a token of the
                        // signed-in owner; anything else goes to the admin handler, whose returned
                        // pair supplies status and body.
                        if (operation in StudyPayloadSealer.studyTypes && getApi().isOwnerSignedIn(manage.getString("token")))
                            200 to StudyPayloadSealer.sealResponse(context, operation, manage.optString("id"), payload)
                        else admin.handleRequest(manage.getString("token"), operation, manage.optString("method", "GET"), payload)
                    }.getOrElse { 400 to JSONObject().put("error", it.message ?: "操作失败") }
                    getApi().postOwnerRequest(owner, "manageReply", JSONObject().put("id", manage.optString("id"))
                        .put("status", reply.first).put("body", reply.second))
                }

                val revisions = pull.optJSONObject("revisions")
                if (revisions != null) {
                    val allDays = revisions.keys().asSequence().toSet() + hashes.keys
                    // A side missing a day counts as an empty string: local {a:h1, b:h2} against
                    // server {a:h1, c:h3} marks b and c as changed.
                    val changedDays = allDays.filter { day -> (hashes[day] ?: "") != revisions.optString(day) }
                    for (day in changedDays) {
                        val entry = progress.optJSONObject(day)
                            ?: JSONObject().put("ids", JSONArray()).put("progress", JSONObject())
                        // A day the server has but this device lacks is sent with empty ids and
                        // progress, hashed from that empty entry.
                        val hash = hashes[day] ?: sha256Hex(entry)
                        val change = JSONObject()
                            .put("day", day)
                            .put("hash", hash)
                            .put("ids", entry.getJSONArray("ids"))
                            .put("progress", entry.getJSONObject("progress"))
                        getApi().postOwnerRequest(owner, "project", JSONObject().put("changes", JSONArray().put(change)))
                    }
                    // A closing call with no changes sends the tag alone, even when no day
                    // differed.
                    getApi().postOwnerRequest(owner, "project", JSONObject().put("changes", JSONArray()).put("tag", tag))
                }

                val commandJson = pull.optJSONObject("command") ?: return
                val command = parseCommand(commandJson)
                // A stored result for this sequence means the command was handled before; it is
                // then only acknowledged again with that result.
                val previousResult = getStore().getRemoteBankResult(owner, command.sequence)
                // A new command for today is left for a later run while a quiz is open.
                if (previousResult == null && command.day == today && QuizActivity.isActive) {
                    return
                }
                // Only a new append for a day within range fetches questions, and only the IDs the
                // day's catalog lacks: ids [a, b, c] against catalog [b] fetch a and c.
                val missingIds = if (previousResult == null && command.type == "append"
                    && getStore().isDayWithinRange(command.day)) {
                    (command.ids as List<String>) - getStore().catalogIdsOf(command.day).toSet()
                } else {
                    emptyList()
                }

                var status: String? = null
                // The two mapped failures become a status handed to QuestionTask through the
                // ObjectRef; other exceptions, such as resolveItems' IllegalStateException, fall
                // to the outer catch and end the run without an ack.
                val resolved: Map<String, QuizQuestion> = try {
                    if (missingIds.isEmpty()) emptyMap() else resolveItems(owner, missingIds as List<String>)
                } catch (e: BankUnavailableException) {
                    status = "unavailable"
                    emptyMap()
                } catch (e: IllegalArgumentException) {
                    status = "invalid"
                    emptyMap()
                }

                // A null from withOwnerCheck ends the run without acknowledging.
                val result = if (previousResult == null) {
                    (getApi().withOwnerCheck(owner,
                        QuestionTask(command, this, owner, resolved, Ref.ObjectRef<String?>().also { it.element = status }, 3)
                    ) as String?) ?: return
                } else {
                    previousResult
                }

                if (result == "applied" && previousResult == null) {
                    // Only a freshly applied command refreshes the quiz UI; a replayed result
                    // doesn't.
                    QuizUiState.refreshScope?.invalidate()
                }
                val store = getStore()
                // The ack carries the day's current progress payload with its catalog IDs; the
                // hash covers that payload before hash, seq and result are added.
                val ack = store.buildProgressPayload(command.day, JSONArray(store.catalogIdsOf(command.day)))
                ack.put("hash", sha256Hex(ack)).put("seq", command.sequence).put("result", result)
                getApi().postOwnerRequest(owner, "ack", ack)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * Fetches server question items for the given catalog IDs and keys the parsed questions by
     * catalogId. Image blocks in the stem, the solution and each option get their IDs replaced by
     * locally stored paths, and each item gets a fresh random UUID as its id before parsing.
     */
    suspend fun resolveItems(owner: String, ids: List<String>): Map<String, QuizQuestion> {
        val api = getApi()
        val body = JSONObject().put("ids", JSONArray(ids))
        val response = api.request { api.postOwnerRequest(owner, "resolve", body) } as JSONObject
        val items = response.getJSONArray("items")
        val resolved = linkedMapOf<String, QuizQuestion>()
        // Within one call an image used by several blocks or items is fetched and stored once.
        val imageCache = linkedMapOf<String, String>()
        val itemList = mutableListOf<JSONObject>()
        for (jsonObject in JsonArrays.toObjectList(items)) {
            itemList.add(jsonObject as JSONObject)
        }

        for (item in itemList) {
            val content = item.getJSONObject("content")
            val textBlocks = listOf(content.getJSONArray("stem"), content.getJSONArray("solution"))
            val options = content.getJSONArray("options")
            val optionList = (0 until options.length()).map { options.getJSONArray(it) }
            for (blocks in textBlocks + optionList) {
                for (block in JsonArrays.toObjectList(blocks)) {
                    val jsonBlock = block as JSONObject
                    if (jsonBlock.optString("type") == "image") {
                        val imageId = jsonBlock.getString("id")
                        var storedId = imageCache[imageId]
                        if (storedId == null) {
                            storedId = cacheImage(owner, imageId)
                            imageCache[imageId] = storedId
                        }
                        jsonBlock.put("id", storedId)
                    }
                }
            }
            item.put("id", UUID.randomUUID().toString())
            val answerDraft = parseQuestion(item)
            resolved[content.getString("catalogId")] = answerDraft
        }

        // Extra items are kept, but a single requested ID without an item fails the whole call.
        for (id in ids) {
            if (!resolved.containsKey(id)) {
                throw IllegalStateException("未收到完整的公开题目")
            }
        }
        return resolved
    }

    /**
     * With a mapped path whose file still exists, its bytes are stored again and that call's path
     * returned, with no network request; otherwise the image is fetched, decoded, stored and its
     * path recorded under the image ID.
     */
    suspend fun cacheImage(owner: String, imageId: String): String {
        val cached = prefs().getString(imageId, null)
        if (cached != null && getStore().questionImages.hasImage(cached)) {
            val bytes = getStore().questionImages.fileFor(cached).readBytes()
            return getStore().questionImages.storeImage(bytes)
        }

        val api = getApi()
        val body = JSONObject().put("id", imageId).put("direct", true)
        val response = api.request { api.postOwnerRequest(owner, "image", body) } as JSONObject
        checkResponse(response)

        val mime = response.optString("mime")
        val base64Data = response.getString("data")
        val imageData: ByteArray
        if (mime == "image/png" || mime == "image/jpeg") {
            // 4 × ((2097152 + 2) / 3) = 4 × 699051 = 2796204 characters, the Base64 length of 2
            // MiB; longer data is rejected before decoding, and syncProject reports that
            // IllegalArgumentException as invalid.
            val maxBase64Length = 4 * ((2097152 + 2) / 3)
            if (base64Data.length > maxBase64Length) {
                throw IllegalArgumentException("Failed requirement.")
            }
            imageData = Base64.decode(base64Data, 0)
        } else {
            imageData = downloadImageBytes(context, base64Data)
        }

        val resultPath = getStore().questionImages.storeImage(imageData)
        // apply writes the mapping in the background; the returned path doesn't wait for it.
        val editor = prefs().edit()
        editor.putString(imageId, resultPath)
        editor.apply()
        return resultPath
    }

    fun getApi(): ParentAccountManager {
        return apiProvider.value
    }

    fun getStore(): LorreVel {
        return storeProvider.value
    }

    private fun prefs(): SharedPreferences {
        return prefsProvider.value as SharedPreferences
    }

    private fun worker(): FamilySync {
        return workerProvider.value
    }

    fun scheduleBankJob() {
        val ctx = context
        val context = ctx
        val jobScheduler = context.getSystemService(JobScheduler::class.java)
        // A pending job with this ID means the periodic job is already scheduled, so it is neither
        // rebuilt nor replaced.
        val existingJob = jobScheduler!!.getPendingJob(8207)
        if (existingJob != null) return

        // Runs every 15 minutes and, being persisted, survives device reboots.
        val jobInfo = JobInfo.Builder(
            8207,
            ComponentName(context, RemoteBankJob::class.java as Class<*>)
        )
            .setRequiredNetworkType(1)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build()
        jobScheduler.schedule(jobInfo)
    }

    companion object {
        /**
         * Hashes the UTF-8 bytes of data.toString(), so JSON is hashed in its serialized form;
         * each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all.
         */
        fun sha256Hex(data: Any): String {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            val stringBytes = data.toString().toByteArray(Charsets.UTF_8)
            val hashBytes = messageDigest.digest(stringBytes)
            return hashBytes.joinToString("") { "%02x".format(it) }
        }
    }
}

/** A command as the family server sends it: seq, date (or day), type (or mode), ids, id, anchor, position. */
private fun parseCommand(json: JSONObject): RemoteBankCommand {
    val ids = ArrayList<String>()
    // Missing ids give an empty list.
    json.optJSONArray("ids")?.let { array -> for (i in 0 until array.length()) ids.add(array.getString(i)) }
    return RemoteBankCommand(
        json.getLong("seq"),
        java.time.LocalDate.parse(json.optString("date").ifEmpty { json.getString("day") }),
        json.optString("type").ifEmpty { json.optString("mode", "append") },
        ids,
        json.optString("id"),
        json.optString("anchor"),
        json.optString("position"),
    )
}

/** Items the catalog no longer has (404 from the server) make the command "unavailable". */
private inline fun ParentAccountManager.request(block: ParentAccountManager.() -> JSONObject): JSONObject =
    try {
        block()
    } catch (e: StateCheckException) {
        throw BankUnavailableException(e.message)
    }

/** An image reply may carry a download address instead of data; it is fetched and inlined. */
private fun checkResponse(response: JSONObject) {
    ImageTicketUtils.inlineImageData(response)
}

/**
 * Other image types (SVG, Base64 too and capped at 2 MiB) are drawn to PNG by a page in an
 * off-screen WebView; BackgroundTaskCoroutine kind 5 waits for its window.rendered.
 */
private suspend fun downloadImageBytes(context: Context, data: String): ByteArray {
    // Same 2796204-character cap as in cacheImage; require throws IllegalArgumentException.
    require(data.length <= 4 * ((2097152 + 2) / 3))
    // Re-encoding keeps only the Base64 alphabet inside the page's script.
    val svg = Base64.encodeToString(Base64.decode(data, Base64.DEFAULT), Base64.NO_WRAP)
    // A WebView must be created and used on the main thread, so creation, loading and waiting all
    // run on Dispatchers.Main.
    val rendered = kotlinx.coroutines.withContext(Dispatchers.Main) {
        val page = android.webkit.WebView(context)
        try {
            page.settings.javaScriptEnabled = true
            page.loadDataWithBaseURL(null, SVG_PAGE.format(svg), "text/html", "utf-8", null)
            // A timeout throws out of the block after 15 s, and finally still destroys the
            // WebView.
            kotlinx.coroutines.withTimeout(15_000) { monitor.BackgroundTaskCoroutine(5, page).invoke() } as String
        } finally {
            page.destroy()
        }
    }
    // The data URL reads data:image/png;base64, followed by the data; everything after the first
    // comma is decoded to PNG bytes.
    return Base64.decode(rendered.substringAfter(","), Base64.DEFAULT)
}

/** The page that draws an SVG (Base64) on a canvas and publishes it as a PNG data URL, or false. */
private const val SVG_PAGE = """<!doctype html><canvas></canvas><script>
var image = new Image();
image.onload = function () {
  var canvas = document.querySelector('canvas');
  canvas.width = image.naturalWidth; canvas.height = image.naturalHeight;
  canvas.getContext('2d').drawImage(image, 0, 0);
  window.rendered = canvas.toDataURL('image/png');
};
image.onerror = function () { window.rendered = false; };
image.src = 'data:image/svg+xml;base64,%s';
</script>"""
