package renlavan.com;

import android.speech.tts.TextToSpeech;

final class SpeakThread extends Thread {
    private VGPS owner;

    SpeakThread(VGPS owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Speaks speechText off the UI thread. QUEUE_FLUSH drops any pending speech.
        this.owner.tts.speak(this.owner.speechText, TextToSpeech.QUEUE_FLUSH, null);
    }
}
