/*
 * Finds the pair whose two sides score highest on the combined similarity. If that score reaches
 * 0.7, the encoded side's most frequent code point is mapped, at high confidence, to the decoded
 * side's most frequent code point.
 */
package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;

public class SimilarityResolver implements MappingResolver {

  @Override
  public boolean resolve(LinkedHashMap<String, String> pairs, CharactersMapping mapping, TextSimilarity similarity) {
    if (pairs == null || pairs.isEmpty() || mapping == null || similarity == null) {
      return false;
    }

    String bestEncoded = "";
    String bestDecoded = "";
    double bestSimilarity = 0.0;

    for (String encoded : pairs.keySet()) {
      String decoded = pairs.get(encoded);
      double sim = similarity.combinedSimilarity(encoded, decoded);
      // Strict comparison keeps the first pair with the top score, and a score of 0 never replaces
      // the empty starting values.
      if (sim > bestSimilarity) {
        bestSimilarity = sim;
        bestEncoded = encoded;
        bestDecoded = decoded;
      }
    }

    if (bestSimilarity >= 0.7 && !bestEncoded.isEmpty()) {
      Integer encodedCp = similarity.mostFrequentCodePoint(bestEncoded);
      Integer decodedCp = similarity.mostFrequentCodePoint(bestDecoded);
      // The dominant code point must repeat and occur equally often on both sides, for example 4
      // and 4.
      if (encodedCp != null && decodedCp != null &&
              similarity.countCodePoint(bestEncoded, encodedCp) > 1 &&
              similarity.countCodePoint(bestEncoded, encodedCp) == similarity.countCodePoint(bestDecoded, decodedCp)) {

        MappedCharacter mc = mapping.getCharacterMapping().get(encodedCp);
        if (mc != null) {
          mc.setHighConfidenceMappedCharacter(decodedCp);
          return true;
        }
      }
    }
    return false;
  }


}
