package app.lorrevel.ui2;

import static app.lorrevel.ui2.ParentAccountTest.find;
import static app.lorrevel.ui2.ParentAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.velbetra.android.device.QuizDeviceAdminReceiver;
import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.velbetra.android.lorrevel.ChildHomeTest;
import app.velbetra.android.service.MonitorSetup;
import app.velbetra.android.lorrevel.PermissionSetupActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSettings;

/** The first-run guide on the child home (J26), walked from the launcher on a fresh install. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ChildHomeTest.UserControlShadow.class)
public class FirstRunGuideTest extends FamilyServerCase {
    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ChildHomeActivity launch(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setComponent(new ComponentName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name));
        return Robolectric.buildActivity(ChildHomeActivity.class, main).setup().get();
    }

    @Test
    public void introSignInSetupAndTheHomeHintOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's state: this app is its device owner (set up from a computer), accessibility and usage access
        // are on, the overlay not yet.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, QuizDeviceAdminReceiver.class));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/app.velbetra.android.service.MathLockService");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(false);
        ChildHomeActivity home = launch(app);
        View root = home.getWindow().getDecorView();

        // The intro: a tap on the third card moves the demo to its chapter and selects that card.
        click(find(root, TextView.class, (String) FeatureShowcaseView.featureTitles.get(2)));
        View demo = find(root, TextView.class, "下一步");
        while (!(demo instanceof android.widget.FrameLayout && ((android.widget.FrameLayout) demo).getChildAt(0) instanceof FeatureShowcaseView)) demo = (View) demo.getParent();
        FeatureShowcaseView showcase = (FeatureShowcaseView) ((android.widget.FrameLayout) demo).getChildAt(0);
        assertEquals(2, showcase.lastChapter);
        assertEquals(FeatureShowcaseView.accentColors[2], find(root, TextView.class, (String) FeatureShowcaseView.featureTitles.get(2)).getCurrentTextColor());

        // Forward: the compact sign-in form; registering with a management password leads to permission setup.
        click(find(root, TextView.class, "下一步"));
        // The home window loses and regains focus: the demo, gone with the intro, stays still.
        for (boolean focused : new boolean[] {false, true}) {
            ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnWindowFocusChange", ReflectionHelpers.ClassParameter.from(boolean.class, focused));
        }
        assertFalse(showcase.ticker.isStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = ParentAccountTest.verifyPhone(dialog.getWindow().getDecorView(), "注册", "13900000031");
        find(form, EditText.class, "短信验证码").setText(server.lastSmsCode);
        find(form, EditText.class, "账号登录密码").setText("secret123");
        find(form, EditText.class, "家长管理密码：用于孩子管控、后台设置").setText("246810");
        find(form, TextView.class, "注册并登录").performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("lorrevel.firstRunSetup", false));

        // Setup: 去开启 asks for the parent's password, then opens the system page; then the mode and 完成.
        MonitorSetup.connectAccessibility();
        ActivityController<PermissionSetupActivity> controller = Robolectric.buildActivity(PermissionSetupActivity.class, started.intent).setup();
        PermissionSetupActivity setup = controller.get();
        waitFor(() -> find(setup.getWindow().getDecorView(), TextView.class, "去开启悬浮窗") != null);
        click(find(setup.getWindow().getDecorView(), TextView.class, "去开启悬浮窗"));
        View pin = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(pin, EditText.class, "家长管理密码").setText("246810");
        click(find(pin, TextView.class, "确定"));
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(setup).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        waitFor(() -> find(setup.getWindow().getDecorView(), TextView.class, "完成") != null);
        click(find(setup.getWindow().getDecorView(), TextView.class, GateHelpers.modeName("earn")));
        waitFor(() -> "earn".equals(LorreVel.getInstance(app).getFirstRunMode()));
        click(find(setup.getWindow().getDecorView(), TextView.class, "完成"));
        waitFor(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        // Back on the home: the guide ends and the home hint shows once.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> root.findViewWithTag("lamu-first-visit") != null);
        assertNull(LorreVel.getInstance(app).getFirstRunPhase());
        ChildHomeActivity next = launch(app);
        ShadowLooper.idleMainLooper();
        assertNull(next.getWindow().getDecorView().findViewWithTag("lamu-first-visit"));
        assertNull(find(next.getWindow().getDecorView(), TextView.class, "下一步"));
    }
}
