/*
 * Process-wide holder that builds the security engine once and forwards lifecycle calls to it.
 * Construction wires a storage provider, a BitFlags over its secure store, the config-derived scan
 * options and a security context into one Engine. getInstance hands out that single shared holder.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.view.InputEvent;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.nio.ByteBuffer;

public final class SecurityEngineHolder {

    public final Engine engine;
    public final BitFlags flags;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built holder to
     * other threads.
     */
    public static volatile SecurityEngineHolder instance;

    public SecurityEngineHolder(Context context, TalsecConfig config) {
        StorageProvider provider = new StorageProvider(context);

        // The same BitFlags is handed to the engine and exposed by getBuffer.
        flags = new BitFlags(provider.secureStore);

        final ConfigProvider scanResults = SecurityConfigProvider.getInstance(config);
        final SecurityContext securityContext = SecurityContext.getInstance(provider, config, context, scanResults.getOptions());

        engine = new Engine(
                context,
                flags,
                provider.secureStore.handle.read(),
                securityContext,
                scanResults,
                config);
    }

    public boolean onInputEvent(InputEvent event) {
        return engine.onInputEvent(event);
    }

    public void start() {
        if (engine != null) {
            engine.start();
        }
    }

    public void stop() {
        if (engine != null) {
            engine.stop();
        }
    }

    public ByteBuffer getBuffer() {
        return flags.asReadOnlyBuffer();
    }

    public void refresh() {
        if (engine != null) {
            engine.refresh();
        }
    }

    /**
     * Only the first successful call's context and config are used; once an instance exists, later
     * arguments are ignored. The second null check inside the lock stops two racing callers from
     * both constructing one.
     */
    public static SecurityEngineHolder getInstance(Context context, TalsecConfig config) {
        if (instance == null) {
            synchronized (SecurityEngineHolder.class) {
                if (instance == null) {
                    instance = new SecurityEngineHolder(context, config);
                }
            }
        }
        return instance;
    }
}
