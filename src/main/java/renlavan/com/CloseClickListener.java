/*
 * Dialog click handler that just cancels the dialog, whichever button was pressed.
 */
package renlavan.com;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int buttons) {
        dialog.cancel();
    }
}
