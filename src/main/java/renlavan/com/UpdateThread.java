/*
 * Runs the map view's key-press handling once on a separate thread.
 */
package renlavan.com;

final class UpdateThread extends Thread {
    private VGPS owner;

    UpdateThread(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.mapView.handleKeyPress();
    }
}
