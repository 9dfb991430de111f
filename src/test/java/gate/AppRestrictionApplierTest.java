package gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import app.lorrevel.ui2.AppManagementSelection;
import app.lorrevel.ui2.DevicePolicyHelper;
import app.lorrevel.ui2.SelectionMode;
import app.velbetra.android.device.QuizDeviceAdminReceiver;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Arrays;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRestrictionApplierTest {
    private static Set<String> set(String... names) {
        return new LinkedHashSet<>(Arrays.asList(names));
    }

    /** Saving a new app selection lifts a suspension left on an app whose place changed, and only there. */
    @Test
    public void changedPackagesLoseTheirLeftOverSuspension() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, QuizDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        for (String name : new String[]{"com.example.game", "com.example.video", "com.example.books"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        DevicePolicyHelper policy = new DevicePolicyHelper(app);
        policy.suspendPackages(set("com.example.game", "com.example.books"), true);

        AppManagementSelection before = new AppManagementSelection(set("com.example.game", "com.example.books"), set(), SelectionMode.CHECKED, Collections.emptySet());
        AppManagementSelection after = new AppManagementSelection(set("com.example.books", "com.example.video"), set(), SelectionMode.CHECKED, Collections.emptySet());
        Set<String> changes = AppRestrictionApplierKt.changedPackages(before, after);
        assertEquals(set("com.example.game", "com.example.video"), changes);

        new AppRestrictionApplier(app).apply(changes);
        assertFalse(policy.isPackageSuspended("com.example.game"));
        assertTrue(policy.isPackageSuspended("com.example.books"));
    }
}
