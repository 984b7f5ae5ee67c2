/*
 * Click listener for the search screen's left button. It hides the keyboard, then passes the map
 * view's searchCommand to its handleCommand through MapSearchView's static fields.
 */
package renlavan.com;

import android.view.View;

final class SearchLeftButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    SearchLeftButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Search button: runs the search of the current tab.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.searchCommand);
    }
}
