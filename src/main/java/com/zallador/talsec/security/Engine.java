package com.zallador.talsec.security;

import android.content.Context;
import android.view.InputEvent;

import com.zallador.talsec_security.security.api.Natives;
import com.zallador.talsec_security.security.api.TalsecConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the protection: builds the reporting, the callback and the checkers, runs every checker off
 * the main thread at start, on each return to the foreground and on {@link #refresh()}, and keeps the
 * heartbeat going while started.
 */
public final class Engine implements Callbacks.ActionCallback {
    public final Context context;
    public final ScheduledLogger logger;
    public final ReportDispatcher dispatcher;
    public final BroadcastSuspiciousAppReporter callback;
    public final SecurityComponents components;
    public final IntervalMonitor heartbeat;
    public final LifecycleReceiver receiver;
    public ExecutorService worker;

    public Engine(Context context, BitFlags flags, String token, SecurityContext securityContext,
                  ConfigProvider configProvider, TalsecConfig config) {
        this.context = context;
        logger = new ScheduledLogger(context);
        SessionHandle session = new SessionHandle(new DeviceSecurityInfo(context), logger);
        dispatcher = new ReportDispatcher(securityContext, session, token, configProvider, null);
        callback = new BroadcastSuspiciousAppReporter(context, configProvider.getSecurityInfo(), logger);
        components = new SecurityComponents(context, flags, dispatcher, securityContext, configProvider, callback);
        heartbeat = new IntervalMonitor(dispatcher, callback);
        components.initThreatListener(TalsecConfigWrapper.create(config), heartbeat);
        receiver = new LifecycleReceiver(context, heartbeat, this);
    }

    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = Executors.newSingleThreadExecutor();
        Natives.INSTANCE.start(context);
        logger.start();
        receiver.startObserving(context);
        worker.execute(new InitTask(components, context));
        worker.execute(() -> guarded(components.periodicCheck.getClass(), components.periodicCheck::checkPeriod));
        worker.execute(() -> dispatcher.scan(context));
        refresh();
    }

    /** Runs every checker again. */
    public synchronized void refresh() {
        if (worker != null) {
            worker.execute(this::runCheckers);
        }
    }

    public void runCheckers() {
        for (Checker checker : components.getModules()) {
            run(checker);
        }
        if (components.threatListener != null) {
            run(components.threatListener);
        }
    }

    /** Runs one checker; a checker that fails leaves the others to run. */
    public void run(Checker checker) {
        if (checker == null) {
            return;
        }
        guarded(checker.getClass(), () -> checker.initialize(context));
    }

    /** Runs a part of a check; a part that fails is logged and leaves the others to run. */
    public void guarded(Class<?> part, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            LogWrapper.warning(Engine.class.getSimpleName(), part.getSimpleName() + ": " + e);
        }
    }

    @Override
    public void onResume() {
        if (!heartbeat.isActive()) {
            heartbeat.start();
        }
        refresh();
    }

    public boolean onInputEvent(InputEvent event) {
        return components.obscuredTouchMonitor.checkInputEvent(event);
    }

    public synchronized void stop() {
        if (worker == null) {
            return;
        }
        receiver.stopObserving();
        receiver.unregisterReceiver(context);
        logger.stop();
        worker.shutdown();
        worker = null;
        Natives.INSTANCE.stop();
    }
}
