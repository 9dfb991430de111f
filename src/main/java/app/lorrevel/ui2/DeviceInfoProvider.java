/*
 * Supplies one of two device values through a(). With kind 0 it returns a device id kept in the
 * holder's preferences; with any other kind it returns the global boot count.
 */
package app.lorrevel.ui2;

import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceInfoProvider implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ParentAccountManager holder;

    public DeviceInfoProvider(ParentAccountManager holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        // The return type depends on kind: a String for 0 and an Integer otherwise, so callers
        // must cast to match.
        switch (kind) {
            case 0: {
                ParentAccountManager holder = this.holder;
                String string = holder.prefs.getString("device", null);
                if (string != null) {
                    return string;
                }
                // The id is generated once and committed synchronously, so later calls read back
                // the same value.
                String deviceId = UUID.randomUUID().toString();
                SharedPreferences prefs = holder.prefs;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("device", deviceId);
                editor.commit();
                return deviceId;
            }
            default: {
                ParentAccountManager holder = this.holder;
                Object result;
                try {
                    // -1 is also the default when the setting is absent. Any exception thrown here
                    // goes to a.a_2.k instead of propagating.
                    result = Integer.valueOf(Settings.Global.getInt(holder.appContext.getContentResolver(), "boot_count", -1));
                } catch (Throwable th) {
                    result = a.a_2.k(th);
                }
                // 取得に失敗したら -1
                if (result instanceof kotlin.Result.Failure) {
                    result = -1;
                }
                return ((Number) result).intValue();
            }
        }
    }
}
