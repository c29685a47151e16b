/*
 * Robolectric tests for MainActivity's location channel and its updates channel. StartApp's send
 * waits for a reply, while post returns at once so the test can feed fixes and advance the looper
 * clock. ShadowLocationManager supplies the enabled state, last-known fixes and simulated
 * locations. fix builds a location with longitude 2.0 and a millisecond time that also sets
 * elapsed realtime.
 */
package com.branevex.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String CHANNEL = "com.branevex.app/location";
    private static final String UPDATES = "com.branevex.app/location/updates";
    private ActivityController<MainActivity> controller;
    private ShadowLocationManager locations;

    @Before
    public void start() {
        // Each test starts with location on and GPS enabled, so current and updates have a
        // provider to listen to.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void grant() {
        // Only fine location is granted. Tests that skip this see null or no_permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    }

    private static Location fix(String provider, double lat, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(2.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // 1000 ms becomes 1e9 ns, keeping the wall and elapsed clocks in step.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    private StartApp.Reply send(String channel, String method, Object arguments) throws InterruptedException {
        return StartApp.send(controller.get(), channel, method, arguments);
    }

    private StartApp.Reply post(String channel, String method, Object arguments) {
        return StartApp.post(controller.get(), channel, method, arguments);
    }

    private static void idle(long millis) {
        // Advances the fake clock and runs due tasks, so timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void isEnabledFollowsTheLocationService() throws Exception {
        assertEquals(true, send(CHANNEL, "isEnabled", null).value());
        locations.setLocationEnabled(false);
        assertEquals(false, send(CHANNEL, "isEnabled", null).value());
    }

    @Test
    public void currentAnswersAtOnceWithAnAccurateFix() throws Exception {
        grant();
        StartApp.Reply reply = post(CHANNEL, "current", Map.of("timeoutMs", 5000, "precise", true));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.5, 20f, 1000L));
        idle(10);
        // A 20 m fix with precise set answers at once, with accuracy widened to a double.
        assertEquals(Map.of("lat", 48.5, "lng", 2.0, "acc", 20.0, "time", 1000L), reply.value());
        idle(6000);
        // Idling past the 5000 ms timeout adds no second reply.
        assertEquals(1, reply.count);
    }

    @Test
    public void currentAnswersOnceAtTheTimeoutWithTheBestFix() throws Exception {
        grant();
        StartApp.Reply reply = post(CHANNEL, "current", Map.of("timeoutMs", 3000, "precise", true));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.0, 60f, 1000L));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.0, 30f, 2000L));
        idle(2900);
        // Neither the 60 m nor the 30 m fix answered early, so nothing replies before the 3000 ms
        // timeout.
        assertEquals(0, reply.count);
        idle(200);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 42.0, 5f, 3000L));
        // The 5 m fix comes after the timeout already replied, so it is ignored.
        idle(5000);
        assertEquals(1, reply.count);
        // At the timeout the reply carries the better of the two earlier fixes, 30 m at latitude
        // 41.
        assertEquals(41.0, ((Map<?, ?>) reply.value()).get("lat"));
    }

    @Test
    public void currentWithoutPermissionGivesNull() throws Exception {
        // Without permission the reply is a null success, not an error.
        assertNull(send(CHANNEL, "current", null).value());
    }

    @Test
    public void lastKnownPrefersAMinuteNewerElseTheMoreAccurateFix() throws Exception {
        assertNull(send(CHANNEL, "lastKnown", null).value());
        grant();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.0, 5f, 0L));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2.0, 20f, 30_000L));
        // The network fix is only 30 s newer, under a minute, so the more accurate 5 m GPS fix
        // wins.
        assertEquals(1.0, ((Map<?, ?>) send(CHANNEL, "lastKnown", null).value()).get("lat"));
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 3.0, 50f, 61_000L));
        // The passive fix is 61 s newer than the chosen GPS fix at 0, not than the network fix at
        // 30 s, so it wins despite 50 m.
        assertEquals(3.0, ((Map<?, ?>) send(CHANNEL, "lastKnown", null).value()).get("lat"));
    }

    @Test
    public void openSettingsStartsLocationSettings() throws Exception {
        assertNull(send(CHANNEL, "openSettings", null).value());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(send(CHANNEL, "track", null).notImplemented);
    }

    @Test
    public void updatesStreamEachFixUntilCancelled() throws Exception {
        // Listening without permission replies the error no_permission.
        assertEquals("no_permission", post(UPDATES, "listen", null).code);
        grant();
        StartApp.Reply first = post(UPDATES, "listen", Map.of("minDistance", 0));
        StartApp.Reply second = post(UPDATES, "listen", Map.of("minDistance", 0));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.0, 5f, 1000L));
        idle(10);
        assertEquals(0, first.count);
        // A second listen takes over, so the first stream gets no events.
        assertEquals(10.0, ((Map<?, ?>) second.value()).get("lat"));
        post(UPDATES, "cancel", null);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 11.0, 5f, 5000L));
        idle(10);
        // After cancel, the fix at 5000 ms is not delivered, and the count stays at 1.
        assertEquals(1, second.count);
    }

    @Test
    public void onDestroyShutsTheExecutorAndStopsUpdates() throws Exception {
        grant();
        StartApp.Reply events = post(UPDATES, "listen", Map.of("minDistance", 0));
        // Destroying the activity must stop updates and shut its executor, checked by the later
        // fix producing no events.
        controller.pause().stop().destroy();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.0, 5f, 1000L));
        idle(10);
        assertEquals(0, events.count);
        assertTrue(controller.get().executor.isShutdown());
    }
}
