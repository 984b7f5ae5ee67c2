/*
 * Checks the drawn map frame, cursor keys, panning, identifying by tap, zoom, the on-screen menu
 * and screenshot saving, each test starting VGPS on the test map through App. Assertions mostly
 * count pixels of known colours in a rendered frame or read private MapView fields by reflection.
 * Positions on screen come from App.screenX and screenY, which hold only at zoom level 0.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** Jobs 3 to 6 and 16: the map frame, panning and identifying, zoom, the on-screen menu, screenshots. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    @Test
    public void aFrameShowsAreasRoadsNamesPlacesScaleBarCursorAndStatus() throws Exception {
        App app = App.start();
        Bitmap first = app.frame();
        // parts and colours are paired by index; each colour must cover more than 20 pixels of the
        // first frame.
        String[] parts = {"park", "water", "type-3 road", "type-4 road", "place name", "scale bar", "cursor"};
        int[] colours = {0x99CC66, 0x66CCCC, 0xFCF183, 0xFEA621, 0x035905, 0x0000FF, 0x333333};
        for (int i = 0; i < parts.length; i++) {
            assertTrue(parts[i], App.count(first, colours[i]) > 20);
        }
        app.map.handleCommand(app.map.zoomInCommand);
        app.map.handleCommand(app.map.zoomInCommand);
        Bitmap closer = app.frame();
        // After two zoom steps, more than 20 extra blue pixels mean street names now appear.
        assertTrue("street names along roads", App.count(closer, 0x0000FF) - App.count(first, 0x0000FF) > 20);
        // Taps 3 px right of a point 600 world units above the crossing, a point the test expects
        // to lie on Church Street.
        app.tap(app.screenX(TestMap.CROSS_X) + 3, app.screenY(TestMap.CROSS_Y + 600));
        Bitmap named = app.frame();
        assertEquals(TestMap.CHURCH_STREET, app.map.statusText);
        assertTrue("status band", App.count(named, 0xFFFF00) > 20);

        // Centred at END_X halfway between the start and end y values, then zoomed once more,
        // where a one-way arrow is expected.
        app.map.centerOn(TestMap.END_X, (TestMap.START_Y + TestMap.END_Y) / 2);
        app.map.handleCommand(app.map.zoomInCommand);
        Bitmap near = app.frame();
        assertTrue("one-way arrow", App.count(near, 0xFF776B) > 5);
        app.map.centerOn(TestMap.CAFE_X, TestMap.CAFE_Y);
        app.map.handleCommand(app.map.zoomInCommand);
        // The icon sheet is a column of square cells as wide as the image; the sample is the
        // centre pixel of cell CAFE_TYPE, so width 16 and type 3 give pixel (8, 56), with alpha
        // masked off for count.
        Bitmap icons = android.graphics.BitmapFactory.decodeResource(app.vgps.getResources(), R.raw.place);
        int cell = icons.getWidth();
        assertTrue("place icon", App.count(app.frame(), icons.getPixel(cell / 2, cell * TestMap.CAFE_TYPE + cell / 2) & 0xFFFFFF) > 20);
    }

    @Test
    public void keysMoveTheCursorAndScrollAtTheEdgesADragScrollsAndATapNamesWhatIsUnderIt() throws Exception {
        App app = App.start();
        app.map.handleCommand(app.map.zoomInCommand);
        app.map.handleCommand(app.map.zoomInCommand);
        int x = app.mapInt("cursorX"), y = app.mapInt("cursorY"), scrollX = app.mapInt("scrollX");
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // One key press moves the cursor 20 pixels.
        assertEquals(x + 20, app.mapInt("cursorX"));
        assertEquals(y + 20, app.mapInt("cursorY"));
        // (x + 20) / 20 + 1 presses: with x = 100 that is 7, six to reach 0 and one more, which
        // the test expects to scroll the map by 80.
        for (int i = 0; i <= (x + 20) / 20; i++) {
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals(0, app.mapInt("cursorX"));
        assertEquals("at the edge the map scrolls", scrollX - 80, app.mapInt("scrollX"));

        int scrollY = app.mapInt("scrollY");
        // Down at (100, 100), up at (140, 120): a 40 by 20 drag, so scrollX drops by 40 and
        // scrollY rises by 20.
        app.touch(MotionEvent.ACTION_DOWN, 100, 100);
        app.touch(MotionEvent.ACTION_MOVE, 130, 110);
        app.touch(MotionEvent.ACTION_UP, 140, 120);
        assertEquals("the map follows the finger", scrollX - 80 - 40, app.mapInt("scrollX"));
        assertEquals(scrollY + 20, app.mapInt("scrollY"));

        // Points are paired with names by index: the cafe, a point on Church Street and one the
        // test expects inside the park; each is centred, zoomed and tapped at its projected
        // position.
        int[][] points = {{TestMap.CAFE_X, TestMap.CAFE_Y}, {TestMap.CROSS_X + 8, TestMap.CROSS_Y + 600}, {1000, 1500}};
        String[] names = {TestMap.CAFE_NAME, TestMap.CHURCH_STREET, TestMap.PARK_NAME};
        for (int i = 0; i < points.length; i++) {
            app.map.centerOn(points[i][0], points[i][1]);
            app.map.handleCommand(app.map.zoomInCommand);
            app.tap(app.screenX(points[i][0]), app.screenY(points[i][1]));
            app.frame();
            assertEquals(names[i], app.map.statusText);
        }
    }

    @Test
    public void zoomStepsScaleAndZoomLevelAroundTheCursorAndChangesTheScaleLabel() throws Exception {
        App app = App.start();
        int right = app.mapInt("viewWidth") - 5, bottom = app.mapInt("height") - 10, lineHeight = app.mapInt("lineHeight");
        // World x under the cursor, the inverse of App.screenX.
        int worldX = (app.mapInt("scrollX") + app.mapInt("cursorX")) * 8 / app.mapInt("scale");
        Bitmap before = app.frame();
        app.tap(right, bottom);
        assertEquals(2, app.mapInt("scale"));
        // A delta of 8 world units allows for integer division in both conversions.
        assertEquals("the view stays on the cursor", worldX, (app.mapInt("scrollX") + app.mapInt("cursorX")) * 8 / 2, 8);
        Bitmap after = app.frame();
        // A band four lines wide and two high, starting 56 + 6 lines down, where the scale label
        // is expected; it must differ after the zoom.
        Bitmap label = Bitmap.createBitmap(before, 0, 56 + lineHeight * 6, lineHeight * 4, lineHeight * 2);
        assertFalse("the scale bar label", label.sameAs(Bitmap.createBitmap(after, 0, 56 + lineHeight * 6, lineHeight * 4, lineHeight * 2)));
        // The tap 40 px left of the zoom-in spot and the zoom-out command leave scale at 1, and
        // the level then steps to -1.
        app.tap(right - 40, bottom);
        app.map.handleCommand(app.map.zoomOutCommand);
        assertEquals(1, app.mapInt("scale"));
        assertEquals("below scale 1 the zoom level steps", -1, app.mapInt("zoomLevel"));
        app.map.handleCommand(app.map.zoomInCommand);
        assertEquals(0, app.mapInt("zoomLevel"));
    }

    @Test
    public void theOnScreenMenuOpensMovesAndRunsRowsByKeysAndTaps() throws Exception {
        App app = App.start();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.map.menuOpen);
        // More than 500 pixels of the highlight colour mean the selected row is drawn.
        assertTrue("the selected row is drawn", App.count(app.frame(), 0xFF0033) > 500);
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        // Nine rows, numbered 0 to 8.
        assertEquals("up from the first row wraps to the last", 8, app.map.selectedRow);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("down from the last row wraps to the first", 0, app.map.selectedRow);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(app.map.menuOpen);
        assertEquals("row 0 zooms in", 2, app.mapInt("scale"));

        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        int lineHeight = app.mapInt("lineHeight");
        // Row 1's centre, with the nine rows taken as ending 5 px above the bottom: height 480 and
        // lineHeight 20 give 480 - 160 - 5 + 10 = 325.
        app.tap(10, app.mapInt("height") - lineHeight * (9 - 1) - 5 + lineHeight / 2);
        assertEquals("a tap on row 1 zooms out", 1, app.mapInt("scale"));

        // A tap near the lower-left corner is expected to open the options menu.
        app.tap(20, app.mapInt("height") - 10);
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(app.vgps).getOptionsMenu();
        assertEquals("the menu button lists the 9 rows and the screenshot", 10, menu.size());
        assertEquals(app.map.zoomInCommand.getName(), menu.getItem(0).getTitle().toString());
        org.robolectric.Shadows.shadowOf(app.vgps).clickMenuItem(menu.getItem(0).getItemId());
        assertEquals(2, app.mapInt("scale"));
    }

    @Test
    public void captureScreenshotWritesAPngAndNamesItsFolder() throws Exception {
        App app = App.start();
        // Item id 10 is taken as the screenshot item.
        app.vgps.onOptionsItemSelected(new RoboMenuItem(10));
        File[] shots = App.folder().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, shots.length);
        assertTrue(android.graphics.BitmapFactory.decodeFile(shots[0].getPath()).getWidth() > 0);
        assertEquals("Screenshot was saved to", app.map.statusText);
        // infoText holds the folder path ending in a separator.
        assertEquals(App.folder().getPath() + File.separator, app.field("infoText").get(app.map));
    }
}
