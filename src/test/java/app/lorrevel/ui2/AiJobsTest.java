package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.velbetra.android.lorrevel.AiSettingsActivity;
import app.velbetra.android.lorrevel.ChildHomeActivity;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AiProviderStandIn;

/**
 * The AI jobs from the app's start (MainApplication from the manifest) against the AI provider
 * stand-in (stubs/standin): AI settings with the connection test, refused settings, the tutor
 * panel with the math tool, marking of a written answer, and the study reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AiJobsTest {
    private AiProviderStandIn standIn;
    private Context context;

    @Before
    public void startStandIn() throws Exception {
        TestKeyStore.install();
        standIn = new AiProviderStandIn(0, "sk-test");
        standIn.start();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE).edit()
                .putString("providerBaseUrl", standIn.baseUrl()).commit();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void settingsAreTestedSavedAndShownAgain() {
        AiSettingsActivity screen = openSettings();
        Spinner provider = find(screen, Spinner.class, v -> true);
        provider.setSelection(2);
        ShadowLooper.idleMainLooper();
        fill(screen, "请输入模型名称", "deepseek-chat");
        fill(screen, "请输入 API Key", "sk-wrong");
        assertTrue(testConnection(screen).startsWith("连接失败："));
        fill(screen, "请输入 API Key", "sk-test");
        assertEquals("连接成功：连接成功", testConnection(screen));
        // Saving runs off the main thread and keeps the screen open (the first commit's
        // AiSettingsSaver): the form is locked until it is done, then a toast reports the outcome.
        TextView save = find(screen, TextView.class, v -> "保存".contentEquals(v.getText()));
        save.performClick();
        await(save::isEnabled);
        assertEquals("保存", save.getText().toString());
        assertEquals("AI 设置已保存", app.velbetra.android.lorrevel.ParentScreens.toast());
        assertFalse(screen.isFinishing());
        // The key is kept encrypted under KeyStoreHelper's key, never as plain text.
        for (Object value : context.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(value).contains("sk-test"));
        }

        AiSettingsActivity again = openSettings();
        assertEquals("DeepSeek", find(again, Spinner.class, v -> true).getSelectedItem());
        assertEquals("deepseek-chat", field(again, "请输入模型名称").getText().toString());
        assertEquals("sk-test", field(again, "请输入 API Key").getText().toString());
    }

    @Test
    public void anEmptyKeyOrModelIsRefusedBeforeAnyRequest() {
        AiSettingsActivity screen = openSettings();
        fill(screen, "请输入模型名称", "moonshot-v1-8k");
        fill(screen, "请输入 API Key", "");
        assertEquals("连接失败：请先配置 AI", testConnection(screen));
        fill(screen, "请输入模型名称", "");
        fill(screen, "请输入 API Key", "sk-test");
        assertEquals("连接失败：请先配置 AI", testConnection(screen));
        assertEquals(0, standIn.requests);
    }

    @Test
    public void aMathQuestionInTheTutorPanelGoesThroughTheTool() {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("千问", "qwen-plus", "sk-test"));
        ChildHomeActivity home = Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
        AiTutorPanel panel = new AiTutorPanel(home, null, new ActionRunner(1, home), 14);
        panel.showPanel(null);
        panel.input.setText("36×25 等于多少？");
        panel.sendQuestion();
        await(() -> find(panel.messages, TextView.class, v -> v.getText().toString().contains("= 900")) != null);
        assertNotNull(find(panel.messages, TextView.class, v -> "36×25 等于多少？".contentEquals(v.getText())));
    }

    @Test
    public void writtenAnswersMarkedByTheAiDriveTheRoundLikeLocalMarking() throws Exception {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("火山引擎", "doubao-pro", "sk-test"));
        String game = "com.example.game";
        org.robolectric.shadows.ShadowPackageManager packages = org.robolectric.Shadows.shadowOf(context.getPackageManager());
        android.content.ComponentName main = new android.content.ComponentName(game, game + ".Main");
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        LorreVel store = LorreVel.getInstance(context);
        JSONArray questions = new JSONArray()
                .put(new QuizQuestion("q1", "36×25=?", Collections.emptyList(), "900", "blank", "", Collections.singletonList("900"), "", true, null).toJson())
                .put(new QuizQuestion("q2", "7×8=?", Collections.emptyList(), "56", "blank", "", Collections.singletonList("56"), "", true, null).toJson());
        LorreVel.applyBankUpdate(store, new JSONObject().put("questions", questions), store.getCurrentDate(), null, null, 12);
        store.updateState(state -> {
            try {
                ((JSONObject) state).put("enabled", true).put("packages", new JSONArray().put(game)).put("roundSize", 2).put("interval", 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return kotlin.Unit.INSTANCE;
        });
        LorreVelHelper.launchForReason(context, BlockReason.QUIZ, game);
        Intent started = org.robolectric.Shadows.shadowOf((android.app.Application) context).getNextStartedActivity();
        app.velbetra.android.lorrevel.QuizActivity quiz = Robolectric.buildActivity(app.velbetra.android.lorrevel.QuizActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = quiz.getWindow().getDecorView();
        mark(quiz, "９００");
        await(() -> find(screen, TextView.class, v -> "7×8=?".contentEquals(v.getText())) != null);
        mark(quiz, "？");
        assertEquals("AI 没能判断对错，请再试一次", quiz.feedbackText.getText().toString());
        assertFalse(store.state.optJSONObject("mistakes") != null && store.state.optJSONObject("mistakes").has("q2"));
        mark(quiz, "65");
        await(() -> store.state.optJSONObject("mistakes") != null && store.state.optJSONObject("mistakes").has("q2"));
        assertTrue(quiz.feedbackText.getText().toString(), quiz.feedbackText.getText().toString().startsWith("答错了"));
    }

    private static void mark(app.velbetra.android.lorrevel.QuizActivity quiz, String answer) {
        ((EditText) quiz.answerInput).setText(answer);
        quiz.submitButton.performClick();
        ShadowLooper.idleMainLooper();
        await(() -> !quiz.judging);
    }

    @Test
    public void yesterdaysAnswersGiveADailyReportInTheParentStatsScreenAndAFailedOneIsRetried() throws Exception {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("Kimi", "moonshot-v1-8k", "sk-wrong"));
        LorreVel session = LorreVel.getInstance(context);
        session.setStudyAnalysis(true);
        String day = session.getCurrentDate().minusDays(1).toString();
        JSONObject answers = new JSONObject()
                .put("a", answer(day, "12+30=?", "correct"))
                .put("b", answer(day, "7×8=?", "correct"))
                .put("c", answer(day, "9-4=?", "correct"));
        synchronized (session) {
            session.state.put("studyAnswerJournal", new JSONObject().put(day, answers));
        }
        StudyReportManager reports = ((app.velbetra.android.MainApplication) context).appListProvider.getValue();
        java.util.Arrays.fill(reports.getRetryDelays(), 0L); // no waiting between a batch's attempts
        app.velbetra.android.lorrevel.ParentStatsActivity stats = openParentScreen(app.velbetra.android.lorrevel.ParentStatsActivity.class);
        View root = stats.getWindow().getDecorView();
        await(() -> find(root, TextView.class, v -> "重试生成".contentEquals(v.getText())) != null);
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("Kimi", "moonshot-v1-8k", "sk-test"));
        find(root, TextView.class, v -> "重试生成".contentEquals(v.getText())).performClick();
        await(() -> find(root, TextView.class, v -> v.getText().toString().startsWith("答对 3 道")) != null);
        assertNotNull(find(root, TextView.class, v -> ("学情日报 · " + day).contentEquals(v.getText())));
    }

    private static JSONObject answer(String day, String text, String result) throws Exception {
        return new JSONObject().put("date", day).put("text", text).put("options", new JSONArray())
                .put("result", result).put("attempts", 1).put("wrongAttempts", "wrong".equals(result) ? 1 : 0);
    }

    private AiSettingsActivity openSettings() {
        return openParentScreen(AiSettingsActivity.class);
    }

    private <T extends android.app.Activity> T openParentScreen(Class<T> screen) {
        LorreVel session = LorreVel.getInstance(context);
        try {
            if (!session.hasPin()) session.setPin("246810");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ParentAuthGate.verifyUser(session.getAuthRevision());
        Intent intent = new Intent(context, screen).putExtra("ticket", ParentAuthGate.issueToken());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Taps "测试连接" and returns the message of the dialog it shows. */
    private static String testConnection(AiSettingsActivity screen) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, "测试连接");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowMessage(dialog);
        dialog.dismiss();
        return message;
    }

    private static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    private static void fill(AiSettingsActivity screen, String hint, String text) {
        field(screen, hint).setText(text);
    }

    private static EditText field(AiSettingsActivity screen, String hint) {
        return find(screen, EditText.class, v -> hint.contentEquals(v.getHint()));
    }

    private static void click(AiSettingsActivity screen, String label) {
        find(screen, TextView.class, v -> label.contentEquals(v.getText())).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(android.app.Activity activity, Class<T> type, Predicate<T> test) {
        T found = find(activity.getWindow().getDecorView(), type, test);
        assertNotNull(found);
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
