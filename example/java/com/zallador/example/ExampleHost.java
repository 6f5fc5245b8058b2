/*
 * Runs the protection once in Robolectric's simulated app and device and prints what comes out. It
 * first prepares the package manager with a Play services version in this app's meta-data and two
 * extra installed packages. It then builds the config from system properties and registers two
 * receivers that print what they get. Finally it starts the holder, waits for its worker and the
 * main looper, prints the flag bytes and the reports written to a temporary file, and stops the
 * holder.
 */
package com.zallador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.zallador.talsec.security.SecurityEngineHolder;
import com.zallador.talsec_security.security.api.SuspiciousAppInfo;
import com.zallador.talsec_security.security.api.TalsecConfig;

import device.keystore.DeviceKeyStoreProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's part, run in a simulated app and device: it configures the protection from the
 * properties example.blocked (package names, comma separated), example.hash (expected signing hash),
 * example.prod and example.mail, starts it, prints what reaches it, and stops it. The simulated device
 * has two apps installed besides this one: com.example.spy and com.example.game.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The report path is published through the natives.report.file property before the holder
        // is created, and the same file is read back once pending events are flushed.
        File reports = File.createTempFile("reports", ".txt");
        System.setProperty("natives.report.file", reports.getPath());
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Writes the version into the package manager's stored info for this app, so a later
        // meta-data lookup for this package sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        for (String name : new String[]{"com.example.spy", "com.example.game"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }

        // An unset or empty example.blocked gives null rather than an empty array; otherwise it is
        // split on commas, so "a,b" gives {"a", "b"} with any spaces kept.
        String blocked = System.getProperty("example.blocked", "");
        TalsecConfig config = new TalsecConfig(app.getPackageName(),
                new String[]{System.getProperty("example.hash", "")},
                System.getProperty("example.mail"), new String[0],
                Boolean.parseBoolean(System.getProperty("example.prod", "true")),
                blocked.isEmpty() ? null : blocked.split(","), null, null, null);

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("local broadcast", intent);
            }
        }, new IntentFilter(""));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("app broadcast", intent);
            }
        }, new IntentFilter(""), Context.RECEIVER_NOT_EXPORTED);

        Security.addProvider(new DeviceKeyStoreProvider());   // the device's key store, registered as on a device
        SecurityEngineHolder protection = SecurityEngineHolder.getInstance(app, config);
        protection.start();
        // get() blocks until the no-op task has run on the worker and rethrows its failure as an
        // ExecutionException; idling the main looper then runs the work queued on the main thread,
        // such as receiver calls.
        protection.engine.worker.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();

        ByteBuffer flags = protection.getBuffer();
        StringBuilder bits = new StringBuilder();
        while (flags.hasRemaining()) {
            // Masking to 0..255 stops negative bytes from sign-extending, and the padding fills
            // eight digits: byte 5 gives "101", printed as "00000101", and byte -128 gives
            // "10000000".
            bits.append(' ').append(String.format("%8s", Integer.toBinaryString(flags.get() & 0xFF)).replace(' ', '0'));
        }
        System.out.println("flag bytes:" + bits);

        // Queued events are flushed before the report file is read and before the holder is
        // stopped.
        protection.engine.dispatcher.eventQueue.flushPending();
        for (String report : Files.readAllLines(reports.toPath())) {
            System.out.println("incident report sent: " + report);
        }
        protection.stop();
        System.out.println("stopped");
    }

    /**
     * Prints one line per intent: the action, then each extra. An ArrayList extra is printed entry
     * by entry as SuspiciousAppInfo, and any other element type fails the cast with a
     * ClassCastException.
     */
    static void print(String kind, Intent intent) {
        StringBuilder line = new StringBuilder(kind + ": action \"" + intent.getAction() + "\"");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof ArrayList) {
                    for (Object app : (ArrayList<?>) value) {
                        SuspiciousAppInfo info = (SuspiciousAppInfo) app;
                        line.append(", suspicious app ").append(info.getPackageInfo().packageName)
                                .append(" (reason \"").append(info.getReason()).append("\")");
                    }
                } else {
                    // A null value is appended as the text null.
                    line.append(", extra \"").append(key).append("\" = \"").append(value).append('"');
                }
            }
        }
        System.out.println(line);
    }
}
