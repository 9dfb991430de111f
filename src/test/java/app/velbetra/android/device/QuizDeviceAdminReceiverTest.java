package app.velbetra.android.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuizDeviceAdminReceiverTest {
    @Test
    public void deviceAdminReceiverIsDeclaredWithItsPolicies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        List<ResolveInfo> found = pm.queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(QuizDeviceAdminReceiver.class.getName(), found.get(0).activityInfo.name);
        DeviceAdminInfo info = new DeviceAdminInfo(app, found.get(0));
        assertEquals(new ComponentName(app, QuizDeviceAdminReceiver.class), info.getComponent());
    }
}
