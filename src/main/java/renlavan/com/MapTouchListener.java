/*
 * Turns raw touches on the map view into MapView calls for press, drag and release. The dragging
 * flag is true from the first move until the release clears it, just before onPointerUp runs.
 */
package renlavan.com;

import android.view.MotionEvent;
import android.view.View;

final class MapTouchListener implements View.OnTouchListener {
    private MapView mapView;

    MapTouchListener(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Always returns false, so the view's own long-press handling still runs.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Coordinates are truncated to whole pixels, so 120.7 becomes 120.
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the press point as the drag start.
                this.mapView.onPointerDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Set again on every move event. Other actions, such as a cancel, fall to default
                // and change nothing.
                this.mapView.dragging = true;
                this.mapView.moveCursor(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The release handles menu rows, buttons, taps and scrolling.
                this.mapView.dragging = false;
                this.mapView.onPointerUp(x, y);
                break;
            default:
                break;
        }

        return false;
    }
}
