package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.lorrevel.ui2.BlockReason;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;
import app.lorrevel.ui2.QuizQuestion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The quiz over a blocked app, started as the monitor starts it (LorreVelHelper.showReasonScreen, reason QUIZ). */
@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    static final String GAME = "com.example.game";
    Application app;
    LorreVel store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The blocked app, launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(GAME, GAME + ".Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(GAME, GAME + ".Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        LorreVel.instance = null; // one gate store per test's data directory
        store = LorreVel.getInstance(app);
        bankAndGate(store);
    }

    /** A local bank of two for today and the gate on with GAME managed, rounds of two, a round due now. */
    public static void bankAndGate(LorreVel store) throws Exception {
        // Today's local bank, stored the way the bank editor stores it.
        JSONArray questions = new JSONArray()
                .put(new QuizQuestion("q1", "1 + 1 = ?", Collections.emptyList(), "2", "blank", "", Collections.singletonList("2"), 0).toJson())
                .put(new QuizQuestion("q2", "3 + 4 = ?", Collections.emptyList(), "7", "blank", "", Collections.singletonList("7"), 0).toJson());
        LorreVel.applyBankUpdate(store, new JSONObject().put("questions", questions), store.getCurrentDate(), null, null, 12);
        // The gate on, the game managed, rounds of two questions.
        store.updateState(state -> {
            try {
                ((JSONObject) state).put("enabled", true).put("packages", new JSONArray().put(GAME)).put("roundSize", 2).put("interval", 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    QuizActivity startQuiz() {
        // The monitor reads the gate for the app in front, then opens the screen for its reason.
        assertEquals(BlockReason.QUIZ, LorreVelHelper.sharedInstance.buildStatus(app).reason);
        LorreVelHelper.launchForReason(app, BlockReason.QUIZ, GAME);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), started.getComponent().getClassName());
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void answer(QuizActivity activity, String text) {
        ((EditText) activity.answerInput).setText(text);
        activity.submitButton.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static List<String> screen(QuizActivity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void rightAnswersFinishTheRoundAndReturnToTheApp() {
        QuizActivity activity = startQuiz();
        assertTrue(screen(activity).contains("1 + 1 = ?"));
        answer(activity, "2");
        answer(activity, "7");
        assertTrue(LorreVelHelper.sharedInstance.isGrantValid(GAME, store.getRoundRevision()));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME, back.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongAnswerGoesToReviewAndRetriesOverTheLimitBringThePenalty() throws Exception {
        // One retry allowed per question; past it a fixed 5-minute rest.
        store.updateState(state -> {
            try {
                ((JSONObject) state).put("allowedMistakes", 1).put("penaltyEnabled", true).put("penaltyMode", "fixed").put("penaltyMinutes", 5);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
        QuizActivity activity = startQuiz();
        answer(activity, "3");
        assertTrue(activity.feedbackText.getText().toString().startsWith("答错了"));
        assertTrue(store.state.getJSONObject("mistakes").has("q1"));
        assertTrue(screen(activity).contains("1 + 1 = ?"));
        assertEquals(0L, store.getPenaltyRemaining());
        // The retry waits out the 3-second cooldown.
        Thread.sleep(3100);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        answer(activity, "3");
        assertEquals(5 * 60000L, store.getPenaltyRemaining());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(screen(activity).contains("先休息一下，还要 5 分钟。"));
    }

    @Test
    public void emptyAnswerIsRefusedAndNothingIsRecorded() throws Exception {
        QuizActivity activity = startQuiz();
        String before = store.state.toString();
        answer(activity, "  ");
        assertEquals("请先填写或选择答案", activity.feedbackText.getText().toString());
        assertEquals(before, store.state.toString());
        assertTrue(screen(activity).contains("1 + 1 = ?"));
    }

    @Test
    public void anEarlyDayOpensOnItsActiveQuestion() throws Exception {
        store.updateState(state -> {
            try {
                ((JSONObject) state).put("allowEarlyAnswers", true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
        // As QuizActivity.launch opens it for a LocalDate.
        Intent early = new Intent(app, QuizActivity.class).putExtra("early-day", store.getCurrentDate().toString());
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, early).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity).contains("1 + 1 = ?"));
        assertFalse(activity.isFinishing());
    }
}
