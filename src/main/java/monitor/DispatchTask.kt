package monitor

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.Toolbar

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppLaunchCheckActivity
import app.velbetra.android.lorrevel.ChildHomeActivity


import cn.zilvbaoapp.android.R

import app.lorrevel.ui2.ControlManager as ForegroundWatcher
import app.lorrevel.ui2.AnswerImageDialog
import app.lorrevel.ui2.LanServer
import app.lorrevel.ui2.showToast
import app.lorrevel.ui2.DataLoader as TaskTag
import app.lorrevel.ui2.VoiceInput

import app.valranix.ValraNixManager as EmojiRepository


import java.util.concurrent.RejectedExecutionException

import app.lorrevel.ui.AiCommentPanel as ReplyPopup

import app.quiz.tasks.DispatchTask as BoundTask

import app.valranix.ValraNixManager

import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.ControlManager
import app.lorrevel.ui2.ServiceRegistry

/**
 * Runs one of several small tasks on [target], chosen by [kind].
 */
class DispatchTask(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable
{
    // The tag is not stored; this always builds kind 9.
    constructor(repository: EmojiRepository, tag: TaskTag): this(9, repository)
    
    override fun run()
    {
        when (kind)
        {
            4 ->
            {
                val inputView = target as View
                val inputMethodMgr = inputView.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodMgr.showSoftInput(inputView, 0)
            }
            6 ->
            {
                val toolbar = target as Toolbar
                toolbar.collapseActionView()
            }
            8 ->
            {
                val replyWindowPopup = target as ReplyPopup
                val container = replyWindowPopup.container as android.view.View
                // A hidden or not yet measured container (width 0) is skipped.
                if (container.isShown && container.width != 0)
                {
                    val height = container.height
                    val maxHeight = replyWindowPopup.dp(150)
                    // The rectangle's height is min(height, toPixels(150)), so a tall container
                    // requests only its top part.
                    container.requestRectangleOnScreen(
                        Rect(0, 0, container.width, if (height > maxHeight) maxHeight else height), false)
                }
            }
            9 ->
            {
                val delegate = target as EmojiRepository
                delegate.load()
            }
            10 ->
            {
                val activity = target as AppLaunchCheckActivity
                // The launch check starts only with focus, no open dialog and the activity not
                // finishing.
                if (activity.checkRequested && activity.pendingDialog == null && !activity.isFinishing
                    && activity.hasWindowFocus())
                {
                    activity.startLaunchCheck()
                }
            }
            11 ->
            {
                val activity = target as ChildHomeActivity
                activity.returnHint.visibility = View.GONE
            }
            12 ->
            {
                val sheet = target as app.lorrevel.ui2.ChildHomeSheet
                sheet.animateHeight(sheet.root.height, false)
            }
            13 ->
            {
                val node = target as ForegroundWatcher
                // The controller and both refreshers are refreshed only when it is inactive; the
                // updater runs every time.
                if (!node.controller.isActive())
                {
                    val context = node.context.applicationContext as MainApplication
                    context.getController().refresh()
                    
                    Globals.mainRefresher?.refresh()
                    Globals.extraRefresher?.refresh()
                }
                
                Globals.updater?.update()
            }
            14 ->
            {
                val server = target as LanServer
                while (server.running.get())
                {
                    try
                    {
                        // accept blocks until a client connects or the socket is closed, which
                        // throws into the catch below.
                        val socket = server.serverSocket.accept()
                        // The socket is tracked before hand-off, so stopping the server can reach
                        // it.
                        server.clients.add(socket)
                        
                        // The server may have stopped while accept was blocked; the new socket is
                        // then closed and the loop ends.
                        if (server.running.get())
                        {
                            try
                            {
                                server.workers.execute(BoundTask(7, socket, server))
                            }
                            catch (e: RejectedExecutionException)
                            {
                                // A rejected socket is untracked and closed so it does not linger.
                                server.clients.remove(socket)
                                socket.close()
                            }
                        }
                        else
                        {
                            server.clients.remove(socket)
                            socket.close()
                            return
                        }
                    }
                    catch (e: Exception)
                    {
                        // Close the server on failure unless it is already stopping.
                        if (server.running.get())
                            server.close()
                    }
                }
            }
            15 ->
            {
                val direction = target as () -> Any?
                direction.invoke()
            }
            16 ->
            {
                val cropDialog = target as AnswerImageDialog
                // The message is shown only if the dialog is still open.
                if (cropDialog.isShowing)
                {
                    showToast(cropDialog.context, "无法编辑图片，请选择 15 MB 以内的 JPG 或 PNG。", false)
                    cropDialog.dismiss()
                }
            }
            17 ->
            {
                (target as VoiceInput).cancelWithMessage(R.string.lorrevel_answer_voice_no_match)
            }
        }
    }
}

/*
 * The names this file uses, handed on to the members that do the work.
 */

/** The end of a celebration: the pending cleanups of ValraNixManager.startHostAnimation run once. */
private fun ValraNixManager.load() = cancelPending()

/** The automatic recheck of AppLaunchCheckActivity, which waits while a launch is in flight. */
private val AppLaunchCheckActivity.checkRequested: Boolean get() = autoRecheck

private val AppLaunchCheckActivity.pendingDialog: String? get() = inFlightPackage

private fun AppLaunchCheckActivity.startLaunchCheck() = checkNextApp()

/*
 * Kind 13 runs after ControlManager.clearUi (control started, failed or stopped): the names it
 * reads, handed on to ControlManager, its ChildModeController and the process-wide holders.
 */
private val ControlManager.controller: ChildModeController get() = deviceController

/** Control is on: a child session was requested. */
private fun ChildModeController.isActive(): Boolean = isLockActive()

/** The app's child-mode controller re-evaluates the gate for the package it holds for a quiz. */
private fun Lazy<ChildModeController>.refresh() = value.refreshGate()

/**
 * The holders MathLockService fills while it is connected (the overlay label's hide and the quiz
 * card's close, both gone once control is off) and the monitor's change callback, which every
 * state change calls.
 */
private object Globals {
    val mainRefresher: Function0<*>? get() = ServiceRegistry.hideOverlayLabel
    val extraRefresher: Function0<*>? get() = ServiceRegistry.closeQuizCard
    val updater: Function0<*>? get() = ServiceRegistry.changeListener
}

private fun Function0<*>.refresh() { invoke() }

private fun Function0<*>.update() { invoke() }
