package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The permission setup screen reads each permission as the system reports it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSetupActivityTest {
    private static List<String> waitFor(PermissionSetupActivity activity, Predicate<List<String>> condition) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            out.clear();
            QuizActivityTest.texts(activity.getWindow().getDecorView(), out);
            if (condition.test(out)) return out;
            Thread.sleep(50);
        }
        throw new AssertionError("screen shows " + out);
    }

    private static View button(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A verified parent opens 权限检查 from the hub (the first-run guide is not at its setup step). */
    private static ActivityController<PermissionSetupActivity> openFromHub() throws Exception {
        ParentScreens.freshProcess();
        ParentScreens.grant();
        QuizHomeActivity home = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        ParentScreens.click(ParentScreens.window(home), "权限检查");
        return Robolectric.buildActivity(PermissionSetupActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    @Test
    public void listsEachPermissionAndCountsTheRequiredOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_IGNORED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other.reader/.ReaderService");
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, false);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        ActivityController<PermissionSetupActivity> controller = openFromHub();
        PermissionSetupActivity activity = controller.get();

        List<String> shown = waitFor(activity, t -> t.contains("请开启以下权限，守护才能生效"));
        assertTrue(shown.toString(), shown.contains("无障碍服务：待开启"));
        assertTrue(shown.toString(), shown.contains("使用情况访问：待开启"));
        assertTrue(shown.toString(), shown.contains("悬浮窗：待开启"));
        assertTrue(shown.toString(), shown.contains("电池优化：建议关闭电池优化 · 未关闭"));
        assertTrue(shown.toString(), shown.contains("通知：建议开启 · 未开启"));

        // The parent opens the overlay page, grants it there and comes back: it shows done.
        button(activity.getWindow().getDecorView(), "去开启悬浮窗").performClick();
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:" + pkg, String.valueOf(page.getData()));
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        shown = waitFor(activity, t -> t.contains("悬浮窗：已开启"));
        assertTrue(shown.contains("请开启以下权限，守护才能生效"));

        // Then accessibility and usage access: the summary counts them; device management and its
        // protection stay required (set up from a computer), so the page offers 重新检查, not 完成.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other.reader/.ReaderService:" + pkg + "/app.velbetra.android.service.MathLockService");
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        shown = waitFor(activity, t -> t.contains("使用情况访问：已开启"));
        assertTrue(shown.toString(), shown.contains("必需 2/5 · 建议 0/3"));
        assertTrue(shown.toString(), shown.contains("无障碍服务：已开启 · 服务未连接"));
        assertTrue(shown.toString(), shown.contains("设备管理权限：未开启") && shown.contains("重新检查") && !shown.contains("完成"));
    }

    /** On a Huawei phone with its phone manager, the app-launch row is listed and counted among the recommended ones. */
    @Test
    public void huaweiAppLaunchRowIsRecommended() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        PackageInfo manager = new PackageInfo();
        manager.packageName = "com.huawei.systemmanager";
        manager.applicationInfo = new ApplicationInfo();
        manager.applicationInfo.packageName = manager.packageName;
        manager.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(manager);
        PermissionSetupActivity activity = openFromHub().get();

        List<String> shown = waitFor(activity, t -> t.contains("建议开启"));
        assertTrue(shown.toString(), shown.indexOf("应用启动管理：建议开启 · 在系统设置中确认") > shown.indexOf("建议开启"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("建议 0/4")));
    }
}
