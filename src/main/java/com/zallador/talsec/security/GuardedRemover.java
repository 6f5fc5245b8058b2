/*
 * Maintains a boolean setting tied to whether the guard reports a secure state. When the guard is
 * secure, process calls probe, which treats error code -7779 from getKey as a positive result and
 * rethrows other codes. On a positive probe it calls remove if isExpired, then reset if a fresh
 * isExpired check is false. Finally it stores the probe outcome with setFlagTrue.
 */
package com.zallador.talsec.security;

import android.content.Context;

public final class GuardedRemover extends BaseBooleanSetting {

    public final AppContextHolder guard;

    public void cleanup(SecretKeyProvider provider) {
        try {
            if (!provider.isExpired()) provider.reset();
        } catch (ErrorCodeException ignored) {}
    }

    public final boolean exists(SecretKeyProvider provider)
            throws ErrorCodeException {
        return provider.isExpired();
    }

    public final boolean probe(SecretKeyProvider provider)
            throws ErrorCodeException {

		try {
			provider.getKey();
		} catch (ErrorCodeException e) {
			// Only -7779 counts as a positive probe; a getKey call that does not throw yields
			// false.
			if (e.getCode() == -7779) return true;
			else throw (e);
		}

        return false;
    }

	public void process(SecretKeyProvider provider) {
        boolean available = this.guard.isSecure();
        boolean isActive = false;
        if (!available) {
            setFlagTrue(false);
            return;
        }
        // If probe throws, isActive stays false; if removal throws after a positive probe,
        // isActive stays true and is still recorded.
        try {
            isActive = probe(provider);

            if (isActive)
                removeIfPresent(provider);
		} catch (ErrorCodeException ignored) {}
		setFlagTrue(isActive);
    }

    @Override
    public void initialize(Context context) {
        setFlagFalse(this.guard.isSecure());
    }

    public void syncState() {
        setFlagFalse(this.guard.isSecure());
    }

    public final void removeIfPresent(SecretKeyProvider provider)
            throws ErrorCodeException {

        if (provider.isExpired()) provider.remove();
		// cleanup checks isExpired again after any removal and swallows its own errors.
		cleanup(provider);
    }

    public GuardedRemover(AppContextHolder guard, BitFlags flags, SecurityCallback callback) {
        super(flags, callback);
        this.guard = guard;
    }

    @Override
    public boolean isEnabled() { return false; }

    @Override
    public boolean isCompromised() { return false; }
}
