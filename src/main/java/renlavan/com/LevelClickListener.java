/*
 * Passes each position below 4 to the owner as that position plus one, so 0 becomes menu item 1
 * and 3 becomes 4; 4 and above are ignored.
 */
package renlavan.com;

import android.content.DialogInterface;

final class LevelClickListener implements DialogInterface.OnClickListener {
    private VGPS owner;

    LevelClickListener(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int buttons) {
        if (buttons < 4) {
            this.owner.handleMenuItem(buttons + 1);
        }

    }
}
