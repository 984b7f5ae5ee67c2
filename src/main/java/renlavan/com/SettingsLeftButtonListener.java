/*
 * Click listener for the settings screen's left button. It hides the keyboard first, then sends
 * applySettingsCommand to the map view's handleCommand.
 */
package renlavan.com;

import android.view.View;

final class SettingsLeftButtonListener implements View.OnClickListener {
    private MapSearchView owner;

    SettingsLeftButtonListener(MapSearchView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // OK button: applies the settings and returns to the map.
        MapSearchView.hideKeyboard();
        MapSearchView.mapView.handleCommand(MapSearchView.mapView.applySettingsCommand);
    }
}
