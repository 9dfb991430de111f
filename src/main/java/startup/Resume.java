package startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lorrevel.ui2.ParentAuthGate;

/**
 * The process-wide SCREEN_OFF receiver: the parent authorization ends with the screen, so a parent
 * page that resumes afterwards closes (GateActivityBase.onResume).
 */
public final class Resume extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ParentAuthGate.reset();
        }
    }
}
