/*
 * Keeps daily and weekly study-report jobs in a JSON file and runs them one at a time from a
 * background loop. scheduleNext creates the jobs for yesterday and for the previous week when they
 * are missing, prunes old ones and picks one due job. processJob then builds the report: a daily
 * job's stored question rows are classified by the AI in batches (processBatches, classifyBatch),
 * while a weekly job pools the ready daily reports in its range. Every change goes through
 * updateStore, which writes a modified copy atomically and swaps it in only after the write
 * succeeds; getStatus reads the jobs for the stats page.
 */
package app.lorrevel.ui2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AtomicFile
import android.util.Base64
import app.velbetra.android.MainApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import app.lorrevel.ui2.AiRequestImage as ImageInput
import app.lorrevel.ui2.AiSettingsStore as AnswerStore

/** 管理日报 / 周报任务：任务保存在 study-reports.json 中，后台按批次分类题目并生成报告。 */
class StudyReportManager(private val application: MainApplication) {
    private val preferences = LorreVel.getInstance(application)
    private val reportFile = AtomicFile(File(application.filesDir, "lorrevel/study-reports.json"))
    /**
     * A missing file or unparsable content yields an empty store, so the first run starts with no
     * jobs.
     */
    private var reportData = try {
        JSONObject(String(reportFile.readFully(), Charsets.UTF_8))
    } catch (error: Throwable) {
        JSONObject()
    }
    /**
     * Wake-up signal for the background loop; because it is conflated, several sends before the
     * loop receives collapse into one wake-up.
     */
    val progress = Channel<Unit>(Channel.CONFLATED)
    /** The latest getStatus(), refreshed by publishState; the stats page collects it. */
    val state = MutableStateFlow(JSONObject())
    /**
     * Waits between classifyBatch retries; the last value, 300000 ms, also delays the retry of a
     * failed job.
     */
    val retryDelays = longArrayOf(15_000L, 60_000L, 300_000L)

    init {
        // 后台循环：执行到期任务，否则等待到下一个 nextAt 或新的唤醒信号
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (true) {
                // scheduleNext returns null when idle or unconfigured, which makes the timeout
                // Long.MAX_VALUE so only a progress signal resumes the loop; after processing a
                // job it returns 1, so the loop runs again almost at once.
                val wait = scheduleNext()
                state.value = getStatus() // the stats page sees each job's new status (nothing else publishes it)
                withTimeoutOrNull(wait ?: Long.MAX_VALUE) { progress.receive() }
            }
        }
    }

    /**
     * Sends one chunk of up to ten question rows to the AI and returns one result object per row.
     * Each row is reduced to the fields the prompt needs, and questions with stored images also
     * contribute to a single composed JPEG sheet attached as a data URL.
     */
    private fun classifyBatch(rows: List<JSONObject>, date: String, aiClient: AiClient): List<JSONObject> {
        val dataRows = rows.map { row ->
            JSONObject()
                .put("question_id", row.getString("id"))
                .put("text", row.getString("text"))
                .put("options", row.arrayOrEmpty("options"))
                .put("has_image", referencedImageIds(row).any { preferences.questionImages.hasImage(it) })
                .put("final_result", row.getString("result"))
                .put("attempt_count", row.opt("attempts") ?: JSONObject.NULL)
                .put("wrong_attempt_count", row.opt("wrongAttempts") ?: JSONObject.NULL)
        }
        val prompt = aiClient.loadPrompt(
            "study-classify",
            mapOf(
                "统计日期" to date,
                "学科分类" to JSONObject(QuizStatsBuilder.categoryLabels.value as Map<*, *>).toString(),
                "题目数据" to JSONArray(dataRows).toString()
            )
        )
        val images = preferences.questionImages
        // Keeps only rows with at least one referenced image that exists, deduplicated per
        // question, paired with those image ids.
        val imageRows = rows.mapNotNull { row ->
            val refs = referencedImageIds(row).distinct().filter { ref -> images.hasImage(ref) }
            if (refs.isEmpty()) null else row to refs
        }
        // 每道带图题目占一行：顶部为结果条，下方每行最多 6 张配图
        val imageDataUrl = if (imageRows.isEmpty()) {
            null
        } else {
            // Each image question gets a 248-pixel band on a 720-pixel-wide sheet: a 33-pixel
            // header bar with id, result and attempt counts, then images starting 40 pixels below
            // the band top and spanning 199 pixels.
            val sheet = Bitmap.createBitmap(720, imageRows.size * 248, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(sheet)
                canvas.drawColor(Color.WHITE)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                imageRows.forEachIndexed { rowIndex, (row, refs) ->
                    val top = (rowIndex * 248).toFloat()
                    paint.color = Color.rgb(28, 59, 72)
                    val width = 720f
                    canvas.drawRect(0f, top, width, top + 33, paint)
                    paint.color = Color.WHITE
                    paint.textSize = 19f
                    val resultLabel = when (row.optString("result")) {
                        "correct" -> "答对"
                        "wrong" -> "答错"
                        "unjudged" -> "未判定"
                        else -> "未作答"
                    }
                    canvas.drawText(
                        row.getString("id") + "   " + resultLabel + "   作答 " +
                            row.optString("attempts", "—") + " 次   答错 " +
                            row.optString("wrongAttempts", "—") + " 次",
                        15f,
                        top + 23,
                        paint
                    )
                    // Example: 8 images give 6 columns and 2 lines, so cells are (720-20)/6 ≈
                    // 116.7 by 199/2 = 99.5 pixels; 3 images give one line of 3 cells, each about
                    // 233.3 by 199. refs is never empty here, so columns is at least 1.
                    val columns = minOf(refs.size, 6)
                    val lines = (refs.size + columns - 1) / columns
                    val cellWidth = (width - 20f) / columns
                    val cellHeight = 199f / lines
                    refs.forEachIndexed { imageIndex, ref ->
                        val path = images.imageFile(ref).absolutePath
                        val bounds = BitmapFactory.Options()
                        bounds.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(path, bounds)
                        // Picks the smallest power-of-two sample size that brings the longer side
                        // to at most 1440 pixels; for a 4000×3000 image, 4000 and 2000 are too
                        // large and 1000 is not, so sampleSize is 4.
                        var sampleSize = 1
                        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1440) {
                            sampleSize *= 2
                        }
                        val decodeOptions = BitmapFactory.Options()
                        decodeOptions.inSampleSize = sampleSize
                        val image = BitmapFactory.decodeFile(path, decodeOptions)
                            ?: throw IllegalStateException("题目配图无法读取")
                        val padding = 4f
                        try {
                            // Scales to fit the cell minus padding while keeping the aspect ratio,
                            // then centres the image in its cell; the added 10 is the sheet's left
                            // margin.
                            val scale = minOf((cellWidth - padding) / image.width, (cellHeight - padding) / image.height)
                            val left = (cellWidth - image.width * scale) / 2f + (imageIndex % columns * cellWidth + 10)
                            val cellTop = imageIndex / columns * cellHeight + (40 + top)
                            val imageTop = (cellHeight - image.height * scale) / 2f + cellTop
                            canvas.drawBitmap(
                                image,
                                null,
                                RectF(left, imageTop, image.width * scale + left, image.height * scale + imageTop),
                                paint
                            )
                        } finally {
                            // Freed right after drawing, even when drawing throws, so only one
                            // source image is held at a time.
                            image.recycle()
                        }
                    }
                }
                val stream = ByteArrayOutputStream()
                // check turns a failed JPEG compression into an IllegalStateException instead of
                // sending an empty image.
                check(sheet.compress(Bitmap.CompressFormat.JPEG, 84, stream))
                "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            } finally {
                sheet.recycle()
            }
        }
        return aiClient.askJson(prompt, listOfNotNull(imageDataUrl?.let { ImageInput(null, it) }), 1) { value ->
            val items = (value as JSONArray).jsonObjects()
            // The answer must be an array with exactly one item per input row; a count mismatch
            // fails the check inside this lambda.
            check(items.size == rows.size)
            items
        }
    }

    /**
     * Runs one step of the scheduler and returns how long the loop should wait in milliseconds, or
     * null to wait for a signal. It returns null without touching the jobs when the feature is
     * disabled or the AI model or key is blank.
     */
    suspend fun scheduleNext(): Long? {
        if (!preferences.isLorreVelEnabled()) return null
        val aiConfig = AnswerStore(application).load(null)
        if (aiConfig.model.isBlank() || aiConfig.key.isBlank()) return null
        val today = preferences.currentDate
        val day = today.minusDays(1)
        val week = QuizStatsBuilder.previousWeekStart(today)
        val dailyId = "daily:$day"
        val weeklyId = "weekly:$week"
        val jobs = getJobs()
        // Dates are ISO strings, so string comparison orders them by date; jobs starting more than
        // 42 days before today, or with no start (read as ""), are deleted.
        val cutoff = today.minusDays(42).toString()
        val staleJobs = jobs.keys().asSequence().filter { id ->
            jobs.getJSONObject(id).optString("start") < cutoff
        }.toList()
        if (!jobs.has(dailyId) || !jobs.has(weeklyId) || staleJobs.isNotEmpty()) {
            // Yesterday's question rows are captured only when its daily job is first created,
            // under the preferences lock, and stored inside the job, so later runs classify that
            // saved snapshot.
            val snapshot = if (jobs.has(dailyId)) {
                null
            } else {
                synchronized(preferences) {
                    studyJournalQuestions(preferences.state, preferences.getBankForDay(day), day)
                }
            }
            updateStore { store ->
                val storedJobs = store.optJSONObject("jobs") ?: JSONObject().also { store.put("jobs", it) }
                staleJobs.forEach { id -> storedJobs.remove(id) }
                if (snapshot != null) {
                    storedJobs.put(dailyId, newJob("daily", day, day).put("rows", snapshot))
                }
                if (!storedJobs.has(weeklyId)) {
                    storedJobs.put(weeklyId, newJob("weekly", week, week.plusDays(6)))
                }
            }
        }
        val currentJobs = getJobs()
        // Open means any status other than "ready", including queued, running, failed and paused;
        // sorting by start processes earlier periods first.
        val openJobs = currentJobs.keys().asSequence()
            .filter { id -> currentJobs.getJSONObject(id).optString("status") != "ready" }
            .sortedBy { id -> currentJobs.getJSONObject(id).optString("start") }
            .toList()
        // 周报需等待其范围内的日报全部完成
        val nextId = openJobs.firstOrNull { id ->
            val job = currentJobs.getJSONObject(id)
            // New jobs have no nextAt, which reads as 0, so they are due at once; failed jobs are
            // skipped until their nextAt passes.
            if (job.optLong("nextAt") > System.currentTimeMillis()) return@firstOrNull false
            if (job.optString("type") == "daily") return@firstOrNull true
            // A weekly job is picked only when no unfinished daily job starts within its
            // start..end range, so it pools every daily report of that week that can still become
            // ready.
            openJobs.none { other ->
                val weekStart = LocalDate.parse(job.getString("start"))
                val weekEnd = LocalDate.parse(job.getString("end"))
                isDailyInRange(weekStart, weekEnd, currentJobs.getJSONObject(other))
            }
        }
        // With nothing due, the wait is the time until the earliest future nextAt; if no open job
        // has one, null makes the loop wait for a signal.
        if (nextId == null) {
            return openJobs.mapNotNull { id ->
                currentJobs.getJSONObject(id).optLong("nextAt").takeIf { it > System.currentTimeMillis() }
            }.minOrNull()?.let { it - System.currentTimeMillis() }
        }
        processJob(nextId, AiClient(application, aiConfig))
        return 1L
    }

    /**
     * Classifies a daily job's rows in chunks of ten, three chunks concurrently, saving each
     * chunk's result under its index in the job's "batches" object as soon as it arrives. Indices
     * already stored are skipped, so a resumed job repeats only unfinished chunks.
     */
    private suspend fun processBatches(jobId: String, job: JSONObject, aiClient: AiClient): List<JSONObject> {
        val batches = job.arrayOrEmpty("rows").jsonObjects().chunked(10)
        val doneBatches = job.optJSONObject("batches") ?: JSONObject()
        val pendingBatches = batches.indices.filter { !doneBatches.has(it.toString()) }
        for (group in pendingBatches.chunked(3)) {
            // Checked before each group of three; returning an empty list here makes processJob
            // mark the job "paused".
            if (!preferences.isLorreVelEnabled()) return emptyList()
            val results = coroutineScope {
                group.map { batchIndex ->
                    async {
                        // runCatching keeps one chunk's failure from cancelling the others in the
                        // same group, so their results still get saved.
                        runCatching {
                            var attempt = 0
                            while (true) {
                                try {
                                    val records = classifyBatch(batches[batchIndex], job.getString("start"), aiClient)
                                    updateJob(jobId) { stored ->
                                        val storedBatches = stored.optJSONObject("batches")
                                            ?: JSONObject().also { stored.put("batches", it) }
                                        storedBatches.put(batchIndex.toString(), JSONArray(records))
                                    }
                                    break
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: IllegalAppStateException) {
                                    throw error
                                } catch (error: Exception) {
                                    // Up to four calls per chunk: the first try plus retries after
                                    // 15 s, 60 s and 300 s; the fourth failure is rethrown into
                                    // its Result.
                                    if (attempt >= retryDelays.size) throw error
                                    delay(retryDelays[attempt++])
                                }
                            }
                        }
                    }
                }.awaitAll()
            }
            // Only IllegalAppStateException aborts the whole job here; other chunk failures only
            // leave that chunk without a stored entry.
            if (results.any { result -> result.exceptionOrNull() is IllegalAppStateException }) {
                throw IllegalAppStateException()
            }
        }
        // Rebuilds the records in chunk order from the saved store; a chunk still missing makes
        // getJSONArray throw, which processJob records as a failure with a delayed retry.
        val completedBatches = getJobs().getJSONObject(jobId).optJSONObject("batches") ?: JSONObject()
        return batches.indices.flatMap { index ->
            completedBatches.getJSONArray(index.toString()).jsonObjects()
        }
    }

    /**
     * Marks the job running, produces its records, and stores either the built report with status
     * "ready" or the failure reason with a retry time. A job with no records is marked ready
     * without a report.
     */
    private suspend fun processJob(jobId: String, aiClient: AiClient) {
        updateJob(jobId) { it.put("status", "running") }
        val job = getJobs().getJSONObject(jobId)
        val start = LocalDate.parse(job.getString("start"))
        val end = LocalDate.parse(job.getString("end"))
        val isWeekly = job.getString("type") == "weekly"
        try {
            // A weekly job reuses the question lists of ready daily reports in its range instead
            // of calling the AI classification again.
            val records = if (isWeekly) collectReadyReports(start, end, getJobs()) else processBatches(jobId, job, aiClient)
            if (!preferences.isLorreVelEnabled()) {
                updateJob(jobId) { it.put("status", "paused") }
                return
            }
            if (records.isEmpty()) {
                updateJob(jobId) { it.put("status", "ready") }
                return
            }
            // For weekly reports the ready daily records of the seven days before start serve as
            // the comparison week; daily reports pass null.
            val previousWeek = if (isWeekly) collectReadyReports(start.minusWeeks(1), start.minusDays(1), getJobs()) else null
            val report = QuizStatsBuilder.buildStatsReport(records, previousWeek?.let { ArrayList(it) }, StatsReportBuilder(aiClient, isWeekly, start, end))
                .put("start", start.toString())
                .put("end", end.toString())
            updateJob(jobId) { it.put("status", "ready").put("report", report) }
        } catch (error: Exception) {
            // Status "failed" is not "ready", so scheduleNext treats the job as open and retries
            // it once this nextAt, 300000 ms later, has passed.
            updateJob(jobId) {
                it.put("status", "failed")
                    .put("reason", error.message ?: error.toString())
                    .put("nextAt", System.currentTimeMillis() + retryDelays.last())
            }
        }
    }

    /**
     * Applies action to a deep copy made by serialising reportData, writes it through AtomicFile,
     * and only then replaces reportData; if writing fails, failWrite discards the partial file and
     * the old store stays in memory. Since reportData is replaced, never modified in place,
     * objects returned by getJobs do not change afterwards.
     */
    @Synchronized
    private fun updateStore(action: (JSONObject) -> Unit) {
        val next = JSONObject(reportData.toString())
        action(next)
        val out = reportFile.startWrite()
        try {
            out.write(next.toString().toByteArray(Charsets.UTF_8))
            reportFile.finishWrite(out)
            reportData = next
        } catch (error: Exception) {
            reportFile.failWrite(out)
            throw error
        }
    }

    /**
     * An unknown jobId leaves the store unchanged but still rewrites the file.
     */
    private fun updateJob(jobId: String, action: (JSONObject) -> Unit) = updateStore { store ->
        store.optJSONObject("jobs")?.optJSONObject(jobId)?.let(action)
    }

    @Synchronized
    fun getJobs(): JSONObject = reportData.optJSONObject("jobs") ?: JSONObject()

    /**
     * Refreshes the stats page at once, then wakes the loop; trySend on a conflated channel does
     * not suspend.
     */
    fun publishState() {
        state.value = getStatus()
        progress.trySend(Unit)
    }

    /**
     * Deletes yesterday's daily job and the previous week's weekly job, with their reports and
     * saved chunks, then wakes the loop so scheduleNext recreates them (the daily one with a fresh
     * snapshot of rows) and runs them again.
     */
    fun enqueuePending() {
        val today = preferences.currentDate
        val jobIds = listOf(
            "daily:" + today.minusDays(1),
            "weekly:" + QuizStatsBuilder.previousWeekStart(today)
        )
        updateStore { store ->
            store.optJSONObject("jobs")?.let { jobs -> jobIds.forEach { id -> jobs.remove(id) } }
        }
        publishState()
    }

    fun getStatus(): JSONObject {
        val today = preferences.currentDate
        val aiConfig = AnswerStore(application).load(null)
        // Uses the same model and key test as scheduleNext, so it tells the page whether jobs can
        // run at all.
        val configured = !aiConfig.model.isBlank() && !aiConfig.key.isBlank()
        val day = today.minusDays(1)
        val week = QuizStatsBuilder.previousWeekStart(today)
        val jobs = getJobs()
        return JSONObject()
            .put("enabled", preferences.isLorreVelEnabled())
            .put("configured", configured)
            .put("daily", buildPeriodStatus(jobs, day, "daily", day))
            .put("weekly", buildPeriodStatus(jobs, day, "weekly", week))
    }

    /**
     * Reports the status of the job for periodStart ("waiting" when it does not exist) together
     * with the newest report of that type starting on or before periodStart, so an older report is
     * shown while the current one is not ready.
     */
    private fun buildPeriodStatus(jobs: JSONObject, day: LocalDate, type: String, periodStart: LocalDate): JSONObject {
        val job = jobs.optJSONObject("$type:$periodStart")
        val latest = listJobs(jobs)
            .filter {
                it.optString("type") == type &&
                    it.optString("start") <= periodStart.toString() &&
                    it.optJSONObject("report") != null
            }
            .maxByOrNull { it.getString("start") }
        val report = latest?.optJSONObject("report")
        val knowledge = if (type == "weekly") {
            // The weekly knowledge view covers the seven days ending at day, which is yesterday,
            // not the calendar week of periodStart; the daily view uses the shown report's
            // questions and date.
            val weekStart = day.minusDays(6)
            QuizStatsBuilder.buildTopicsReport(ArrayList(collectReadyReports(weekStart, day, jobs)), weekStart, day)
        } else {
            val reportDay = latest?.getString("start")?.let { LocalDate.parse(it) } ?: periodStart
            QuizStatsBuilder.buildTopicsReport(ArrayList(collectQuestions(report)), reportDay, reportDay)
        }
        return JSONObject()
            .put("status", job?.optString("status", "waiting") ?: "waiting")
            .put("reason", job?.optString("reason") ?: "")
            .put("date", periodStart.toString())
            .put("report", report ?: JSONObject.NULL)
            .put("knowledge", knowledge)
    }

    companion object {
        @JvmStatic fun newJob(type: String, start: LocalDate, end: LocalDate): JSONObject =
            JSONObject().put("type", type).put("start", start.toString()).put("end", end.toString()).put("status", "queued")

        private fun listJobs(jobs: JSONObject): List<JSONObject> =
            jobs.keys().asSequence().map(jobs::getJSONObject).toList()

        /**
         * Inclusive at both ends, compared as ISO date strings.
         */
        private fun isDailyInRange(start: LocalDate, end: LocalDate, daily: JSONObject): Boolean =
            daily.optString("type") == "daily" &&
                daily.optString("start") >= start.toString() &&
                daily.optString("start") <= end.toString()

        /**
         * Flattens the question records from the domains of every ready daily report in
         * start..end, oldest day first.
         */
        private fun collectReadyReports(start: LocalDate, end: LocalDate, jobs: JSONObject): List<JSONObject> =
            listJobs(jobs)
                .filter { daily -> isDailyInRange(start, end, daily) && daily.optString("status") == "ready" }
                .sortedBy { it.getString("start") }
                .flatMap { daily -> collectQuestions(daily.optJSONObject("report")) }

        /**
         * A null report or missing arrays yield an empty list.
         */
        private fun collectQuestions(report: JSONObject?): List<JSONObject> =
            (report?.let { it.arrayOrEmpty("domains").jsonObjects() } ?: emptyList())
                .flatMap { domain -> domain.arrayOrEmpty("questions").jsonObjects() }
    }
}
