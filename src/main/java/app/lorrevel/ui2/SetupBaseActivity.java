/*
 * Base for setup screens that run either as part of first-run setup, marked by the
 * lorrevel.firstRunSetup extra, or as parent-gated screens opened with a ticket. onCreate and
 * onResume finish the activity once first-run setup may no longer run, and onCreate also finishes
 * a fresh gated launch whose ticket fails. Subclasses supply onReady and may opt out of the ticket
 * check. firstRunReminded survives recreation through saved state, and the dialog is dismissed on
 * finishing and on destroy.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.os.Bundle;

import b.u;

import kotlin.jvm.internal.Intrinsics;

public abstract class SetupBaseActivity extends GateActivityBase {
    public AlertDialog dialog;
    public boolean firstRunReminded;

    public boolean canRunSetup() {
        return GateHelpers.shouldPromptSetup(this);
    }

    public final void finishWithResult() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // -1 is RESULT_OK, so the caller's result callback sees success.
        setResult(-1);
        finish();
    }

    public final boolean isFirstRunSetup() {
        return getIntent().getBooleanExtra("lorrevel.firstRunSetup", false);
    }

    public abstract void onReady();

    @Override // app.lorrevel.ui2.GateActivityBase, androidx.activity.ComponentActivity, android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restored only from a saved bundle; a fresh launch starts with false.
        this.firstRunReminded = bundle != null && bundle.getBoolean("first-run-reminded");
        if (isFirstRunSetup()) {
            if (!canRunSetup()) {
                finish();
                return;
            } else {
                // During first-run setup, back presses go to this callback instead of the default
                // handling, and no ticket is checked.
                getOnBackPressedDispatcher().addCallback(this, new u(3, this));
                return;
            }
        }
        // The ticket is checked only on first creation (bundle null), so a recreated activity does
        // not check it again.
        if (!skipsTicketCheck() && bundle == null && !ParentAuthGate.consumeToken(getIntent().getStringExtra("ticket"))) {
            finish();
        }
    }

    @Override // app.lorrevel.ui2.GateActivityBase, android.app.Activity
    public void onDestroy() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so a screen that stops qualifying while paused closes
        // when it returns.
        if (isFirstRunSetup() && !canRunSetup()) {
            finish();
        }
    }

    @Override // androidx.activity.ComponentActivity, android.app.Activity
    public void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        bundle.putBoolean("first-run-reminded", this.firstRunReminded);
        super.onSaveInstanceState(bundle);
    }

    @Override // app.lorrevel.ui2.GateActivityBase
    public final boolean isPinRequired() {
        // A PIN is required only outside first-run setup, and only for subclasses that keep the
        // ticket check.
        return !isFirstRunSetup() && !skipsTicketCheck();
    }

    public boolean skipsTicketCheck() {
        return false;
    }
}
