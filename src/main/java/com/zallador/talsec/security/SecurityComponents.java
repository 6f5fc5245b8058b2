/*
 * Builds and holds the set of security checkers for one application context. The constructor wires
 * each checker to the shared dispatcher and callback, and hands the flag store, the report-context
 * data, a key-value store or the context only to the checkers that take them. The lock-screen
 * checker exists only when an app context holder can be created, and the threat listener only
 * after initThreatListener is given a scan config. getModules gathers the checkers into a fresh
 * list for callers that treat them uniformly, while the remaining getters expose single checkers.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains all the components of the security mechanism.
 */
public final class SecurityComponents {

    public final SecurityTaskKeys deviceBindingCheck;
    public final ObscuredTouchMonitor obscuredTouchMonitor;
    public final DeveloperOptionsCheck developerOptionsCheck;
    /**
     * Not a separate object: the constructor assigns it the same DebugDetector instance as
     * debugDetector, so both fields refer to one checker.
     */
    public final DebugDetector emulatorDetector;
    public final SecurityCheck hardwareKeyCheck;
    public final RootDetector rootDetector;
    public final TamperChecker tamperChecker;
    public final DebugDetector debugDetector;
    public final ThreatChecker installSourceCheck;
    public final ReflectiveCheck reflectiveCheck;
    public final AppIntegrityChecker appIntegrityChecker;
    public final AdbSettingsCheck adbSettingsCheck;
    public final TimeChecker timeChecker;
    public final PeriodicCheck periodicCheck;
    public final FileSystemChecker fileSystemChecker;
    public final TimeTamperDetector timeTamperDetector;
    public final MockLocationAndAppDetector mockLocationDetector;
    public final WifiSecurityCheck wifiSecurityCheck;
    public final CleanupTask cleanupTask;
    public final ReportDispatcher dispatcher;
    public final SecurityCallback callback;

    /**
     * Not final and left null when AppContextHolder.create returns null, so readers of this field
     * or getReportSender must allow for null.
     */
    public GuardedRemover lockScreenCheck;
    /**
     * Stays null until initThreatListener runs with a non-null scan config; after that it is never
     * replaced.
     */
    public PackageScanner threatListener;

    /**
     * Class constructor.
     *
     * @param context        Context of application.
     * @param flags          Flag store passed to the checkers.
     * @param dispatcher     Dispatcher shared by the checkers.
     * @param reportContext  Source of data for some checkers.
     * @param configProvider Passed to the app integrity checker.
     * @param callback       The host's callback for checker events.
     */
    public SecurityComponents(
            Context context,
            BitFlags flags,
            ReportDispatcher dispatcher,
            ReportContext reportContext,
            ConfigProvider configProvider,
            SecurityCallback callback
    ) {
        // Assigned before any checker is built because the constructor calls below read
        // this.dispatcher and this.callback; moving these lines later would pass null to every
        // checker.
        this.dispatcher = dispatcher;
        this.callback = callback;

        // The holder can be null, which is why the lock-screen checker further down is created
        // conditionally.
        final AppContextHolder appContextHolder = AppContextHolder.create(context);

        rootDetector =
                new RootDetector(this.dispatcher, flags, this.callback, new KeyValueStore(context));
        tamperChecker =
                new TamperChecker(this.dispatcher, flags, this.callback);
        debugDetector =
                new DebugDetector(this.dispatcher, flags, this.callback);
        // Aliases the detector just built instead of constructing another, which is why getModules
        // ends up listing this instance twice.
        emulatorDetector = debugDetector;
        appIntegrityChecker =
                new AppIntegrityChecker(this.dispatcher, flags, this.callback, reportContext.getAppInfo(), configProvider);
        installSourceCheck = new ThreatChecker(this.dispatcher, flags, this.callback, reportContext.getAppInfo());
        obscuredTouchMonitor = new ObscuredTouchMonitor(this.dispatcher, context);
        deviceBindingCheck = new SecurityTaskKeys(this.dispatcher, this.callback, context, reportContext.getDeviceProfile());
        hardwareKeyCheck = new SecurityCheck(context, flags, this.callback);
        reflectiveCheck = new ReflectiveCheck(this.dispatcher, this.callback);
        if (appContextHolder != null) {
            lockScreenCheck = new GuardedRemover(appContextHolder, flags, this.callback);
        }
        developerOptionsCheck = new DeveloperOptionsCheck(this.dispatcher, this.callback);
        adbSettingsCheck = new AdbSettingsCheck(this.dispatcher, this.callback);
        timeChecker = new TimeChecker(this.dispatcher, this.callback);
        // Both periodicCheck and cleanupTask get a store from CounterStore.getInstance over a new
        // SecurePrefs of the same context; whether they share one store depends on getInstance.
        periodicCheck = new PeriodicCheck(this.dispatcher, this.callback, CounterStore.getInstance(new SecurePrefs(context)));
        cleanupTask = new CleanupTask(this.dispatcher, this.callback, CounterStore.getInstance(new SecurePrefs(context)));
        fileSystemChecker = new FileSystemChecker(this.dispatcher, this.callback);
        timeTamperDetector = new TimeTamperDetector(this.dispatcher, this.callback);
        mockLocationDetector = new MockLocationAndAppDetector(this.dispatcher, this.callback, context);
        wifiSecurityCheck = new WifiSecurityCheck(this.dispatcher, this.callback);
    }

    /**
     * Creates the threat listener once, as soon as a scan config is given.
     *
     * @param scanConfig If null, no threat listener is created.
     * @param monitor    Passed to the threat listener.
     */
    public final void initThreatListener(final ScanConfig scanConfig,
                                         final Monitor monitor) {
        // Once a listener exists, later calls are ignored even with a different config; a null
        // config leaves the field null, so a later call can still create it.
        if (threatListener == null) {
            if (scanConfig != null) {
                threatListener = new PackageScanner(dispatcher, callback, scanConfig, monitor);
            }
        }
    }


    /**
     * Returns tamper checker object with getters.
     *
     * @return TamperChecker object.
     */
    public final TamperChecker getTamperChecker() {
        return tamperChecker;
    }

    /**
     * Returns a new list of all checkers.
     *
     * @return List of checkers.
     */
    public final List<Checker> getModules() {
        // Builds a new list on each call, so changing it leaves the fields untouched. It holds 20
        // entries, with the one DebugDetector appearing twice (as debugDetector and
        // emulatorDetector), lockScreenCheck possibly null, and threatListener not included.
        return new ArrayList<>(Arrays.asList(
                appIntegrityChecker,
                tamperChecker,
                installSourceCheck,
                debugDetector,
                rootDetector,
                emulatorDetector,
                reflectiveCheck,
                hardwareKeyCheck,
                lockScreenCheck,
                deviceBindingCheck,
                obscuredTouchMonitor,
                developerOptionsCheck,
                adbSettingsCheck,
                timeChecker,
                periodicCheck,
                cleanupTask,
                fileSystemChecker,
                timeTamperDetector,
                mockLocationDetector,
                wifiSecurityCheck
        ));
    }

    /**
     * The getter names here and below differ from the fields they return; each simply returns the
     * field named in its body, for example getThreatCache returns adbSettingsCheck.
     */
    public DeveloperOptionsCheck getDeviceInfoCollector() {
        return developerOptionsCheck;
    }

    /**
     * Returns the same instance that the debugDetector field holds.
     */
    public DebugDetector getEmulatorDetector() {
        return emulatorDetector;
    }

    public SecurityCheck getScreenChecker() {
        return hardwareKeyCheck;
    }

    public MockLocationAndAppDetector getFileWatcher() {
        return mockLocationDetector;
    }

    /**
     * Returns null when no app context holder could be created during construction.
     */
    public GuardedRemover getReportSender() {
        return lockScreenCheck;
    }

    /**
     * Returns null until initThreatListener has been called with a non-null scan config.
     */
    public PackageScanner getThreatListener() {
        return threatListener;
    }

    public FileSystemChecker getAppInfoCollector() {
        return fileSystemChecker;
    }

    public ObscuredTouchMonitor getSignatureChecker() {
        return obscuredTouchMonitor;
    }

    public RootDetector getFileIntegrityChecker() {
        return rootDetector;
    }

    public CleanupTask getCleanupTask() {
        return cleanupTask;
    }

    public PeriodicCheck getScanTask() {
        return periodicCheck;
    }

    public TimeTamperDetector getProcessChecker() {
        return timeTamperDetector;
    }

    public WifiSecurityCheck getSensorChecker() {
        return wifiSecurityCheck;
    }

    public TimeChecker getHookDetectorTimeChecker() {
        return timeChecker;
    }

    public AdbSettingsCheck getThreatCache() {
        return adbSettingsCheck;
    }
}
