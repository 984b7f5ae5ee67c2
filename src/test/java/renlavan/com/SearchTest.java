/*
 * Checks street, place and coordinate search on the search screens that MapSearchView keeps in
 * static fields. Each test types into a field, clicks the left button and reads the result list's
 * rows and header. Picks then go on to dialogs or the list context menu and back to the map, where
 * the cursor, status text and start point are checked.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7, 8 and 9: street, place and coordinate search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void streetSearchListsStreetsWithDistanceAndShowsAPickedPointOnTheMap() throws Exception {
        App app = App.start();
        app.map.handleCommand(app.map.streetSearchCommand);
        // screenState 1 is the street search screen.
        assertEquals(1, app.vgps.screenState);
        FileListView streets = (FileListView) App.screen("streetList");
        App.click("leftButton");
        // Searching with empty text puts message 59 in the header.
        assertEquals("empty text says so", app.map.getMessage(59), App.header(streets));
        ((EditText) App.screen("streetInput")).setText("0");
        App.click("leftButton");
        assertEquals("the 0 of an entry's number is no match", 1, streets.getItemCount());
        assertTrue(streets.getItemAt(0), streets.getItemAt(0).startsWith("LAKE ROAD 10 | "));

        ((EditText) App.screen("streetInput")).setText("street");
        App.click("leftButton");
        // Lower-case "street" matches the upper-case names; the header shows the count followed by
        // message 62.
        assertEquals(2, streets.getItemCount());
        // Each row is the name, " | ", then the distance in km with three decimals.
        assertTrue(streets.getItemAt(0), streets.getItemAt(0).matches("MAIN STREET \\| \\d+\\.\\d{3} km"));
        assertEquals("2" + app.map.getMessage(62), App.header(streets));
        app.frame();
        assertTrue("the results are on screen", streets.isShown() && streets.getHeight() > 0);

        App.pick(streets, 0);
        // Picking a street opens a dialog of its points: first, middle, last and each crossing.
        AlertDialog wayMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] expected = {"First point", "Middle point", "Last point", "Crossing Church Street", "Crossing Mill Lane"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], wayMenu.getListView().getItemAtPosition(i));
        }
        // Item 3 is the Church Street crossing; the next dialog is titled with street and point,
        // and its item 0 is expected to show the point on the map.
        shadowOf(wayMenu).clickOnItem(3);
        AlertDialog commands = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("MAIN STREET Crossing Church Street", shadowOf(commands).getTitle().toString());
        shadowOf(commands).clickOnItem(0);
        app.frame();
        assertEquals(0, app.vgps.screenState);
        assertEquals("MAIN STREET", app.map.statusText);
        // A delta of 1 pixel allows for rounding in the projection.
        assertEquals("the crossing is under the cursor", app.screenX(TestMap.CROSS_X), app.mapInt("cursorX"), 1);
        assertEquals(app.screenY(TestMap.CROSS_Y), app.mapInt("cursorY"), 1);
        assertTrue("the street is drawn in the route colour", App.count(app.frame(), 0xFF0033) > 100);
    }

    @Test
    public void placeSearchFindsByNameTypeAndDistanceAndAPickBecomesTheStart() throws Exception {
        App app = App.start();
        // Centred on the hotel, which the 1 km search below is expected to find at 0.0 km.
        app.map.centerOn(TestMap.HOTEL_X, TestMap.HOTEL_Y);
        app.map.handleCommand(app.map.placeSearchCommand);
        ((TabHostView) App.screen("tabs")).setCurrentTab(1);
        FileListView places = (FileListView) App.screen("pointList");
        ((EditText) App.screen("pointInput")).setText("e");
        App.click("leftButton");
        // "e" matches two places.
        assertEquals(2, places.getItemCount());
        ((EditText) App.screen("pointInput")).setText("0");
        App.click("leftButton");
        assertEquals("the 0 of an entry's number is no match", 1, places.getItemCount());
        assertTrue(places.getItemAt(0), places.getItemAt(0).startsWith("HOTEL ALPINO 10 | "));
        ((ItemSpinner) App.screen("typeSpinner")).setSelection(TestMap.CAFE_TYPE);
        ((EditText) App.screen("pointInput")).setText("E");
        App.click("leftButton");
        assertEquals(1, places.getItemCount());
        assertTrue(places.getItemAt(0), places.getItemAt(0).startsWith("CAFE CENTRALE | "));

        ((ItemSpinner) App.screen("typeSpinner")).setSelection(25);
        ((ChoiceGroup) App.screen("radioGroup")).getChildAt(1).performClick();
        ((ItemSpinner) App.screen("unitSpinner")).setSelection(0);
        App.click("leftButton");
        assertEquals("within 1 km", 1, places.getItemCount());
        assertTrue(places.getItemAt(0), places.getItemAt(0).startsWith("HOTEL ALPINO 10 | 0.0"));

        App.pick(places, 0);
        // Uses the result list's context menu after the pick; the start x must lie within 8 world
        // units of the hotel.
        app.contextItem(places, "Set as start");
        assertEquals(app.map.getMessage(40), app.map.statusText);
        assertEquals(TestMap.HOTEL_X, app.map.startX, 8);
    }

    @Test
    public void coordinateSearchGivesOneResultInsideTheMapAndSaysWhatIsWrongOtherwise() throws Exception {
        App app = App.start();
        app.map.handleCommand(app.map.placeSearchCommand);
        ((TabHostView) App.screen("tabs")).setCurrentTab(2);
        FileListView result = (FileListView) App.screen("coordList");
        // Latitude 91 and longitude 181 are out of range, OUT lies off the map and IN lies on it;
        // the first three are paired with messages 78, 79 and 80 and leave the list empty.
        String[][] inputs = {{"91", "10"}, {"45", "181"}, {"" + TestMap.OUT_LAT, "" + TestMap.OUT_LON},
            {"" + TestMap.IN_LAT, "" + TestMap.IN_LON}};
        int[] messages = {78, 79, 80};
        for (int i = 0; i < inputs.length; i++) {
            ((EditText) App.screen("coordLatInput")).setText(inputs[i][0]);
            ((EditText) App.screen("coordLonInput")).setText(inputs[i][1]);
            App.click("leftButton");
            if (i < messages.length) {
                assertEquals(app.map.getMessage(messages[i]), App.header(result));
                assertEquals(0, result.getItemCount());
            }
        }
        // Only the last input gives a result: one row, at world position IN_X, IN_Y.
        assertEquals(1, result.getItemCount());
        assertTrue(result.getItemAt(0).startsWith("(" + TestMap.IN_LAT + "," + TestMap.IN_LON + ") | "));
        assertEquals(TestMap.IN_X, MapSearchView.resultXs[0]);
        assertEquals(TestMap.IN_Y, MapSearchView.resultYs[0]);
    }
}
