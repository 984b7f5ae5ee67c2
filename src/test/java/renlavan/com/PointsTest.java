/*
 * Checks the map context menu for start, destination and markers, and the way list screen with its
 * buttons and list context menu. Each step runs as a user would, through App.contextItem, key
 * presses, App.click and App.pick. Results are read from MapView's status text, start and end
 * coordinates and marker count, and compared with its numbered messages.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 11: acting on a point of the map, and the way list. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    /**
     * World x under the cursor, the inverse of App.screenX, compared with the stored start and end
     * x.
     */
    private static int worldX(App app) throws Exception {
        return (app.mapInt("scrollX") + app.mapInt("cursorX")) * 8 / app.mapInt("scale");
    }

    @Test
    public void theMapContextMenuSetsStartAndEndAndAddsUpToTwentyMarkersRefusingRepeats() throws Exception {
        App app = App.start();
        MapView map = app.map;
        // Uses the context menu of the map view itself, matched by the command's name.
        app.contextItem(map, map.setStartCommand.getName());
        assertEquals(map.getMessage(40), map.statusText);
        assertEquals(worldX(app), map.startX);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.contextItem(map, map.setDestinationCommand.getName());
        assertEquals(map.getMessage(44), map.statusText);
        assertEquals(worldX(app), map.endX);

        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.contextItem(map, map.addMarkerCommand.getName());
        // Start and end count as markers, so the first added marker is number 3 and its label is
        // at index 2.
        assertEquals(3, map.markerCount);
        assertEquals(map.getMessage(37), map.labels[2]);
        // Same cursor position, so the add is refused with message 43.
        app.contextItem(map, map.addMarkerCommand.getName());
        assertEquals("a repeat is refused", map.getMessage(43), map.statusText);
        // 17 more positions, alternating down and left so none repeats, bring the count to 20; the
        // next new position is refused with message 42.
        for (int i = 0; i < 17; i++) {
            app.key(i % 2 == 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_LEFT);
            app.contextItem(map, map.addMarkerCommand.getName());
        }
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.contextItem(map, map.addMarkerCommand.getName());
        assertEquals("start, end and 18 markers", map.getMessage(42), map.statusText);
        assertEquals(20, map.markerCount);
    }

    @Test
    public void theWayListListsStartEndAndMarkersAndSetsSwapsRemovesAndClears() throws Exception {
        App app = App.start();
        MapView map = app.map;
        app.contextItem(map, map.setStartCommand.getName());
        int start = map.startX;
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.contextItem(map, map.setDestinationCommand.getName());
        int end = map.endX;
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.contextItem(map, map.addMarkerCommand.getName());
        int marker = worldX(app);

        map.handleCommand(map.wayListCommand);
        // screenState 4 is the way list.
        assertEquals(4, app.vgps.screenState);
        app.frame();
        assertTrue("set start and set end are shown", ((android.view.View) App.screen("leftButton")).isShown());
        FileListView list = MapSearchView.resultList;
        // Three rows: start, end, then the marker with its default label, message 37.
        assertEquals(3, list.getItemCount());
        assertEquals(map.getMessage(66), list.getItemAt(0));
        assertEquals(map.getMessage(67), list.getItemAt(1));
        assertEquals(map.getMessage(37), list.getItemAt(2));

        // Swaps the two points and returns to the map, state 0.
        App.click("bottomLeftButton");
        assertEquals("swapped", end, map.startX);
        assertEquals(start, map.endX);
        assertEquals(0, app.vgps.screenState);

        map.handleCommand(map.wayListCommand);
        // The list is reopened for each action; pick selects the marker row, index 2, before its
        // context menu acts on it.
        App.pick(MapSearchView.resultList, 2);
        app.contextItem(MapSearchView.resultList, map.setStartCommand.getName());
        assertEquals("a listed marker becomes the start", marker, map.startX);
        map.handleCommand(map.wayListCommand);
        App.pick(MapSearchView.resultList, 2);
        app.contextItem(MapSearchView.resultList, map.deleteCommand.getName());
        // Deleting the marker leaves only start and end.
        assertEquals(2, map.markerCount);
        assertEquals(map.getMessage(48), map.statusText);

        map.handleCommand(map.wayListCommand);
        // Reset clears both points to -1.
        app.contextItem(MapSearchView.resultList, map.resetCommand.getName());
        assertEquals(map.getMessage(49), map.statusText);
        assertEquals(-1, map.startX);
        assertEquals(-1, map.endX);
        map.handleCommand(map.wayListCommand);
        App.click("bottomRightButton");
        assertEquals("back to the map", 0, app.vgps.screenState);
    }
}
