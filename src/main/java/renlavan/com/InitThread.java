/*
 * Builds the map view on a background thread, resets screenState to 0, then posts InitRunnable to
 * the owner's handler for the UI-side set-up.
 */
package renlavan.com;

final class InitThread extends Thread {
    final VGPS owner;

    InitThread(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.mapView = new MapView(this.owner.appContext);
        this.owner.screenState = 0;
        this.owner.handler.post(new InitRunnable(this));
    }
}
