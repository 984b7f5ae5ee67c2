/*
 * Robolectric test that starts the app, turns tracking on and feeds the shadow LocationManager GPS
 * fixes at a known point of the test map. The first fix only has to bring the view there. The
 * second is checked for the spoken road name, the speed text, the snap onto the road and the
 * heading. A last fix at TestMap.OUT_LAT and OUT_LON must change the status line before a key
 * press ends the test.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: GPS tracking. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /** Gives the shadow LocationManager a fix at a world point of the test map. */
    private static void fix(App app, double lat, double lon, float speed, float bearing) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.vgps.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // VGPS asks for a fix at most once a second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Stamped after idleFor, so the fix carries the clock as it stands after the skipped
        // second.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        App.idle();
        // Polls every 10 ms for at most 300 rounds, about 3 s, and stops as soon as positionValid
        // is false.
        for (int i = 0; i < 300 && app.vgps.positionValid; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void eachFixMovesTheViewShowsTheSpeedSnapsToARoadAndSpeaksIt() throws Exception {
        App app = App.start();
        MapView map = app.map;
        map.handleCommand(map.trackingCommand);
        // Map point x 1410.5, y 1500.5, turned into degrees by adding TestMap's origin and
        // dividing by its scale.
        double lat = (1500.5 + TestMap.Y_ORIGIN) / TestMap.LAT_SCALE, lon = (1410.5 + TestMap.X_ORIGIN) / TestMap.LON_SCALE;
        fix(app, lat, lon, 10f, 90f);
        // The cursor's map x may be up to 2 from 1410.
        assertEquals("a fix off the screen moves the view there", 1410, (app.mapInt("scrollX") + app.mapInt("cursorX")) * 8 / 8, 2);
        fix(app, lat, lon, 10f, 90f);
        assertEquals(TestMap.CHURCH_STREET, app.spoken());
        // 10 m/s times 3.6 gives 36.0 km/h.
        assertEquals("36.0 kmh", app.field("speedText").get(map));
        // 1400 rather than the fix's 1410 shows the cursor moved onto the road.
        assertEquals("the view snapped onto the road", 1400, (app.mapInt("scrollX") + app.mapInt("cursorX")) * 8 / app.mapInt("scale"), 2);
        assertEquals("heading up", 90, app.mapInt("angle"));

        fix(app, TestMap.OUT_LAT, TestMap.OUT_LON, 0f, 0f);
        assertTrue(map.statusText, map.statusText.endsWith(" " + map.getMessage(80)));
        // waitBackground lets any work started by the key press finish before the test returns.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.waitBackground();
    }
}
