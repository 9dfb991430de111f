package app.velbetra.android.lorrevel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.ParentAuthGate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test help for the parent screens: the grant the PIN dialog gives, and views found by their text. */
public final class ParentScreens {
    private ParentScreens() {}

    /** Each test is a new process: the gate store of an earlier test's application is dropped. */
    static void freshProcess() {
        LorreVel.instance = null;
    }

    /** Sets a PIN the app's way and verifies it as the PIN dialog does. */
    static LorreVel grant() throws Exception {
        LorreVel session = LorreVel.getInstance(RuntimeEnvironment.getApplication());
        if (!session.hasPin()) session.setPin("246810");
        ParentAuthGate.verifyUser(session.getAuthRevision());
        return session;
    }

    /** Opens a parent screen the way QuizHomeActivity.launchActivity does: with a fresh ticket. */
    static <T extends Activity> T open(Class<T> screen) throws Exception {
        grant();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ticket", ParentAuthGate.issueToken());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The view showing text exactly, searched from root, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText()) || text.contentEquals(String.valueOf(((TextView) root).getHint())))) return root;
        if (root != null && text.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The field or spinner that the label showing text is for. */
    @SuppressWarnings("unchecked")
    static <V extends View> V labelled(View root, String text) {
        View label = find(root, text);
        if (label == null) throw new AssertionError("no label " + text);
        return (V) root.findViewById(label.getLabelFor());
    }

    /** Clicks the nearest clickable view around the one showing text. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners() && !(view instanceof android.widget.Checkable)) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until done holds (work on Dispatchers.IO runs on real threads), for up to 5 s. */
    static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(v.getVisibility() == View.VISIBLE ? "" : "(hidden)").append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The message of the app's latest toast (MessageToast puts it in a custom view). */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        ViewGroup view = (ViewGroup) toast.getView();
        return ((TextView) view.getChildAt(1)).getText().toString();
    }

    static View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
