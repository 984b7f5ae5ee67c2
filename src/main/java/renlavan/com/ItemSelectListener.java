/*
 * Handles a tap on a list item. Taps at positions within the map view's item count are stored as
 * the selected menu item and open an options dialog.
 */
package renlavan.com;

import android.content.DialogInterface;

final class ItemSelectListener implements DialogInterface.OnClickListener {
    private VGPS owner;
    private String message;
    private String[] items;

    ItemSelectListener(VGPS owner, String message, String[] items) {
        this.owner = owner;
        this.message = message;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which < this.owner.mapView.itemCount) {
            this.owner.mapView.selectedMenuItem = which;
            // message must contain " | ": "Route | x" with item "Home" gives the title "Route
            // Home", while -1 from indexOf makes substring throw.
            int index = this.message.indexOf(" | ");
            this.owner.showOptionsDialog(this.message.substring(0, index) + " " + this.items[which]);
        }
    }
}
