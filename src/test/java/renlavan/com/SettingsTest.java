/*
 * Drives the settings screen, state saving and the back-key dialog through the App helper, then
 * checks the effects on MapView and on the record stores. Each test starts a fresh app with
 * App.start. The save tests then call App.restart, so a second run reads what the first one wrote,
 * and exit or save must happen before that restart. Two helpers are shared: check flips one
 * CheckBox of a CheckBoxList screen, and record reads one record of a named store as text.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14, 15 and 17: settings, saving and restoring, exit and reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Toggles the box rather than setting it, so a caller only gets a known result from a known
     * starting state, such as useMiles being asserted false before box 8 is flipped.
     */
    private static void check(String list, int item) throws Exception {
        CheckBox box = (CheckBox) ((CheckBoxList) App.screen(list)).getChildAt(item);
        box.setChecked(!box.isChecked());
    }

    @Test
    public void applyingSettingsSetsFlagsRouteTypeRangeSpeedColoursAndTheEdgeCache() throws Exception {
        App app = App.start();
        MapView map = app.map;
        map.handleCommand(map.settingsCommand);
        assertEquals(3, app.vgps.screenState);
        assertFalse(map.useMiles);
        check("settingsBoxes", 8);
        check("edgeCacheBox", 0);
        ((ItemSpinner) App.screen("typeSpinner")).setSelection(0);
        ((ItemSpinner) App.screen("penaltySpinner")).setSelection(3);
        ((LevelSeekBar) App.screen("weightBar")).setProgress(11);
        ((ItemSpinner) App.screen("colorSpinner")).setSelection(12);
        // The asserts below run only after the left button, which applies the screen's choices and
        // returns to the map (screen state 0).
        App.click("leftButton");

        assertEquals(0, app.vgps.screenState);
        assertTrue("imperial units", map.useMiles);
        assertEquals(0, map.routeType);
        // The penalty spinner lists 0, 5, 10 and 15, so selection 3 gives 15 extra seconds per
        // crossing.
        assertEquals(15, map.edgePenalty);
        assertEquals(210, map.estimateWeight);
        assertTrue("the edge cache is loaded", map.cacheLoaded);
        assertEquals("dark preset", 0x555555, map.colors[0]);
        // More than 10000 pixels of the dark preset colour show that the frame was redrawn with
        // the new palette, not just that the array changed.
        assertTrue("the map is redrawn in it", App.count(app.frame(), 0x555555) > 10000);

        map.handleCommand(map.settingsCommand);
        ((ItemSpinner) App.screen("colorSpinner")).setSelection(7);
        App.idle();
        ((android.widget.EditText) App.screen("searchInput")).setText("12ab34");
        App.click("leftButton");
        // The hex field is read as RRGGBB, so "12ab34" becomes 0x12AB34 in slot 7, the slot chosen
        // on the colour spinner.
        assertEquals("a hex colour", 0x12AB34, map.colors[7]);
        map.handleCommand(map.settingsCommand);
        ((android.widget.EditText) App.screen("searchInput")).setText("1000000");
        App.click("leftButton");
        // "1000000" parses to 0x1000000, one past 0xFFFFFF, so the value is rejected and slot 7
        // keeps 0x12AB34.
        assertEquals("out of range is ignored", 0x12AB34, map.colors[7]);
    }

    /**
     * Returns record n of the named store decoded with the platform charset, or null when there is
     * no such record; the reset test relies on that null.
     */
    private static String record(App app, String store, int n) {
        byte[] data = new RecordStore(app.vgps, store).getRecord(n);
        return data == null ? null : new String(data);
    }

    @Test
    public void exitSavesTheStateAndTheNextStartBringsItBack() throws Exception {
        App app = App.start();
        MapView map = app.map;
        map.handleCommand(map.zoomInCommand);
        map.handleCommand(map.zoomInCommand);
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.contextItem(map, map.setStartCommand.getName());
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.contextItem(map, map.setDestinationCommand.getName());
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.contextItem(map, map.addMarkerCommand.getName());
        map.handleCommand(map.settingsCommand);
        check("settingsBoxes", 8);
        ((ItemSpinner) App.screen("colorSpinner")).setSelection(12);
        App.click("leftButton");
        // The snapshot is taken after the settings are applied, so the comparison after restart
        // covers both the map position and the route ends.
        int[] before = {app.mapInt("cursorX"), app.mapInt("cursorY"), app.mapInt("scrollX"), app.mapInt("scrollY"), map.startX, map.endX};

        // Exit must write the state before the activity finishes, because App.restart below builds
        // a new activity that reads it back.
        map.handleCommand(map.exitCommand);
        assertTrue("row 9 exits", app.vgps.isFinishing());
        App again = App.restart();
        MapView restored = again.map;
        int[] after = {again.mapInt("cursorX"), again.mapInt("cursorY"), again.mapInt("scrollX"), again.mapInt("scrollY"), restored.startX, restored.endX};
        for (int i = 0; i < before.length; i++) {
            assertEquals("cursor, scroll, start, end: " + i, before[i], after[i]);
        }
        // The two zoom-ins made before exit come back as scale 3.
        assertEquals(3, again.mapInt("scale"));
        assertTrue(restored.useMiles);
        assertEquals(0x555555, restored.colors[0]);
        // Start, destination and the added marker make three entries; labels[0] is the start's
        // text (message 66) and labels[2] is the added marker's (message 37, New marker).
        assertEquals(3, restored.markerCount);
        assertEquals(map.getMessage(37), restored.labels[2]);
        assertEquals(map.getMessage(66), restored.labels[0]);
    }

    @Test
    public void theSavedStateKeepsItsRecordLayout() throws Exception {
        App app = App.start();
        MapView map = app.map;
        map.handleCommand(map.zoomInCommand);
        app.contextItem(map, map.addMarkerCommand.getName());
        map.saveState();
        // Index n holds the text expected in record n: slots 0 and 1 are skipped by the loop
        // starting at 2, cursor and scroll fill records 2 to 5, and record 9 holds the edge
        // penalty default of 10.
        String[] expected = {null, null, "" + app.mapInt("cursorX"), "" + app.mapInt("cursorY"), "" + app.mapInt("scrollX"),
            "" + app.mapInt("scrollY"), "0001111001110", "0", "1", "10", "2", "0", "15855336"};
        for (int n = 2; n < expected.length; n++) {
            assertEquals("record " + n, expected[n], record(app, "data", n));
        }
        assertEquals("3355443", record(app, "data", 23));
        assertEquals(map.getMessage(4) + "5", record(app, "data", 28));
        assertEquals("recordStore 6.5", record(app, "data", 29));
        // In data0 each marker takes three records (name, x, y) after the count in record 1, so
        // the name of marker k is record 2 + 3k: record 3 is the start's x and record 8 is the
        // third marker's name.
        assertEquals("markers: count, then name, x, y each", "3", record(app, "data0", 1));
        assertEquals(map.getMessage(37), record(app, "data0", 8));
        assertEquals("" + map.startX, record(app, "data0", 3));

        // Overwrites the saved penalty with 20, which is above the largest spinner value of 15, so
        // the next start has to range-check it.
        new RecordStore(app.vgps, "data").setRecord(9, "20".getBytes(), 2);
        assertEquals("a range above 15 reads back as 10", 10, App.restart().map.edgePenalty);
    }

    @Test
    public void theBackKeyLeavesAScreenOrOffersExitAndResetOnTheMap() throws Exception {
        App app = App.start();
        app.map.handleCommand(app.map.streetSearchCommand);
        // Back on a sub-screen such as street search returns to the map; a second back, on the map
        // itself, opens the exit and reset dialog.
        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals("back to the map", 0, app.vgps.screenState);

        app.key(KeyEvent.KEYCODE_BACK);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button exits and saves on the way out, which record 2 matching cursorX
        // confirms.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(app.vgps.isFinishing());
        assertEquals("exit saves the state", "" + app.mapInt("cursorX"), record(app, "data", 2));

        App again = App.restart();
        again.key(KeyEvent.KEYCODE_BACK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertTrue(again.vgps.isFinishing());
        assertNull("reset forgets the saved state", record(again, "data", 2));
        assertNull("and the map choice", record(again, "mapfile", 1));
    }
}
