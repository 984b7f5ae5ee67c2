package renlavan.com;

final class SpeakThread extends Thread {
    private VGPS owner;

    SpeakThread(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Speaks selectedMap off the UI thread. Queue mode 0 flushes any pending speech.
        this.owner.tts.speak(this.owner.selectedMap, 0, null);
    }
}
