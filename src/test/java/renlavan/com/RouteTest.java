/*
 * Checks the route command from its missing-point messages through a driven route, then the search
 * costs directly. The driven test polls speech and arrowState while an UpdateThread runs, and a
 * key press stops it partway. route() sets MapView's end-node fields and calls the private
 * findRoute by reflection, so each cost rule can be checked on known node ids of the test map.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/** Job 12: the route, and the cost rules of the route search. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Centres on each point and sets it through the map context menu, as a user does.
     */
    private static void setPoints(App app, int startX, int startY, int endX, int endY) {
        app.map.centerOn(startX, startY);
        app.contextItem(app.map, app.map.setStartCommand.getName());
        app.map.centerOn(endX, endY);
        app.contextItem(app.map, app.map.setDestinationCommand.getName());
    }

    /**
     * True while any UpdateThread is alive.
     */
    private static boolean running() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof UpdateThread && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRouteNeedsStartAndEndThenIsFoundDrawnAndDrivenUntilAKey() throws Exception {
        App app = App.start();
        MapView map = app.map;
        // With no start the route gives message 28; with a start but no end, message 29.
        app.run(map.routeCommand);
        assertEquals(map.getMessage(28), map.statusText);
        app.contextItem(map, map.setStartCommand.getName());
        app.run(map.routeCommand);
        assertEquals(map.getMessage(29), map.statusText);

        // The start is placed at the test map's END point and the end at its START point.
        setPoints(app, TestMap.END_X, TestMap.END_Y, TestMap.START_X, TestMap.START_Y);
        map.handleCommand(map.routeCommand);
        boolean turnArrow = false;
        // Polls up to 3000 times at 10 ms, about 30 s, until MAIN_STREET is spoken, sampling
        // arrowState on each pass while the drive runs.
        for (int i = 0; i < 3000 && !shadowOf(app.vgps.tts).getSpokenTextList().contains(TestMap.MAIN_STREET); i++) {
            Thread.sleep(10);
            turnArrow |= Math.abs(((Number) app.field("arrowState").get(map)).intValue()) >= 1;
        }
        assertTrue("street names are spoken", shadowOf(app.vgps.tts).getSpokenTextList().contains(TestMap.CHURCH_STREET));
        assertTrue("a turn arrow", turnArrow);
        MediaPlayer left = (MediaPlayer) app.field("turnLeftSound").get(map);
        // A player that was started is no longer in the PREPARED state.
        assertNotEquals("the left-turn sound played", ShadowMediaPlayer.State.PREPARED, shadowOf(left).getState());
        assertTrue("the route is drawn", App.count(app.frame(), 0xFF0033) > 100);

        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.waitBackground();
        assertFalse(running());
        // Any key stops the drive; resumeIndex above 0 shows it ended partway.
        assertTrue("a key stops the drive before the end, where it can resume", ((IndexEntry) app.field("route").get(map)).resumeIndex > 0);
    }

    /** Runs the route search between two routing nodes of the test map, as runRouteSearch does. */
    private static String route(App app, int from, int to) throws Exception {
        // Sets the end node that the search aims for and clears stopRequested, so a stop left from
        // an earlier step cannot end the search.
        app.field("endNodeX").set(app.map, TestMap.NX[to]);
        app.field("endNodeY").set(app.map, TestMap.NY[to]);
        app.field("endNodeId").set(app.map, to);
        app.map.stopRequested = false;
        Method findRoute = MapView.class.getDeclaredMethod("findRoute", int.class, int.class);
        findRoute.setAccessible(true);
        assertTrue((Boolean) findRoute.invoke(app.map, from, to));
        // routeNodes holds routeNodeCount node ids, joined without separators, so "5412" means
        // nodes 5, 4, 1, 2.
        int[] nodes = (int[]) app.field("routeNodes").get(app.map);
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < app.mapInt("routeNodeCount"); i++) {
            path.append(nodes[i]);
        }
        return path.toString();
    }

    @Test
    public void theSearchKeepsOneWayStreetsAndCostsByDistanceOrByTimeWithAPenaltyPerEdge() throws Exception {
        App app = App.start();
        MapView map = app.map;
        // routeType 0 costs by distance; from 5 to 2 the search goes round, since Mill Lane runs
        // only the other way.
        map.routeType = 0;
        assertEquals("Mill Lane runs only from node 2 to node 5", "5412", route(app, 5, 2));
        assertEquals(map.getMessage(22), map.statusText);
        assertEquals(map.getMessage(23) + "2.625 km", app.field("infoText").get(map));
        // From 2 to 5 it goes direct along Mill Lane, 1.200 km.
        assertEquals("25", route(app, 2, 5));
        assertEquals(map.getMessage(23) + "1.200 km", app.field("infoText").get(map));

        // routeType 1 costs by time, with edgePenalty added for each edge.
        map.routeType = 1;
        map.edgePenalty = 15;
        assertEquals("25", route(app, 2, 5));
        assertEquals(map.getMessage(19), map.statusText);
        // (1200 + 15 * 10) / 10 = 135 seconds
        assertEquals(map.getMessage(20) + "0:2" + map.getMessage(21), app.field("infoText").get(map));
        // distance holds the cost of the found route in the chosen unit.
        assertEquals(135, app.mapInt("distance"));
    }
}
