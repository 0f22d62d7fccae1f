package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashSet;

/**
 * Static helpers that work on Unicode code points, so surrogate pairs count as one character.
 */
public class CodePointUtils {

  /**
   * Gets the codePpoint at position offset from a given String value.
   * Calls consumer with the codepoint and its position (offset) in the string.
   * @param value value
   * @param consumer consumer for the codePoints at offset position
   */
  public static void forEachCodePoint(String value, CodePointConsumer consumer) {
    if (value == null || consumer == null) {
      return;
    }
    // offset is a char index and codePointIndex is a code point index. They differ once a
    // surrogate pair has been passed.
    int charOffset = 0;
    int codePointIndex = 0;
    while (charOffset < value.length()) {
      int codePoint = value.codePointAt(charOffset);
      consumer.accept(codePoint, charOffset, codePointIndex);
      charOffset += Character.charCount(codePoint);
      codePointIndex++;
    }
  }


  /**
   * Counts the number of codepoints in a given value
   * @param value the String
   * @return the number of String's code points
   */
  public static int countCodePoints(String value) {
    if (value == null) {
      return 0;
    }
    return value.codePointCount(0, value.length());
  }


  /**
   * Determines the most frequently occurring codepoint in a given string value.
   * If the value is {@code null} or empty, the method returns {@code null}.
   * <p>
   * The calculation is based on the count of each distinct codepoint within the specified string.
   * The codepoint with the highest occurrence count is returned. In case of ties,
   * the first encountered codepoint with the maximum count is returned.
   *
   * @param value the input string whose most frequent codepoint is to be determined
   * @return the most frequently occurring codepoint as an {@link Integer}, or {@code null} if the input is {@code null} or empty
   */
  public static Integer mostFrequentCodePoint(String value) {
    if (value == null || value.isEmpty()) {
      return null;
    }
    // Distinct code points in first-seen order. Combined with the strict > test, the first one
    // found wins a tie.
    LinkedHashSet<Integer> codePoints = new LinkedHashSet<>();
    forEachCodePoint(value, (codePoint, offset, codePointIndex) -> codePoints.add(Integer.valueOf(codePoint)));
    // build map of Integer -> count
    Integer maxChar = 32; // default space
    int maxCount = 0;
    for (Integer element : codePoints) {
      // Rescans the whole string for every distinct code point, which is quadratic in the string
      // length.
      int count = countCodePoint(value, element);
      if (count > maxCount) {
        maxCount = count;
        maxChar = element;
      }
    }
    return maxChar;
  }


  /**
   * Counts how many times a specific codepoint appears within the given string.
   * @param value the Strinng value
   * @param codePoint the codePoint
   * @return the number of occurrences
   */
  public static int countCodePoint(String value, int codePoint) {
    if (value == null || value.isEmpty()) {
      return 0;
    }
    int count = 0;
    int cp;
    for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
      cp = value.codePointAt(i);
      if (cp == codePoint) {
        count++;
      }
    }
    return count;
  }


  /**
   * Functional interface for consuming codepoints during iteration.
   */
  @FunctionalInterface
  public interface CodePointConsumer {

    void accept(int codePoint, int offset, int codePointIndex);
  }

}
