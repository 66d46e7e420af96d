/*
 * Covers going on and off duty through the bridge. With location granted, duty(true, n) starts
 * DutyService with the interval n. The test then drives a real service instance: simulated fixes
 * are POSTed to a local HTTP server, which records each one with its Cookie header. Without the
 * permission, the interval waits in the preference pending_duty until the user answers. On a grant
 * the service starts; on a denial a toast explains why duty cannot be tracked.
 */
package dz.sekipa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import dz.sekipa.stubs.SekipaServer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DutyTest extends AppTest {

    /**
     * Builds a GPS fix with accuracy 8 and the current elapsed-realtime stamp. Every posted body
     * must therefore show "accuracy":8.
     */
    static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void onDutySendsEachPositionToTheServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the server address.
        SekipaServer stub = new SekipaServer(0);
        String server = "http://localhost:" + stub.http.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted so duty starts at once; notifications are granted so that no
        // other request is pending.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        start(server, null);
        // The cookie must come back on every POST as the Cookie header, which is why each expected
        // entry starts with sid=agent7.
        CookieManager.getInstance().setCookie(server, "sid=agent7");

        bridge.duty(true, 45);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DutyService.class.getName(), started.getComponent().getClassName());
        assertEquals(45, started.getIntExtra("interval", 0));
        // The bridge only asks for the service to start. Here the recorded intent is delivered to
        // a real instance, so onStartCommand runs with interval 45.
        ServiceController<DutyService> service = Robolectric.buildService(DutyService.class, started).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An interval of 45 seconds becomes a request every 45000 ms.
        assertEquals(45000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        shadowOf(lm).simulateLocation(at(36.75, 3.06));
        // The clock moves 45 s between the two fixes, a full interval.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        shadowOf(lm).simulateLocation(at(36.76, 3.07));
        // Each POST runs on its own thread. The loop waits up to 100 rounds of 50 ms for both
        // positions, idling the main looper each time.
        for (int i = 0; i < 100 && stub.positions.size() < 2; i++) { idle(); Thread.sleep(50); }
        stub.http.stop(0);
        // Compared as a set because the two threads may reach the server in either order.
        assertEquals(Set.of("sid=agent7 {\"lat\":36.75,\"lng\":3.06,\"accuracy\":8}", "sid=agent7 {\"lat\":36.76,\"lng\":3.07,\"accuracy\":8}"),
                stub.positions.stream().map(p -> p[0] + " " + p[1]).collect(Collectors.toSet()));

        bridge.duty(false, 0);
        assertEquals(DutyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping is only recorded, so the test destroys its own instance to check that onDestroy
        // removes the listener.
        service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationDutyWaitsForThePermission() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        // Without location permission no service starts; the interval 10 is saved under
        // pending_duty instead.
        bridge.duty(true, 10);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(10, sp.getInt("pending_duty", 0));
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // Once granted, the service starts and pending_duty goes back to 0.
        assertEquals(30, shadowOf(app).getNextStartedService().getIntExtra("interval", 0));
        assertEquals(0, sp.getInt("pending_duty", 0));

        // A second run checks the denial path: nothing starts and a toast explains why.
        start();
        bridge.duty(true, 60);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Sans la position, le service ne peut pas être suivi", ShadowToast.getTextOfLatestToast());
    }
}
