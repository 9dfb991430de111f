package app.lorrevel.ui2

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import app.velbetra.android.device.QuizDeviceAdminReceiver

/**
 * Wraps DevicePolicyManager calls made as adminComponent for this package. Most calls need the app
 * to hold that admin role.
 */
class DevicePolicyHelper(context: Context) {
    val appContext: Context
    @JvmField val devicePolicyManager: DevicePolicyManager
    val packageManager: PackageManager
    val userManager: UserManager
    @JvmField val adminComponent: ComponentName
    @JvmField val packageName: String
    @JvmField val launcherComponent: String
    
    init {
        appContext = context.getApplicationContext()
        val systemService = context.getSystemService("device_policy")
        devicePolicyManager = systemService as DevicePolicyManager
        packageManager = context.getPackageManager()
        userManager = context.getSystemService("user") as UserManager
        adminComponent = ComponentName(context, QuizDeviceAdminReceiver::class.java)
        packageName = context.getPackageName()
        // Kept in flattened form so it compares directly with the string homeLauncher returns.
        launcherComponent = ComponentName(
            context,
            "app.velbetra.android.lorrevel.ChildHomeEntry"
        ).flattenToString()
    }
    
    val activeRestrictions: Set<String>
        get() {
            val userRestrictions = devicePolicyManager.getUserRestrictions(adminComponent)
            // The restriction bundle can hold keys set to false, so only keys whose value is true
            // are returned.
            return userRestrictions.keySet().filter { key: String -> userRestrictions.getBoolean(key) }.toSet()
        }
    
    val isApi28OrLater: Boolean
        get() = Build.VERSION.SDK_INT >= 28
    
    /**
     * Captures what restorePolicySnapshot writes back. Below API 30 the user-control set is always
     * empty.
     */
    val policySnapshot: ChildPolicyBackup
        get() {
            val homeLauncher = this.homeLauncher
            val lockTaskPackages = this.lockTaskPackages
            val lockTaskFeatures = this.lockTaskFeatures
            val uninstallBlocked = devicePolicyManager.isUninstallBlocked(adminComponent, packageName)
            val userControlDisabledPackages =
                if (Build.VERSION.SDK_INT >= 30) devicePolicyManager.getUserControlDisabledPackages(adminComponent)
                    .toSet() else emptySet()
            return ChildPolicyBackup(
                homeLauncher,
                lockTaskPackages,
                lockTaskFeatures,
                uninstallBlocked,
                userControlDisabledPackages
            )
        }
    
    /**
     * Every condition must hold. The package lookup comes last, so it runs only for the settings
     * package.
     */
    fun isSettingsBlockedOnOppo(packageName: String): Boolean {
        return packageName == "com.android.settings"
                && (y1.p_2.a0(Build.MANUFACTURER, "OPPO"))
                && Build.VERSION.SDK_INT >= 30
                && (lockTaskFeatures and 64) != 0
                && !devicePolicyManager.isLockTaskPermitted(packageName)
                && (packageManager.getApplicationInfo(packageName, 0).flags and 1) != 0
    }
    
    val lockTaskFeatures: Int
        get() {
            // Below API 28 this is 0, so every feature-bit test on it fails.
            return if (Build.VERSION.SDK_INT >= 28) {
                devicePolicyManager.getLockTaskFeatures(adminComponent)
            } else {
                0
            }
        }
    
    val homeLauncher: String?
        get() {
            // Null when no activity resolves the HOME intent.
            val activityInfo = packageManager.resolveActivity(
                Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"),
                65536
            )?.activityInfo ?: return null
            return ComponentName(activityInfo.packageName, activityInfo.name).flattenToString()
        }
    
    fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    
    val lockTaskModeState: Int
        get() {
            val systemService = appContext.getSystemService("activity")
            return (systemService as ActivityManager).lockTaskModeState
        }
    
    val isDeviceOwner: Boolean
        get() = devicePolicyManager.isDeviceOwnerApp(packageName)
    
    val lockTaskPackages: Set<String>
        get() = devicePolicyManager.getLockTaskPackages(adminComponent).toSet()
    
    fun setLockTaskPackages(packageNames: Set<String>) {
        devicePolicyManager.setLockTaskPackages(
            adminComponent,
            d1.k_2.u0(packageNames).toTypedArray()
        )
    }
    
    /**
     * Each write is read back and a failure throws, so a caller never goes on believing protection
     * is active when it is not.
     */
    fun enableUninstallProtection() {
        devicePolicyManager.setUninstallBlocked(adminComponent, packageName, true)
        if (!devicePolicyManager.isUninstallBlocked(adminComponent, packageName)) {
            throw IllegalStateException("未确认卸载保护")
        }
        if (Build.VERSION.SDK_INT >= 30) {
            val userControlDisabledPackages = devicePolicyManager.getUserControlDisabledPackages(adminComponent)
            devicePolicyManager.setUserControlDisabledPackages(
                adminComponent,
                (userControlDisabledPackages + packageName).distinct()
            )
            if (!devicePolicyManager.getUserControlDisabledPackages(adminComponent).contains(packageName)) {
                throw IllegalStateException("未确认强停保护")
            }
        }
    }
    
    fun buildRestrictionSet(): Set<String> {
        return buildSet {
            add("no_install_apps")
            add("no_safe_boot")
            add("no_add_user")
            if (Build.VERSION.SDK_INT >= 28) {
                add("no_user_switch")
            }
            add("no_factory_reset")
        }
    }
    
    fun restorePolicySnapshot(snapshot: ChildPolicyBackup) {
        val uninstallBlocked = snapshot.uninstallBlocked
        devicePolicyManager.setUninstallBlocked(adminComponent, packageName, uninstallBlocked)
        if (devicePolicyManager.isUninstallBlocked(
                adminComponent,
                packageName
            ) != uninstallBlocked
        ) {
            throw IllegalStateException("卸载保护恢复未确认")
        }
        // Below API 30 there is no user-control list, so only uninstall blocking is restored.
        if (Build.VERSION.SDK_INT < 30) {
            return
        }
        // Only this package's entry is restored from the snapshot. Other packages keep their
        // current state: current [a, self] with a snapshot lacking self gives [a].
        val others = devicePolicyManager.getUserControlDisabledPackages(adminComponent)
            .filterNot { it == packageName }
        val ownEntry: List<String> =
            if (snapshot.userControl.contains(packageName)) listOf(
                packageName
            ) else emptyList()
        val restored = others + ownEntry
        devicePolicyManager.setUserControlDisabledPackages(adminComponent, restored)
        // Compared as sets because the returned order may differ.
        if (devicePolicyManager.getUserControlDisabledPackages(adminComponent).toSet() != restored.toSet()) {
            throw IllegalStateException("强停保护恢复未确认")
        }
    }
    
    // Clears persistent home preferences and pins the given launcher, or falls back to the system choice
    fun setHomeLauncher(componentName: String?) {
        val currentHome = homeLauncher
        val existingHome =
            if (currentHome != null) ComponentName.unflattenFromString(currentHome) else null
        val targetHome: ComponentName? =
            if (componentName != null) {
                ComponentName.unflattenFromString(componentName)
                    ?: throw IllegalStateException("原桌面信息无效")
            } else {
                null
            }
        // The child home entry is enabled first so it can be looked up and pinned below.
        val usesCustomLauncher = targetHome?.className == "app.velbetra.android.lorrevel.ChildHomeEntry"
        if (usesCustomLauncher) {
            packageManager.setComponentEnabledSetting(targetHome!!, 1, 1)
        }
        val launcherPackage: String = packageName
        // Clears persistent preferences of this app, the current home and the target, so no old
        // pin outlives the switch.
        for (packageName in setOf(launcherPackage) + setOfNotNull(
            existingHome?.packageName,
            targetHome?.packageName
        )) {
            devicePolicyManager.clearPackagePersistentPreferredActivities(
                adminComponent,
                packageName
            )
        }
        // homeLauncher is read again after clearing, so a pin is added only when the system would
        // not already pick the target.
        if (componentName != null && componentName != homeLauncher) {
            checkNotNull(targetHome)
            val launcherInfo = packageManager.getActivityInfo(targetHome, 0)
            val launcherSetting = packageManager.getComponentEnabledSetting(targetHome)
            // State 0 leaves the manifest's enabled value in force. Any other state counts as
            // enabled only when it is 1.
            val launcherEnabled = if (launcherSetting == 0) {
                launcherInfo.enabled
            } else {
                launcherSetting == 1
            }
            if (!launcherEnabled || !launcherInfo.applicationInfo.enabled) {
                throw IllegalStateException("目标桌面已停用，请在系统选择桌面")
            }
            val filter = IntentFilter("android.intent.action.MAIN").apply {
                addCategory("android.intent.category.HOME")
                addCategory("android.intent.category.DEFAULT")
            }
            devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter, targetHome)
        }
        // Whenever the target is not this app, including no target, the child home entry is
        // disabled so it stops offering itself as home.
        if (targetHome?.packageName != packageName) {
            if (isDeviceOwner) {
                devicePolicyManager.clearPackagePersistentPreferredActivities(
                    adminComponent,
                    packageName
                )
            }
            packageManager.setComponentEnabledSetting(
                ComponentName(appContext, "app.velbetra.android.lorrevel.ChildHomeEntry"),
                2,
                1
            )
        }
    }
    
    fun setUserRestriction(restriction: String, enforced: Boolean) {
        val admin = adminComponent
        if (enforced) {
            devicePolicyManager.addUserRestriction(admin, restriction)
        } else {
            devicePolicyManager.clearUserRestriction(admin, restriction)
        }
    }
    
    /**
     * Only installed packages are passed. With none, the manager is not called and the result is
     * empty.
     */
    fun suspendPackages(packageNames: Set<String>, suspend: Boolean): Set<String> {
        val installed = packageNames.filter { isPackageInstalled(it) }.toTypedArray()
        return if (installed.isEmpty()) {
            emptySet()
        } else {
            devicePolicyManager.setPackagesSuspended(adminComponent, installed, suspend).toSet()
        }
    }
    
    fun isPackageSuspended(packageName: String): Boolean {
        return try {
            devicePolicyManager.isPackageSuspended(adminComponent, packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The package of the current HOME activity (homeLauncher without its class), or null. */
    fun homePackage(): String? = homeLauncher?.substringBefore('/')

    /** The packages lock task mode lets start, as AppUnlockLambda checks them. */
    fun launchablePackages(): Set<String> = lockTaskPackages

    fun isRestricted(packageName: String): Boolean = isPackageSuspended(packageName)
}
