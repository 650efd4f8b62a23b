/*
 * Static helpers for Java byte arrays: converting between hex strings, integers and bytes, and
 * slicing, inserting, searching, shifting and reversing arrays. It also filters byte pairs out of
 * messages, decodes text and formats bits. The methods are stateless and share only a few private
 * helpers, with sliceByteBuffer(byte[], int, int) used by the range and byte-pair filtering
 * methods to trim their scratch buffers. The public xorKey is read by VinReaderUtils when decoding
 * assets.
 */
package com.pelretro.common.util;

import android.os.Build;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Utils {

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Constants
  //
  ///////////////////////////////////////////////////////////////////////////

  public static final byte[] xorKey = new byte[]{};

  /**
   * The 'T' and 'Z' are quoted literals, so the pattern prints a fixed Z and applies no zone
   * offset by itself.
   */
  private static final SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale(""));

  ///////////////////////////////////////////////////////////////////////////
  //
  // Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  //
  //covert string like <4C 57 37 36 33 30 30 2E 36 30 36 39 30 34>
  // to array of bytes
  //
  public static byte[] bytesFromHexString(String string) {
    // On null this returns null after logging, while hexStringFromBytes returns "" for null.
    if (string == null) {
      MLog.w("Utils", "bytesFromHexString: string==null");
      return null;
    }

    string = string.replace("", "");
    // Removing the angle brackets and spaces turns input like "<4C 57>" into "4C57" before pairing
    // digits.
    string = string.replace("<", "");
    string = string.replace(">", "");
    string = string.replace(" ", "");

    // Workaround for strings with odd number of characters
    if (string.length() % 2 != 0)
      string = "0" + string;

    // After the padding the length is even, so "ABC" becomes "0ABC" and decodes to 0x0A, 0xBC.
    final int len = string.length();
    final byte[] data = new byte[len / 2];

    // Character.digit gives -1 for a non-hex character, and that value is folded into the byte
    // without an error.
    for (int i = 0; i < len - 1; i += 2) {
      data[i / 2] =
        (byte) ((Character.digit(string.charAt(i), 16) << 4)
          + Character.digit(string.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Bytes are read big-endian as unsigned values, so {0x01, 0x02} gives 258. With more than four
   * bytes only the last four remain after shifting, and an empty array gives 0.
   */
  public static int intFromByteArray(byte[] byteArray) {
    int ret = 0;
    for (final byte b : byteArray) {
      ret = (ret << 8) + (b & 0xFF);
    }
    return ret;
  }

  public static String byteToHex(byte b) {
    final char[] hexDigit = new char[2];
    // The mask after the shift drops sign-extended bits, so (byte) 0xAB gives the lower-case "ab".
    hexDigit[0] = Character.forDigit((b >> 4) & 0xf, 16);
    hexDigit[1] = Character.forDigit((b & 0xf), 16);
    return new String(hexDigit);
  }

  /**
   * When singleLine is true the result is the bracketed, upper-case, grouped form. When it is
   * false the result is plain lower-case pairs with no separators.
   */
  public static String hexStringFromBytes(byte[] data, boolean singleLine) {
    if (singleLine) {
      return hexStringFromBytes(data);
    } else {
      StringBuilder sb = new StringBuilder();
      for (byte b : data) {
        sb.append(byteToHex(b));
      }
      return sb.toString();
    }
  }

  public static String hexStringFromBytes(byte[] data) {
    if (data == null)
      return "";

    StringBuilder sb = new StringBuilder();
    sb.append("<");
    for (int i = 0; i < data.length; i++) {
      byte d = data[i];
      sb.append(String.format("%02X", d));
      // A space follows every fourth byte except the last, so five bytes give "<01020304 05>".
      if ((i % 4 == 3) && (i < data.length - 1)) {
        sb.append(" ");
      }
    }
    sb.append(">");
    return sb.toString();
  }

  public static byte[] sliceByteBuffer(byte[] allData, int fromIndex, int length) {
    if ((allData == null) || (allData.length == 0)) {
      return new byte[0];
    }

    //avoid indexes exceptions
    int lengthToAppend = Math.min(length + fromIndex, allData.length) - fromIndex;
    lengthToAppend = Math.max(0, lengthToAppend);

    byte [] subPart = new byte[lengthToAppend];

    if (lengthToAppend != 0) {
      ByteBuffer buf = ByteBuffer.wrap(allData, fromIndex, lengthToAppend);
      buf.get(subPart, 0, subPart.length);
    }

    return subPart;
  }

  /**
   * Each range is "from-to" with an exclusive end, and the slices are joined in list order. For
   * example, {"0-2", "5-7"} on 8 bytes returns bytes 0, 1, 5 and 6. The loop stops at the first
   * entry without exactly one dash, and a from that is not below the clamped to is skipped.
   */
  public static byte[] sliceByteBuffer(byte[] allData, ArrayList<String> ranges) {
    final byte [] allDataSliced = new byte[allData.length];
    int slicedBytesCount = 0;
    if (allData.length == 0)
      return new byte[0];

    for (int i = 0; i < ranges.size(); i++) {
      String strRange = ranges.get(i);
      final String[] range = strRange.split("-");
      if (range.length != 2)
        break;

      final int rangeFrom = Integer.parseInt(range[0]);
      final int rangeTo = Math.min(Integer.parseInt(range[1]), allData.length);

      if (rangeFrom < rangeTo) {
        final int lengthToAppend = rangeTo - rangeFrom;
        final ByteBuffer buf = ByteBuffer.wrap(allData, rangeFrom, lengthToAppend);
        buf.get(allDataSliced, slicedBytesCount, lengthToAppend);
        slicedBytesCount += lengthToAppend;
      }
    }

    // Trims the scratch buffer, which is sized to the whole input, down to the bytes actually
    // copied.
    return sliceByteBuffer(allDataSliced, 0, slicedBytesCount);
  }

  /**
   * Runs a naive left-to-right scan and returns the first match. An empty search array never
   * reaches the match check, so it gives -1.
   */
  public static int indexOf(byte[] sourceByteArray, byte[] searchByteArray) {
    for (int i = 0; i <= sourceByteArray.length - searchByteArray.length; i++) {
      for (int j = 0; j < searchByteArray.length; j++) {
        if (sourceByteArray[i + j] != searchByteArray[j]) {
          break;
        }
        if (j == searchByteArray.length - 1) {
          return i;
        }
      }
    }
    return -1;
  }

  public static byte[] insertByteArray(byte[] byteArray1, byte byteForInsert, int index) {
    return insertByteArray(byteArray1, new byte[]{ byteForInsert }, index);
  }

  public static byte[] insertByteArray(byte[] byteArray1, byte[] byteArray2, int index) {
    final byte[] insertedByteArray = new byte[byteArray1.length + byteArray2.length];

    //if byte array1 is shorter than the index - add the new data to the end
    if (index > byteArray1.length) {
      // Copy byteArray1 to insertedByteArray
      System.arraycopy(byteArray1, 0, insertedByteArray, 0, byteArray1.length);
      // Copy byteArray2 to insertedByteArray
      System.arraycopy(byteArray2, 0, insertedByteArray, byteArray1.length, byteArray2.length);
    } else {
      // Copy first section of byteArray1 to insertedByteArray
      System.arraycopy(byteArray1, 0, insertedByteArray, 0, index);
      // Copy byteArray2 to insertedByteArray
      System.arraycopy(byteArray2, 0, insertedByteArray, index, byteArray2.length);
      // Copy last section of byteArray1 to insertedByteArray
      System.arraycopy(byteArray1, index, insertedByteArray,
        index + byteArray2.length, byteArray1.length - index);
    }

    return insertedByteArray;
  }

  /**
   * Bytes from shift onward move to the front and the tail stays zero, so {1, 2, 3, 4} shifted by
   * 1 gives {2, 3, 4, 0}. A shift of at least the length gives all zeros.
   */
  public static byte[] shiftLeft(byte[] myByte, int shift) {
    byte[] tmp = new byte[myByte.length];
    for (int i = shift, j = 0; i < myByte.length; i++, j++) {
      tmp[j] = myByte[i];
    }
    return tmp;
  }

  /** Return uint32 value from byte array */
  public static int uint32Value(byte[] data, int fromIndex, ByteOrder order) {
    // Integer.BYTES is 4, while Integer.SIZE is 32 bits, and both are capped by the remaining
    // data. getInt reads the first four bytes, so at least four must remain from fromIndex. The
    // result is the raw signed int.
    final int typeSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      ? Integer.BYTES : Integer.SIZE;
    final int lengthToAppend = Math.min(typeSize, data.length - fromIndex);
    final byte[] buffer = new byte[lengthToAppend];

    System.arraycopy(data, fromIndex, buffer, 0, lengthToAppend);
    final ByteBuffer bb = ByteBuffer.wrap(buffer).order(order);

    return bb.getInt();
  }

  /** Return uint64 value from byte array */
  public static long uint64Value(byte[] data, int fromIndex, ByteOrder order) {
    // As in uint32Value, eight bytes must remain for getLong, and the value is returned as a
    // signed long.
    final int typeSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      ? Long.BYTES : Long.SIZE;
    final int lengthToAppend = Math.min(typeSize, data.length - fromIndex);
    final byte[] buffer = new byte[lengthToAppend];

    System.arraycopy(data, fromIndex, buffer, 0, lengthToAppend);
    return ByteBuffer.wrap(buffer).order(order).getLong();
  }

  public static boolean bufferIsOnlyZeroesOrFF(byte[] allData) {
    for (byte b : allData) {
      // 0x7F also counts as filler here, and an empty array returns true.
      if ((b != 0x00) && (b != (byte) 0xFF) && (b != 0x7F)) {
        return false;
      }
    }
    return true;
  }

  // removes every 0xC1 0x01 / 0xC1 0x02 byte pair from the message
  public static byte[] trimMazdaParasiteBytesIfPresent(byte[] message) {
    // The output can only shrink, so a same-size scratch array is enough. For example, {C1 01 AA}
    // becomes {AA}, while {C1 03} and a final C1 are kept.
    final byte[] newMessage = new byte[message.length];
    int newMessageLength = 0;
    for (int i = 0; i < message.length; i++) {
      byte byteToLook = message[i];

      //if c1 is followed by 01 or 02 - skip both bytes
      if ((byteToLook == (byte) 0xc1) && (i + 1 < message.length)) {
        byte nextByte = message[i + 1];
        if ((nextByte == 0x01) || (nextByte == 0x02)) {
          i++;
          continue;
        }
      }
      newMessage[newMessageLength++] = byteToLook;
    }

    //avoid the zeros at the end that may exist in the array
    return sliceByteBuffer(newMessage, 0, newMessageLength);
  }

  public static String asciiFromByteArray(byte[] data) {
    // The String constructor replaces malformed UTF-8 with U+FFFD and does not fail.
    return new String(data, StandardCharsets.UTF_8);
  }

  public static short hexStringToUInt8(String string) {
    // Short.decode accepts decimal, a "0x" or "#" hex prefix, and octal with a leading 0, so
    // "0xFF" gives 255.
    return Short.decode(string);
  }

  public static int hexStringToInt(String string) {
    if (!string.startsWith("")) {
      string = "" + string;
    }
    return Integer.decode(string);
  }

  public static String stringUtf8ValidFromBytes(byte[] data) {
    final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
    try {
      // A fresh decoder reports malformed input instead of replacing it, so any invalid UTF-8
      // yields "".
      return decoder.decode(ByteBuffer.wrap(data)).toString();
    } catch (CharacterCodingException e) {
      return "";
    }
  }

  public static long littleEndianUInt32ValueOf(byte[] data) {
    if (data.length == 4)
      return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    return 0xFFFFFFFF;
  }

  public static int littleEndianUInt16ValueOf(byte[] data) {
    // Only a two-byte array is read, so {0x34, 0x12} gives 0x1234, and any other length gives -1.
    if (data.length == 2)
      return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0x0000FFFF;
    return -1;
  }

  public static byte[] reverseByteArray(byte[] byteArray) {
    if (byteArray == null) {
      return new byte[0];
    }

    // Swaps in place and returns the same array, so the caller's array is changed. A null input
    // yields a new empty array.
    for (int i = byteArray.length - 1, j = 0; i > j; i--, j++) {
      byte b = byteArray[i];
      byteArray[i] = byteArray[j];
      byteArray[j] = b;
    }
    return byteArray;
  }

  public static byte[] intToByteArray(int value, ByteOrder order) {
    final ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES).order(order);
    bb.putInt(value);

    // The bytes come in the given order, so 1 in big-endian gives {0, 0, 0, 1}.
    return bb.array();
  }

  /**
   * Treats bytes 0 to position-1 as written data and shifts everything after the first
   * numOfBytesToRemove bytes to the front. It zeroes the vacated slots and sets the position to
   * the remaining count. For example, position 5 with 2 removed leaves the old bytes 2 to 4 at 0
   * to 2, zeros at 3 and 4, and position 3. If the count is at least the position, nothing moves
   * and the position becomes 0.
   */
  public static void removeBytesFromStart(ByteBuffer buffer, int numOfBytesToRemove) {
    int position = 0;
    for (int i = numOfBytesToRemove; i < buffer.position(); i++, position++) {
      buffer.put(position, buffer.get(i));
      buffer.put(i, (byte) 0);
    }
    ((Buffer) buffer).position(position);
  }

  public static String bitsStrFromByteArray(byte[] data) {
    final StringBuilder stringBuilder = new StringBuilder();
    for (final byte b : data) {
      // OR-ing 256 forces nine binary digits so substring(1) keeps the leading zeros, and 5
      // becomes "00000101". Each byte is followed by a space, including the last one.
      stringBuilder.append(Integer.toBinaryString(b & 255 | 256).substring(1));
      stringBuilder.append(" ");
    }
    return stringBuilder.toString();
  }

  public static byte[] bitsFromByteArray(byte[] data, int start, int end) {
    // The bytes are read as a signed big-endian two's-complement number. For example, {0x34} with
    // start 2 and end 5 masks bits 2 to 4 (101) and returns {0x05}. toByteArray may add a leading
    // 0x00 when the top bit of the result is set.
    final BigInteger bigInt = new BigInteger(data);
    int bitSet = 0;
    for (int i = 0; i < end - start; i++) {
      bitSet |= (1 << i);
    }
    return (bigInt.shiftRight(start).and(BigInteger.valueOf(bitSet))).toByteArray();
  }
}
