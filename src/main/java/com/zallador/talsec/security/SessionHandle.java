/*
 * Bundles a DeviceSecurityInfo with an optional ProgressListener and declares the callback
 * interfaces for completion, progress and events.
 */
package com.zallador.talsec.security;

public class SessionHandle {

    public final DeviceSecurityInfo session;

    public final ProgressListener listener;

    public SessionHandle(DeviceSecurityInfo session) {
        this.session = session;
        // getListener returns null for handles built with this constructor, so callers must check
        // before use.
        this.listener = null;
    }

	public DeviceSecurityInfo getSession() {
        return this.session;
    }

    public ProgressListener getListener() {
        return this.listener;
    }

    public interface CompletionCallback {
        void onComplete();
    }

    public interface ProgressListener {
        String getLabel();
        String getMessage();
        void setProgress(int max);
    }

    public interface EventCallback {
        void onStart();
        void onMessage(String message);
    }

	public SessionHandle(DeviceSecurityInfo session, ProgressListener listener) {
        this.session = session;
        this.listener = listener;
    }
}
