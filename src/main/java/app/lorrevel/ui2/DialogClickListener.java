/*
 * Handles a dialog button click by dispatching on kind, with target cast to what that kind
 * expects. Kind 0 resets an AI tutor panel's stored chat and views, kind 1 invokes a callback with
 * 1440, and any other kind opens the password dialog for a PermissionSetupActivity.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.PermissionSetupActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick and so fixes the type target must have; a mismatch fails with
     * ClassCastException on click.
     */
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                AiTutorPanel panel = (AiTutorPanel) target;
                ChatStore store = (ChatStore) panel.history.store;
                // Clear the stored conversation and bump its generation
                synchronized (ChatStore.LOCK) {
                    // commit() writes synchronously and a false result becomes an exception, so
                    // the cache entry is dropped only after the clear succeeded. The generation
                    // ends one above its value before the clear, counting from 0 when unset.
                    if (!store.prefs.edit().clear().putLong("generation", store.prefs.getLong("generation", 0L) + 1L).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    ChatStore.CACHE.remove(store.prefs);
                }
                // messages, welcome and input must already be initialised. An unset one throws
                // before the later reset steps run, so, for example, messages is cleared but an
                // unset welcome throws before input is emptied.
                ViewGroup viewGroup = panel.messages;
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                    View view = panel.welcome;
                    if (view != null) {
                        // 0 is View.VISIBLE, which shows the welcome view again over the now empty
                        // message list.
                        view.setVisibility(0);
                        TextView textView = panel.input;
                        if (textView != null) {
                            textView.setText("");
                            panel.setAttachment(null, null);
                            panel.bubblesById.clear();
                            panel.speakingView = null;
                            TextToSpeech textToSpeech = panel.tts;
                            if (textToSpeech != null) {
                                textToSpeech.stop();
                            }
                            panel.pendingRequestId = null;
                            panel.updateSendState();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("input");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("welcome");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("messages");
                throw null;
            }
            case 1: {
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) target;
                int requestCode = ParentRulesActivity.REQUEST_CODE;
                callback.invoke(1440);
                return;
            }
            default: {
                PermissionSetupActivity activity = (PermissionSetupActivity) target;
                int requestCode = PermissionSetupActivity.REQUEST_CODE;
                // The first flag is true when no PIN is set yet; the remaining arguments are
                // passed through as given.
                GateActivityBase.showPasswordDialog(activity, !activity.lorreVel().hasPin(), null, null, new PermissionSetupActions(activity, 0), 30);
                return;
            }
        }
    }
}
