package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import app.lorrevel.ui2.BlockReason;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rest / block screen, opened the way the monitor opens it (LorreVelHelper.showReasonScreen). */
@RunWith(RobolectricTestRunner.class)
public class RuleBlockActivityTest {
    Application app;
    LorreVel store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LorreVel.instance = null; // one gate store per test's data directory
        store = LorreVel.getInstance(app);
        set("enabled", true);
        set("packages", new JSONArray().put("com.example.game"));
    }

    void set(String key, Object value) {
        store.updateState(state -> {
            try {
                ((JSONObject) state).put(key, value);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    RuleBlockActivity open(BlockReason expected) {
        assertEquals(expected, LorreVelHelper.sharedInstance.buildStatus(app).reason);
        LorreVelHelper.launchForReason(app, expected, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RuleBlockActivity.class.getName(), started.getComponent().getClassName());
        RuleBlockActivity activity = Robolectric.buildActivity(RuleBlockActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    List<String> screen(RuleBlockActivity activity) {
        return QuizActivityTest.texts(activity.getWindow().getDecorView(), new java.util.ArrayList<>());
    }

    @Test
    public void parentPauseShowsTimeLeftAndGoesHome() {
        store.pauseFor(10);
        RuleBlockActivity activity = open(BlockReason.PARENT_PAUSE);
        assertEquals("家长按下了暂停", activity.titleView.getText().toString());
        assertEquals("再等 10 分钟，就可以再试。", activity.messageView.getText().toString());
        assertTrue(screen(activity).contains("返回自律宝"));
        RuleBlockActivity.leave(activity);
        assertEquals(ChildHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void penaltyShowsOnlyTheRest() {
        set("penaltyRemaining", 5 * 60000L);
        RuleBlockActivity activity = open(BlockReason.PENALTY);
        assertTrue(activity.restMode);
        assertEquals("先休息一下", activity.titleView.getText().toString());
        assertEquals("还要休息 5 分钟。", activity.messageView.getText().toString());
        assertFalse(screen(activity).contains("返回自律宝"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dailyLimitKeepsTheScreen() {
        set("dailyLimit", -1); // no free time in manual mode
        RuleBlockActivity activity = open(BlockReason.DAILY_LIMIT);
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        assertEquals("先答完今天的题目", activity.titleView.getText().toString());
    }
}
