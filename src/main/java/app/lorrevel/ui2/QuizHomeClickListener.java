/*
 * Answers a dialog button by opening a password dialog whose lock callback and follow-up task
 * share one mutable long.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;

import app.velbetra.android.lorrevel.QuizHomeActivity;
import kotlin.jvm.internal.Ref;

public final class QuizHomeClickListener implements DialogInterface.OnClickListener {
   public final QuizHomeActivity activity;
   public final ParentAccountManager family;
   public final String key;
   public final boolean forceRefresh;

   public QuizHomeClickListener(QuizHomeActivity activity, ParentAccountManager family, String key, boolean forceRefresh) {
      this.activity = activity;
      this.family = family;
      this.key = key;
      this.forceRefresh = forceRefresh;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // lockedAt starts at -1 and is handed both to the LongFieldSetter lock callback and to
      // StatsConsentTask, so the task sees any value the setter stores. key and forceRefresh are
      // passed through as they stand.
      Ref.LongRef lockedAt = new Ref.LongRef();
      lockedAt.element = -1L;
      LongFieldSetter onLocked = new LongFieldSetter(lockedAt, 1);
      QuizHomeActivity activity = this.activity;
      ParentAccountManager family = this.family;
      String key = this.key;
      boolean forceRefresh = this.forceRefresh;
      // The which argument is ignored, so every button that reaches this listener opens the same
      // dialog.
      GateActivityBase.showPasswordDialog(
              activity,
              false,
              null,
              onLocked,
              new StatsConsentTask(
                      activity,
                      family,
                      key,
                      lockedAt,
                      forceRefresh
              ),
              23
      );
   }
}
