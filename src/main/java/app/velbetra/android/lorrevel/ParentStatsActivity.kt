/*
 * Builds a PIN-gated statistics screen that creates its sheet anew on every resume. The sheet has
 * a today card filled from `sessionState.recentDays()`, a report card redrawn each time the
 * `StudyReportManager` state flow emits, and a seven-day card whose summary lines and chart are
 * added inside a coroutine. `renderReport` draws the daily or weekly half of one JSON state
 * object, and `renderQuestions` fills each topic row's question list when it is expanded. The
 * `period` and `expandedKeys` fields outlive each redraw, so a tab switch or a new emission keeps
 * the same tab and the same open topics. `onPause` cancels both jobs and `onDestroy` cancels the
 * whole scope, so `onResume` has to launch them again.
 */
package app.velbetra.android.lorrevel

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale
import app.velbetra.android.lorrevel.StatsPalette as ColorPalette
import app.lorrevel.ui2.ClickDispatcher
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.ImageCache
import ui.JsonUtils
import app.lorrevel.ui2.ParentAuthGate
import app.lorrevel.ui2.StudyReportManager

/**
 * 学情统计页：今日概况 + 学情日报/周报 + 学科知识点 + 近 7 天概况。
 */
class ParentStatsActivity : GateActivityBase() {

    /**
     * Runs on the main thread under a `SupervisorJob`, so a failure in the report collector does
     * not cancel the seven-day job, or the reverse. It is cancelled only in `onDestroy`.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each `onResume` replaces these handles, and `onPause` cancels whatever they point to.
     */
    private var statsJob: Job? = null
    private var reportJob: Job? = null

    // daily / weekly
    @JvmField var period = "daily"
    // 已展开的知识点 key 集合，用以重渲时保持展开态
    @JvmField val expandedKeys = linkedSetOf<String>()
    // 学情报告管理器
    val loader by lazy { (applicationContext as app.velbetra.android.MainApplication).appListProvider.value as StudyReportManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start has to present a ticket that `ParentAuthGate.consumeToken` accepts. A
        // recreated activity with saved state skips the check. On rejection the activity finishes
        // before any UI is built.
        if (savedInstanceState == null && !ParentAuthGate.consumeToken(intent.getStringExtra("ticket"))) {
            finish(); return
        }
    }

    override fun isPinRequired(): Boolean = true

    override fun onDestroy() {
        scope.cancel(); super.onDestroy()
    }

    override fun onPause() {
        // Stops the flow collection and the chart work while the screen is hidden. `onResume`
        // builds a new sheet and launches both again.
        statsJob?.cancel(); reportJob?.cancel(); super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Builds nothing once `finish()` has been called, for example after `onCreate` rejected
        // the ticket.
        if (isFinishing) return
        val sheet = createSheet("统计", "今天与最近 7 天", backButton = "返回" to { finish() })

        // ---- 今日概况 ----
        val today = addCardSection(sheet, "今日概况", leadIcon = R.drawable.qg_ic_activity)
        val days = sessionState.recentDays()
        // The last entry of `recentDays()` supplies today's figures, so the list must hold at
        // least one day; `last()` throws on an empty list.
        val daily = days.last()
        // Placeholder text that the seven-day coroutine later overwrites with the control-time
        // summary.
        val pauseTv = addBodyText(today, "正在读取管控用时……", 16, ColorPalette.SLATE_700)
        // Widened to `Long` before adding, so a large correct and wrong count cannot overflow
        // `Int`.
        val totalAnswer = daily.correct.toLong() + daily.wrong
        val answerTv = addTitle(today, "共作答 $totalAnswer 次 · 答对 ${daily.correct} 次", 17)
        answerTv.setTypeface(mediumTypeface)
        // 四舍五入的整数百分比
        val rate = totalAnswer.takeIf { it > 0 }?.let { ((it / 2 + daily.correct * 100L) / it).toInt() }
        addBodyText(today, "正确率 ${if (rate == null) "—" else "$rate%"}", 16, ColorPalette.SLATE_700)
        addBodyText(today, "安排再答 ${daily.reviewAdded} 道", 16, ColorPalette.SLATE_700)

        // ---- 学情日报/周报 ----
        val report = addCardSection(sheet, "AI 学情分析", leadIcon = R.drawable.qg_ic_activity)
        val reportBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        report.addView(reportBody)
        addBodyText(reportBody, "正在读取学情报告…", 14, ColorPalette.SLATE_500)
        // Called before collection starts. From then on `renderReport` redraws `reportBody` on
        // every value `loader.state` delivers, replacing the reading placeholder.
        loader.publishState()
        reportJob = scope.launch {
            // `collect` does not return on its own; it ends when `onPause` cancels `reportJob` or
            // `onDestroy` cancels the scope.
            loader.state.collect { renderReport(reportBody, it) }
        }

        // ---- 近 7 天概况 ----
        val sevenDays = addCardSection(sheet, "近7天概况", leadIcon = R.drawable.qg_ic_activity)
        statsJob = scope.launch {
            // Fills the today card's placeholder first, before the seven-day lines are added.
            pauseTv.text = sessionState.controlTimeSummary()
            for (day in days) {
                // One line per day, in the order `recentDays()` returns them, using the same
                // `Long` sum as the today card.
                addBodyText(sevenDays, "共作答 ${day.correct.toLong() + day.wrong} 次 · 答对 ${day.correct} 次", 14, ColorPalette.SLATE_700)
            }
            // The chart of the days' right and wrong answers and controlled time (SuspendTask kind 8 reads the usage).
            val usage = kotlinx.coroutines.withContext(Dispatchers.IO,
                app.lorrevel.ui2.SuspendTask(this@ParentStatsActivity, ArrayList(days), null, 8) as suspend CoroutineScope.() -> Any?
            ) as app.lorrevel.ui2.UsageStatistics?
            val chart = View(this@ParentStatsActivity)
            // Both maxima are floored at 1, so the chart's scales never divide by zero. If every
            // day has zero answers, or usage is null or empty, the maximum becomes 1. Missing
            // usage is passed as an empty list.
            chart.background = app.lorrevel.ui2.UsageChartDrawable(ArrayList(days), usage?.dailyMillis ?: emptyList<Long>(),
                maxOf(1L, days.maxOf { it.correct.toLong() + it.wrong }), maxOf(1L, usage?.dailyMillis?.maxOrNull() ?: 0L), dpFloat(2f))
            // The chart fills the card's width at a fixed height of 160dp.
            sevenDays.addView(chart, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)))
        }
    }

    /** 题目答案徽标(答对/答错/待确认对错/未作答)。 */
    fun addResultBadge(row: LinearLayout, q: JSONObject) {
        // `result` is required here: `getString` throws if it is absent. Any value other than the
        // three listed falls into the grey "未作答" style.
        val (color, bg) = when (q.getString("result")) {
            "correct" -> ColorPalette.GREEN_600 to ColorPalette.GREEN_50
            "unjudged" -> ColorPalette.INDIGO_600 to ColorPalette.INDIGO_50
            "wrong" -> ColorPalette.ORANGE_DARK to ColorPalette.PEACH
            else -> ColorPalette.SLATE_500 to ColorPalette.SLATE_50
        }
        // Reads the same key again to pick the label that matches the colours above.
        val txt = when (q.getString("result")) { "correct" -> "答对"; "unjudged" -> "待确认对错"; "wrong" -> "答错"; else -> "未作答" }
        val tv = addBodyText(row, txt, 12, color)
        tv.setTypeface(mediumTypeface)
        tv.background = roundedBackground(bg, 10)
        tv.setPadding(dp(8), dp(2), dp(8), dp(2))
        (tv.layoutParams as LinearLayout.LayoutParams).setMarginStart(dp(8))
    }

    /** 插图(若有)，按最长边不超过 1600 采样解码。 */
    fun addImageIfPresent(parent: LinearLayout, cache: ImageCache, name: String, desc: String) {
        // No cached file means no view is added at all.
        if (!cache.contains(name)) return
        val path = cache.fileFor(name).absolutePath
        // First pass decodes bounds only, so `outWidth` and `outHeight` are filled without
        // allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        val longest = maxOf(opts.outWidth, opts.outHeight)
        // Doubles the sample until the longest side fits. A 5000px side goes 1 → 2 (2500) → 4
        // (1250), giving `inSampleSize` 4.
        while (longest / sample > 1600) sample *= 2
        // If the full decode returns null, the method returns without adding anything.
        val bmp = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return
        val iv = ImageView(this).apply {
            adjustViewBounds = true; contentDescription = desc
            setImageBitmap(bmp)
        }
        parent.addView(iv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Horizontal full-width row, attached to `parent` and returned so callers can add children and
     * set gravity.
     */
    fun addRow(parent: LinearLayout): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        parent.addView(this, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /** 按正确率着色的进度条。 */
    private fun addProgressBar(parent: LinearLayout, percent: Double?) {
        val c = scoreColor(percent)
        val bar = makeProgressBar(parent, Color.rgb(233, 236, 243), c, 6, c)
        // Percent is scaled by 10 and clamped to 0..1000, so 87.5 becomes 875. A null percent
        // draws an empty bar.
        bar.progress = (((percent ?: 0.0) * 10).toInt()).coerceIn(0, 1000)
        // 条高 6，上下各留 4dp
        (bar.layoutParams as LinearLayout.LayoutParams).setMargins(0, dp(4), 0, dp(4))
    }

    fun renderReport(parent: LinearLayout, s: JSONObject) {
        // Clears the container so every emission or tab switch rebuilds the whole card from `s`.
        parent.removeAllViews()
        val enabled = s.optBoolean("enabled")
        val configured = s.optBoolean("configured")
        // The state must contain an object for the current period, or `getJSONObject` throws. The
        // `report` inside it may be absent.
        val periodData = s.getJSONObject(period)
        val report = periodData.optJSONObject("report")

        // 日报/周报切换
        val switchRow = addRow(parent)
        // The button matching `period` is drawn as primary. Clicking either one changes `period`
        // and redraws from the same `s`, without waiting for a new emission.
        listOf("daily" to "学情日报", "weekly" to "学情周报").forEach { (p, label) ->
            addButton(switchRow, label, primary = period == p, onClick = {
                period = p
                renderReport(parent, s)
            }).layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        when {
            // `enabled` is checked before `configured`. A missing flag reads as false, so it shows
            // the matching hint.
            !enabled -> addBodyText(parent, "AI学情分析尚未开启，请在「系统设置一AI智能」中启用", 14, ColorPalette.AMBER_600)
            !configured -> addBodyText(parent, "请先在「AI 智能」里配置模型。", 14, ColorPalette.AMBER_600)
            else -> {
                // Picks the status row for this period; "skipped" shows its reason only when there
                // is no report, and any other status adds nothing.
                when (periodData.optString("status")) {
                    "queued", "working", "waiting" -> {
                        val r = addRow(parent); r.gravity = Gravity.CENTER_VERTICAL
                        r.addView(ProgressBar(this), LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(8) })
                        addBodyText(r, "正在生成${if (period == "daily") "学情日报" else "学情周报"}…", 14, ColorPalette.SLATE_700)
                    }
                    "failed" -> {
                        // Shows the reason text as given in the state, followed by a retry button.
                        addBodyText(parent, periodData.optString("reason"), 14, ColorPalette.AMBER_600)
                        addButton(parent, "重试生成", onClick = { app.lorrevel.ui2.ParentStatsCallback(this, 2).invoke() })
                    }
                    "skipped" -> if (report == null) addBodyText(parent, periodData.optString("reason"), 14, ColorPalette.SLATE_500)
                    else -> {}
                }
            }
        }

        // Drawn regardless of status, so an existing report can appear below a progress row or a
        // failure message.
        if (report != null) {
            val start = report.getString("start"); val end = report.getString("end")
            // A single date is shown when start equals end; otherwise the range is shown as "start
            // 至 end".
            addTitle(parent, "${if (period == "daily") "学情日报" else "学情周报"} · ${if (start == end) start else "$start 至 $end"}", 16)
                .setTypeface(mediumTypeface)

            val stats = report.getJSONObject("stats")
            val statRow = addRow(parent)
            // Both stat panels share one row with weight 1 each, so they split the width evenly.
            addStatRow(statRow, "答题率", stats, "completion", "总题数" to "total", "已答数" to "submitted")
            addStatRow(statRow, "正确率", stats, "accuracy", "答对数" to "correct", "答错数" to "wrong")
            val findings = report.getJSONObject("findings")
            val sections = listOf("strengths" to "闪光点", "weaknesses" to "薄弱项",
                "improved_domains" to "明显进步", "next_suggestions" to "未来学习建议")
            // Sections appear in this fixed order. A key whose array is missing or empty adds no
            // section.
            for ((key, title) in sections) {
                val items = JsonUtils.objects(JsonUtils.optArray(key, findings))
                if (items.isEmpty()) continue
                // Every key not matched earlier, here only `next_suggestions`, gets violet.
                val color = when (key) {
                    "strengths" -> ColorPalette.GREEN_600; "weaknesses" -> ColorPalette.ORANGE_DARK
                    "improved_domains" -> ColorPalette.SYSTEM_BLUE; else -> ColorPalette.VIOLET
                }
                val sec = addSection(parent, title, color)
                items.forEach { itAny ->
                    val it = itAny as JSONObject
                    val name = it.getString("name")
                    val n = addTitle(sec, name, 14); n.setTypeface(mediumTypeface)
                    n.setPadding(0, dp(6), 0, 0)
                    val text = it.getString("text")
                    addBodyText(sec, text, 14, ColorPalette.SLATE_700).setLineSpacing(dpFloat(2f), 1f)
                }
            }
        }

        // 学科知识点统计
        val knowledge = periodData.optJSONObject("knowledge")
        if (knowledge != null) {
            // The knowledge block draws only when it has at least one topic, and it is drawn even
            // when there is no report.
            val topics = JsonUtils.objects(JsonUtils.optArray("topics", knowledge))
            if (topics.isNotEmpty()) {
                val start = knowledge.getString("start"); val end = knowledge.getString("end")
                val sec = addSection(parent, "学科知识点统计", ColorPalette.INDIGO_600)
                if (period == "weekly") {
                    addBodyText(sec, "$start 至 $end", 12, ColorPalette.SLATE_500)
                }
                for (topicAny in topics) {
                    val topic = topicAny as JSONObject
                    val title = topic.getString("category") + " · " + topic.getString("topic")
                    // The key combines the range start with the title, so the same topic in
                    // another day or week keeps its own expanded state in `expandedKeys`.
                    val key = "$start/$title"
                    val stats = topic.getJSONObject("stats")
                    val summary = listOf(
                        "共 ${stats.getInt("total")} 道",
                        "答对 ${stats.getInt("correct")} 道",
                        "答错 ${stats.getInt("wrong")} 道"
                    ).joinToString(" · ")
                    val questions = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(12), 0, 0, 0)
                    }
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(0, dp(10), 0, dp(10))
                        isClickable = true
                        isFocusable = true
                        background = withRipple(roundedBackground(Color.TRANSPARENT, 10), 10)
                    }
                    sec.addView(row, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    val head = addRow(row)
                    head.gravity = Gravity.CENTER_VERTICAL
                    val name = addTitle(head, title, 15)
                    name.setTypeface(mediumTypeface)
                    name.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    // `isNull` is also true for an absent key, so a missing accuracy gives null, a
                    // dash, grey text and an empty bar.
                    val accuracy = if (stats.isNull("accuracy")) null else stats.getDouble("accuracy")
                    addBodyText(head, formatPercent("accuracy", stats), 14, scoreColor(accuracy)).setTypeface(mediumTypeface)
                    val chevron = ImageView(this)
                    chevron.setImageDrawable(tintedDrawable(R.drawable.qg_ic_chevron, ColorPalette.SLATE_400))
                    head.addView(chevron, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(6) })
                    addProgressBar(row, accuracy)
                    addBodyText(row, summary, 12, ColorPalette.SLATE_500)
                    row.contentDescription = "$title，$summary"
                    // The question container is added right after its row, so it sits directly
                    // below it when visible.
                    sec.addView(questions)
                    row.setOnClickListener {
                        // Toggles the key: `add` returns false when it is already present, and
                        // then the key is removed.
                        if (!expandedKeys.add(key)) expandedKeys.remove(key)
                        renderQuestions(key, questions, topic)
                        // Chevron points up (-90) when expanded and down (90) when collapsed.
                        chevron.rotation = if (expandedKeys.contains(key)) -90f else 90f
                    }
                    // Applies the stored state right away, so topics that were open before a
                    // redraw reopen with their questions.
                    renderQuestions(key, questions, topic)
                    chevron.rotation = if (expandedKeys.contains(key)) -90f else 90f
                }
            }
        }
    }

    /** 知识点下的题目列表：仅展开时显示，首次展开时填充。 */
    private fun renderQuestions(key: String, container: LinearLayout, topic: JSONObject) {
        val expanded = expandedKeys.contains(key)
        container.visibility = if (expanded) View.VISIBLE else View.GONE
        // Fills the container only when it is visible and still empty. Collapsing just hides it,
        // and reopening reuses the existing rows. A redraw creates new empty containers, so they
        // are filled again.
        if (!expanded || container.childCount != 0) return
        for (questionAny in JsonUtils.objects(JsonUtils.optArray("questions", topic))) {
            val question = questionAny as JSONObject
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(10), dp(8), dp(8), dp(8))
            row.background = withRipple(roundedBackground(ColorPalette.SLATE_50, 10), 10)
            row.isClickable = true
            row.isFocusable = true
            row.setOnClickListener(ClickDispatcher(13, this, question))
            container.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(6) })
            var text = question.optString("text")
            // A blank question text gets a generic placeholder label.
            if (text.isBlank()) text = "查看题目"
            var date: String? = question.optString("date")
            // The date prefix is kept only in the weekly view, where questions can come from
            // different days.
            if (period != "weekly") date = null
            // The text takes the remaining width and is cut at three lines, leaving room for the
            // badge.
            val tv = addBodyText(row, listOfNotNull(date, text).joinToString(" · "), 14, ColorPalette.SLATE_900)
            tv.maxLines = 3
            tv.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            addResultBadge(row, question)
        }
    }

    /** 正确率配色：>=80 绿，<=50 橙，其余琥珀，无数据灰。 */
    private fun scoreColor(percent: Double?): Int = when {
        // No data is grey. Thresholds include their edges: 80 is green, 50 is orange, and 65 is
        // amber.
        percent == null -> ColorPalette.SLATE_400
        percent >= 80 -> ColorPalette.GREEN_600
        percent <= 50 -> ColorPalette.ORANGE_DARK
        else -> ColorPalette.AMBER_600
    }

    /**
     * Adds one weighted panel to `row` showing the big percentage, its bar, and one count line per
     * pair in `sub`. Each pair's second element must be an int key in `stats`.
     */
    private fun addStatRow(row: LinearLayout, title: String, stats: JSONObject, key: String, vararg sub: Pair<String, String>) {
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedBackground(ColorPalette.SLATE_50, 12)
            setPadding(dp(11), dp(6), dp(8), dp(6))
        }
        row.addView(panel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginEnd = dp(5) })
        addBodyText(panel, title, 12, ColorPalette.SLATE_500)
        addTitle(panel, formatPercent(key, stats), 26).setTypeface(mediumTypeface)
        // Same null rule as `formatPercent`: an absent or null key gives no percent and an empty
        // grey bar.
        val percent = if (!stats.isNull(key)) stats.getDouble(key) else null
        addProgressBar(panel, percent)
        sub.forEach { (label, k) -> addBodyText(panel, "$label ${stats.getInt(k)} 道", 12, ColorPalette.SLATE_700) }
    }

    /**
     * Two decimals with trailing zeros and any dangling dot removed: 87.50 becomes "87.5%", 100.00
     * becomes "100%", and 0.00 becomes "0%". `Locale.ROOT` keeps the decimal point a dot.
     */
    private fun formatPercent(key: String, stats: JSONObject): String =
        if (stats.isNull(key)) "—" else "${String.format(Locale.ROOT, "%.2f", stats.getDouble(key)).trimEnd('0').trimEnd('.')}%"

    /**
     * Appends a white bordered card with a coloured dot and a title below the previous content,
     * and returns it for callers to fill.
     */
    private fun addSection(parent: LinearLayout, title: String, color: Int): LinearLayout {
        val sec = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedBackground(Color.WHITE, 16, ColorPalette.BORDER)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        parent.addView(sec, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })
        val head = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        sec.addView(head)
        val dot = View(this).apply {
            background = roundedBackground(color, 4)
        }
        head.addView(dot, LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(8) })
        addTitle(head, title, 16).setTypeface(mediumTypeface)
        return sec
    }

    companion object {
        // Read, and not used further, by the dispatch classes that act on this screen.
        @JvmField val UNSET_INDEX = -1
    }

    /** Java access (ParentScreenClickListener's stats branch): the expanded topic keys. */
    fun expandedKeySet(): MutableSet<String> = expandedKeys

    /** Java access (ParentScreenClickListener's stats branch): renders a topic's questions. */
    fun populateQuestions(key: String, container: LinearLayout, topic: JSONObject) = renderQuestions(key, container, topic)
}
