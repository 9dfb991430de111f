package app.velbetra.android.lorrevel

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import app.lorrevel.ui2.AppManagementSelection
import app.lorrevel.ui2.SelectionMode
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.lorrevel.ui2.DailyAnswers
import app.lorrevel.ui2.EventStore
import app.lorrevel.ui2.ToneColors
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.ImageCache
import app.lorrevel.ui2.LanServer
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.ManualRuleForm
import java.time.DayOfWeek
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The parent screens read the gate store and the screen helpers under these names; each one hands
 * on to the member that does the work.
 */


@get:JvmName("sessionStateOf")
internal val GateActivityBase.sessionState: LorreVel get() = session

/** The gate flag that, with a pending control session, keeps the parent screens closed. */
internal fun LorreVel.isPaused(): Boolean = isEnabled()

/** The same gate flag, as the managed-app screen passes it to Entitlements.canManageApps. */
internal fun LorreVel.controlPolicy(): Boolean = isEnabled()

/** True when damaged data files were kept aside at load (LorreVel.hasUsageFiles). */
internal val LorreVel.corruptDataFound: Boolean get() = hasUsageFiles

internal fun LorreVel.isCloudSyncEnabled(owner: String): Boolean = isPrivateBankOwner(owner)

internal fun LorreVel.learningMode(): String = quickModeOrManual

internal fun LorreVel.loadRules(day: DayOfWeek?): ManualRuleForm = windowRules(day)

internal fun LorreVel.hasCustomRules(day: DayOfWeek): Boolean = hasDayRule(day)

internal fun LorreVel.parentSession(): Long = authRevision

/** The last seven days of answers, oldest first, so the last entry is today. */
@Suppress("UNCHECKED_CAST")
internal fun LorreVel.recentDays(): List<DailyAnswers> = (answerHistoryDays() as List<DailyAnswers>).take(7).reversed()

/** Today's control time: the usage recorded for today, in whole minutes, read off the main thread. */
internal suspend fun LorreVel.controlTimeSummary(): String {
    val usage = withContext(Dispatchers.IO) { usageSnapshotFor(arrayListOf(currentDate)) }
    return "今日管控用时 ${usage.dailyMillis.last() / 60_000} 分钟"
}

internal val LanServer.isRunning get() = running

internal fun GateActivityBase.addCardSection(parent: LinearLayout, title: String, leadIcon: Int?): LinearLayout =
    GateActivityBase.addCardSection(this, parent, title, leadIcon, 0)

internal fun GateActivityBase.withRipple(content: Drawable, corner: Int) = GateActivityBase.rippleOver(this, content, corner)

internal fun GateActivityBase.makeProgressBar(parent: LinearLayout, track: Int, from: Int, heightDp: Int, to: Int): ProgressBar =
    createProgressBar(parent, track, from, heightDp, to)


internal fun ImageCache.contains(name: String): Boolean = hasImage(name)

internal fun GateActivityBase.addToneCard(parent: LinearLayout, title: String, body: String, iconRes: Int?, tone: ToneColors): LinearLayout =
    createCardEntry(parent, title, body, iconRes, tone)

/** True while the owner has agreed to the usage statistics upload. */
internal fun EventStore.hasConsent(owner: String): Boolean = isActiveFor(owner)

/** The selection with some parts replaced, as the managed-app screen edits its draft. */
internal fun AppManagementSelection.copy(
    monitored: Set<String> = this.monitored,
    free: Set<String> = this.free,
    mode: SelectionMode = this.mode,
    exclusions: Set<String> = this.monitorExclusions,
): AppManagementSelection = AppManagementSelection(monitored, free, mode, exclusions)

internal val AppManagementSelection.exclusions: Set<String> get() = monitorExclusions

internal val GateActivityBase.bodyFont: Typeface get() = mediumTypeface

/** The light fill of a tone, used behind the selected tab. */
internal val ToneColors.highlight: Int get() = bg
