package dev.daltavik.android;

import android.media.AudioManager;

/** The pause/resume decision behind audio focus, as a value in, decision out.
 *
 *  A permanent loss or a denied request is remembered until focus is gained or granted, so
 *  focus can be asked for again. */
final class AudioFocus {
    static final int GAIN = AudioManager.AUDIOFOCUS_GAIN;
    static final int LOSS = AudioManager.AUDIOFOCUS_LOSS;
    static final int LOSS_TRANSIENT = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
    static final int LOSS_TRANSIENT_CAN_DUCK = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

    private boolean denied;

    /** The callback fired; whether the guest should pause. */
    boolean changed(int change) {
        if (change == GAIN) {
            // Regaining focus clears a remembered loss or denial.
            denied = false;
            return false;
        }
        if (change == LOSS) {
            denied = true;
        }
        // Every kind of loss pauses, the duckable one included; only a permanent LOSS sets denied,
        // so a transient loss never forces a new request.
        return change == LOSS || change == LOSS_TRANSIENT || change == LOSS_TRANSIENT_CAN_DUCK;
    }

    /** A request came back; remember whether it was denied. */
    void requested(boolean granted) {
        denied = !granted;
    }

    /** Whether focus must be requested again. */
    boolean askAgain() {
        return denied;
    }
}
