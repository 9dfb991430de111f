/*
 * Shows a short branded message. It dismisses whatever ToastHelper is currently showing, builds a
 * rounded card with the app logo and the text, and displays it as a window overlay when possible
 * or as a Toast otherwise. The dismiss action and a weak reference to the context go into
 * ToastHelper's shared static state. A dismissal is then posted for 3.5 seconds later, so each
 * call replaces the previous message.
 */
package app.lorrevel.ui2;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import monitor.DeferredAction;
import cn.zilvbaoapp.android.R;
import kotlin.Unit;
import app.valranix.AppUtils;
import kotlin.jvm.functions.Function0;

import java.lang.ref.WeakReference;

public final class MessageToast implements Function0 {
    public final CharSequence message;
    public final Context scheduler;
    public final boolean allowOverlay;

    public MessageToast(Context context, CharSequence charSequence, boolean allowOverlay) {
        this.message = charSequence;
        this.scheduler = context;
        this.allowOverlay = allowOverlay;
    }

    @Override
    public final Object invoke() {
        ToastHelper toastHelper = ToastHelper.INSTANCE;
        // Runs before the message check, so even a rejected message clears the current one.
        ToastHelper.dismissCurrent();
        CharSequence charSequence = this.message;
        // Nothing is built or shown when the helper check on the message returns true.
        if (!y1.i_2.q0(charSequence)) {
            final Context context = this.scheduler;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(16);
            linearLayout.setMinimumHeight(ToastHelper.dp(context, 50));
            linearLayout.setPadding(ToastHelper.dp(context, 16), ToastHelper.dp(context, 12), ToastHelper.dp(context, 16), ToastHelper.dp(context, 12));
            linearLayout.setElevation(ToastHelper.dp(context, 6));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(ColorPalette.warmBackground);
            gradientDrawable.setCornerRadius(ToastHelper.dp(context, 28));
            linearLayout.setBackground(gradientDrawable);
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.zlb_logo);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The logo is hidden from accessibility services, so only the text is announced,
            // through its polite live region.
            imageView.setImportantForAccessibility(2);
            linearLayout.addView(imageView, new LinearLayout.LayoutParams(ToastHelper.dp(context, 26), ToastHelper.dp(context, 26)));
            TextView textView = new TextView(context);
            textView.setText(charSequence);
            textView.setTextSize(15.0f);
            textView.setTextColor(Color.rgb(55, 48, 40));
            // The width limit is the screen width minus 116 dp, clamped to 120..296 dp. A 360 dp
            // screen gives 244 dp, a 200 dp screen 120 dp, and a 480 dp screen 296 dp.
            textView.setMaxWidth(ToastHelper.dp(context, AppUtils.coerceIn(context.getResources().getConfiguration().screenWidthDp - 116, 120, 296)));
            textView.setMaxLines(6);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setAccessibilityLiveRegion(1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.setMarginStart(ToastHelper.dp(context, 10));
            linearLayout.addView(textView, layoutParams);
            // An accessibility service context gets an accessibility overlay window (type 2032).
            // Other contexts get an application overlay (type 2038) only when allowOverlay is set
            // and the overlay permission is granted. Otherwise the action stays null and the Toast
            // path below is used.
            Function0 action = context instanceof AccessibilityService ? toastHelper.showOverlay(2032, context, linearLayout) : (this.allowOverlay && Settings.canDrawOverlays(context)) ? toastHelper.showOverlay(2038, context, linearLayout) : null;
            if (action == null) {
                // The Toast is built on the application context. Gravity 81 is bottom and
                // horizontally centred, 56 dp above the edge.
                Toast toast = new Toast(context.getApplicationContext());
                toast.setDuration(1);
                toast.setView(linearLayout);
                toast.setGravity(81, 0, ToastHelper.dp(context, 56));
                toast.show();
                // On the Toast path, the dismiss action refers to Toast.cancel on this toast.
                action = new DeferredAction(0, toast, Toast.class, "cancel", "cancel()V", 0, 0, 23);
            }
            ToastHelper.dismissAction = action;
            ToastHelper.contextRef = new WeakReference(context);
            ToastHelper.mainHandler.postDelayed(ToastHelper.dismissRunnable, 3500L);
        }
        return Unit.INSTANCE;
    }
}
