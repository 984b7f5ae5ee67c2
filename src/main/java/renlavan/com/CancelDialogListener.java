/*
 * Dialog click handler that only cancels the dialog; the button argument is ignored.
 */
package renlavan.com;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int arg1) {
        dialog.cancel();
    }
}
