/*
 * Click handler for the way list's lower-left button: it hides the keyboard, then passes the swap
 * command to the static map view shared through MapSearchView.
 */
package renlavan.com;

import android.view.View;

final class WayListBottomLeftButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    WayListBottomLeftButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Swaps start and destination.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.swapCommand);
    }
}
