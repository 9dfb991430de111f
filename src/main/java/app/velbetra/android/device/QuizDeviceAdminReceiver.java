/*
 * A device-admin receiver with no overrides, so every admin event gets the base class's default
 * handling.
 */
package app.velbetra.android.device;

import android.app.admin.DeviceAdminReceiver;

public final class QuizDeviceAdminReceiver extends DeviceAdminReceiver {
}
