/*
 * Function object with two modes, working on a DevicePolicyHelper reached through a
 * ValraNixManager. Mode 0 checks that the deviceId string is absent from the active restrictions.
 * Any other mode clears that restriction if it is active, then hands a mode 0 task to
 * retryUntilTrue and fails if that returns false.
 */
package app.lorrevel.ui2;

import app.valranix.ValraNixManager;

import java.util.Set;

public final class DeviceLimitTask implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final ValraNixManager host;
    public final String deviceId;

    public DeviceLimitTask(ValraNixManager host, String deviceId, int mode) {
        this.mode = mode;
        this.host = host;
        this.deviceId = deviceId;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // true once the restriction is no longer active
                return !((DevicePolicyHelper) this.host.owner).getActiveRestrictions().contains(this.deviceId);
            default: {
                ValraNixManager valraNixManager = this.host;
                DevicePolicyHelper devicePolicyHelper = (DevicePolicyHelper) valraNixManager.owner;
                Set set = devicePolicyHelper.getActiveRestrictions();
                String str = this.deviceId;
                // Only an active restriction is cleared, but the mode 0 check is retried in both
                // cases.
                if (set.contains(str)) {
                    devicePolicyHelper.setUserRestriction(str, false);
                }
                // A false result from retryUntilTrue raises IllegalStateException instead of
                // returning Unit.
                if (!valraNixManager.retryUntilTrue(new DeviceLimitTask(valraNixManager, str, 0))) {
                    throw new IllegalStateException("设备限制尚未恢复");
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
