package monitor

import android.content.Context
import android.graphics.Rect
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.Toolbar

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppLaunchCheckActivity
import app.velbetra.android.lorrevel.ChildHomeActivity

import activity.BackNavigation
import activity.PendingRunner

import cn.zilvbaoapp.android.R

import core.AppContext
import core.ForegroundWatcher
import core.Globals
import app.lorrevel.ui2.AnswerImageDialog
import app.lorrevel.ui2.LanServer
import app.lorrevel.ui2.showToast
import app.lorrevel.ui2.ChildHomeSheet as SoftInputWatcher
import app.lorrevel.ui2.DataLoader as TaskTag
import app.lorrevel.ui2.VoiceInput

import emoji.CompatHelper
import app.valranix.ValraNixManager as EmojiRepository
import emoji.FontRequestLoader

import fonts.TypefaceSupport

import java.util.concurrent.RejectedExecutionException

import app.lorrevel.ui.AiCommentPanel as ReplyPopup

import app.quiz.tasks.DispatchTask as BoundTask

import widget.WidgetTask
import app.valranix.ValraNixManager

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
            0 -> (target as PendingAction).perform()
            2 ->
            {
                val flow = target as PendingRunner
                // The pending action runs at most once, because it is cleared right after.
                flow.pending?.run()
                flow.pending = null
            }
            3 ->
            {
                try
                {
                    BackNavigation.navigateBack(target as AppContext)
                }
                catch (e: IllegalStateException)
                {
                    // Only this exact message is swallowed; any other IllegalStateException is
                    // rethrown.
                    if (e.message != "Can not perform this action after onSaveInstanceState")
                    {
                        throw e
                    }
                }
                catch (e: NullPointerException)
                {
                    // Matched by exact message text, so a different wording of the same failure is
                    // rethrown.
                    if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")
                    {
                        throw e
                    }
                }
            }
            4 ->
            {
                val inputView = target as View
                val inputMethodMgr = inputView.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodMgr.showSoftInput(inputView, 0)
            }
            5 ->
            {
                val requester = target as FontRequestLoader
                // An early return here also skips cleanUp, which the other paths always call.
                synchronized(requester.lock) {
                    if (requester.loaderCallback == null)
                        return
                }

                try
                {
                    val fontRequestResult = requester.fetchFonts()
                    val resultCode = fontRequestResult.resultCode
                    if (resultCode == 2)
                        synchronized(requester.lock) {}

                    // A non-zero code is reported through onFailed by the catch below, not thrown
                    // to the caller.
                    if (resultCode != 0)
                        throw RuntimeException("fetchFonts result is not OK. ("
                            + resultCode + ")")

                    val repo = try
                    {
                        // Each begun trace section is ended in a finally, so sections stay
                        // balanced even when a step throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val fonts = arrayOf(fontRequestResult)
                        CompatHelper.beginTrace("TypefaceCompat.createFromFontInfo")
                        val typeface = try
                        {
                            TypefaceSupport.impl.createTypeface(requester.context, fonts, 0)
                        }
                        finally { Trace.endSection() }

                        val buffer = CompatHelper.mapFontFile(requester.context, fontRequestResult.uri)
                        // A missing file buffer or typeface fails the load through onFailed.
                        if (buffer == null || typeface == null)
                            throw RuntimeException("Unable to open file.")

                        try
                        {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiRepository(typeface, CompatHelper.readMetadata(buffer))
                        }
                        finally { Trace.endSection() }
                    }
                    finally { Trace.endSection() }

                    // Callbacks run under the lock and are skipped if the callback was cleared in
                    // the meantime.
                    synchronized(requester.lock) {
                        requester.loaderCallback?.onLoaded(repo)
                    }
                    requester.cleanUp()
                    return
                }
                catch (t: Throwable)
                {
                    synchronized(requester.lock) {
                        requester.loaderCallback?.onFailed(t)
                    }
                }

                requester.cleanUp()
            }
            6 ->
            {
                val toolbar = target as Toolbar
                toolbar.collapseActionView()
            }
            7 ->
            {
                target as WidgetTask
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
                val windowSoftmode = target as SoftInputWatcher
                windowSoftmode.onHeightChanged(windowSoftmode.rootView.height, false)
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
            else ->
            {
                (target as VoiceInput).statusText?.text = "手机语音服务不可用"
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
