/*
 * Connects a broadcast receiver to the process lifecycle so that intents matching one action
 * filter are handled while the app is in the foreground. startObserving registers the receiver,
 * starts the IntervalMonitor and adds a LifecycleObserver; its foreground and background callbacks
 * then register and unregister the receiver, and the registered flag makes both steps idempotent.
 * Incoming intents are routed by which extra they carry: to the local onMessage, to the monitor's
 * onMessage, or to a status check that can unregister the receiver. Every extra key, the filter
 * action and the compared values come from the static decrypt routine at run time.
 */
package com.zallador.talsec.security;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zallador.talsec_security.security.LifecycleObserver;

/**
 * Serves both as the receiver registered for intentFilter and as the listener handed to its own
 * LifecycleObserver field, so lifecycle events arrive as onForeground and onBackground calls.
 */
public class LifecycleReceiver extends BroadcastReceiver implements LifecycleObserver.Listener {
    public static final String EXTRA_TYPE_KEY;
    public static final String EXTRA_VALUE_KEY;
    public static final String EXTRA_STATUS_KEY;
    public static final String EXTRA_DETAIL_KEY;
    public static final String EXTRA_ACTION_KEY;
    public static final IntentFilter intentFilter;

    static {
        // Each constant is built the same way: a byte array and its key are decoded in place by
        // decrypt, then made into an interned UTF-8 string; key is reassigned before every call
        // because decrypt can rewrite the key array it receives.
        byte[] decrypted = new byte[]{};
        byte[] key = new byte[]{};
        decrypt(decrypted, key);
        EXTRA_TYPE_KEY = new String(decrypted, UTF_8).intern();
        byte[] valueBytes = new byte[]{};
        key = new byte[]{};
        decrypt(valueBytes, key);
        EXTRA_VALUE_KEY = new String(valueBytes, UTF_8).intern();
        byte[] statusBytes = new byte[]{};
        key = new byte[]{};
        decrypt(statusBytes, key);
        EXTRA_STATUS_KEY = new String(statusBytes, UTF_8).intern();
        byte[] detailBytes = new byte[]{};
        key = new byte[]{};
        decrypt(detailBytes, key);
        EXTRA_DETAIL_KEY = new String(detailBytes, UTF_8).intern();
        byte[] mapped = new byte[]{};
        key = new byte[]{};
        decrypt(mapped, key);
        EXTRA_ACTION_KEY = new String(mapped, UTF_8).intern();
        byte[] actionBytes = new byte[]{};
        key = new byte[]{};
        decrypt(actionBytes, key);
        // The last decoded string is the broadcast action; it is kept only inside the filter that
        // registerReceiver uses, not as a field of its own.
        String action = new String(actionBytes, UTF_8).intern();
        intentFilter = new IntentFilter(action);
    }

    /**
     * Notified on each foreground transition, before the receiver is registered again.
     */
    public final Callbacks.ActionCallback callback;
    public final Context context;
    /**
     * Started by startObserving, stopped on every unregisterReceiver call, and fed the data extra
     * of incoming intents.
     */
    public final IntervalMonitor monitor;
    public final LifecycleObserver observer = new LifecycleObserver(this);
    /**
     * The lifecycle of the whole application process, not of a single activity, so one foreground
     * and one background event cover all screens.
     */
    public final Lifecycle lifecycle;
    /**
     * Read and written only inside the synchronized register and unregister methods.
     */
    public boolean registered = false;

    public LifecycleReceiver(Context context, IntervalMonitor monitor, Callbacks.ActionCallback callback) {
        this.context = context;
        this.monitor = monitor;
        this.callback = callback;
        this.lifecycle = ProcessLifecycleOwner.get().getLifecycle();
    }

    @Override
    public void onForeground() {
        // Registering here is a no-op when the receiver is still registered, for example after
        // startObserving with no background event in between.
        callback.onResume();
        registerReceiver(context);
    }

    @Override
    public void onBackground() {
        // This also stops the monitor, because unregisterReceiver always does.
        unregisterReceiver(context);
    }

    /**
     * The receiver is registered before the observer is added; if the observer reports foreground
     * as soon as it is added, the registered flag turns the second registration into a no-op.
     */
    public void startObserving(Context context) {
        registerReceiver(context);
        monitor.start();
        lifecycle.addObserver(observer);
    }

    /**
     * Removes only the lifecycle observer; the receiver's registration and the monitor's running
     * state are not changed here.
     */
    public void stopObserving() {
        lifecycle.removeObserver(observer);
    }

    /**
     * Registers against the application context so that unregisterReceiver, which also converts to
     * the application context, unregisters on the same context Android recorded the registration
     * with.
     */
    public final synchronized void registerReceiver(Context context) {
        if (!registered) {
            context = context.getApplicationContext();
            if (context != null) {
                // On Android 13 and later the receiver is registered as not exported, so
                // broadcasts sent by other apps are not delivered to it; older releases take no
                // such flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, intentFilter);
                }
                // Set only after an actual registration; a null application context leaves the
                // flag false so a later call can try again.
                registered = true;
            }
        }
    }

    /**
     * Unlike registration, a null context is checked here; the monitor is stopped even when
     * nothing was registered.
     */
    public synchronized void unregisterReceiver(Context context) {
        if (context != null && registered) {
            context = context.getApplicationContext();
            if (context != null) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }
        monitor.stop();
    }

    @Override
    public void onReceive(Context paramContext, Intent intent) {
        // Three extras are checked in a fixed priority; the first one present decides the branch
        // and the rest are ignored, and each branch reads its value under a separately decoded key
        // rather than the one used for the presence check.
        if (intent != null) {
            byte[] extraBytes = new byte[]{};
            byte[] key = new byte[]{};
            decrypt(extraBytes, key);
            String extraKey = new String(extraBytes, UTF_8).intern();

            if (intent.hasExtra(extraKey)) {
                byte[] typeBytes = new byte[]{};
                key = new byte[]{};
                decrypt(typeBytes, key);
                String typeKey = new String(typeBytes, UTF_8).intern();
                // getStringExtra yields null when the extra is missing or not a String, so such
                // intents are dropped.
                String type = intent.getStringExtra(typeKey);

                if (type != null) {
                    onMessage(type);
                }
            } else {
                byte[] valueKeyBytes = new byte[]{};
                key = new byte[]{};
                decrypt(valueKeyBytes, key);
                String valueKey = new String(valueKeyBytes, UTF_8).intern();

                if (intent.hasExtra(valueKey)) {
                    byte[] dataBytes = new byte[]{};
                    key = new byte[]{};
                    decrypt(dataBytes, key);
                    String dataKey = new String(dataBytes, UTF_8).intern();
                    String data = intent.getStringExtra(dataKey);

                    if (data != null) {
                        // The payload goes to the monitor unchanged; only a null value is filtered
                        // out.
                        monitor.onMessage(data);
                    }
                } else {
                    byte[] statusKeyBytes = new byte[]{};
                    key = new byte[]{};
                    decrypt(statusKeyBytes, key);
                    String statusKey = new String(statusKeyBytes, UTF_8).intern();

                    if (intent.hasExtra(statusKey)) {
                        byte[] statusValueBytes = new byte[]{};
                        key = new byte[]{};
                        decrypt(statusValueBytes, key);
                        String statusValueKey = new String(statusValueBytes, UTF_8).intern();
                        String status = intent.getStringExtra(statusValueKey);

                        if (status != null) {
                            byte[] constValue = new byte[]{};
                            key = new byte[]{};
                            decrypt(constValue, key);
                            // Only a status equal to this decoded value unregisters the receiver;
                            // any other status is ignored.
                            String constKey = new String(constValue, UTF_8).intern();

                            if (status.equals(constKey)) {
                                // Uses the context delivered with the broadcast;
                                // unregisterReceiver converts it to the application context,
                                // matching the one used at registration.
                                unregisterReceiver(paramContext);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called only from onReceive with a non-null value; an exact match with the decoded string
     * starts the monitor.
     */
    public final void onMessage(String data) {
        byte[] keyBytes = new byte[]{};
        byte[] key = new byte[]{};
        decrypt(keyBytes, key);
        String keyStr1 = new String(keyBytes, UTF_8).intern();

        if (data.equals(keyStr1)) {
            monitor.onStart();
        } else {
            byte[] keyBytes2 = new byte[]{};
            key = new byte[]{};
            decrypt(keyBytes2, key);
            new String(keyBytes2, UTF_8).intern();

            byte[] keyBytes3 = new byte[]{};
            key = new byte[]{};
            decrypt(keyBytes3, key);
            new String(keyBytes3, UTF_8).intern();
        }
    }

    // Decodes the given bytes in place; the key array is modified as well.
    public static void decrypt(byte[] data, byte[] key) {
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        byte[] source = data;
        byte[] keyBytes = null;
        // Runs as a state machine: each pass folds state through a fixed bit-mixing expression and
        // switches on the result, each case sets the next state, and a case that breaks, like an
        // unmatched value, falls to the common reassignment at the end of the loop.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            int stateMixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMasked = ~((~stateShifted | 0xbeb383ec | stateMixed) - (stateShifted & 0xbeb383ec | stateMixed));
            int stateFolded = -1171264002 - (stateMasked & 2 | -130029571 - stateMasked);
            switch (0xbdd888e4 ^ ~stateFolded + (stateFolded | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[IndexMixer.mix(0, length & 2 | OffsetMixer.mix(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        state = ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // Sets up a run: data and key are aliased as target and keyBytes, offset
                        // starts at zero, and the next state depends on whether data holds a whole
                        // 4-byte word, since length minus length % 4 is compared with zero; with
                        // length 3 that is 0, so no word pass runs, while length 6 gives 4.
                        int length = data.length;
                        int blockRemainder = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        if ((length & ~blockRemainder) - (~length & blockRemainder) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Rewrites the key byte at index length minus tailIndex from itself and
                        // another key byte, which is why callers cannot reuse a key array after
                        // decrypt.
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[position];
                        int lengthAgain = target.length;
                        byte other = keyBytes[(negIndex | lengthAgain) - (0x45569591 & ~negIndex & lengthAgain) + ((negIndex | 0x45569591) & lengthAgain)];
                        keyBytes[position] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of 4 these indexes are offset + 3,
                        // offset + 2 and offset + 1; offset 4 gives 7, 6 and 5.
                        int highIndex = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighMixed = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int midHighIndex = offsetPlusTwo - (offset & 2);
                        int keyMidHigh = keyBytes[midHighIndex] & 0xff;
                        int keyMidHighShifted = keyMidHigh * (~keyMidHigh & 0x10000);
                        int keyUpper = MaskMixer.mix(keyMidHighShifted, keyHighMixed, 1, -1 - keyMidHighShifted | -1 - keyHighMixed);
                        int midLowIndex = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyMidLow = keyBytes[midLowIndex] & 0xff;
                        int keyMidLowShifted = keyMidLow * (~keyMidLow & 0x100);
                        int keyUpperThree = keyMidLowShifted - 1 - (~keyUpper | keyMidLowShifted);
                        int keyLow = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyLow | (~keyUpperThree | 0xd2faa664)) - (keyUpperThree & 0xd2faa664 | keyLow));
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighMixed = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataMidHigh = target[midHighIndex] & 0xff;
                        int dataMidLow = target[midLowIndex] & 0xff;
                        int dataMidLowShifted = dataMidLow * (~dataMidLow & 0x100);
                        int dataLow = target[offset] & 0xff;
                        int dataMidHighShifted = dataMidHigh * (~dataMidHigh & 0x10000);
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the comparison yields 1 and 1 >>>
                        // 31 is 0; the key word is used unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataStep = -659933419 - (dataHighMixed & 2 | 1983400305 - dataHighMixed);
                        int dataUpper = (dataStep ^ ~dataMidHighShifted) + (dataStep | dataMidHighShifted) * 2 + 1;
                        int dataWithLow = (dataUpper ^ dataLow) + (dataUpper & dataLow) * 2;
                        int dataWord = (dataWithLow | dataMidLowShifted) - (0x8249843b & ~dataMidLowShifted & dataWithLow) + ((dataMidLowShifted | 0x8249843b) & dataWithLow);
                        int result = SumMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The combined word is written back little-endian, its low byte at offset.
                        target[offset] = (byte) result;
                        target[midLowIndex] = (byte) (result >>> 8);
                        target[midHighIndex] = (byte) (result >>> 16);
                        target[highIndex] = (byte) (result >>> 24);
                        // For multiples of 4 this equals offset + 4, as x ^ 4 plus twice x & 4 is
                        // x + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = offset;
                        // This is length minus length % 4; with length 10 the limit is 8, so words
                        // at 0 and 4 are processed and the last two bytes are left for the tail
                        // cases.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // The bytes after the last whole word; zero means no tail step is needed.
                        remainder = target.length % 4;
                        long current = remainder;
                        long one = 1;
                        int noTail = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        state = noTail != 0 ? -1216566512 : 935800592;
                        if (noTail != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                // Apart from the empty-input check, this is the only way out of the loop.
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        // Processes one tail byte at index length minus tailIndex, XORing the data
                        // byte with a value derived from the key byte at that index and with 1;
                        // with length 10 and tailIndex 2 byte 8 is written.
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int lengthAgain = target.length;
                        byte dataByte = target[(index ^ lengthAgain) - (~lengthAgain & index) * 2];
                        int lengthThird = target.length;
                        byte keyByte = keyBytes[(negIndex | lengthThird) * 2 - (lengthThird ^ negIndex)];
                        target[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // Equals tailIndex minus 1, counting the remaining tail bytes down; the
                        // run can finish once tailIndex is below 2, meaning the last byte was just
                        // written.
                        remainder = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long two = 2;
                        int noTail = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = noTail != 0 ? -1216566512 : 935800592;
                        if (noTail != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                // Unmatched states fall to the shared reassignment after the switch and continue
                // the loop.
                default:
                    break;
            }
            state = 935800592;
        }
    }
}
