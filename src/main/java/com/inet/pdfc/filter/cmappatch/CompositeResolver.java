/*
 * Chooses how to fix one character mapping from the collected pairs: when the encoded keys hold at
 * least 500 code points in total, the similarity resolver runs first, and if it is skipped or sets
 * nothing, the longest-key resolver decides.
 */
package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;

public class CompositeResolver implements MappingResolver {

  private static final int MIN_CHARS_FOR_NGRAM = 500;

  private final SimilarityResolver ngramResolver = new SimilarityResolver();
  private final LongestKeyResolver fallbackResolver = new LongestKeyResolver();


  @Override
  public boolean resolve(LinkedHashMap<String, String> pairs, CharactersMapping mapping, TextSimilarity similarity) {
    if (pairs == null || pairs.isEmpty() || mapping == null || similarity == null) {
      return false;
    }
    boolean useNgram = hasEnoughCharacters(pairs);

    if (useNgram && ngramResolver.resolve(pairs, mapping, similarity)) {
      return true;
    }

    return fallbackResolver.resolve(pairs, mapping, similarity);
  }

  private boolean hasEnoughCharacters(LinkedHashMap<String, String> pairs) {
    int totalChars = 0;
    for (String key : pairs.keySet()) {
      totalChars = totalChars + CodePointUtils.countCodePoints(key);
      // Counting stops once the threshold is reached, so keys of 300 and 250 code points return
      // true at the second key.
      if (totalChars >= MIN_CHARS_FOR_NGRAM) {
        return true;
      }
    }
    CMapPatchPlugin.LOGGER.debug("Insufficient character count for n-gram analysis. " + totalChars + " / " + MIN_CHARS_FOR_NGRAM);
    return false;
  }
}
