package com.zallador.talsec.security;

import java.util.List;

public interface ScanConfig {

    List<String> getPackageNames();
    List<List<String>> getCertificateChains();
    List<String> getSignatures();
    List<String> getInstallers();

}
