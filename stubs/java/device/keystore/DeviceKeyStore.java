/*
 * Stand-in for the device's key store (see DeviceKeyStoreProvider): keeps its entries in memory for
 * the whole process, as the device keeps them across the app's runs.
 */
package device.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceKeyStore extends KeyStoreSpi {
    public static final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
        return entries.get(alias);
    }
    @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
        entries.put(alias, entry);
    }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    /**
     * Gives null for every alias, so KeyStore.getKey never returns a stored key here, unlike
     * Android's key store, which returns the key saved under that alias.
     */
    @Override public Key engineGetKey(String alias, char[] password) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Stores nothing in this stub, and only setEntry adds entries.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
}
