/*
 * Checks the launch path. App.start shows a licence refusal dialog while the map, ad band, GPS
 * listener and text-to-speech are still built behind it. The chosen map file path is kept in the
 * mapfile store and reused on the next start. MapFileLoader.lookupMessage resolves keys to text.
 * Restarts reuse the stores written by the previous run, so the steps start, restart, delete the
 * file, restart must run in that order.
 */
package renlavan.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 1, 2 and 18: the start behind the licence gate, the map choice, lookupMessage. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Lookup keys for MapFileLoader.lookupMessage; the tests compare against the text it returns,
     * never against the keys themselves.
     */
    private static final String NOT_LICENSED = "56C13CCB3C3232CAA0F07193ED00E74AED1D7A4E45D86DDC3341A51F844B09467595603449902790783ECBE412B0ECFEA7396F10F6561D7D2688CB07F8D7AED5315DFDC54E36460A557F9237BD352D8B";
    private static final String EXIT = "0F8C22F34F079720FE13C2855236A652";

    @Test
    public void startRefusesTheLicenceAndBuildsTheMapBehindTheGate() throws Exception {
        App app = App.start();
        AlertDialog refusal = null;
        // Scans every dialog shown so far rather than only the latest one, and keeps the last
        // whose message equals the refusal text.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if (message != null && MapFileLoader.lookupMessage(NOT_LICENSED).contentEquals(message.getText())) {
                refusal = (AlertDialog) dialog;
            }
        }
        assertNotNull("the not-licensed text is shown", refusal);
        // A freshly created VGPS that App did not set up reports signatureChecked false.
        assertFalse("the stand-in never allows", Robolectric.buildActivity(VGPS.class).create().get().signatureChecked);
        assertEquals(MapFileLoader.lookupMessage(EXIT), refusal.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Behind the gate (the test opened it): the map view, the ad band, GPS and speech.
        assertTrue(app.map.getParent() == app.vgps.adLayout && app.vgps.adView.getParent() == app.vgps.adLayout);
        assertEquals("Ready", app.map.statusText);
        assertNotNull(app.vgps.tts);
        LocationManager locations = (LocationManager) app.vgps.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Exactly one registered location listener shows that GPS updates were requested once.
        assertEquals(1, shadowOf(locations).getRequestLocationUpdateListeners().size());

        // The positive button, labelled with the looked-up exit text, finishes the activity.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue("Exit exits", app.vgps.isFinishing());
    }

    @Test
    public void theMapChoiceIsKeptAndTheDemoChoiceMeetsTheDemoCheck() throws Exception {
        App app = App.start();
        // The choice is stored as the full path of test.zip in record 1 of mapfile.
        assertEquals(new File(App.folder(), "test.zip").getPath(), new String(new RecordStore(app.vgps, "mapfile").getRecord(1)));
        App again = App.restart();
        assertEquals("a kept choice opens at once", "Ready", again.map.statusText);
        new File(App.folder(), "test.zip").delete();
        // With the kept file deleted, the next start exits and clears record 1.
        App moved = App.restart();
        assertTrue("a kept map that is gone exits", moved.vgps.isFinishing());
        assertNull("and is forgotten", new RecordStore(moved.vgps, "mapfile").getRecord(1));

        // With argument 0, the choice dialog lists Use Demo Map at row 0 and test.zip at row 1;
        // the run then finishes and leaves no stored choice.
        App demo = App.start(0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Use Demo Map", choice.getListView().getItemAtPosition(0));
        assertEquals("test.zip", choice.getListView().getItemAtPosition(1));
        assertTrue("the demo check exits", demo.vgps.isFinishing());
        assertNull("and forgets the choice", new RecordStore(demo.vgps, "mapfile").getRecord(1));
    }

    @Test
    public void lookupMessageGivesTheTextOfAKnownKeyAndReturnsOtherTextUnchanged() {
        // A known key must come back as different text, while text that is not a key passes
        // through unchanged.
        assertNotEquals(NOT_LICENSED, MapFileLoader.lookupMessage(NOT_LICENSED));
        assertEquals("Main Street", MapFileLoader.lookupMessage("Main Street"));
    }
}
