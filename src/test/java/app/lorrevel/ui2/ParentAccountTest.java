package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import app.velbetra.android.MainApplication;
import app.velbetra.android.lorrevel.ChildHomeActivity;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The parent account (J7) against the family-server stand-in, from the child desktop. */
@RunWith(RobolectricTestRunner.class)
public class ParentAccountTest extends FamilyServerCase {
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            StringBuilder texts = new StringBuilder("not reached; on screen:");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) texts(dialog.getWindow().getDecorView(), texts);
            throw new AssertionError(texts.toString());
        }
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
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

    static ParentAccountManager account() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).receiverProvider.getValue();
    }

    /** Opens the parent-account form the way the child desktop does: title, profile dialog, 登录. */
    static View openLoginForm(ChildHomeActivity home) throws InterruptedException {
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

    static ChildHomeActivity home() {
        return Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
    }

    /** The form's REGISTER or RECOVER tab: captcha, phone, SMS code from the stand-in; returns the form. */
    static View verifyPhone(View form, String tab, String phone) throws InterruptedException {
        server.lastSmsCode = null;
        if (tab != null) {
            server.lastCaptchaAnswer = null;
            find(form, TextView.class, tab).performClick();
        }
        CheckBox agree = find(form, CheckBox.class, "");
        if (agree != null) agree.setChecked(true);
        waitFor(() -> server.lastCaptchaAnswer != null && find(form, EditText.class, "图形验证码").isEnabled());
        find(form, EditText.class, "手机号").setText(phone);
        find(form, EditText.class, "图形验证码").setText(server.lastCaptchaAnswer);
        find(form, TextView.class, "发送验证码").performClick();
        waitFor(() -> server.lastSmsCode != null);
        return form;
    }

    public static void register(String phone, String password) throws InterruptedException {
        View form = verifyPhone(openLoginForm(home()), "注册", phone);
        find(form, EditText.class, "短信验证码").setText(server.lastSmsCode);
        find(form, EditText.class, "登录密码").setText(password);
        find(form, TextView.class, "注册并登录").performClick();
        waitFor(() -> account().session != null);
    }

    @Test
    public void registerSignInRefreshAndProfile() throws Exception {
        register("13800000001", "secret123");
        Context app = RuntimeEnvironment.getApplication();
        String stored = app.getSharedPreferences("lorrevel-account", 0).getString("session", "");
        assertFalse(stored.contains("13800000001") || stored.contains(account().session.token));
        assertEquals("13800000001", new AiClient(app.getSharedPreferences("lorrevel-account", 0), "session").readSecure().getString("phone"));

        // Sign out, then sign in with phone and password; the session the stand-in issues has expired.
        account().reset();
        server.tokenLifetimeMillis = 0;
        View form = openLoginForm(home());
        find(form, EditText.class, "手机号").setText("13800000001");
        find(form, EditText.class, "登录密码").setText("secret123");
        find(form, CheckBox.class, "").setChecked(true);
        find(form, Button.class, "登录").performClick();
        waitFor(() -> account().session != null);
        String expiredToken = account().session.token;
        server.tokenLifetimeMillis = 3_600_000L;

        // The profile dialog reads the profile through a refreshed session, and saves it.
        ChildHomeActivity home = home();
        home.onProfileClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, "昵称（最多 10 个字）") != null);
        assertFalse(expiredToken.equals(account().loadSession().token));
        AlertDialog profile = (AlertDialog) ShadowDialog.getLatestDialog();
        find(profile.getWindow().getDecorView(), EditText.class, "昵称（最多 10 个字）").setText("小明");
        profile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !profile.isShowing());
        assertEquals("小明", account().fetchProfile(account().loadSession()).nickname);
        // A desktop opened later shows the nickname in its title.
        ChildHomeActivity later = home();
        waitFor(() -> "小明".equals(later.titleView.getText().toString()));
    }

    @Test
    public void recoverPinBySmsThenGateTakesIt() throws Exception {
        register("13800000002", "secret123");
        LorreVel gate = LorreVel.getInstance(RuntimeEnvironment.getApplication());
        gate.setPin("old-pin-1");
        ChildHomeActivity home = home();
        ChildHomeActivity.openParentGate(home);
        ShadowLooper.idleMainLooper();
        server.lastCaptchaAnswer = null;
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "忘记管理密码").performClick();
        ShadowLooper.idleMainLooper();
        View form = verifyPhone(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null, "13800000002");
        find(form, EditText.class, "短信验证码").setText(server.lastSmsCode);
        EditText[] pins = {null, null};
        collectPinFields(form, pins);
        pins[0].setText("new-pin-2");
        pins[1].setText("new-pin-2");
        Dialog recovery = ShadowDialog.getLatestDialog();
        find(form, Button.class, "重设密码").performClick();
        waitFor(() -> !recovery.isShowing());

        // The new PIN opens the parent hub at the gate.
        ChildHomeActivity.openParentGate(home);
        ShadowLooper.idleMainLooper();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, EditText.class, "家长管理密码").setText("new-pin-2");
        find(dialog, Button.class, "确定").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(QuizHomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    static void collectPinFields(View view, EditText[] out) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE && ((EditText) view).getInputType() == 129) {
            out[out[0] == null ? 0 : 1] = (EditText) view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectPinFields(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void pinGate() throws Exception {
        // A parent screen opened without a ticket closes.
        assertTrue(Robolectric.buildActivity(ParentRulesActivity.class).setup().get().isFinishing());
        LorreVel gate = LorreVel.getInstance(RuntimeEnvironment.getApplication());
        gate.setPin("parent-pin");
        ChildHomeActivity home = home();
        ChildHomeActivity.openParentGate(home);
        ShadowLooper.idleMainLooper();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, EditText.class, "家长管理密码").setText("wrong-pin");
        find(dialog, Button.class, "确定").performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNotNull(find(dialog, TextView.class, gate.pinErrorMessage().toString()));
        find(dialog, EditText.class, "家长管理密码").setText("parent-pin");
        find(dialog, Button.class, "确定").performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(QuizHomeActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(QuizHomeActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void wrongSmsCodeAndEmptyPhoneAreRefused() throws Exception {
        View form = openLoginForm(home());
        server.lastCaptchaAnswer = null;
        find(form, TextView.class, "注册").performClick();
        find(form, CheckBox.class, "").setChecked(true);
        waitFor(() -> server.lastCaptchaAnswer != null && find(form, EditText.class, "图形验证码").isEnabled());
        find(form, EditText.class, "图形验证码").setText(server.lastCaptchaAnswer);
        // No phone: refused by the form before anything is sent.
        find(form, TextView.class, "发送验证码").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(form, TextView.class, "请输入有效的 11 位手机号"));
        server.lastSmsCode = null;
        find(form, EditText.class, "手机号").setText("13800000003");
        find(form, TextView.class, "发送验证码").performClick();
        waitFor(() -> server.lastSmsCode != null);
        String code = server.lastSmsCode;
        find(form, EditText.class, "短信验证码").setText(code.equals("000000") ? "111111" : "000000");
        find(form, EditText.class, "登录密码").setText("secret123");
        find(form, Button.class, "注册并登录").performClick();
        // A wrong code: the stand-in's refusal is shown as the form's error.
        waitFor(() -> find(form, TextView.class, "短信验证码不正确") != null);
        assertFalse(account().hasStoredSession());
        // Closing the form stops its resend countdown.
        kotlinx.coroutines.Job countdown = (kotlinx.coroutines.Job) ((RegisterClickListener) shadowOf(find(form, TextView.class, "稍后重发")).getOnClickListener()).jobHolder.element;
        assertTrue(countdown.isActive());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(countdown.isCancelled());
    }
}
