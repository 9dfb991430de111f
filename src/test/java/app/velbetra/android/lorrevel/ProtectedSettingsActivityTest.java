package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import app.lorrevel.ui2.ResumeTransform;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import app.velbetra.android.service.MathLockService;
import app.velbetra.android.service.MonitorService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The parent PIN gate over a protected system settings page. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedSettingsActivityTest {
    private static final String SETTINGS = "com.android.settings";
    private LorreVel session;

    @Before
    public void protectionOnWithPin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = LorreVel.getInstance(app);
        session.setPin("246810");
        // Ordinary protection (phone monitoring), as ControlManager writes it.
        session.updateState(new ResumeTransform(true, session, 0L, 0L, true));
    }

    private ProtectedSettingsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtectedSettingsActivity.class)
                .putExtra("lorrevel.protectedSettingsTarget", SETTINGS);
        ProtectedSettingsActivity activity = Robolectric.buildActivity(ProtectedSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View root = dialog.getWindow().getDecorView();
        ((EditText) find(root, EditText.class, null)).setText(pin);
        find(root, TextView.class, "确定").performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, Class<?> type, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (type.isInstance(view) && (text == null || text.contentEquals(label == null ? "" : label))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rightPinHandsTheSettingsPageOn() {
        ProtectedSettingsActivity activity = open();
        enterPin("246810");
        assertTrue(activity.isFinishing());
        assertTrue(LorreVelHelper.Companion.getSpareInstance().isGrantValid(SETTINGS, session.getAuthRevision()));
    }

    @Test
    public void wrongPinKeepsTheGate() {
        ProtectedSettingsActivity activity = open();
        enterPin("135799");
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(LorreVelHelper.Companion.getSpareInstance().isGrantValid(SETTINGS, session.getAuthRevision()));
    }

    @Test
    public void backGoesHome() {
        ProtectedSettingsActivity activity = open();
        find(activity.getWindow().getDecorView(), View.class, "返回").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(ChildHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void theMonitorCoversASettingsPageThatComesToTheFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(MonitorService.class).create();
        MathLockService reader = Robolectric.buildService(MathLockService.class).create().get();
        shadowOf(app).clearNextStartedActivities();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(SETTINGS);
        event.setClassName("com.android.settings.Settings");
        event.setEventTime(SystemClock.uptimeMillis());
        reader.onAccessibilityEvent(event);
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ProtectedSettingsActivity.class.getName().equals(next.getComponent().getClassName())) started = next;
            Thread.sleep(50);
        }
        assertNotNull(started);
        assertEquals(SETTINGS, started.getStringExtra("lorrevel.protectedSettingsTarget"));
    }
}
