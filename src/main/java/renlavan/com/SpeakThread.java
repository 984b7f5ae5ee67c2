package renlavan.com;

final class SpeakThread extends Thread {
    private VGPS owner;

    SpeakThread(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Speaks speechText off the UI thread. Queue mode 0 flushes any pending speech.
        this.owner.tts.speak(this.owner.speechText, 0, null);
    }
}
