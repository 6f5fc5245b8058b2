package com.zallador.talsec.security;

/** Callbacks of the engine's parts. */
public final class Callbacks {
    private Callbacks() {
    }

    /** Told when the app returns to the foreground. */
    public interface ActionCallback {
        void onResume();
    }
}
