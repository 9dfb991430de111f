package b;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import app.velbetra.android.lorrevel.ProtectedSettingsActivity;
import app.velbetra.android.lorrevel.RuleBlockActivity;

/**
 * Back-press callback of the gate screens, registered as {@code new u(kind, activity)}; kind picks
 * what a back press does on that screen. The callback is enabled from the start, so the system
 * back never just finishes the screen.
 */
public final class u extends OnBackPressedCallback {
    public final int kind;
    public final Object target;

    public u(int kind, Object target) {
        super(true);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 1:
                // AppLaunchCheckActivity: same as the sheet's back action, which finishes it.
                ((Activity) this.target).finish();
                return;
            case 3:
                // SetupBaseActivity in first-run setup: same as the sheet's back action.
                ((app.lorrevel.ui2.SetupBaseActivity) this.target).onReady();
                return;
            case 5:
                // Same as the sheet's back action: home first while protection is on, then finish.
                ((ProtectedSettingsActivity) this.target).leave();
                return;
            case 7: {
                RuleBlockActivity activity = (RuleBlockActivity) this.target;
                // Rest-only mode shows no back action, so a back press there is swallowed;
                // otherwise it does what the sheet's back action does.
                if (!activity.restMode) {
                    RuleBlockActivity.leave(activity);
                }
                return;
            }
            default:
                throw new IllegalStateException("unknown back callback kind " + this.kind);
        }
    }
}
