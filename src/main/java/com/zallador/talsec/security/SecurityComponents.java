package com.zallador.talsec.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains all the components of the security mechanism.
 */
public final class SecurityComponents {

    public final SecurityTaskKeys networkChecker;
    public final ObscuredTouchMonitor signatureChecker;
    public final DeveloperOptionsCheck deviceInfoCollector;
    public final DebugDetector emulatorDetector;
    public final SecurityCheck screenChecker;
    public final RootDetector fileIntegrityChecker;
    public final TamperChecker tamperChecker;
    public final DebugDetector debugDetector;
    public final ThreatChecker privilegeChecker;
    public final ReflectiveCheck storageChecker;
    public final AppIntegrityChecker hookDetector;
    public final AdbSettingsCheck threatCache;
    public final TimeChecker timeChecker;
    public final PeriodicCheck scanTask;
    public final FileSystemChecker appInfoCollector;
    public final TimeTamperDetector processChecker;
    public final MockLocationAndAppDetector fileWatcher;
    public final WifiSecurityCheck sensorChecker;
    public final CleanupTask cleanupTask;
    public final ReportDispatcher settingsStore;
    public final SecurityCallback eventLogger;

    public GuardedRemover reportSender;
    public PackageScanner threatListener;

    /**
     * Class constructor.
     *
     * @param context       Context of application.
     * @param configuration Configuration passed to the checkers.
     * @param settings      Dispatcher shared by the checkers.
     * @param eventHolder   Source of data for some checkers.
     * @param scanResults   Passed to the app integrity checker.
     * @param eventLogger   Logger of checker events.
     */
    public SecurityComponents(
            Context context,
            BitFlags configuration,
            ReportDispatcher settings,
            ReportContext eventHolder,
            ConfigProvider scanResults,
            SecurityCallback eventLogger
    ) {
        this.settingsStore = settings;
        this.eventLogger = eventLogger;

        final AppContextHolder appContextHolder = AppContextHolder.create(context);

        fileIntegrityChecker =
                new RootDetector(this.settingsStore, configuration, this.eventLogger, new KeyValueStore(context));
        tamperChecker =
                new TamperChecker(this.settingsStore, configuration, this.eventLogger);
        debugDetector =
                new DebugDetector(this.settingsStore, configuration, this.eventLogger);
        emulatorDetector = debugDetector;
        hookDetector =
                new AppIntegrityChecker(this.settingsStore, configuration, this.eventLogger, eventHolder.getAppInfo(), scanResults);
        privilegeChecker = new ThreatChecker(this.settingsStore, configuration, this.eventLogger, eventHolder.getAppInfo());
        signatureChecker = new ObscuredTouchMonitor(this.settingsStore, context);
        networkChecker = new SecurityTaskKeys(this.settingsStore, this.eventLogger, context, eventHolder.getDeviceProfile());
        screenChecker = new SecurityCheck(context, configuration, this.eventLogger);
        storageChecker = new ReflectiveCheck(this.settingsStore, this.eventLogger);
        if (appContextHolder != null) {
            reportSender = new GuardedRemover(appContextHolder, configuration, this.eventLogger);
        }
        deviceInfoCollector = new DeveloperOptionsCheck(this.settingsStore, this.eventLogger);
        threatCache = new AdbSettingsCheck(this.settingsStore, this.eventLogger);
        timeChecker = new TimeChecker(this.settingsStore, this.eventLogger);
        scanTask = new PeriodicCheck(this.settingsStore, this.eventLogger, CounterStore.getInstance(new SecurePrefs(context)));
        cleanupTask = new CleanupTask(this.settingsStore, this.eventLogger, CounterStore.getInstance(new SecurePrefs(context)));
        appInfoCollector = new FileSystemChecker(this.settingsStore, this.eventLogger);
        processChecker = new TimeTamperDetector(this.settingsStore, this.eventLogger);
        fileWatcher = new MockLocationAndAppDetector(this.settingsStore, this.eventLogger, context);
        sensorChecker = new WifiSecurityCheck(this.settingsStore, this.eventLogger);
    }

    /**
     * Creates the threat listener once, as soon as a scan config is given.
     *
     * @param scanConfig If null, no threat listener is created.
     * @param monitor    Passed to the threat listener.
     */
    public final void initThreatListener(final ScanConfig scanConfig,
                                         final Monitor monitor) {
        if (threatListener == null) {
            if (scanConfig != null) {
                threatListener = new PackageScanner(settingsStore, eventLogger, scanConfig, monitor);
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
        return new ArrayList<>(Arrays.asList(
                hookDetector,
                tamperChecker,
                privilegeChecker,
                debugDetector,
                fileIntegrityChecker,
                emulatorDetector,
                storageChecker,
                screenChecker,
                reportSender,
                networkChecker,
                signatureChecker,
                deviceInfoCollector,
                threatCache,
                timeChecker,
                scanTask,
                cleanupTask,
                appInfoCollector,
                processChecker,
                fileWatcher,
                sensorChecker
        ));
    }

    public DeveloperOptionsCheck getDeviceInfoCollector() {
        return deviceInfoCollector;
    }

    public DebugDetector getEmulatorDetector() {
        return emulatorDetector;
    }

    public SecurityCheck getScreenChecker() {
        return screenChecker;
    }

    public MockLocationAndAppDetector getFileWatcher() {
        return fileWatcher;
    }

    public GuardedRemover getReportSender() {
        return reportSender;
    }

    public PackageScanner getThreatListener() {
        return threatListener;
    }

    public FileSystemChecker getAppInfoCollector() {
        return appInfoCollector;
    }

    public ObscuredTouchMonitor getSignatureChecker() {
        return signatureChecker;
    }

    public RootDetector getFileIntegrityChecker() {
        return fileIntegrityChecker;
    }

    public CleanupTask getCleanupTask() {
        return cleanupTask;
    }

    public PeriodicCheck getScanTask() {
        return scanTask;
    }

    public TimeTamperDetector getProcessChecker() {
        return processChecker;
    }

    public WifiSecurityCheck getSensorChecker() {
        return sensorChecker;
    }

    public TimeChecker getHookDetectorTimeChecker() {
        return timeChecker;
    }

    public AdbSettingsCheck getThreatCache() {
        return threatCache;
    }
}
