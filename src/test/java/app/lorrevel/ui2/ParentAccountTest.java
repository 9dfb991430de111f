package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import app.velbetra.android.MainApplication;
import app.velbetra.android.lorrevel.ChildHomeActivity;
import familyserver.FamilyServer;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The parent account (J7) against the family-server stand-in, from the child desktop. */
@RunWith(RobolectricTestRunner.class)
public class ParentAccountTest {
    static FamilyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FamilyServer();
        System.setProperty("lorrevel.familyServer", server.start(0));
        TestKeyStore.install();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("lorrevel.familyServer");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    static <T extends View> T find(View view, Class<T> type, String textOrHint) {
        if (type.isInstance(view) && view instanceof TextView) {
            TextView text = (TextView) view;
            if (textOrHint.contentEquals(text.getText()) || (text.getHint() != null && textOrHint.contentEquals(text.getHint()))) {
                return type.cast(view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, textOrHint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void dump(View view) {
        if (view instanceof TextView) System.out.println("VIEW " + view.getClass().getSimpleName() + " [" + ((TextView) view).getText() + "] hint=" + ((TextView) view).getHint() + " vis=" + view.getVisibility() + " en=" + view.isEnabled());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
    }

    static ParentAccountManager account() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).receiverProvider.getValue();
    }

    /** Opens the parent-account form the way the child desktop does: title, profile dialog, 登录. */
    static View openLoginForm() throws InterruptedException {
        ChildHomeActivity home = Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        String appName = home.getString(cn.zilvbaoapp.android.R.string.app_name);
        find(root, TextView.class, appName).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog form = ShadowDialog.getLatestDialog();
        assertFalse(form instanceof AlertDialog);
        return form.getWindow().getDecorView();
    }

    @Test
    public void registerThenSignIn() throws Exception {
        try { System.out.println("FLOW " + account().startFlow(ManagementAction.LOGIN, true).id); } catch (Throwable t) { t.printStackTrace(System.out); }
        View form = openLoginForm();
        find(form, TextView.class, "注册").performClick();
        find(form, CheckBox.class, "").setChecked(true);
        for (int i = 0; i < 40 && server.lastCaptchaAnswer == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        dump(form);
        waitFor(() -> server.lastCaptchaAnswer != null);
        find(form, EditText.class, "手机号").setText("13800000001");
        find(form, EditText.class, "图形验证码").setText(server.lastCaptchaAnswer);
        find(form, TextView.class, "发送验证码").performClick();
        waitFor(() -> server.lastSmsCode != null);
        find(form, EditText.class, "短信验证码").setText(server.lastSmsCode);
        find(form, EditText.class, "登录密码").setText("secret123");
        find(form, TextView.class, "注册并登录").performClick();
        waitFor(() -> account().hasStoredSession());
        assertEquals("13800000001", account().loadSession().identity.phone);
    }
}
