package app.velbetra.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): starts the app under Robolectric the way Android does. Robolectric
 * creates MainApplication from the manifest; the launcher activity is found through its
 * MAIN/LAUNCHER filter (or -Dstart.activity=ClassName, with -Dstart.extras=key=value,...), or
 * -Dstart.broadcast=ACTION sends an intent to the app's receivers. The window is saved as
 * target/start.png and the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        String broadcast = System.getProperty("start.broadcast");
        if (broadcast != null) {
            RuntimeEnvironment.getApplication().sendBroadcast(withExtras(new Intent(broadcast)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
            ShadowLooper.idleMainLooper();
            System.out.println("sent " + broadcast);
            return;
        }
        Intent intent = launchIntent(System.getProperty("start.activity"));
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView().getRootView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        save(root, new File("target/start.png"));
        assertFalse(texts.isEmpty());
    }

    private static Intent launchIntent(String activityName) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (activityName != null) {
            String name = activityName.contains(".") ? activityName : "app.velbetra.android.lorrevel." + activityName;
            return withExtras(new Intent().setComponent(new ComponentName(pkg, name)));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        ActivityInfo info = found.get(0).activityInfo;
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        return withExtras(main.setComponent(new ComponentName(pkg, target)));
    }

    private static Intent withExtras(Intent intent) {
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return intent;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static void save(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getPath());
    }
}
