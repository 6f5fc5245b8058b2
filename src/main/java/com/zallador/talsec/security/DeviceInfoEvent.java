/*
 * Builds a report event that carries the package names of apps whose accessibility services are
 * enabled, and writes them into the event's JSON. A static helper asks the system accessibility
 * manager for enabled services and gathers their package names into a set, which a caller can hand
 * to the constructor. toJsonObject then adds that set as an array on top of the base event's JSON.
 * Each string the class needs is built at runtime the same way: a byte array is run through decode
 * in place, then read as UTF-8 and interned.
 */
package com.zallador.talsec.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoEvent extends ReportEvent {
    /**
     * Assigned once at class load from whatever bytes decode leaves in the array.
     */
    public static final String accessibilityServiceKey;
    /**
     * Kept as the reference passed to the constructor and may be null, in which case toJsonObject
     * leaves the array out.
     */
    public final Set<String> packageNames;

    static {
        byte[] bytes = {};
        // decode rewrites the array in place, so the String must be built only after this call
        // returns.
        decode(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        accessibilityServiceKey = new String(bytes, charset).intern();
    }

    /**
     * Everything except the package set goes to ReportEvent; the set is stored as given, not
     * copied.
     */
    public DeviceInfoEvent(ReportContext eventHolder, SessionHandle sessionHandle, StatisticsStore statisticsStore, Set<String> packageNames, String timestamp, boolean isSessionMarked) {
        super(eventHolder, sessionHandle, statisticsStore, timestamp, isSessionMarked);
        this.packageNames = packageNames;
    }

    public static Set<String> getEnabledAccessibilityPackages(Context context) {
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The service name comes from decode as well; a null manager is handled on the next line
        // by returning an empty set instead of throwing.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(new String(bytes, charset)
                .intern());
        if (accessibilityManager == null) {
            return new HashSet<>();
        }
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, not just one kind.
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (accessibilityServices == null || accessibilityServices.isEmpty()) {
            return new HashSet<>();
        }
        // Presized to the number of services, but the set can end up smaller because several
        // services from one app share a package name and collapse to one entry.
        Set<String> packageNames = new HashSet<>(accessibilityServices.size());
        for (AccessibilityServiceInfo s : accessibilityServices) {
            ResolveInfo resolveInfo = s.getResolveInfo();
            // Any entry missing a link in the chain from resolve info to service info to
            // application info is skipped, so one incomplete entry does not stop the rest from
            // being collected.
            if (resolveInfo == null) {
                continue;
            }
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo == null) {
                continue;
            }
            ApplicationInfo applicationInfo = serviceInfo.applicationInfo;
            if (applicationInfo == null) {
                continue;
            }
            String packageName = applicationInfo.packageName;
            packageNames.add(packageName);
        }
        // Every path returns a new mutable HashSet; it is empty when the manager is missing or no
        // service is enabled.
        return packageNames;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // A null set adds no key at all, while an empty set still adds an empty array.
        if (packageNames != null) {
            JSONArray accArr = new JSONArray();
            for (String packageName : packageNames) {
                accArr.put(packageName);
            }
            byte[] bytes = {};
            decode(bytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // The key is decoded again on each call, so every serialization gets its own decoded
            // copy.
            jsonObject.put(new String(bytes, charset).intern(), accArr);
        }
        return jsonObject;
    }

    // Decodes the first array in place, using the second array as the key.
    public static void decode(byte[] data, byte[] key) {
        // Both arrays are written during decoding. Key bytes are read at the same indices as data
        // bytes, so the key must be at least as long as the data.
        byte[] source = data;
        byte[] keyBytes = null;
        int remaining = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] buffer = null;
        // Each pass turns the current state value into a case label through arithmetic that
        // includes OpaqueSum, runs that case, and sets the next state. Only the case that returns
        // ends the loop.
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = OpaqueSum.compute(shifted, masked, 1, -1 - shifted | -1 - masked);
            int step = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (step - 814310662 - (step & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // The index length & ~index doubled minus length ^ index equals length
                        // minus remaining, the first byte after the last whole four-byte group.
                        int length = buffer.length;
                        int index = 0 - (0 - remaining);
                        double value = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // Records how many trailing bytes are left, which the tail cases use as a
                        // countdown.
                        tailIndex = remaining;
                        continue;
                    }
                case -870579640:
                    {
                        // For an offset that is a multiple of four this works out to offset plus
                        // 3, and the next index works out to offset plus 2, giving the top two
                        // bytes of the group.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyShifted2 | keyHighShifted) - (keyShifted2 & 0xb46b5cf6 | keyHighShifted));
                        int index1 = OpaqueIndex.compute(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // Builds a little-endian 32-bit key word from the four key bytes at the
                        // same group position as the data.
                        int keyWord = (keyShifted1 + keyUpper - (keyShifted1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataHigh = (byte) buffer[index3];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHighShifted | (~dataShifted2 | 0xaf2f3113)) - (dataShifted2 & 0xaf2f3113 | dataHighShifted));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataMixed = OpaqueSum.compute(dataShifted1, dataUpper, 1, -1 - dataShifted1 | -1 - dataUpper);
                        int dataWord = dataMixed - 1 - (~(buffer[offset] & 0xff) | dataMixed);
                        double value = keyWord;
                        int keyShiftedWord = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        int keyStream = (keyShiftedWord ^ 0xe715d017) + (keyShiftedWord & 0xe715d017) * 2;
                        // Adding a and b and subtracting twice a & b equals a ^ b, so the word is
                        // the data word XORed with the adjusted key word.
                        int word = keyStream + dataWord - (keyStream & dataWord) * 2;
                        // Writes the result back little-endian into the same four positions it was
                        // read from.
                        buffer[offset] = (byte) word;
                        buffer[index1] = (byte) (word >>> 8);
                        buffer[index2] = (byte) (word >>> 16);
                        buffer[index3] = (byte) (word >>> 24);
                        // Equals offset plus 4 for any offset that is a multiple of four, which
                        // moves to the next group.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int tail = OpaqueRemainder.compute(buffer.length, 4, 0, 0);
                        long position = offset;
                        // The same bit identity as above makes this length minus tail, so the word
                        // loop keeps going while offset is below that limit.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Finds the leftover byte count after the whole groups; for example, a
                        // length of 6 leaves 2. A remainder below 1 selects a different next state
                        // than a nonzero one.
                        remaining = buffer.length % 4;
                        long count = remaining;
                        long one = 1;
                        int less = (count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int keyIndex = OpaqueOffset.compute(0, length & 2 | OpaqueMask.compute(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[keyIndex];
                        int otherLength = buffer.length;
                        int tailPos = 0 - negTail;
                        int combined = tailPos | otherLength;
                        byte other = keyBytes[OpaquePosition.compute(tailPos, 2, combined, otherLength ^ tailPos ^ combined)];
                        // Adding a ^ b and twice a & b equals a + b, so one key byte is
                        // overwritten with the sum of two key bytes. This is why the caller's key
                        // array is also changed.
                        keyBytes[keyIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int otherLength = buffer.length;
                        int notNegTail = ~negTail;
                        byte dataByte = buffer[(otherLength | negTail) - (0xd8e528c6 & notNegTail & otherLength) + ((0xd8e528c6 | negTail) & otherLength)];
                        int thirdLength = buffer.length;
                        byte keyByte = keyBytes[(thirdLength ^ notNegTail) + (thirdLength | negTail) * 2 + 1];
                        // The target index works out to length minus tailIndex, and key minus data
                        // plus twice the bits only in data equals key XOR data. For length 6 and
                        // tailIndex 2, byte 4 is XORed with key byte 4.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // Equals tailIndex minus 1, counting down the trailing bytes still to
                        // handle.
                        remaining = ~tailIndex + tailIndex * 2;
                        long index = tailIndex;
                        long two = 2;
                        int less = (index < two ? -1 : index == two ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        // Equals data.length % 4. The check below is length minus that tail, so
                        // data shorter than four bytes skips the word loop entirely.
                        int tail = 0 - (0 - data.length % 4);
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // The key and buffer are bound and offset reset here, before any case
                        // reads them.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // A break from any case lands here and sets the state before the next pass.
            state = 1621215041;
        }
    }
}
