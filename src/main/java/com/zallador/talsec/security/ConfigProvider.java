package com.zallador.talsec.security;

import android.content.Context;

/**
 * What the host's configuration gives the engine: the threat codes, the reporting strings and the
 * expected app identity.
 */
public interface ConfigProvider {
    g b();

    StringProvider strings();

    f c();

    d d();

    b g();

    AppIdentityProvider getOptions();

    SecurityInfo getSecurityInfo();

    void a(String watcherMail, String packageName, Context context);

    String h();

    String i();

    /** The code each checker reports its finding with (null for a hidden code). */
    interface SecurityInfo {
        Integer getLevel();

        Integer b();

        Integer rootCode();

        Integer d();

        Integer developerOptionsCode();

        Integer emulatorCode();

        Integer getValue();

        Integer periodicCode();

        Integer i();

        Integer deviceBindingCode();

        Integer k();

        Integer reporterValue();

        Integer timeTamperCode();

        Integer wifiCode();

        Integer getRootState();

        Integer mockLocationCode();

        Integer q();

        Integer r();

        Integer appIntegrityCode();

        Integer debuggerCode();

        Integer u();
    }

    interface StringProvider {
        boolean a();

        boolean b();

        String values();

        boolean d();

        String e();
    }

    /** The app identity that the configuration expects. */
    interface AppIdentityProvider {
        String[] getCertificates();

        String[] getExtras();

        String[] getNames();
    }

    interface b {
    }

    interface d {
    }

    interface f {
    }

    interface g {
    }
}
