/*
 * Turns an X509Certificate into a JSONObject of issuer and subject details, and holds the byte
 * routine that builds every JSON key and text fragment used here at run time. certificateToJson
 * drives the work. It reads each certificate field and sends alternative names through
 * issuerAltNames or subjectAltNames into altNamesToJson. It sends unique-ID bit arrays through
 * booleansToString, and stores each result under a key produced by decodeBytes. The static
 * initializers run decodeBytes once at class load to fill the seven public key constants, while
 * certificateToJson builds its own keys afresh on each call instead of reading those fields.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only certificateToJson can be overridden; the other instance helpers are final.
 */
public abstract class CertificateInfo implements JsonWritable {

  /**
   * Each constant comes from running decodeBytes over its own byte array and interning the UTF-8
   * text, so equal keys share one String instance.
   */
  public static final String jsonKeyOne;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeyOne = new String(key, StandardCharsets.UTF_8).intern();
  }
  public static final String jsonKeyTwo;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeyTwo = new String(key, StandardCharsets.UTF_8).intern();
  }
  public static final String jsonKeyThree;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeyThree = new String(key, StandardCharsets.UTF_8).intern();
  }
  public static final String jsonKeyFour;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeyFour = new String(key, StandardCharsets.UTF_8).intern();
  }
  public static final String jsonKeyFive;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeyFive = new String(key, StandardCharsets.UTF_8).intern();
  }
  public static final String jsonKeySix;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeySix = new String(key, StandardCharsets.UTF_8).intern();
  }
  public static final String jsonKeySeven;
  static {
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jsonKeySeven = new String(key, StandardCharsets.UTF_8).intern();
  }

  /**
   * Entries whose getter returns null are left out: the DN entries by an explicit check, and the
   * unique-ID entries because booleansToString returns null and org.json's put removes a key whose
   * value is null. The serial number is stored as the BigInteger itself.
   */
  public JSONObject certificateToJson(X509Certificate certificate) throws JSONException {
    JSONObject jso = new JSONObject();

    if (certificate.getIssuerDN() != null) {
      byte[] key = {};
      decodeBytes(key, new byte[]{});
      jso.put(new String(key, StandardCharsets.UTF_8).intern(), certificate.getIssuerDN().getName());
    }

    // Alternative names are always present as an array, which is empty when the certificate has
    // none or parsing fails.
    byte[] key = {};
    decodeBytes(key, new byte[]{});
    jso.put(new String(key, StandardCharsets.UTF_8).intern(), issuerAltNames(certificate));

    byte[] key2 = {};
    decodeBytes(key2, new byte[]{});
    jso.put(new String(key2, StandardCharsets.UTF_8).intern(), booleansToString(certificate.getIssuerUniqueID()));

    byte[] key3 = {};
    decodeBytes(key3, new byte[]{});
    jso.put(new String(key3, StandardCharsets.UTF_8).intern(), certificate.getSerialNumber());

    if (certificate.getSubjectDN() != null) {
      byte[] key4 = {};
      decodeBytes(key4, new byte[]{});
      jso.put(new String(key4, StandardCharsets.UTF_8).intern(), certificate.getSubjectDN().getName());
    }

    byte[] key5 = {};
    decodeBytes(key5, new byte[]{});
    jso.put(new String(key5, StandardCharsets.UTF_8).intern(), subjectAltNames(certificate));

    byte[] key6 = {};
    decodeBytes(key6, new byte[]{});
    jso.put(new String(key6, StandardCharsets.UTF_8).intern(), booleansToString(certificate.getSubjectUniqueID()));

    return jso;
  }

  /**
   * getIssuerAlternativeNames can throw CertificateParsingException; any exception here yields an
   * empty array rather than failing the whole JSON build.
   */
  public final JSONArray issuerAltNames(X509Certificate certificate) {
    try {
      return altNamesToJson(certificate.getIssuerAlternativeNames());
    } catch (Exception ignore) { }
    return new JSONArray();
  }

  public final JSONArray subjectAltNames(X509Certificate certificate) {
    try {
      return altNamesToJson(certificate.getSubjectAlternativeNames());
    } catch (Exception ignore) { }
    return new JSONArray();
  }

  /**
   * Each entry is the JDK's list of name type and value, stored as its toString text; a DNS entry
   * [2, example.com] becomes the string "[2, example.com]". A null collection gives an empty
   * array.
   */
  public final JSONArray altNamesToJson(Collection<List<?>> altNames) {
    JSONArray jsa = new JSONArray();
    if (altNames == null) return jsa;

    for (List<?> altName : altNames) {
      jsa.put(altName.toString());
    }
    return jsa;
  }

  /**
   * Appends one of two decoded strings per element, the first for true and the second for false,
   * in array order; a null array returns null and an empty array returns an empty string.
   */
  public final String booleansToString(boolean[] values) {
    if (values == null) return null;

    StringBuilder sb = new StringBuilder();
    for (boolean val : values) {
      if (val) {
        byte[] key = {};
        decodeBytes(key, new byte[]{});
        sb.append(new String(key, StandardCharsets.UTF_8).intern());
      } else {
        byte[] key = {};
        decodeBytes(key, new byte[]{});
        sb.append(new String(key, StandardCharsets.UTF_8).intern());
      }
    }
    return sb.toString();
  }

  // Decodes targetArray in place using keyArray; control flow is a flattened state machine.
  public static void decodeBytes(byte[] targetArray, byte[] keyArray) {
    // source aliases targetArray, so every write through buffer lands in the caller's array.
    byte[] source = targetArray;
    byte[] keyBytes = null;
    int offset = 0;
    int position = 0;
    int remainder = 0;
    // Each loop pass turns state into a case label; cases set the next state and continue, while
    // cases that break fall through to the reset at the bottom of the loop.
    int state = -894652659;
    byte[] buffer = null;
    while (true) {
      // high is state shifted left by 24 and combined ORs it with state >>> 8, giving state
      // rotated right by 8 bits; the following line adds 0x56e7650f through the xor-plus-twice-and
      // identity.
      int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
      int shifted = state >>> 8;
      int combined = shifted + high - (shifted & high);
      int mixed = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
      int flag = 1;
      switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
        // Replaces one key byte with current plus next, since twice (next & ~negCurrent) minus
        // their xor equals next - negCurrent; keyArray therefore comes back changed, not just
        // read.
        case -1970406716: {
          int length = buffer.length;
          int negOffset = 0 - offset;
          int notNegOffset = ~negOffset;
          int index = (length | negOffset) - (0x23ed3929 & notNegOffset & length) + ((negOffset | 0x23ed3929) & length);
          byte current = keyBytes[index];
          int bufferLength = buffer.length;
          byte next = keyBytes[(bufferLength ^ notNegOffset) + (negOffset | bufferLength) * 2 + 1];
          int negCurrent = (byte) 0 - (byte) current;
          keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negCurrent)) - (byte) (next ^ negCurrent));
          state = -34715366;
          continue;
        }
        // Word step: reads the four bytes at position through position + 3 of both key and buffer
        // as little-endian ints, combines them, and writes the result back into buffer low byte
        // first. For position a multiple of 4, index3 works out to position + 3 and index2 to
        // position + 2.
        case -1882653318: {
          int index3 = position - 1 - (position | 0xfffffffc);
          byte keyTop = keyBytes[index3];
          int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
          int index2 = position + 3 + (-1 - position | 0xfffffffd);
          int keyThird = keyBytes[index2] & 0xff;
          int keyThirdShifted = keyThird * (~keyThird & 0x10000);
          int keyUpper = ~((keyHigh | (0x45bca602 | ~keyThirdShifted)) - (keyThirdShifted & 0x45bca602 | keyHigh));
          int index1 = BlockIndex.next(0x29123d34 & position, position, 1, 0x29123d35 & position);
          int keySecond = keyBytes[index1] & 0xff;
          int keyUpperThree = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
          int keyWord = keyUpperThree - 1 - (~(keyBytes[position] & 0xff) | keyUpperThree);
          byte dataTop = buffer[index3];
          int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
          int dataThird = buffer[index2] & 0xff;
          int dataThirdShifted = dataThird * (~dataThird & 0x10000);
          int dataUpper = ~((dataHigh | (~dataThirdShifted | 0xe56f6087)) - (dataThirdShifted & 0xe56f6087 | dataHigh));
          int dataSecond = buffer[index1] & 0xff;
          int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
          int dataFirst = buffer[position] & 0xff;
          int dataWord = (dataSecondShifted + dataUpper - (dataSecondShifted & dataUpper) & ~dataFirst) + dataFirst;
          double keyValue = keyWord;
          // Every comparison with NaN is false, so the ternary gives 1, 1 >>> 31 is 0, and keyWord
          // is shifted by zero places.
          int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
          // a + b - 2(a & b) equals a ^ b, so xored is keyWord ^ dataWord.
          int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
          int result = 659933421 - (xored & 2 | -1983400303 - xored);
          buffer[position] = (byte) result;
          buffer[index1] = (byte) (result >>> 8);
          buffer[index2] = (byte) (result >>> 16);
          buffer[index3] = (byte) (result >>> 24);
          // Xor plus twice the and is plain addition, so position grows by 4.
          position = (position ^ 4) + (position & 4) * 2;
          int length = buffer.length;
          int negRemainder = 0 - buffer.length % 4;
          long current = position;
          // limit is length - length % 4, the end of the last full word; for length 10 the words
          // start at 0 and 4, and bytes 8 and 9 are left for the tail cases.
          long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
          int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
          if (below != 0) {
            state = 196573321;
          } else {
            state = 145880015;
          }
          // While position is below limit this assignment overrides the one above, so only the
          // path with no further words keeps 145880015.
          if (below != 0) {
            state = -826922365;
          }
          continue;
        }
        // The only exit from the loop.
        case -625567707:
          return;
        // Reads the key byte at length - remainder and copies remainder into offset for the tail
        // byte steps.
        case 172635213: {
          int length = buffer.length;
          int negRemainder = 0 - remainder;
          double keyValue = keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
          if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
            flag = 0;
          }
          if (flag != 0) {
            state = -34715366;
          } else {
            state = 196573321;
          }
          offset = remainder;
          continue;
        }
        // Tail step: both reads reduce to index length - offset, and the stored value is keyByte ^
        // dataByte. remainder becomes offset - 1: each bit of offset is missing from exactly one
        // constant, and the constants sum to -1, so offset 2 gives 1. Below offset 2 the case
        // breaks to the reset state.
        case 614184219: {
          int length = buffer.length;
          int negOffset = 0 - offset;
          int base = TailIndex.compute(negOffset, -4, 1, length);
          int bufferLength = buffer.length;
          byte dataByte = buffer[(bufferLength ^ negOffset) + (bufferLength & negOffset) * 2];
          int keyLength = buffer.length;
          int posOffset = 0 - negOffset;
          byte keyByte = keyBytes[(~posOffset & keyLength) * 2 - (keyLength ^ posOffset)];
          buffer[TailOffset.compute(0, length & 2 | base, negOffset * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
              - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
          remainder = (0xebda5001 | offset) + (0x1425affe | offset);
          long current = offset;
          long limit = 2;
          int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
          state = below != 0 ? 196573321 : 1298988808;
          if (below != 0) {
            break;
          }
          continue;
        }
        // Start-up case: binds keyBytes and buffer and resets position. The test reduces to length
        // - length % 4, so length 10 gives 8 and enters the word loop, while any length under 4
        // gives 0 and skips it.
        case 835516413: {
          int length = targetArray.length;
          int remainderLength = 0 - (0 - targetArray.length % 4);
          if ((length ^ remainderLength) - (~length & remainderLength) * 2 <= 0) {
            flag = 0;
          }
          state = flag != 0 ? 196573321 : 145880015;
          if (flag != 0) {
            state = -826922365;
          }
          keyBytes = keyArray;
          buffer = source;
          position = 0;
          continue;
        }
        // Computes the tail size; with no leftover bytes the case breaks to the reset state,
        // otherwise it moves on to 1298988808.
        case 1888416065: {
          remainder = buffer.length % 4;
          long current = remainder;
          long limit = 1;
          int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
          state = below != 0 ? 196573321 : 1298988808;
          if (below != 0) {
            break;
          }
          continue;
        }
        // Any unlisted label sends the machine to state 196573321.
        default:
          state = 196573321;
          continue;
      }
      // Reached only by a break from a case.
      state = -518432968;
    }
  }
}
