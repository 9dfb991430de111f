package app.lorrevel.ui2;

import static app.lorrevel.ui2.FamilySyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import app.velbetra.android.lorrevel.FeedbackActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Feedback with replies (J20) against the family-server stand-in, opened from the parent hub. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends FamilyServerCase {
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The parent hub after the PIN dialog's grant. */
    static QuizHomeActivity hub() throws Exception {
        LorreVel gate = LorreVel.getInstance(RuntimeEnvironment.getApplication());
        if (!gate.hasPin()) gate.setPin("parent-pin");
        ParentAuthGate.verifyUser(gate.getAuthRevision());
        return Robolectric.buildActivity(QuizHomeActivity.class).setup().get();
    }

    @Test
    public void withoutParentOrMessageNothingIsSent() throws Exception {
        FeedbackActivity feedback = openFeedback("联系我们");
        View root = feedback.getWindow().getDecorView();
        // Signed out: the replies ask for the parent account, and a message is not delivered.
        waitFor(() -> find(root, TextView.class, "登录家长账号后可查看回复") != null);
        feedback.reasonSpinner.setSelection(1);
        Button send = find(root, Button.class, "发送");
        // An empty (blank) message keeps the button off, and a tap sends nothing.
        feedback.messageInput.setText("   ");
        ShadowLooper.idleMainLooper();
        assertFalse(send.isEnabled());
        send.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(feedback.submitting);
        feedback.messageInput.setText("没有登录时的留言");
        ShadowLooper.idleMainLooper();
        send.performClick();
        waitFor(() -> !feedback.submitting);
        assertTrue(toastText().contains("请先登录家长账号"));
    }

    /** Clicks a label the way a finger does: on the nearest view that takes clicks. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the feedback screen from the hub's tile, with the ticket the hub issues. */
    static FeedbackActivity openFeedback(String tile) throws Exception {
        QuizHomeActivity hub = hub();
        click(find(hub.getWindow().getDecorView(), TextView.class, tile));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(hub).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
    }

    @Test
    public void sendFeedbackThenReplyIsUnreadListedAndMarkedRead() throws Exception {
        String uid = FamilySyncTest.signIn(server, "13900000011");
        FeedbackActivity feedback = openFeedback("联系我们");
        View root = feedback.getWindow().getDecorView();
        feedback.reasonSpinner.setSelection(2);
        feedback.messageInput.setText("希望增加英语题");
        ShadowLooper.idleMainLooper();
        find(root, Button.class, "发送").performClick();
        waitFor(() -> !server.data.feedback(uid).isEmpty());
        JSONObject stored = server.data.feedback(uid).get(0);
        assertEquals("建议", stored.getString("reason"));
        assertEquals("希望增加英语题", stored.getString("message"));
        waitFor(() -> toastText().contains("已发送，感谢您的反馈"));

        // A support person answers: the hub's replies tile shows the unread badge.
        server.data.addReply(uid, "关于英语题", "下个版本会加入英语题。");
        QuizHomeActivity hub = hub();
        waitFor(() -> find(hub.getWindow().getDecorView(), TextView.class, "新回复") != null);

        // The replies list shows it; opening it shows the text and marks it read on the server.
        FeedbackActivity replies = openFeedback("反馈回复");
        View list = replies.getWindow().getDecorView();
        waitFor(() -> find(list, TextView.class, "关于英语题") != null);
        click(find(list, TextView.class, "关于英语题"));
        waitFor(() -> find(list, TextView.class, "下个版本会加入英语题。") != null);
        waitFor(() -> !hasUnread());
    }

    /** The texts of the app's latest toast (a custom view). */
    static String toastText() {
        StringBuilder out = new StringBuilder();
        if (ShadowToast.getLatestToast() != null) texts(ShadowToast.getLatestToast().getView(), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** What the hub's badge asks the server. */
    static boolean hasUnread() {
        ParentAccountManager account = FamilySyncTest.account();
        try {
            return account.postJson("hasUnreadReplies", account.loadSession().token, BackendAddress.url("/api/feedback"),
                    new JSONObject()).getBoolean("hasUnread");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
