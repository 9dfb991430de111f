/*
 * Handles a dialog button by opening the system screen where this app can be allowed to install
 * unknown apps. It acts only when host.gate reports available; otherwise the click does nothing.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.DialogInterface;

public final class InstallPermissionListener implements DialogInterface.OnClickListener {
    public final UpdateManager host;
    public final GateActivityBase activity;
    public final kotlin.jvm.functions.Function1 callback;

    public InstallPermissionListener(kotlin.jvm.functions.Function1 transform, UpdateManager updateManager, GateActivityBase gateActivityBase) {
        this.host = updateManager;
        this.activity = gateActivityBase;
        this.callback = transform;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context = this.activity;
        if (this.host.gate.isAvailable()) {
            Object result;
            try {
                // A failure from startActivity is caught instead of crashing. When c1.e_2.a
                // returns a non-null value for the caught result, the callback receives a message
                // asking the user to allow installs in system settings.
                context.startActivity(SettingsIntents.forThisApp(context, "android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
                result = kotlin.Unit.INSTANCE;
            } catch (Throwable th) {
                result = a.a_2.k(th);
            }
            if (c1.e_2.a(result) != null) {
                this.callback.invoke("无法打开安装授权，请在系统设置里允许自律宝安装应用");
            }
        }
    }
}
