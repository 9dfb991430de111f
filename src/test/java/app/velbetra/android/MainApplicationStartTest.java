package app.velbetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.ParentAuthGate;
import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.velbetra.android.lorrevel.QuizActivityTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: MainApplication from the manifest, the launcher through its filter, onCreate's registrations. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationStartTest {
    @Test
    public void launcherOpensTheChildDesktopAndScreenOffEndsTheParentGrant() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(ChildHomeActivity.class.getName(), found.get(0).activityInfo.name);

        Activity home = Robolectric.buildActivity(ChildHomeActivity.class,
                main.setComponent(new ComponentName(app, ChildHomeActivity.class))).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(QuizActivityTest.texts(home.getWindow().getDecorView(), new ArrayList<>()).contains("答题解锁"));
        // ClockSource (registered in onCreate) tells the floating button which screen is in front.
        assertSame(home, app.getRepository().getActivityRef().get());

        // startup.Resume (registered in onCreate for SCREEN_OFF) ends a parent grant.
        long revision = LorreVel.getInstance(app).getAuthRevision();
        ParentAuthGate.verifyUser(revision);
        assertTrue(ParentAuthGate.isAuthorized(revision));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(ParentAuthGate.isAuthorized(revision));
    }
}
