package app.lorrevel.ui2

import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.service.MonitorService
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the child home screen's refresh loop until the scope is cancelled. Each pass refreshes
 * header and usage, restarts the monitor if needed, reloads stale apps, loads and applies the
 * gate, then loads the summary before it waits.
 */
suspend fun CoroutineScope.chp(c: ChildHomeActivity): Unit {
  // A conflated channel keeps at most one pending signal, so many refresh requests made during one
  // pass cause only one early wake-up.
  val refreshSignal = Channel<Unit>(Channel.CONFLATED)
  // The listener starts before the initial load, so a request sent during that load is kept for
  // the first wait.
  launch { c.listenForRefresh(refreshSignal) }
  withContext(Dispatchers.IO) { c.loadInitialState() }
  // This return skips the whole loop, but coroutines already launched in this scope keep running.
  if (c.shouldStopRefresh()) return
  launch { c.observeChanges() }

  if (c.isMonitorEnabled()) {
    MonitorService.instance?.requestCheck()
  }

  while (isActive) {
    c.refreshHeader()
    c.refreshUsage()
    val now = SystemClock.elapsedRealtime()

    if (!c.isMonitorEnabled()) {
      c.lastMonitorStartAt = -1L
    } else if (!MonitorService.isRunning(c)) {
      // Restart the monitor service at most every 4 seconds
      val last = c.lastMonitorStartAt
      // A negative value means no start has been recorded yet. For example, with last = 10000 and
      // now = 13999, the service is not started; at now = 14000 it is.
      if (last < 0L || now - last >= 4000L) {
        c.lastMonitorStartAt = now
        MonitorService.start(c)
      }
    }

    // Reload the app list when it is older than 30 seconds
    val loadedAt = c.lastAppsLoadedAt
    // A negative timestamp means the list was never loaded. For example, with loadedAt = 5000, a
    // reload happens once now exceeds 35000.
    if (!(loadedAt >= 0L && now - loadedAt <= 30000L)) {
      val apps = runCatching { withContext(Dispatchers.IO) { c.loadApps() } }
      apps.onSuccess {
        c.apps = it
        c.appsError = ""
        c.lastAppsLoadedAt = now
      }
      // On failure the previous list and timestamp are kept, so the load is retried on the next
      // pass.
      apps.onFailure { c.appsError = it.message ?: it.toString() }
    }

    val gateResult = runCatching { withContext(Dispatchers.IO) { c.loadGate() } }
    gateResult.onSuccess { loaded ->
      if (c.isFinishing) return
      if (c.shouldStopRefresh()) return
      var gate = loaded

      // A lock attempt needs an empty statusMessage. Any failure here or in syncGate stores a
      // message, and that stops attempts on later passes until the message is cleared.
      if (c.gateSync().isGranted() && c.gateSync().isDeviceOwnerLocked() && c.gateSync().statusMessage.isEmpty() &&
        (!c.syncConnected || !c.gateSync().isLockEnforced())
      ) {
        runCatching {
          c.gateSync().enforceKioskLock(c)
          c.syncConnected = c.gateSync().isLockEnforced()
        }.exceptionOrNull()?.let { c.gateSync().statusMessage = it.message ?: "" }
      }

      if (c.gateSync().isGranted() && c.gateSync().initialized_get) {
        // If the sync fails, the gate loaded above is still used for this pass.
        val refreshed = runCatching { withContext(Dispatchers.IO) { c.syncGate(gate) } }
        refreshed.onSuccess { gate = it }
        refreshed.exceptionOrNull()?.let { c.gateSync().statusMessage = it.message ?: "" }
      }

      c.showPermissionHint(false)
      if (c.hasWindowFocus()) {
        GatePrompt.show(c, gate, false)
      }
      c.quizDue = gate.needsQuiz(true)
      c.dueQuiz.text = if (c.lorreVel().isQuizActive()) "\u7ee7\u7eed\u5b8c\u6210\u7b54\u9898\u4efb\u52a1" else "\u5f00\u59cb\u7b54\u9898"
      c.dueQuiz.visibility = if (!c.hideQuizUi && c.quizDue) View.VISIBLE else View.GONE
      if (!c.hideQuizUi) {
        val card = c.energyCard
        // The energy card is only updated while the quiz UI is shown.
        val energy = withContext(Dispatchers.IO) { c.loadEnergy(gate) }
        card.showEnergy(energy)
      }
      c.gateSchedule = gate
      c.renderState()
    }

    // When the gate cannot be loaded, the quiz button is hidden and the card shows the permissions
    // message instead of energy.
    if (gateResult.exceptionOrNull() != null) {
      c.quizDue = false
      c.dueQuiz.visibility = View.GONE
      val card = c.energyCard
      val message = c.getString(R.string.lorrevel_child_check_permissions)
      card.showMessage(message)
      c.showPermissionHint(true)
      c.renderState()
    }

    val showQuiz = c.quizDue
    runCatching { withContext(Dispatchers.IO) { c.loadSummary(showQuiz) } }.onSuccess { (summary, message) ->
      val (apps, date, flag) = summary
      c.showSummary(apps, date!!, flag, message)
    }

    // Wait up to a second, or less when a refresh is requested
    withTimeoutOrNull(1000L) { refreshSignal.receive() }
  }
}

/**
 * Updates the card from a new energy value. It animates from the previous value when the card is
 * visible and animations are enabled; otherwise it redraws the final state at once.
 */
private fun DailyEnergyCard.showEnergy(energy: ChildEnergy) {
  val remaining = energy.remaining
  val disabled = energy.disabled
  val previous = usage
  // Equality is decided by ChildEnergy's equals, and only a changed value is stored and drawn.
  if (energy == previous) return
  usage = energy

  // Remaining time rounded up to whole minutes
  val minutes = remaining?.let { if (it == 0L) 0L else (it - 1L) / 60000 + 1L }
  var text = if (disabled) {
    "\u7981\u7528"
  } else if (minutes == null) {
    "\u4e0d\u9650"
  } else {
    "$minutes min"
  }
  val previousMinutes = previous?.remaining?.let { if (it == 0L) 0L else (it - 1L) / 60000 + 1L }
  val countUp = previous != null && cardLayout.isShown && ValueAnimator.areAnimatorsEnabled() &&
    !disabled && minutes != null && previousMinutes != null && minutes > previousMinutes

  if (valueView.text.toString() != text) {
    // When counting up, the old minute value is shown first and applyFrame counts it up to the new
    // one.
    setValueText(if (countUp) "$previousMinutes min" else text)
    if (!disabled && minutes != null) {
      // The content description always gets the final minutes, even while the visible text starts
      // from the old value.
      text = "$minutes \u5206\u949f"
    }
    valueView.contentDescription = text
  }
  if (titleView.text.toString() != energy.hint) {
    titleView.text = energy.hint
  }

  val quiz = energy.progress
  hintRow.visibility = if (quiz == null) View.GONE else View.VISIBLE
  if (quiz != null) {
    val total = quiz.goal
    val done = quiz.done
    val progressText = "$done/$total"
    if (hintView.text.toString() != progressText) {
      hintView.text = progressText
      hintView.contentDescription = "\u5df2\u5b8c\u6210 $done \u9898\uff0c\u5171 $total \u9898"
    }
  }

  val previousRemaining = previous?.remaining
  val gained = previousRemaining != null && remaining != null && remaining > previousRemaining
  val tierChanged = previous != null && previous.capacity != energy.capacity
  // A quiz counts as answered only if its kind is unchanged and done increased.
  val answered = if (previous?.progress?.kind == quiz?.kind && quiz != null) {
    val done = quiz.done
    val before = previous?.progress?.done ?: done
    done > before
  } else {
    false
  }

  var barFrom = 0.0F
  val barTo = if (quiz != null) quiz.done.toFloat() / quiz.goal else 0.0F
  val big = gained || tierChanged || answered

  if (previous != null) {
    val previousQuiz = previous.progress
    if (cardLayout.isShown && ValueAnimator.areAnimatorsEnabled()) {
      // If nothing notable changed, the running animation is left alone.
      if (!big && previous.disabled == energy.disabled && previousQuiz == quiz) return
      pulseAnimator?.cancel()
      var delay = 650L
      if (gained || tierChanged) {
        val gain = if (countUp) minutes!! - previousMinutes!! else null
        // Only the newest gain callback stays scheduled, and it fires 650 ms later.
        pendingUpdate?.let { cardLayout.removeCallbacks(it) }
        val gainAction = Runnable { usageState?.invoke(gain) }
        cardLayout.postDelayed(gainAction, 650L)
        pendingUpdate = gainAction
        if (gain != null && gain > 0L) {
          badgeView.animate().cancel()
          badgeView.text = cardLayout.context.getString(R.string.lorrevel_energy_gain, gain)
          badgeView.visibility = View.VISIBLE
          badgeView.alpha = 0.0F
          badgeView.scaleX = 0.5F
          badgeView.scaleY = 0.5F
          badgeView.translationY = dp(10).toFloat()
          // The badge fades in after 650 ms for 320 ms and fades out 900 ms after that. The value
          // pulses at 1350 ms.
          badgeView.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).translationY(0.0F)
            .setStartDelay(650L).setDuration(320L)
            .setInterpolator(OvershootInterpolator(2.4F))
            .withEndAction { badgeView.animate().alpha(0.0F).setStartDelay(900L).setDuration(320L).start() }
            .start()
          valueView.animate().cancel()
          valueView.animate().scaleX(1.12F).scaleY(1.12F)
            .setStartDelay(1350L).setDuration(160L)
            .withEndAction { valueView.animate().scaleX(1.0F).scaleY(1.0F).setDuration(160L).start() }
            .start()
        }
      }
      val ringFrom = ringIcon.fillLevel
      // The bar continues from its current progress for the same quiz kind, and restarts from 0
      // for a new kind.
      if (previousQuiz?.kind == quiz?.kind) {
        barFrom = barIcon.progress
      }
      val anim = ValueAnimator.ofFloat(0.0F, 1.0F)
      // Big changes animate for 900 ms after 650 ms. Small ones take 220 ms and start at once.
      anim.duration = if (big) 900L else 220L
      if (!big) {
        delay = 0L
      }
      anim.startDelay = delay
      anim.interpolator = DecelerateInterpolator()
      anim.addUpdateListener {
        applyFrame(it.animatedFraction, countUp, previousMinutes, minutes, ringFrom, energy, big, barFrom, barTo)
      }
      anim.start()
      pulseAnimator = anim
      return
    }
  }

  // Without animation the final state is drawn directly, and a gain is reported right away only if
  // the card is shown and focused.
  refresh()
  if ((gained || tierChanged) && cardLayout.isShown && cardLayout.hasWindowFocus()) {
    usageState?.invoke(
      if (gained && minutes != null && previousMinutes != null) minutes - previousMinutes else null
    )
  }
}

/**
 * One frame of the energy animation: the minutes count up, the hourglass fills from [ringFrom] and
 * the quiz bar moves from [barFrom] to [barTo]. The last frame draws the final state.
 */
private fun DailyEnergyCard.applyFrame(
  fraction: Float, countUp: Boolean, previousMinutes: Long?, minutes: Long?, ringFrom: Float,
  energy: ChildEnergy, big: Boolean, barFrom: Float, barTo: Float,
) {
  // The last frame calls refresh(), so the end state does not depend on the interpolated values.
  if (fraction >= 1.0F) {
    refresh()
    return
  }
  if (countUp && previousMinutes != null && minutes != null) {
    // For example, going from 3 to 7 minutes at fraction 0.5 gives 3 + 2 = 5 min.
    setValueText("${previousMinutes + ((minutes - previousMinutes) * fraction).toLong()} min")
  }
  ringIcon.fillLevel = ringFrom + (energy.fraction() - ringFrom) * fraction
  // For big changes the glow fades from 1 to 0; otherwise there is none.
  ringIcon.glow = if (big) 1.0F - fraction else 0.0F
  ringIcon.invalidateSelf()
  barIcon.progress = barFrom + (barTo - barFrom) * fraction
  barIcon.invalidateSelf()
}

/** The timed quiz left pending when the screen locked, resumed once the gate asks for it again. */
private object GatePrompt {
  /**
   * Returns whatever resumeTimedQuizAfterUnlock returns.
   */
  fun show(wrapper: android.content.ContextWrapper, gate: GateState, ignoreFocus: Boolean) =
    resumeTimedQuizAfterUnlock(wrapper, gate, ignoreFocus)
}
