package com.zallador.talsec_security.security;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/** Tells its listener when the app's process comes to the foreground or goes to the background. */
public class LifecycleObserver implements DefaultLifecycleObserver {
    public final Listener listener;

    public LifecycleObserver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        listener.onForeground();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        listener.onBackground();
    }

    public interface Listener {
        void onForeground();

        void onBackground();
    }
}
