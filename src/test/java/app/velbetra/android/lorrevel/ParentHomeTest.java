package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.ParentAccountTest;
import app.lorrevel.ui2.UsageTracker;
import app.velbetra.android.MainApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.assertTrue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The parent home hub (QuizHomeActivity) opened behind a valid parent grant. */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeTest {
    @Before
    public void freshProcess() {
        ParentScreens.freshProcess();
    }

    private QuizHomeActivity openHome() throws Exception {
        ParentScreens.grant();
        QuizHomeActivity home = Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void tilesOpenTheirScreensWithATicket() throws Exception {
        QuizHomeActivity home = openHome();
        View root = ParentScreens.window(home);
        String[][] tiles = {{"管理应用", "AppSelectionActivity"}, {"学习统计", "ParentStatsActivity"},
                {"本机题库", "LocalBankActivity"}, {"AI伴学", "AiSettingsActivity"}, {"权限检查", "PermissionSetupActivity"},
                {"反馈回复", "FeedbackActivity"}, {"联系我们", "FeedbackActivity"}};
        for (String[] tile : tiles) {
            ParentScreens.click(root, tile[0]);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(tile[0], "app.velbetra.android.lorrevel." + tile[1], started.getComponent().getClassName());
            assertNotNull(started.getStringExtra("ticket"));
        }
    }

    @Test
    public void learningModeDialogSavesTheChosenMode() throws Exception {
        QuizHomeActivity home = openHome();
        LorreVel session = LorreVel.getInstance(home);
        for (String[] mode : new String[][]{{"先学再玩", "earn"}, {"边玩边学", "play"}, {"专注学习", "study"}}) {
            ParentScreens.click(ParentScreens.window(home), "学习模式");
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            ParentScreens.click(chooser.getWindow().getDecorView(), mode[0]);
            AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ParentScreens.until(() -> mode[1].equals(session.getQuickMode()));
            assertEquals(mode[1], session.getQuickMode());
        }
        ParentScreens.click(ParentScreens.window(home), "学习模式");
        ParentScreens.click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "自由配置答题和时间规则");
        assertEquals(ParentRulesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** With a signed-in parent and a network, cloud sync goes on through its dialog and usage statistics through its task. */
    @Test
    public void syncAndStatsConsentSwitchesSave() throws Exception {
        ParentAccountTest.startServer();
        try {
            ParentAccountTest.register("13800000009", "secret123");
            String owner = ((MainApplication) RuntimeEnvironment.getApplication()).receiverProvider.getValue().getOwner();
            QuizHomeActivity home = openHome();
            LorreVel session = LorreVel.getInstance(home);
            UsageTracker stats = app.lorrevel.ui2.GateHelpers.getAppComponent(home);
            for (String button : new String[]{"开启云同步", "了解并开启统计"}) {
                ParentScreens.click(ParentScreens.window(home), button);
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                View pin = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                ((android.widget.EditText) ParentScreens.find(pin, "家长管理密码")).setText("246810");
                ParentScreens.click(pin, "确定");
            }
            ParentScreens.until(() -> stats.store.isActiveFor(owner) && ParentAccountTest.server.data.privateEnabled(owner)
                    && session.isPrivateBankOwner(owner));
            assertTrue(session.isPrivateBankOwner(owner));
            assertTrue(ParentAccountTest.server.data.privateEnabled(owner));
            assertTrue(stats.store.isActiveFor(owner));
        } finally {
            ParentAccountTest.stopServer();
        }
    }
}
