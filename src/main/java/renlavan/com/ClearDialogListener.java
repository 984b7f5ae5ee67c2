/*
 * On any button, saves the owner's map view state when that view exists, then asks the owner to
 * exit the app.
 */
package renlavan.com;

import android.content.DialogInterface;

final class ClearDialogListener implements DialogInterface.OnClickListener {
    private VGPS owner;

    ClearDialogListener(VGPS owner) {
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
