/*
 * Modal picker that builds its layout in code when shown, as one vertical column. In camera mode
 * it adds a hint, a SurfaceView preview and a shutter button wired to CameraSurfaceCallback and
 * UiClickListener. Otherwise it adds a hint and a three-column GridView that a
 * BackgroundTaskLambda fills on this dialog's coroutine scope. Both modes end with a cancel
 * button. finishWithUri is the single exit with a result, and dismiss releases the camera and
 * hands the scope to z1.y.b, so work started here is tied to the dialog's lifetime.
 */
package app.lorrevel.ui2;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog that either shows a live camera preview with a shutter button or a grid of local images,
 * and passes the chosen image's Uri to the callback at most once.
 */
public final class ImagePickerDialog extends Dialog {

    public static final int NONE = 0;
    public Camera camera;
    /**
     * Set by finishWithUri so that later captures or taps cannot call the callback again.
     */
    public boolean finished;
    public boolean pending;
    public final Context context;
    public final boolean cameraMode;
    public final kotlinx.coroutines.CoroutineScope scope;
    public final Function1 callback;
    public final boolean answerMode;

    public ImagePickerDialog(Context context, boolean cameraMode, boolean answerMode, Function1 callback) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "activity");
        this.context = context;
        this.cameraMode = cameraMode;
        this.answerMode = answerMode;
        this.callback = callback;
        kotlinx.coroutines.CompletableJob coroutineContext = kotlinx.coroutines.SupervisorKt.SupervisorJob(null);
        // Built on a SupervisorJob, so one failing child coroutine does not cancel the others. The
        // same scope runs the image-loading task and is passed to z1.y.b in dismiss.
        this.scope = z1.y.a(a.a_2.G(coroutineContext, e2.n_2.a));
    }

    /**
     * Dismisses before invoking the callback, so the camera is already released when the caller
     * receives the Uri. A null Uri is passed through unchanged.
     */
    public final void finishWithUri(Uri uri) {
        if (this.finished) {
            return;
        }
        this.finished = true;
        dismiss();
        this.callback.invoke(uri);
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, at density 2.75, 14 dp gives
     * 38.5 and becomes 38.
     */
    public final int toPx(int i) {
        return (int) (i * this.context.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void dismiss() {
        // The field is nulled after release, so a second dismiss does not release the same Camera
        // twice.
        Camera camera = this.camera;
        if (camera != null) {
            camera.release();
        }
        this.camera = null;
        z1.y.b(this.scope);
        super.dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        // 1 is LinearLayout.VERTICAL, so title, hint, content and buttons stack top to bottom.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(toPx(16), toPx(14), toPx(16), toPx(14));
        linearLayout.setBackgroundColor(-1);
        TextView textView = new TextView(context);
        // One title is used for the gallery mode, and one of two capture titles is chosen by
        // answerMode in camera mode.
        textView.setText(!this.cameraMode ? "选择图片" : this.answerMode ? "拍摄答案" : "拍摄题目");
        textView.setTextSize(19.0f);
        textView.setTextColor(ColorPalette.slate900);
        textView.setPadding(0, 0, 0, toPx(10));
        linearLayout.addView(textView);
        if (this.cameraMode) {
            TextView textView2 = new TextView(context);
            textView2.setText(this.answerMode ? "对准答案后拍照" : "对准题目后拍照");
            textView2.setTextSize(13.0f);
            textView2.setTextColor(ColorPalette.slate500);
            linearLayout.addView(textView2);
            SurfaceView surfaceView = new SurfaceView(context);
            // Zero height with weight 1 makes the preview take all the height left over after the
            // title, hint and buttons.
            linearLayout.addView(surfaceView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            Button button = new Button(context);
            button.setText("拍照");
            // The shutter button starts disabled and is handed to both the surface callback and
            // the click listener, which own its later state.
            button.setEnabled(false);
            linearLayout.addView(button, new LinearLayout.LayoutParams(-1, toPx(48)));
            surfaceView.getHolder().addCallback(new CameraSurfaceCallback(button, textView2, this));
            button.setOnClickListener(new UiClickListener(button, textView2, this));
        } else {
            TextView textView3 = new TextView(context);
            textView3.setText("仅显示本机允许访问的 JPG 和 PNG 图片");
            textView3.setTextSize(13.0f);
            textView3.setTextColor(ColorPalette.slate500);
            linearLayout.addView(textView3);
            GridView gridView = new GridView(context);
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(toPx(4));
            gridView.setVerticalSpacing(toPx(4));
            linearLayout.addView(gridView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            BackgroundTaskLambda task = new BackgroundTaskLambda(textView3, gridView, this, null, 5);
            // The task gets the hint view and the grid, so it can fill the grid or show text in
            // the hint.
            z1.y.l(this.scope, null, null, task, 3);
        }
        Button button2 = new Button(context);
        button2.setText("取消");
        ActionClickListener2 clickListener = new ActionClickListener2(1, this);
        button2.setOnClickListener(clickListener);
        linearLayout.addView(button2, new LinearLayout.LayoutParams(-1, toPx(48)));
        setContentView(linearLayout);
        Window window = getWindow();
        if (window != null) {
            // Sizes the window from the screen rather than from the content. For example, a 1080 x
            // 2400 screen gives 1015 x 1968 pixels.
            window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.94f), (int) (context.getResources().getDisplayMetrics().heightPixels * 0.82f));
        }
        setOnCancelListener(new CancelDispatcher(0, this));
    }
}
