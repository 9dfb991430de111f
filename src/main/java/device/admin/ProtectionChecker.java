/*
 * Reads the app's device-policy status through the DevicePolicyManager and admin component held by
 * DevicePolicyHelper, and can remove a plain admin grant. readState queries owner and admin status
 * and, for an owner, uninstall blocking and one further restriction. Each failed query is recorded
 * as an error instead of thrown. revokeAdmin reads the state, refuses unless the app is an admin
 * but not the device owner, removes the admin, then reads again to confirm.
 */
package device.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Build;

import a.a_2;

import kotlin.Result.Failure;
import kotlin.Unit;

import app.lorrevel.ui2.DevicePolicyHelper;

import d1.ActionCallable;

import java.util.ArrayList;

public final class ProtectionChecker {

    public final DevicePolicyHelper adminInfo;

    public ProtectionChecker(DevicePolicyHelper adminHandles) {
        this.adminInfo = adminHandles;
    }

    public final ProtectionResult revokeAdmin() {
        Object unit;
        ProtectionSnapshot protectionSnapshotReadState = readState();
        // The refusal cases are any read error, device owner, or no active admin. In each, the
        // current state is returned with one message and success false.
        if ((!protectionSnapshotReadState.errors.isEmpty()) || protectionSnapshotReadState.owner || !protectionSnapshotReadState.admin) {
            return new ProtectionResult(false, protectionSnapshotReadState, a_2.y("当前没有可解除的普通管理员授权"));
        }
        // Any Throwable from removeActiveAdmin is caught, so the method always goes on to a second
        // readState.
        try {
            DevicePolicyHelper handles = this.adminInfo;
            ((DevicePolicyManager) handles.devicePolicyManager).removeActiveAdmin((ComponentName) handles.adminComponent);
            unit = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            unit = a_2.k(th);
        }
        ProtectionSnapshot protectionSnapshotReadState2 = readState();
        // Success needs the removal call to end without a Result.Failure, and the fresh state must
        // show no errors, no owner and no admin. If admin still reads as active, the result is
        // false.
        boolean z = !(unit instanceof kotlin.Result.Failure) && protectionSnapshotReadState2.errors.isEmpty() && !protectionSnapshotReadState2.owner && !protectionSnapshotReadState2.admin;
        return new ProtectionResult(z, protectionSnapshotReadState2, a_2.y(z ? "已解除普通管理员授权，题库和设置已保留" : "系统尚未确认解除授权，请刷新后重试"));
    }

    public final ProtectionSnapshot readState() {
        ArrayList arrayList = new ArrayList();
        DevicePolicyHelper handles = this.adminInfo;
        Boolean bool;
        try {
            bool = ((DevicePolicyManager) handles.devicePolicyManager).isDeviceOwnerApp((String) handles.packageName);
        } catch (Exception e) {
            // Each query has its own try, so one failure is recorded with its exception's simple
            // class name and the later queries still run.
            arrayList.add("读取管理身份失败：" + e.getClass().getSimpleName());
            bool = null;
        }
        // A failed read counts as false, so owner and admin read false rather than unknown
        // whenever errors is non-empty.
        boolean zBooleanValue = bool != null ? bool.booleanValue() : false;
        Boolean bool2;
        try {
            bool2 = ((DevicePolicyManager) handles.devicePolicyManager).isAdminActive((ComponentName) handles.adminComponent);
        } catch (Exception e2) {
            arrayList.add("读取管理员状态失败：" + e2.getClass().getSimpleName());
            bool2 = null;
        }
        boolean zBooleanValue2 = bool2 != null ? bool2.booleanValue() : false;
        Boolean boolValueOf = null;
        // Uninstall blocking is queried only for the device owner; otherwise it stays null.
        if (zBooleanValue) {
            try {
                boolValueOf = ((DevicePolicyManager) handles.devicePolicyManager).isUninstallBlocked((ComponentName) handles.adminComponent, (String) handles.packageName);
            } catch (Exception e3) {
                arrayList.add("读取卸载保护失败：" + e3.getClass().getSimpleName());
                boolValueOf = null;
            }
        }
        Boolean userControlRestricted;
        // This check runs only for the device owner on API level 30 or higher; otherwise the value
        // is null.
        if (zBooleanValue && Build.VERSION.SDK_INT >= 30) {
            kotlin.jvm.functions.Function0 action = new ActionCallable(1, this);
            Object objA;
            try {
                objA = action.invoke();
            } catch (Exception e4) {
                arrayList.add("读取系统控制保护失败：" + e4.getClass().getSimpleName());
                objA = null;
            }
            userControlRestricted = (Boolean) objA;
        } else {
            userControlRestricted = null;
        }
        // Stored separately so callers can tell whether a null restriction means the platform
        // lacks support.
        boolean supportsUserControl = Build.VERSION.SDK_INT >= 30;
        return new ProtectionSnapshot(zBooleanValue, zBooleanValue2, boolValueOf, userControlRestricted, supportsUserControl, arrayList);
    }
}
