/*
 * Click listener for the settings screen's right button. It hides the keyboard and sends
 * backCommand, the same command the search screen's back button uses.
 */
package renlavan.com;

import android.view.View;

final class SettingsRightButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    SettingsRightButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Back button: returns to the map without applying the settings.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.backCommand);
    }
}
