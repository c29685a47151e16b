/*
 * Robolectric tests of the permission channel as mounted in MainActivity. They send integer codes
 * as the Dart side does and check permission status, service status, rationale, the app settings
 * launch and unknown methods.
 */
package com.branevex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object call(String method, Object code) throws InterruptedException {
        // The code goes as the raw argument, not inside a map, because the plugin casts arguments
        // straight to Integer.
        return StartApp.send(activity, "flutter.zalvevio.com/permissions/methods", method, code).value();
    }

    @Test
    public void checkPermissionStatusIsGrantedOnceEveryPermissionIs() throws Exception {
        assertEquals(0, call("checkPermissionStatus", 3));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Fine alone is not enough, since codes 3 to 5 need both fine and coarse location.
        assertEquals(0, call("checkPermissionStatus", 5));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        // Codes 3, 4 and 5 map to the same pair, so granting both makes 4 report 1.
        assertEquals(1, call("checkPermissionStatus", 4));
        // Code 99 maps to no permissions and reports denied.
        assertEquals(0, call("checkPermissionStatus", 99));
    }

    @Test
    public void checkServiceStatusFollowsTheLocationService() throws Exception {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        assertEquals(1, call("checkServiceStatus", 3));
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals(0, call("checkServiceStatus", 3));
        // Code 15 is outside 3 to 5, so the service reports 2, not applicable.
        assertEquals(2, call("checkServiceStatus", 15));
    }

    @Test
    public void shouldShowRequestPermissionRationaleAsksTheActivity() throws Exception {
        assertEquals(false, call("shouldShowRequestPermissionRationale", 3));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        // Only coarse is flagged, but one permission wanting a rationale is enough.
        assertEquals(true, call("shouldShowRequestPermissionRationale", 3));
        assertEquals(false, call("shouldShowRequestPermissionRationale", 99));
    }

    @Test
    public void openAppSettingsStartsThisAppsDetails() throws Exception {
        // true only means the launch did not throw. The intent data holds this app's package name.
        assertEquals(true, call("openAppSettings", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.branevex.app", started.getDataString());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // requestPermissions is not routed by the plugin, so it replies notImplemented.
        assertTrue(StartApp.send(activity, "flutter.zalvevio.com/permissions/methods", "requestPermissions", null).notImplemented);
    }
}
