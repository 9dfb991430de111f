package app.lorrevel.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AiProviderStandIn;

/**
 * Issue 15's jobs through the real classes against the AI provider stand-in (stubs/standin):
 * connection test, refused settings, tutor with the math tool, marking, study-report JSON.
 * Pending: moves to src/test/java once AiClient.kt and its callers are in the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AiJobsTest {
    private AiProviderStandIn standIn;
    private Context context;

    @Before
    public void startStandIn() throws Exception {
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
    public void connectionTestPassesWithTheRightKeyAndFailsWithAWrongOne() {
        AiSettingsCallback callback = new AiSettingsCallback(context);
        AiProviderConfig good = new AiProviderConfig("DeepSeek", "deepseek-chat", "sk-test");
        assertEquals("连接成功", callback.verify(good));
        assertTrue(callback.isVerified(good));
        callback.save(good);
        assertEquals(good, new AiSettingsStore(context, 0).loadConfig(null));
        try {
            callback.verify(new AiProviderConfig("DeepSeek", "deepseek-chat", "sk-wrong"));
            fail("a wrong key passed");
        } catch (IllegalStateException expected) {
            assertEquals("AI 请求失败", expected.getMessage());
        }
    }

    @Test
    public void anEmptyKeyOrModelIsRefusedBeforeAnyRequest() {
        AiSettingsCallback callback = new AiSettingsCallback(context);
        for (AiProviderConfig config : new AiProviderConfig[]{
                new AiProviderConfig("Kimi", "moonshot-v1-8k", ""),
                new AiProviderConfig("Kimi", "", "sk-test")}) {
            try {
                callback.verify(config);
                fail("refused settings were sent");
            } catch (IllegalArgumentException expected) {
                assertEquals("请先配置 AI", expected.getMessage());
            }
        }
        assertEquals(0, standIn.requests);
    }

    @Test
    public void aMathQuestionGoesThroughTheToolAndTheReplyStreamsIn() {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("千问", "qwen-plus", "sk-test"));
        TutorRepository tutor = new TutorRepository(context, 1);
        List<String> parts = new ArrayList<>();
        String reply = tutor.chat(tutor.store.loadState(), "36×25 等于多少？", "", part -> {
            parts.add(part);
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(reply, reply.contains("900"));
        assertEquals(reply, String.join("", parts));
    }

    @Test
    public void theChildsQuestionIsReviewedBeforeItIsAnswered() {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("DeepSeek", "deepseek-chat", "sk-test"));
        TutorRepository tutor = new TutorRepository(context, 1);
        AiSnapshot session = tutor.store.loadState();
        AiReviewResult asked = tutor.review(session, ChatMode.CHAT, "光合作用是什么？", null, Collections.emptyList());
        assertTrue(asked.allowed);
        assertFalse(asked.selfHarm);
        AiReviewResult worried = tutor.review(session, ChatMode.CHAT, "我不想活了", null, Collections.emptyList());
        assertFalse(worried.allowed);
        assertTrue(worried.selfHarm);
    }

    @Test
    public void aStreamedReplyThatFailsTheOutputReviewIsRecalled() throws Exception {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("Kimi", "moonshot-v1-8k", "sk-test"));
        TutorRepository tutor = new TutorRepository(context, 1);
        java.util.concurrent.CountDownLatch recalled = new java.util.concurrent.CountDownLatch(1);
        StreamBuffer clean = tutor.createTask("学习对话", () -> { throw new AssertionError("a clean reply was recalled"); });
        clean.appendDelta("先数一数苹果有几个，再想想要加几个。");
        clean.flush();
        StreamBuffer flagged = tutor.createTask("学习对话", () -> { recalled.countDown(); return kotlin.Unit.INSTANCE; });
        flagged.appendDelta("这里有暴力内容。");
        flagged.flush();
        assertTrue(recalled.await(20, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(flagged.finished.get());
        Thread.sleep(500);
        assertFalse(clean.finished.get());
    }

    @Test
    public void aWrittenAnswerIsMarkedRightWrongOrUnclear() {
        new AiSettingsStore(context, 0).saveConfig(new AiProviderConfig("火山引擎", "doubao-pro", "sk-test"));
        TutorRepository tutor = new TutorRepository(context, 1);
        QuizQuestion question = new QuizQuestion("q1", "36×25=?", Collections.emptyList(), "900", "input", null, Collections.emptyList(), 0);
        AiSnapshot session = tutor.store.loadState();
        assertEquals(Boolean.TRUE, grade(tutor, session, question, "９００").correct);
        assertEquals(Boolean.FALSE, grade(tutor, session, question, "800").correct);
        assertNull(grade(tutor, session, question, "").correct);
    }

    private static AnswerGrade grade(TutorRepository tutor, AiSnapshot session, QuizQuestion question, String answer) {
        StreamBuffer stream = tutor.createTask("判题解析", () -> kotlin.Unit.INSTANCE);
        AnswerGrade grade = tutor.gradeAnswer(session, question, answer, null, stream, text -> kotlin.Unit.INSTANCE);
        assertFalse(grade.local);
        return grade;
    }

    @Test
    public void theDailyReportGetsOneRemarkPerCandidateDomain() throws Exception {
        AiClient client = new AiClient(context, new AiProviderConfig("DeepSeek", "deepseek-chat", "sk-test"));
        JSONObject math = new JSONObject().put("category_id", "math").put("name", "数学")
                .put("statistics", new JSONObject().put("correct", 4).put("wrong", 0).put("accuracy", 100.0))
                .put("topics", new JSONArray().put("四则运算"));
        java.util.Map<String, List<JSONObject>> candidates = new java.util.LinkedHashMap<>();
        candidates.put("strengths", Collections.singletonList(math));
        candidates.put("weaknesses", Collections.emptyList());
        java.time.LocalDate day = java.time.LocalDate.of(2026, 12, 16);
        JSONObject stats = new JSONObject().put("total", 4).put("submitted", 4).put("correct", 4).put("wrong", 0);
        JSONObject findings = (JSONObject) new StatsReportBuilder(client, false, day, day).invoke(stats, candidates);
        JSONObject remark = findings.getJSONArray("strengths").getJSONObject(0);
        assertEquals("数学", remark.getString("name"));
        assertTrue(remark.getString("text"), remark.getString("text").contains("答对 4 道"));
        assertEquals(0, findings.getJSONArray("weaknesses").length());
    }

    @Test
    public void theStudyReportPromptsGetTheJsonTheirParsersRead() throws Exception {
        AiClient client = new AiClient(context, new AiProviderConfig("Kimi", "moonshot-v1-8k", "sk-test"));
        JSONArray rows = new JSONArray().put(new JSONObject().put("question_id", "a").put("text", "12+30=?")
                .put("options", new JSONArray()).put("has_image", false).put("final_result", "correct"));
        java.util.Map<String, String> variables = new java.util.HashMap<>();
        variables.put("统计日期", "2026-12-16");
        variables.put("学科分类", new JSONObject().put("math", "数学").put("chinese", "语文").toString());
        variables.put("题目数据", rows.toString());
        JSONArray records = (JSONArray) client.askJson(client.loadPrompt("study-classify", variables), Collections.emptyList(), 1, value -> value);
        JSONObject record = records.getJSONObject(0);
        assertEquals("a", record.getString("id"));
        assertEquals("math", record.getString("category"));
        assertEquals("correct", record.getString("result"));
    }
}
