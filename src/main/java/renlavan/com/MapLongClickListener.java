/*
 * Long-press listener kept for the map view. It handles nothing itself and leaves the press to the
 * view's default handling.
 */
package renlavan.com;

import android.view.View;

final class MapLongClickListener implements View.OnLongClickListener {
    private MapView mapView;

    MapLongClickListener(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Returns false, so Android opens the context menu registered for the view.
     */
    @Override
    public final boolean onLongClick(View v) {
        return false;
    }
}
