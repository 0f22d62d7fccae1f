/*
 * Wraps code point counting and n-gram helpers and blends them into one similarity score for two
 * strings. The resolvers call it to rank pairs and to find each side's dominant code point. The
 * score weighs dominant code point frequency at 0.4, n-gram overlap at 0.4 and length at 0.2.
 */
package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;

public class TextSimilarity {

  private final NGramCalculator ngramCalculator;

  public TextSimilarity() {
    this.ngramCalculator = new NGramCalculator();
  }


  public Integer mostFrequentCodePoint(String value) {
    return CodePointUtils.mostFrequentCodePoint(value);
  }


  /**
   * Berechnet eine kombinierte Ähnlichkeit aus mehreren Algorithmen
   */
  public double combinedSimilarity(String s1, String s2) {
    if (s1 == null || s2 == null || s1.isEmpty() || s2.isEmpty()) {
      return 0.0;
    }
    // Both sizes lie within 2 to 4, so these calls return without throwing.
    ngramCalculator.validateNGramSize(2);
    ngramCalculator.validateNGramSize(4);

    // Faktor 1: Häufigkeit des dominanten Codepoints
    Integer mostFreqChar1 = mostFrequentCodePoint(s1);
    Integer mostFreqChar2 = mostFrequentCodePoint(s2);
    if (mostFreqChar1 == null || mostFreqChar2 == null) {
      return 0.0;
    }

    int count1 = CodePointUtils.countCodePoint(s1, mostFreqChar1);
    int count2 = CodePointUtils.countCodePoint(s2, mostFreqChar2);
    double charFreqScore = 0.0;
    if (count1 > 0 && count2 > 0) {
      // Ratio of the two dominant counts, for example 3 and 6 give 0.5; the two dominant code
      // points need not be equal.
      charFreqScore = ((double)Math.min(count1, count2)) / Math.max(count1, count2);
    }

    // Faktor 2: n-Gramm verschiedene n-gram Größen
    // kombiniert Cosinus und Jaccard
    double ngramSimilarity = ngramCalculator.ngramSimilarity(s1, s2);

    LinkedHashMap<Integer, LinkedHashMap<String, Integer>> ngrams1 = ngramsBySize(s1);
    LinkedHashMap<Integer, LinkedHashMap<String, Integer>> ngrams2 = ngramsBySize(s2);

    double cosineScore = 0.0;
    int validNGramSizes = 0;

    // Averages cosine over the sizes 2 to 4 that both strings can form; a string of 3 code points
    // only yields sizes 2 and 3.
    for (int n = 2; n <= 4; n++) {
      LinkedHashMap<String, Integer> map1 = ngrams1.get(n);
      LinkedHashMap<String, Integer> map2 = ngrams2.get(n);

      if (map1 != null && map2 != null && !map1.isEmpty() && !map2.isEmpty()) {
        cosineScore += ngramCalculator.cosineSimilarity(map1, map2);
        validNGramSizes++;
      }
    }

    cosineScore = (validNGramSizes > 0) ? cosineScore / validNGramSizes : 0.0;

    // ngramSimilarity is 0 when the code point lengths differ, so unequal strings rely on the
    // cosine half. Every factor lies between 0 and 1 and the weights sum to 1.0, so the result
    // does too.
    double combinedNGramScore = (ngramSimilarity + cosineScore) / 2.0;

    // Faktor 3: Längen-Ähnlichkeit
    double lengthScore = 1.0;
    // For example, lengths 8 and 10 give 0.8, while equal lengths keep 1.0.
    if (CodePointUtils.countCodePoints(s1) != CodePointUtils.countCodePoints(s2)) {
      lengthScore = ((double)Math.min(CodePointUtils.countCodePoints(s1), CodePointUtils.countCodePoints(s2))) /
              Math.max(CodePointUtils.countCodePoints(s1), CodePointUtils.countCodePoints(s2));
    }

    // gewichteter Durchschnitt
    return 0.4 * charFreqScore +
            0.4 * combinedNGramScore +
            0.2 * lengthScore;
  }


  public int countCodePoint(String value, int codePoint) {
    return CodePointUtils.countCodePoint(value, codePoint);
  }


  /**
   * Extrahiert n-Gramme nach Größe gruppiert (Utility-Methode)
   */
  public LinkedHashMap<Integer, LinkedHashMap<String, Integer>> ngramsBySize(String text) {
    return ngramCalculator.ngramsBySize(text);
  }


  /**
   * Validierung für erlaubte n-Gramm Größen
   */
  public void validateNGramSize(int n) {
    ngramCalculator.validateNGramSize(n);
  }
}
