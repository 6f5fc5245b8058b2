/*
 * Supplies the library's security configuration from a TalsecConfig. getInstance keeps one
 * process-wide instance, whose inner objects answer queries about strings, app identity and threat
 * codes. Several threat codes, and the choice of string data, depend on whether the config is for
 * production. The other interface methods return null or do nothing.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.nio.charset.StandardCharsets;

public class SecurityConfigProvider implements ConfigProvider {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    public static volatile SecurityConfigProvider instance;
    /**
     * These are inner classes, so each one reads this provider's config and prod flag.
     */
    public final ConfigProvider.StringProvider stringProvider = new Strings();
    public final ConfigProvider.AppIdentityProvider appIdentity = new AppIdentity();
    public final ConfigProvider.SecurityInfo securityInfo = new ThreatCodes();
    public final TalsecConfig config;
    /**
     * Read from the config once, in the constructor.
     */
    public final boolean prod;

    public SecurityConfigProvider(TalsecConfig config){
        this.config = config;
        this.prod = config.isProd();
    }

    public boolean isProd() {
        return prod;
    }

    public TalsecConfig getConfig() {
        return config;
    }

    /**
     * The argument is used only by the first call; later calls return that first instance even
     * when they pass a different config.
     */
    public static SecurityConfigProvider getInstance(TalsecConfig config){
        if (SecurityConfigProvider.instance == null) {
            synchronized (SecurityConfigProvider.class){
                if (SecurityConfigProvider.instance == null) {
                    SecurityConfigProvider.instance = new SecurityConfigProvider(config);
                }
            }
        }
        return SecurityConfigProvider.instance;
    }

    @Override
    public ConfigProvider.g b() {
        return null;
    }

    @Override
    public ConfigProvider.StringProvider strings() {
        return stringProvider;
    }

    @Override
    public ConfigProvider.f c() {
        return null;
    }

    @Override
    public ConfigProvider.d d() {
        return null;
    }

    @Override
    public ConfigProvider.b g() {
        return null;
    }


    @Override
    public ConfigProvider.AppIdentityProvider getOptions() {
        return appIdentity;
    }

    @Override
    public ConfigProvider.SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    /**
     * Ignores all of its arguments.
     */
    @Override
    public void a(String watcherMail, String packageName, Context context) {
        return;
    }

    @Override
    public String h() {
        return null;
    }

    @Override
    public String i() {
        return null;
    }

    public class Strings implements ConfigProvider.StringProvider {

        /**
         * Decrypts {@code data} in place. Whole 4-byte blocks go through 32 rounds of a 16-bit
         * TEA-style decryption keyed by the first 8 bytes of {@code key}; the remaining tail
         * bytes are XORed with {@code key}.
         */
        public static void decode(byte[] data, byte[] key) {
            if (data.length == 0) return; // a blank hidden string: its key is blank too
            short[] keyWords = new short[4];
            // The key is read as four little-endian 16-bit words from its first 8 bytes; a shorter
            // key throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < 4; i++) {
                keyWords[i] = (short) ((key[2 * i + 1] & 0xFF) << 8 | key[2 * i] & 0xFF);
            }
            // The end of the last whole block: 10 bytes give 8, so blocks start at 0 and 4.
            int blockEnd = data.length - data.length % 4;
            for (int offset = 0; offset < blockEnd; offset += 4) {
                int first = (short) ((data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF);
                int second = (short) ((data[offset + 3] & 0xFF) << 8 | data[offset + 2] & 0xFF);
                // 32 rounds times 0x9E37 is 0x13C6E0, whose low 16 bits are 0xC6E0, so sum returns
                // to 0 after the last round.
                int sum = (short) 0xC6E0;
                for (int round = 0; round < 32; round++) {
                    // second is updated before first in each round, which undoes the encryption's
                    // rounds in reverse order; casting to short keeps everything in 16 bits.
                    second = (short) (second - ((short) ((first << 4) + keyWords[2]) ^ (first + sum)
                            ^ ((first >>> 5) + keyWords[3])));
                    first = (short) (first - ((short) ((second << 4) + keyWords[0]) ^ (second + sum)
                            ^ ((second >>> 5) + keyWords[1])));
                    sum = (short) (sum - 0x9E37);
                }
                data[offset] = (byte) (first & 0xFF);
                data[offset + 1] = (byte) (first >> 8 & 0xFF);
                data[offset + 2] = (byte) (second & 0xFF);
                data[offset + 3] = (byte) (second >> 8 & 0xFF);
            }
            // i counts down, so a 6-byte array XORs offset 4 with key[2] and then offset 5 with
            // key[1].
            for (int i = data.length % 4; i > 0; i--) {
                data[data.length - i] = (byte) (data[data.length - i] ^ key[i % 8]);
            }
        }

        @Override
        public boolean a() { return true; }

        @Override
        public boolean b() { return false; }

        @Override
        public String e() {
            return null;
        }

        @Override
        public boolean d() { return false; }

        @Override
        public String values() {
            if (isProd()) {
                byte[] data = {};
                decode(data, new byte[]{});
                return new String(data, StandardCharsets.UTF_8).intern();
            }
            byte[] data = {};
            decode(data, new byte[]{});
            return new String(data, StandardCharsets.UTF_8).intern();
        }
    }

    /**
     * Application identity settings.
     */
    public class AppIdentity implements ConfigProvider.AppIdentityProvider {

        @Override
        public String[] getCertificates() { return config.getExpectedSigningCertificateHashes(); }

        @Override
        public String[] getExtras() { return config.getSupportedAlternativeStores(); }

        /**
         * The single expected package name is wrapped in a one-element array.
         */
        @Override
        public String[] getNames() { return new String[] { config.getExpectedPackageName() }; }
    }

    /**
     * Codes gated on isProd return 0 outside production; the others are the same in both modes.
     */
    public class ThreatCodes implements ConfigProvider.SecurityInfo {

        @Override
        public Integer getLevel() { return 0; }

        @Override
        public Integer b() { return isProd() ? 1 : 0; }

        @Override
        public Integer rootCode() { return ConfigKeys.VALUE_Z; }

        @Override
        public Integer d() { return isProd() ? 1 : 0; }

        @Override
        public Integer developerOptionsCode() {
            if (!isProd()) {
                return 0;
            }
            return ConfigKeys.VALUE_R;
        }

        @Override
        public Integer emulatorCode() { return ConfigKeys.VALUE_X; }

        @Override
        public Integer getValue() {
            if (!isProd()) {
                return 0;
            }
            return ConfigKeys.VALUE_AG;
        }

        @Override
        public Integer periodicCode() { return 0; }

        @Override
        public Integer i() { return 1; }

        @Override
        public Integer deviceBindingCode() { return ConfigKeys.VALUE_T; }

        @Override
        public Integer k() { return 1; }

        @Override
        public Integer reporterValue() { return ConfigKeys.VALUE_V; }

        @Override
        public Integer timeTamperCode() { return ConfigKeys.VALUE_AE; }

        @Override
        public Integer wifiCode() { return ConfigKeys.VALUE_AF; }

        @Override
        public Integer getRootState() { return ConfigKeys.VALUE_AB; }

        @Override
        public Integer mockLocationCode() { return ConfigKeys.VALUE_W; }

        @Override
        public Integer q() { return ConfigKeys.VALUE_AA; }

        @Override
        public Integer r() { return 1; }

        @Override
        public Integer appIntegrityCode() {
            if (!isProd()) {
                return 0;
            }
            return ConfigKeys.VALUE_AD;
        }

        @Override
        public Integer debuggerCode() {
            if (!isProd()) {
                return 0;
            }
            return ConfigKeys.VALUE_Y;
        }

        @Override
        public Integer u() {
            if (!isProd()) {
                return 0;
            }
            return ConfigKeys.VALUE_U;
        }
    }
}
