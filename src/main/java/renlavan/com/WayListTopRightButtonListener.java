/*
 * Click handler for the way list's upper-right button: it hides the keyboard, then passes the
 * set-destination command to the static map view shared through MapSearchView.
 */
package renlavan.com;

import android.view.View;

final class WayListTopRightButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    WayListTopRightButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Makes the selected way-list entry the destination.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.setDestinationCommand);
    }
}
