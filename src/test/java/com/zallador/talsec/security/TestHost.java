package com.zallador.talsec.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.zallador.talsec_security.security.api.TalsecConfig;

import device.keystore.DeviceKeyStore;
import device.keystore.DeviceKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host app's part in the tests: its manifest data, the library's start, and what reaches it. */
public final class TestHost extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new ArrayList<>();
    public File reports;
    public SntpResponder timeServer;
    public SecurityEngineHolder holder;

    @Override
    protected void before() throws IOException {
        reports = File.createTempFile("reports", ".txt");
        System.setProperty("natives.report.file", reports.getPath());
        timeServer = new SntpResponder(0);
        System.setProperty("truetime.host", "127.0.0.1");
        System.setProperty("truetime.port", String.valueOf(timeServer.port()));
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Security.addProvider(new DeviceKeyStoreProvider());
        newProcess();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(""));
    }

    /** The library's instances are process-wide singletons: each test, or restart, is a new process. */
    public void newProcess() {
        stopLibrary();
        SecurityEngineHolder.instance = null;
        SecurityContext.instance = null;
        SecurityConfigProvider.instance = null;
        CounterStore.instance = null;
        DeviceKeyStore.entries.clear();
        broadcasts.clear();
    }

    public static TalsecConfig config(String... blockedPackages) {
        return new TalsecConfig(RuntimeEnvironment.getApplication().getPackageName(), new String[]{"hash"},
                "watcher@example.com", new String[0], true, blockedPackages, null, null, null);
    }

    /** Starts the library and waits until its start-up checks ran and their broadcasts arrived. */
    public SecurityEngineHolder start(TalsecConfig config) throws Exception {
        holder = SecurityEngineHolder.getInstance(app, config);
        holder.start();
        settle();
        return holder;
    }

    /** Waits for the engine's worker, then delivers the broadcasts that it sent. */
    public void settle() throws Exception {
        holder.engine.worker.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** The payloads of the incident reports that the native stand-in received. */
    public List<String> reports() throws IOException {
        holder.engine.dispatcher.eventQueue.flushPending();
        return Files.readAllLines(reports.toPath());
    }

    @Override
    protected void after() {
        stopLibrary();
        timeServer.close();
        Security.removeProvider("");
    }

    /** Stops the library and sends what it still had to report, so that no later test receives it. */
    private void stopLibrary() {
        if (holder == null) {
            return;
        }
        ExecutorService worker = holder.engine.worker;
        holder.stop();
        try {
            if (worker != null) {
                worker.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        holder.engine.dispatcher.eventQueue.flushPending();
        holder = null;
    }

    public boolean flag(BitFlags.BitPosition position) {
        return (holder.getBuffer().get(position.byteIndex) & (1 << position.bitIndex)) != 0;
    }

    /** Runs a checker as the engine built it and answers how many broadcasts it sent. */
    public int broadcastsOf(Checker checker) {
        broadcasts.clear();
        checker.initialize(app);
        ShadowLooper.idleMainLooper();
        return broadcasts.size();
    }
}
