package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base checker that stores its flags in the preference store and logs events.
 */
public abstract class BaseBooleanSetting implements Checker {
    public static final String CHECK_NAME;
    public static final String CHECK_DETAIL;
    public final BitFlags settings;
    public final SecurityCallback callback;

    static {
        byte[] nameBytes = {};
        decode(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        CHECK_NAME = new String(nameBytes, charset).intern();
        byte[] detailBytes = {};
        decode(detailBytes, new byte[]{});
        CHECK_DETAIL = new String(detailBytes, charset).intern();
    }

    /**
     * Class constructor.
     *
     * @param configuration Store of the checker's flags.
     * @param callback      The host's callback for checker events.
     */
    public BaseBooleanSetting(
            BitFlags configuration,
            SecurityCallback callback
    ) {
        this.settings = configuration;
        this.callback = callback;
    }

    /**
     * Stores the legacy flag and logs an event with code 0 when it is set.
     *
     * @param debug Flag value.
     * @return Same value as param: debug.
     */
    public boolean setFlagTrue(final boolean debug) {
        this.settings.updateFlag(BitFlags.BitPosition.LEGACY_FLAG, debug);

        if (debug) {
            byte[] message = {};
            decode(message, new byte[]{});
            this.callback.reportEvent(0, new String(message, StandardCharsets.UTF_8).intern());
        }

        return debug;
    }

    /**
     * Stores the debug flag and logs an event with code 1 when it is not set.
     *
     * @param debug Flag value.
     * @return Same value as param: debug.
     */
    public boolean setFlagFalse(final boolean debug) {
        this.settings.updateFlag(BitFlags.BitPosition.DEBUG_FLAG, debug);

        if (!debug) {
            byte[] message = {};
            decode(message, new byte[]{});
            this.callback.reportEvent(1, new String(message, StandardCharsets.UTF_8).intern());
        }

        return debug;
    }


    /**
     * @param launch Setting debug flag.
     */
    public final void setFlagDebug(final boolean launch) {
        this.settings.updateFlag(BitFlags.BitPosition.DEBUG_FLAG, launch);
    }

    /**
     * @param legacy Setting legacy flag.
     */
    public final void setFlagLegacy(final boolean legacy) {
        this.settings.updateFlag(BitFlags.BitPosition.LEGACY_FLAG, legacy);
    }

    /**
     * Decodes the data in place with the key: whole 4-byte words are mixed with the
     * key words, the remaining bytes are XORed with the key bytes.
     */
    private static void decode(byte[] data, byte[] key) {
        int blockLength = data.length - data.length % 4;
        for (int index = 0; index < blockLength; index += 4) {
            int highKeyBytes = (key[index + 2] & 0xff) << 16;
            int topKeyByte = key[index + 3] << 24;
            int keyWord = WordCombiner.combine(highKeyBytes, topKeyByte, 1, ~highKeyBytes | ~topKeyByte)
                    | ((key[index + 1] & 0xff) << 8)
                    | (key[index] & 0xff);
            // little-endian data word plus a fixed offset
            int dataWord = ((data[index + 3] << 24)
                    | ((data[index + 2] & 0xff) << 16)
                    | ((data[index + 1] & 0xff) << 8)
                    | (data[index] & 0xff)) + 1651633572;
            int result = BlockMixer.mix(keyWord | dataWord, 2, keyWord, dataWord);
            data[index] = (byte) result;
            data[index + 1] = (byte) (result >>> 8);
            data[index + 2] = (byte) (result >>> 16);
            data[index + 3] = (byte) (result >>> 24);
        }
        for (int index = blockLength; index < data.length; index++) {
            data[index] ^= key[index];
        }
    }

    /**
     * @return False by default.
     */
    @Override
    public boolean requiresConfiguration() {
        return false;
    }

    @Override
    public boolean isOptional() {
        return false;
    }
}
