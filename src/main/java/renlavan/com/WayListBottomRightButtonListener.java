/*
 * Click handler for the way list's lower-right button: it hides the keyboard, then passes the back
 * command to the static map view shared through MapSearchView.
 */
package renlavan.com;

import android.view.View;

final class WayListBottomRightButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    WayListBottomRightButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Back button: returns to the map.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.backCommand);
    }
}
