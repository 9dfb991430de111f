package app.lorrevel.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open a system settings page for this app.
 */
public final class SettingsIntents {
    private SettingsIntents() {
    }

    /**
     * The settings screen named by action (for example
     * "android.settings.MANAGE_UNKNOWN_APP_SOURCES"), opened on this app's own entry through a
     * "package:" data uri. A context that is not an activity has no task to start it in, so the
     * intent then asks for a new one.
     */
    public static Intent forThisApp(Context context, String action) {
        Intent intent = new Intent(action, Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
