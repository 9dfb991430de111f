package permissions

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.text.TextUtils

/** Reads the permission state of this app as the system reports it. */
open class PermissionStatus(private val context: Context) {

    /** True when MathLockService is among the enabled accessibility services. */
    fun isAccessibilityEnabled(): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        val own = ComponentName(context.packageName, ACCESSIBILITY_SERVICE_CLASS)
        val splitter = TextUtils.SimpleStringSplitter(':')
        splitter.setString(enabled)
        for (entry in splitter) {
            if (ComponentName.unflattenFromString(entry) == own) return true
        }
        return false
    }

    /** True when usage access (GET_USAGE_STATS app op) is allowed. */
    fun hasUsageAccess(): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    fun isUsageAccessGranted(): Boolean = hasUsageAccess()

    fun isGranted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** False once the user denied [permission] and the system offers no rationale any more. */
    fun shouldAsk(permission: String): Boolean {
        val activity = context as? Activity ?: return true
        return !isGranted(permission) && activity.shouldShowRequestPermissionRationale(permission)
    }
}

/** The accessibility service of this app, as the manifest declares it. */
private const val ACCESSIBILITY_SERVICE_CLASS = "app.velbetra.android.service.MathLockService"

/** The same reader under the name GateHelpers uses. */
typealias PermissionChecks = PermissionStatus
