/*
 * Packs several unrelated one-shot actions into one Runnable, so each can be posted with two
 * captured objects. run() casts receiver and argument to whatever types its case expects, so a
 * wrong pairing fails with ClassCastException only when the task runs. The cases resume a
 * continuation, set a typeface, remove views, pad a button, serve and close a client socket,
 * deliver a dialog result, and clear a calendar overlay label. Any throwable, checked ones
 * included, is rethrown unchanged.
 */
package app.quiz.tasks;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import android.widget.TextView;

import app.lorrevel.ui2.GateActivityBase;
import app.lorrevel.ui2.QuizCalendarView;
import app.lorrevel.ui2.AnswerImageDialog;
import app.lorrevel.ui2.LanServer;

import app.valranix.AppUtils;

import kotlinx.coroutines.CancellableContinuation;

/** Runs one of several small tasks, picked by {@link #classId}, on its two captured objects. */
public final class DispatchTask implements Runnable {

    /**
     * Picks the case in run(). Values with no case of their own, such as 1 or 3, fall through to
     * the calendar-overlay default.
     */
    public final int classId;
    public final Object receiver;
    public final Object argument;

    public DispatchTask(int i, Object obj, Object obj2) {
        this.classId = i;
        this.receiver = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        try {
            int index = this.classId;
            Object argument = this.argument;
            Object receiver = this.receiver;

            switch (index) {
                case 0:
                    ((CancellableContinuation) receiver).resumeUndispatched((HandlerDispatcher) argument, kotlin.Unit.INSTANCE);
                    return;
                case 2:
                    ((TextView) receiver).setTypeface((Typeface) argument);
                    return;
                case 4:
                    ((FrameLayout) receiver).removeView((LinearLayout) argument);
                    return;
                case 5: {
                    Button button = (Button) receiver;
                    GateActivityBase activity = (GateActivityBase) argument;
                    Drawable drawable = button.getCompoundDrawablesRelative()[0];
                    // Only a drawable at the start side (index 0 of the relative array) triggers
                    // the recentering. Without one, the button's padding is left alone.
                    if (drawable != null) {
                        // Centers icon and text together, keeping at least 16 units of side padding.
                        float contentWidth = button.getPaint().measureText(button.getText().toString())
                                + drawable.getBounds().width() + button.getCompoundDrawablePadding();
                        // Example: width 300, text 100, icon 24 and gap 8 give content 132, so
                        // padding is (300 - 132) / 2 = 84 per side. A content of 290 would give 5,
                        // which is then raised to dp(16).
                        int padding = (int) ((button.getWidth() - contentWidth) / 2);
                        int minPadding = activity.dp(16);
                        if (padding < minPadding) {
                            padding = minPadding;
                        }
                        button.setPaddingRelative(padding, button.getPaddingTop(), padding, button.getPaddingBottom());
                    }
                    return;
                }
                case 6:
                    ((GateActivityBase) receiver).pop$LorreVel_app_release((FrameLayout) argument);
                    return;
                case 7: {
                    Socket socket = (Socket) receiver;
                    LanServer server = (LanServer) argument;
                    ConcurrentHashMap.KeySetView openSockets = server.clients;
                    // Closes the socket after handling and always forgets it, even on failure.
                    try {
                        try {
                            // If handleClient throws, the socket is closed with that throwable
                            // passed to closeFinally and the same throwable is rethrown. On
                            // success it is closed with null.
                            server.handleClient(socket);
                        } catch (Throwable th) {
                            AppUtils.closeFinally(socket, th);
                            throw th;
                        }
                        AppUtils.closeFinally(socket, null);
                    } finally {
                        openSockets.remove(socket);
                    }
                    return;
                }
                case 8: {
                    AnswerImageDialog dialog = (AnswerImageDialog) receiver;
                    String result = (String) argument;
                    // A result that arrives after the dialog has gone is dropped, and dismiss is
                    // not called again.
                    if (dialog.isShowing()) {
                        if (result != null) {
                            int length = result.length();
                            // Only non-empty results shorter than 2796205 characters reach
                            // onResult. A null, empty or longer result is discarded, but the
                            // dialog is still dismissed.
                            if (1 <= length && length < 2796205) {
                                dialog.onResult.invoke(result);
                            }
                        }
                        dialog.dismiss();
                    }
                    return;
                }
                default: {
                    QuizCalendarView host = (QuizCalendarView) receiver;
                    TextView view = (TextView) argument;
                    // The label is removed from the host's overlay, so it leaves the screen
                    // without any layout change.
                    host.getOverlay().remove(view);
                    // Clears pressedView only when it is this view, so a different current label
                    // is kept.
                    if (host.pressedView == view) {
                        host.pressedView = null;
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Lets run() throw a checked throwable without declaring it. The cast to T is unchecked and
     * erased, so the original object is thrown as is, and the declared return type only lets the
     * caller write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
