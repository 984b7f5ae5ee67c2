/*
 * After cancelling the dialog, wipes the stored map data, then the saved map file record, then
 * exits through the owner.
 */
package renlavan.com;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
    private VGPS owner;

    RetryClickListener(VGPS owner) {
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
