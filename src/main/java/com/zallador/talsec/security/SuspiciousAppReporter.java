package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * A reporter whose findings are apps: it hands them to the host besides reporting the finding.
 */
public abstract class SuspiciousAppReporter extends AbstractReporter {

    public SuspiciousAppReporter(ReportDispatcher reporter, SecurityCallback callback) {
        super(reporter, callback);
    }

    public void reportSuspicious(CheckResult result, ArrayList<SuspiciousAppInfo> apps) {
        apply(result);
        if (result.isDetected()) {
            callback.onSuspiciousApps(LABEL, apps);
        }
    }

    /** Sends an incident report with one section for each suspicious app. */
    public void reportSections(Set<JsonSection> sections) {
        dispatcher.reportThreatAsync(LABEL, Collections.singletonList(new JsonSectionList(sections)), new ArrayList<>());
    }
}
