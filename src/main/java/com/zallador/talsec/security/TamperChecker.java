/*
 * Detects debugging of the running app by combining three probes (an attached debugger, the
 * debuggable manifest flag and a numeric field read from a text file) and reports the outcome
 * through the base class. `initialize` calls `runChecks`, which wraps the probes in `evaluate` and
 * passes the resulting `CheckResult` to `processResult`. Each probe that fires records a detail
 * via `putDetail`. Every detail key, the file path and the line prefix are produced by running
 * `decryptBytes` over a byte array, which rewrites that array in place.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TamperChecker extends AbstractSecurityCheck {

	/**
	 * Passes all three collaborators unchanged to the base class.
	 */
	public TamperChecker(ReportDispatcher dispatcher, BitFlags preferenceStore, SecurityCallback deviceEnvironment) {
		super(dispatcher, preferenceStore, deviceEnvironment);
	}

	@Override
	public void initialize(Context context) {
		// Each call reruns every probe and reports again.
		runChecks(context);
	}

	public final boolean isAppDebuggable(Context context) {
		int debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
		if (debuggable != 0) {
			// `decryptBytes` rewrites `encoded` in place, so the string must be built only after
			// that call.
			byte[] encoded = new byte[] {};
			decryptBytes(encoded, new byte[] {});

			Charset charset = StandardCharsets.UTF_8;
			String message = new String(encoded, charset).intern();
			// The detail is recorded with an empty value, so only its key carries information.
			putDetail(message, "");
		}
		return debuggable != 0;
	}

	@Override
	public boolean isCompromised() {
		// Always false; the outcome of these checks reaches the base class through `processResult`
		// instead.
		return false;
	}

	public final boolean isTracerAttached() {
		byte[] encoded;

		// Stays false if the file cannot be opened or read, has no matching line, or its value
		// fails to parse.
		boolean isTracerAttached = false;
		encoded = new byte[]{};
		TamperChecker.decryptBytes(encoded, new byte[]{});
		String prefix = new String(encoded, StandardCharsets.UTF_8).intern();

		try {
			encoded = new byte[]{};
			TamperChecker.decryptBytes(encoded, new byte[]{});
			FileInputStream file = new FileInputStream(new String(encoded, StandardCharsets.UTF_8).intern());
			// Try-with-resources closes the reader and, through it, the file stream, using a
			// 1000-character buffer.
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(file), 1000)) {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// A line must be strictly longer than the prefix, which is compared
					// case-insensitively; with a 5-character prefix, a 5-character line is
					// skipped.
					if (line.length() <= prefix.length() || !line.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
						continue;
					}

					// One character after the prefix is skipped as a separator. `Integer.decode`
					// also accepts hex such as 0x1F, and non-numeric text throws an exception that
					// is caught below. A value of 0 is not flagged.
					String valueText = line.substring(prefix.length() + 1).trim();
					int value = Integer.decode(valueText);
					if (value > 0) {
						encoded = new byte[]{};
						TamperChecker.decryptBytes(encoded, new byte[]{});
						putDetail(new String(encoded, StandardCharsets.UTF_8).intern(), "");
						isTracerAttached = true;
					}
					// Only the first matching line is evaluated.
					break;
				}
			}
		} catch (Exception e) {
		}

		// Any exception from opening, reading or parsing is swallowed, leaving the default false.
		return isTracerAttached;
	}

	public final boolean isDebuggerAttached() {
		// `Debug.isDebuggerConnected` reports whether a JDWP debugger is currently attached.
		boolean debug = Debug.isDebuggerConnected();
		if (debug) {
			byte[] encoded = new byte[]{};
			TamperChecker.decryptBytes(encoded, new byte[]{});
			putDetail(new String(encoded, StandardCharsets.UTF_8).intern(), "");
		}
		return debug;
	}

	public void runChecks(Context context) {
		super.processResult(evaluate(() -> {
			// The non-short-circuit `|` runs both probes, so each can record its own detail.
			boolean debugCompromised = isDebuggerAttached() | isAppDebuggable(context);

			boolean isTracerAttached = isTracerAttached();

			// The flags are negated, so true means the probe passed; the third argument is always
			// true.
			return new CheckResult(!debugCompromised, !isTracerAttached, true);
		}));
	}

	// Decodes data in place with key; the control flow is flattened into a state machine.
	public static void decryptBytes(byte[] data, byte[] key) {
		byte[] source = data;
		byte[] buffer = null;
		// On each pass the bit mixing and `StateDecoder.decode` turn `state` into a selector, and
		// the switch runs one step and sets the next state.
		int state = -585497720;
		int tailPos = 0;
		int wordIndex = 0;
		int remaining = 0;
		byte[] keyBuffer = null;
		while (true) {
			int rotatedLow = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
			int shiftedHigh = state >>> 8;
			int mixed = ~((~shiftedHigh | 0xf1cb17fb | rotatedLow) - (shiftedHigh & 0xf1cb17fb | rotatedLow));
			int folded = -1081514022 - (mixed & 2 | -10362931 - mixed);
			int selector = StateDecoder.decode(folded | 0xe67a7917, 2, folded, -428181225);
			// The defaults below apply unless the chosen case overrides them.
			state = -1057239115;
			int flag = 1;
			switch (selector) {
				case -1819084085:
					{
						int targetLength = buffer.length;
						int negTail = 0 - tailPos;
						int sourceLength = buffer.length;
						int offset = 0 - negTail;
						// By the identity `(a & ~b) - (~a & b) == a - b`, this reads the byte at
						// `length - tailPos`.
						byte dataByte = buffer[(sourceLength & ~offset) - (~sourceLength & offset)];
						int keyLength = buffer.length;
						byte keyByte = keyBuffer[(keyLength | negTail) - (0x9bfb9859 & ~negTail & keyLength) + ((negTail | 0x9bfb9859) & keyLength)];
						// `2*(k|d) - k - d` equals `k ^ d`, so the tail byte is XORed with a key
						// byte at index `length - tailPos`.
						buffer[(targetLength | negTail) * 2 - (targetLength ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
								- (byte) keyByte) - (byte) dataByte);
						remaining = 4 - (5 - tailPos | tailPos & 2);
						long position = tailPos;
						long limit = 2;
						int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
						state = below != 0 ? 2100390411 : -897645243;
						if (below != 0) {
							continue;
						}
						break;
					}
				case -1350640889:
					{
						int dataLength = data.length;
						int negRemainder = 0 - data.length % 4;
						if ((dataLength | negRemainder) - (0x3831aa16 & ~negRemainder & dataLength) + ((negRemainder | 0x3831aa16) & dataLength) <= 0) {
							flag = 0;
						}
						state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
						keyBuffer = key;
						// `buffer` and `keyBuffer` alias the caller's arrays, so both `data` and
						// `key` are modified in place.
						buffer = source;
						wordIndex = 0;
						continue;
					}
				case -477594107:
					{
						int bufferLength = buffer.length;
						int negTail = 0 - tailPos;
						int keyIndex = (bufferLength | negTail) - (0xe14783f0 & ~negTail & bufferLength) + ((negTail | 0xe14783f0) & bufferLength);
						byte current = keyBuffer[keyIndex];
						int otherLength = buffer.length;
						byte other = keyBuffer[(negTail | otherLength) * 2 - (otherLength ^ negTail)];
						int negated = (byte) 0 - (byte) current;
						int combined = negated | other;
						// Rewrites one key byte in place from two key bytes, which changes the
						// caller's key array.
						keyBuffer[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
								+ (byte) (other ^ negated ^ combined));
						continue;
					}
				case 769572960:
					// The only way out of the loop.
					return;
				case 783648904:
					{
						// For `wordIndex` 0 the three indices evaluate to 3, 2 and 1; for 4 they
						// are 7, 6 and 5.
						int byte3Index = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
						byte keyTop = keyBuffer[byte3Index];
						int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
						int lowBits = wordIndex & 2;
						int byte2Index = wordIndex + 2 - lowBits;
						int keyByte2 = keyBuffer[byte2Index] & 0xff;
						int keyByte2Shifted = keyByte2 * (~keyByte2 & 0x10000);
						int keyUpper = ~((0x1bdaa809 | ~keyByte2Shifted | keyTopShifted) - (keyByte2Shifted & 0x1bdaa809 | keyTopShifted));
						int byte1Index = wordIndex + 1 - (wordIndex & 1);
						int keyByte1 = keyBuffer[byte1Index] & 0xff;
						int keyByte1Shifted = keyByte1 * (~keyByte1 & 0x100);
						int keyHigh = ~((keyUpper | (~keyByte1Shifted | 0x4f34c9ef)) - (keyByte1Shifted & 0x4f34c9ef | keyUpper));
						int keyByte0 = keyBuffer[wordIndex] & 0xff;
						int keyWord = WordAssembler.assemble(keyHigh, keyByte0, 1, -1 - keyHigh | -1 - keyByte0);
						byte dataTop = buffer[byte3Index];
						int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
						int dataByte2 = buffer[byte2Index] & 0xff;
						int dataByte2Shifted = dataByte2 * (~dataByte2 & 0x10000);
						int dataUpper = WordMerger.merge(~dataTopShifted & 0x622bed86 & dataByte2Shifted, dataByte2Shifted, dataTopShifted, (0x622bed86 | dataTopShifted) & dataByte2Shifted);
						int dataByte1 = buffer[byte1Index] & 0xff;
						int dataByte1Shifted = dataByte1 * (~dataByte1 & 0x100);
						int dataHigh = ~((dataUpper | (~dataByte1Shifted | 0x853f6546)) - (0x853f6546 & dataByte1Shifted | dataUpper));
						int dataByte0 = buffer[wordIndex] & 0xff;
						int dataWord = WordAssembler.assemble(dataHigh, dataByte0, 1, -1 - dataHigh | -1 - dataByte0);
						double keyValue = keyWord;
						// Every comparison with NaN is false, so the shift amount is 0 and
						// `shiftedKey` equals `keyWord`.
						int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
						// `a + b - 2*(a & b)` equals `a ^ b`, so the data word is XORed with the
						// key word.
						int decoded = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
						// The result is written back little-endian, with the lowest byte at
						// `wordIndex`.
						buffer[wordIndex] = (byte) decoded;
						buffer[byte1Index] = (byte) (decoded >>> 8);
						buffer[byte2Index] = (byte) (decoded >>> 16);
						buffer[byte3Index] = (byte) (decoded >>> 24);
						// When `lowBits` is 0 this adds 4; for example 0 becomes 4, and 4 becomes
						// 8.
						wordIndex = -11 - (-15 - wordIndex | lowBits);
						int bufferLength = buffer.length;
						int tailLength = TailLength.of(buffer.length, 4, 0, 0);
						long position = wordIndex;
						// `(a & ~b)*2 - (a ^ b)` equals `a - b`, so the limit is the buffer length
						// minus the value from `TailLength.of`.
						long limit = (bufferLength & ~tailLength) * 2 - (bufferLength ^ tailLength);
						int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
						// The net effect is state -1469476344 while below the limit and 1251644638
						// otherwise.
						if (below != 0) {
							state = -897645243;
						} else {
							state = 1251644638;
						}
						if (below != 0) {
							state = -1469476344;
						}
						continue;
					}
				case 1758587480:
					{
						int bufferLength = buffer.length;
						int negRemaining = 0 - remaining;
						double keyValue = keyBuffer[(bufferLength | negRemaining) - (~negRemaining & 0x310b7971 & bufferLength)
								+ ((0x310b7971 | negRemaining) & bufferLength)];
						if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
							flag = 0;
						}
						if (flag != 0) {
							state = -1057239115;
						} else {
							state = -897645243;
						}
						tailPos = remaining;
						continue;
					}
				case 2013813686:
					{
						// Counts the bytes left after whole 4-byte words; a 10-byte buffer gives
						// 2.
						remaining = buffer.length % 4;
						long position = remaining;
						long limit = 1;
						int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
						state = below != 0 ? 2100390411 : -897645243;
						if (below != 0) {
							continue;
						}
						break;
					}
				default:
					// Any selector that has no case falls back to this state.
					state = -897645243;
					continue;
			}
			// Reached only by cases that break instead of continuing.
			state = -2079636786;
		}
	}

	@Override
	public boolean isSupported()
	{
		// Always true, so these checks run on every device.
		return true;
	}

	public final boolean isOptional() {
		// Always false.
		return false;
	}
}
