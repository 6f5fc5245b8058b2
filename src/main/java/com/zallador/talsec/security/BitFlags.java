package com.zallador.talsec.security;

import java.nio.ByteBuffer;

public class BitFlags {
    public final SecureStorage store;
    public final byte[] bits;

    public BitFlags(SecureStorage store) {
        this.store = store;
        this.bits = store.loadData();
    }

    public void updateFlag(DataStore.BitPosition bP, boolean newState) {
        updateBit(bP.byteIndex, bP.bitIndex, newState);
    }

    public ByteBuffer asReadOnlyBuffer2() {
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
        bits[index] |= (byte) (1 << position);
    }

    public final void clearBit(int index, int position) {
        bits[index] &= (byte) ~(1 << position);
    }

    public final void save() {
        store.storeData(bits);
    }
}
