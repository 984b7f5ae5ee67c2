/*
 * Dialog button handler that saves the map view's state, only if the map view has been created,
 * and then exits the app through its owner.
 */
package renlavan.com;

import android.content.DialogInterface;

final class ClearClickListener implements DialogInterface.OnClickListener {
    private VGPS owner;

    ClearClickListener(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int arg1) {
        if (this.owner.mapView != null) {
            this.owner.mapView.saveState();
        }

        this.owner.exitApp();
    }
}
