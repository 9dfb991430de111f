/*
 * Sets the requireUserAction value of install session parameters to 1.
 */
package app.lorrevel.ui2;

import android.content.pm.PackageInstaller;

public abstract class PackageInstallerHelper {
    public static void setUserActionRequired(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(1);
    }
}
