package app.lorrevel.ui2;

import android.content.DialogInterface;

import app.velbetra.android.lorrevel.QuizHomeActivity;
import kotlin.jvm.internal.Ref;

/**
 * Positive button of the usage-statistics consent dialog. The parent password is asked first; the
 * auth revision seen by the password check is kept in lockedAt, and only then does
 * QuizHomeLaunchAction start the toggle, which StatsConsentTask applies only while the parent
 * session still has that revision.
 */
public final class StatsConsentListener implements DialogInterface.OnClickListener {
   public final QuizHomeActivity activity;
   public final String account;
   public final ParentAccountManager accountManager;
   public final UsageTracker usageTracker;
   public final boolean enabled;

   public StatsConsentListener(QuizHomeActivity activity, String account, ParentAccountManager accountManager, UsageTracker usageTracker, boolean enabled) {
      this.activity = activity;
      this.account = account;
      this.accountManager = accountManager;
      this.usageTracker = usageTracker;
      this.enabled = enabled;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Ref.LongRef lockedAt = new Ref.LongRef();
      lockedAt.element = -1L;
      GateActivityBase.showPasswordDialog(
              activity,
              false,
              null,
              new LongFieldSetter(lockedAt, 0),
              new QuizHomeLaunchAction(activity, enabled, accountManager, account, lockedAt, usageTracker),
              23
      );
   }
}
