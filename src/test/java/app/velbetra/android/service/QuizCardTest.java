package app.velbetra.android.service;

import static app.velbetra.android.lorrevel.ChildHomeTest.waitFor;
import static app.velbetra.android.service.MonitorSetup.GAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import app.lorrevel.ui2.BlockReason;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import app.lorrevel.ui2.LorreVelOverlay;
import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.velbetra.android.lorrevel.ChildHomeTest;
import app.velbetra.android.lorrevel.QuizActivityTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** In child mode the quiz comes as the accessibility service's card over the managed app in front. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChildHomeTest.UserControlShadow.class)
public class QuizCardTest {
    private final ChildHomeTest device = new ChildHomeTest();

    @After
    public void stopServer() {
        device.stopServer();
    }

    @Test
    public void cardShowsOverTheAppTakesTheRoundAndHoldsVolumeKeys() throws Exception {
        device.freshGateStore();
        ChildModeController controller = device.readyForControl();
        LorreVel store = LorreVel.getInstance(RuntimeEnvironment.getApplication());
        device.startControl(Robolectric.buildActivity(ChildHomeActivity.class).setup().get(), controller);
        assertTrue(store.isEnabled()); // the start turned the quiz gate on
        // Once the device is set up: the bank of two, the game managed, a round due.
        QuizActivityTest.bankAndGate(store);
        MathLockService service = MonitorSetup.connectAccessibility();

        MonitorSetup.windowOf(service, GAME);
        LorreVelOverlay card = service.getOverlayWindow();
        waitFor(() -> card.container != null);
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) card.getOverlayView().getLayoutParams()).type);
        assertTrue(QuizActivityTest.texts(card.container, new java.util.ArrayList<>()).contains("1 + 1 = ?"));
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(service.onKeyEvent(volumeUp));

        answer(card, "2");
        assertEquals(1, store.getRoundAnswered());
        answer(card, "7");
        waitFor(() -> card.container == null);
        // The round is done: the gate lets the app in front be.
        assertEquals(BlockReason.NONE, LorreVelHelper.sharedInstance.buildStatus(service).reason);
        assertFalse(service.onKeyEvent(volumeUp));
    }

    private static void answer(LorreVelOverlay card, String text) {
        ((EditText) card.getAnswerView()).setText(text);
        card.submitButton.performClick();
        waitFor(card::isResultShowing);
        card.getResultPanel().continueButton.performClick();
    }
}
