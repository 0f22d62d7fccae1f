/*
 * Tries encoded keys from longest to shortest, comparing each key's most frequent code point with
 * that of its decoded value. The first pair whose counts support a match gets that character's
 * high-confidence mapping, and the search stops. Returns false if no key yields a match.
 */
package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class LongestKeyResolver implements MappingResolver {


  @Override
  public boolean resolve(LinkedHashMap<String, String> pairs, CharactersMapping mapping, TextSimilarity similarity) {
    if (pairs == null || pairs.isEmpty() || mapping == null || similarity == null) {
      return false;
    }

    // A copy of the keys, so keys can be removed without touching the caller's map; each pass
    // removes one key, so the loop ends after at most one pass per pair.
    LinkedHashSet<String> remaining = new LinkedHashSet<>(pairs.keySet());
    while (!remaining.isEmpty()) {
      String longest = pickLongestKey(remaining, pairs);
      String decoded = pairs.get(longest);
      remaining.remove(longest);
      Integer encodedCodePoint = similarity.mostFrequentCodePoint(longest);
      Integer decodedCodePoint = similarity.mostFrequentCodePoint(decoded);
      if (tryResolvePair(longest, decoded, encodedCodePoint, decodedCodePoint, mapping, similarity, pairs)) {
        return true;
      }
    }
    return false;
  }


  private String pickLongestKey(LinkedHashSet<String> remaining, LinkedHashMap<String, String> pairs) {
    String longest = "";
    for (String k : remaining) {
      // Strict greater-than keeps the earliest key, in insertion order, among keys of equal
      // length.
      if (CodePointUtils.countCodePoints(k) > CodePointUtils.countCodePoints(longest)) {
        longest = k;
      }
    }
    return longest;
  }


  private boolean tryResolvePair(String encoded, String decoded, Integer encodedCp, Integer decodedCp, CharactersMapping mapping,
                                 TextSimilarity similarity, LinkedHashMap<String, String> pairs) {
    if (encodedCp == null || decodedCp == null) {
      return false;
    }
    int encodedFreq = similarity.countCodePoint(encoded, encodedCp);
    int decodedFreq = similarity.countCodePoint(decoded, decodedCp);

    // A count of 1 means no code point in the key repeats, so frequency alone cannot link the two
    // sides.
    if (encodedFreq <= 1) {
      // the most frequent character occurs only once, so only a single pair of equal length can be used
      return resolveSingleEntry(encoded, decoded, encodedCp, decodedCp, mapping, pairs);
    }
    // For example, encoded "xaxbx" has 'x' three times; if the decoded side's top code point also
    // occurs three times, 'x' is mapped to it.
    if (encodedFreq == decodedFreq) {
      MappedCharacter mc = mapping.getCharacterMapping().get(encodedCp);
      if (mc != null) {
        mc.setHighConfidenceMappedCharacter(decodedCp);
        return true;
      }
    }
    return false;
  }

  private boolean resolveSingleEntry(String encoded, String decoded, Integer encodedCp, Integer decodedCp, CharactersMapping mapping,
                                     LinkedHashMap<String, String> pairs) {
    // Accepted only when this is the sole collected pair and both sides have the same code point
    // count.
    if (pairs.size() == 1 && CodePointUtils.countCodePoints(encoded) == CodePointUtils.countCodePoints(decoded)) {
      MappedCharacter mc = mapping.getCharacterMapping().get(encodedCp);
      if (mc != null) {
        mc.setHighConfidenceMappedCharacter(decodedCp);
        return true;
      }
    }
    return false;
  }


}
