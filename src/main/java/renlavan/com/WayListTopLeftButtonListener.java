/*
 * Click handler for the way list's upper-left button: it hides the keyboard, then passes the
 * set-start command to the static map view shared through MapSearchView.
 */
package renlavan.com;

import android.view.View;

final class WayListTopLeftButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    WayListTopLeftButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Makes the selected way-list entry the start.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.setStartCommand);
    }
}
