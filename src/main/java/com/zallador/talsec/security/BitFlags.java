/*
 * Keeps two bytes of on/off flags, loaded once from a SecurePrefs store. BitPosition names the
 * byte and bit of each flag. updateFlag and updateBit change one bit and write the whole array
 * back at once, while setBit and clearBit change memory only and need a later save.
 * asReadOnlyBuffer wraps the live array, so later bit changes show through it.
 */
package com.zallador.talsec.security;

import java.nio.ByteBuffer;

public class BitFlags {
    public final SecurePrefs store;
    public final byte[] bits;

    public BitFlags(SecurePrefs store) {
        this.store = store;
        // loadData returns FLAG_BYTES bytes, so every BitPosition, whose byteIndex is 0 or 1,
        // indexes inside this array.
        this.bits = store.loadData();
    }

    public void updateFlag(BitFlags.BitPosition bP, boolean newState) {
        updateBit(bP.byteIndex, bP.bitIndex, newState);
    }

    public ByteBuffer asReadOnlyBuffer() {
        return ByteBuffer.wrap(bits).asReadOnlyBuffer();
    }

    public final void updateBit(int index, int position, boolean newState) {
        if (newState) {
            setBit(index, position);
        } else {
            clearBit(index, position);
        }
        store.storeData(bits);
    }

    public final void setBit(int index, int position) {
        // The int mask is cast to byte before the or. For DEBUGGER (1, 3) the mask is 0x08, so a
        // bits[1] of 0x00 becomes 0x08.
        bits[index] |= (byte) (1 << position);
    }

    public final void clearBit(int index, int position) {
        bits[index] &= (byte) ~(1 << position);
    }

    public final void save() {
        store.storeData(bits);
    }

    /** Where each checker keeps its finding in the flag bytes. */
    public enum BitPosition {
        CHECK_ENABLED(0, 0),
        DETECTION(0, 1),
        DETECTION_STATE(0, 2),
        LEGACY_FLAG(0, 3),
        DEBUG_FLAG(0, 4),
        PRIMARY(0, 5),
        SECONDARY(0, 6),
        BASE_TASK(0, 7),
        flag(1, 0),
        ADB_ENABLED(1, 1),
        SIGNATURE_TAMPERED(1, 2),
        DEBUGGER(1, 3);

        public final int byteIndex;
        public final int bitIndex;

        BitPosition(int byteIndex, int bitIndex) {
            this.byteIndex = byteIndex;
            this.bitIndex = bitIndex;
        }
    }
}
