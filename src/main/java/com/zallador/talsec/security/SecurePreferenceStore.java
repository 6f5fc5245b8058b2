package com.zallador.talsec.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SecurePreferenceStore {

    public static final String prefKey;
    public static final List<String> chosenNames;
    public static final String[] suffixes;
    public final SharedPreferences prefs;

    static {
        prefKey = decode(new byte[]{}, new byte[]{});
         suffixes = new String[] {
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{}),
                 decode(new byte[]{}, new byte[]{})};

        chosenNames = new ArrayList<>();
    }

    /**
     * Decrypts the given bytes in place and returns them as an interned UTF-8 string.
     * Full 4-byte blocks are decrypted with 32 rounds of a 16-bit TEA variant keyed by the first
     * 8 key bytes; the remaining tail bytes are XORed with the key.
     */
    private static String decode(byte[] inputValue, byte[] key) {
        if (inputValue.length == 0) return ""; // a blank hidden string: its key is blank too
        // Four little-endian 16-bit key words
        short[] keyWords = new short[4];
        for (int i = 0; i < 4; i++) {
            keyWords[i] = (short) ((key[2 * i] & 0xFF) | (key[2 * i + 1] & 0xFF) << 8);
        }

        int blockEnd = inputValue.length - inputValue.length % 4;
        for (int i = 0; i < blockEnd; i += 4) {
            int first = (short) ((inputValue[i + 1] & 0xFF) << 8 | (inputValue[i] & 0xFF));
            int second = (short) ((inputValue[i + 2] & 0xFF) | (inputValue[i + 3] & 0xFF) << 8);
            // Round sum starts at 32 * 0x9E37 (truncated to 16 bits)
            int sum = (short) 0xC6E0;
            for (int round = 0; round < 32; round++) {
                int shiftedLeft = (short) ((first << 4) + keyWords[2]) ^ first + sum;
                int shiftedRight = keyWords[3] + (first >>> 5);
                second = (short) (second - (shiftedLeft ^ shiftedRight));
                first = (short) (first - ((short) ((second << 4) + keyWords[0] ^ second + sum
                        ^ (second >>> 5) + keyWords[1])));
                sum = (short) (sum - 0x9E37);
            }
            inputValue[i] = (byte) (first & 0xFF);
            inputValue[i + 1] = (byte) (first >> 8 & 0xFF);
            inputValue[i + 2] = (byte) (second & 0xFF);
            inputValue[i + 3] = (byte) (second >> 8 & 0xFF);
        }

        for (int remaining = inputValue.length % 4; remaining > 0; remaining--) {
            int index = inputValue.length - remaining;
            inputValue[index] = (byte) (inputValue[index] ^ key[remaining % 8]);
        }

        return new String(inputValue, StandardCharsets.UTF_8).intern();
    }





    /**
     * Initializes the SecurePreferenceStore with the specified context, default preference name, and legacy prefixes.
     *
     * @param context              The application context.
     * @param defaultPrefsName     The default SharedPreferences file name.
     * @param legacyPrefsPrefixes  A list of legacy prefix strings to check for existing preference files.
     */
    public SecurePreferenceStore(Context context, String defaultPrefsName, String[] legacyPrefsPrefixes) {
        synchronized (SecurePreferenceStore.class) {
            // Resolve the shared preferences name from existing files or generate a new one.
            String resolvedPrefsName = resolvePrefsName(context, defaultPrefsName, legacyPrefsPrefixes);
            prefs = context.getSharedPreferences(resolvedPrefsName, Context.MODE_PRIVATE);

            // Store a default key-value pair if it doesn't already exist.
            if (!prefs.contains(decode(new byte[]{}, new byte[]{}))) {
                putString(decode(new byte[]{}, new byte[]{}), decode(new byte[]{}, new byte[]{}));
            }
        }
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Resolves the SharedPreferences file name. If an existing file matching any of the given prefixes
     * and suffixes is found, it returns that name. Otherwise, it returns a newly generated name
     * from candidate names.
     *
     * @param context              The application context.
     * @param defaultPrefsName     The default SharedPreferences file name.
     * @param legacyPrefsPrefixes  A list of legacy prefix strings to check for existing preference files.
     * @return The resolved SharedPreferences file name.
     */
    public final String resolvePrefsName(Context context, String defaultPrefsName, String[] legacyPrefsPrefixes) {
        try {
            // Check if there's an existing file with a prefix+suffix pattern
            String existingPrefsName = findExistingPrefsName(context, legacyPrefsPrefixes);

            if (!existingPrefsName.isEmpty()) {
                // If found, return the existing file name
                return existingPrefsName;
            } else {
                // Build candidate names from prefix+suffix combinations
                List<String> candidateNames = buildCandidateNames(legacyPrefsPrefixes);

                // Create a random instance
                Random random = new Random();

                // Generate a random index within the list size
                int randomIndex = random.nextInt(candidateNames.size());

                String prefsName = candidateNames.get(randomIndex);

                // Add static field to keep track of assigned SharedPrefs names
                chosenNames.add(prefsName);

                return prefsName;
            }
        } catch (Exception ignore) {
            // Fall back to the default name
            return defaultPrefsName;
        }
    }

    /**
     * Builds a list of candidate preference file names by combining each legacy prefix with all available suffixes.
     *
     * @param legacyPrefsPrefixes An array of legacy prefix strings.
     * @return A list of candidate preference file names.
     */
    public final List<String> buildCandidateNames(String[] legacyPrefsPrefixes) {
        List<String> candidateNames = new LinkedList<>();
        for (String suffix : suffixes) {
            for (String prefix : legacyPrefsPrefixes) {
                candidateNames.add(prefix + suffix);
            }
        }
        return candidateNames;
    }

    /**
     * Looks for an existing SharedPreferences file whose name matches one of the legacy prefix + suffix patterns,
     * or for a name already chosen by this class.
     *
     * @param context              The application context.
     * @param legacyPrefsPrefixes  The array of legacy prefix strings.
     * @return The name of the existing preference file if found, otherwise an empty string.
     */
    public final String findExistingPrefsName(Context context, String[] legacyPrefsPrefixes) {
        String dataDir = context.getApplicationInfo().dataDir;
        String sharedPrefsName = decode(new byte[]{}, new byte[]{});
        String[] sharedPrefsFiles = new File(dataDir, sharedPrefsName).list();

        if (sharedPrefsFiles == null) {
            return "";
        }

        Set<String> prefsFilesSet = new HashSet<>(Arrays.asList(sharedPrefsFiles));

        // Check each suffix + prefix combination against existing and previously selected options
        for (String suffix : suffixes) {
            for (String prefix : legacyPrefsPrefixes) {
                String candidate = prefix + suffix + decode(new byte[]{}, new byte[]{});
                if (prefsFilesSet.contains(candidate)) {
                    return prefix + suffix;
                } else if (chosenNames.contains(prefix + suffix)) {
                    // Return previously chosen name to ensure consistency
                    return prefix + suffix;
                }
            }
        }

        return "";
    }
}
