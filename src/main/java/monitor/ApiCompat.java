/*
 * Thin static wrappers that forward foreground-service start, window-inset building and thumbnail
 * loading straight to the platform calls, so callers reach these APIs through one class.
 */
package monitor;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.util.Size;
import android.view.WindowInsets;

import app.velbetra.android.service.MonitorService;

import java.io.IOException;

public abstract class ApiCompat {

    public static void startForegroundCompat(MonitorService service, Notification notification) {
        // Uses a fixed notification id, so a later call with the same id replaces the shown
        // notification; the service is declared with the special-use foreground type.
        service.startForeground(1001, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static Bitmap loadThumbnail(ContentResolver resolver, Uri uri, Size size)
        throws IOException {
        // Passes no cancellation signal, so the load cannot be cancelled; a failed load reaches
        // the caller as IOException.
        return resolver.loadThumbnail(uri, size, null);
    }
}
