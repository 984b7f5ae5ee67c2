/*
 * Cancels the dialog, then clears the owner's stored map data and saved map file choice, in that
 * order, and exits the app.
 */
package renlavan.com;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    private VGPS owner;

    ResetClickListener(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int arg1) {
        dialog.cancel();
        this.owner.clearMapStorage();
        this.owner.clearMapFile();
        this.owner.exitApp();
    }
}
