/*
 * Cancels the dialog on any button press; the button value is never read.
 */
package renlavan.com;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int buttons) {
        dialog.cancel();
    }
}
