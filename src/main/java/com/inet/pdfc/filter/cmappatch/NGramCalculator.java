package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class NGramCalculator {

  private static int codePointLength(String value) {
    return value.codePointCount(0, value.length());
  }


  /**
   * Extrahiert n-Gramme mit Code-Point-Sensitiver Sliding Window-Technik (Utility-Methode)
   */
  public LinkedHashMap<String, Integer> extractNGrams(String text, int n) {
    LinkedHashMap<String, Integer> ngrams = new LinkedHashMap<>();

    // Returns an empty map when the text has fewer code points than n.
    if (text == null || text.isEmpty() || codePointLength(text) < n) {
      return ngrams;
    }

    // Konvertiere zu Code Points Array
    int[] codePoints = text.codePoints().toArray();

    // There are length - n + 1 windows. Example: "abcd" with n=2 gives ab, bc, cd.
    for (int i = 0; i <= codePoints.length - n; i++) {
      // Extrahiere n aufeinanderfolgende Code Points
      StringBuilder ngram = new StringBuilder();
      for (int j = 0; j < n; j++) {
        ngram.appendCodePoint(codePoints[i + j]);
      }
      String ngramStr = ngram.toString();

      // Speichere n-Gramm mit Frequenz
      ngrams.put(ngramStr, ngrams.getOrDefault(ngramStr, 0) + 1);
    }

    return ngrams;
  }


  /**
   * Berechnet n-Gramm Ähnlichkeit mit multiplen n-Gramm Größen (Utility -Methode)
   * Verwendet nur n-Gramm Größen von 2-4
   */
  public double ngramSimilarity(String s1, String s2) {
    if (s1 == null || s2 == null || s1.isEmpty() || s2.isEmpty()) {
      return 0.0;
    }

    // charCount muss die gleiche sein
    if (codePointLength(s1) != codePointLength(s2)) {
      return 0.0;
    }

    double totalSimilarity = 0.0;
    int validNGramSizes = 0;

    // Verwende n-Gramm Größen von 2-4
    for (int n = 2; n <= 4; n++) {
      if (n > codePointLength(s1)) {
        continue; // n darf die Länge der Strings nicht überschreiten
      }

      LinkedHashMap<String, Integer> ngrams1 = extractNGrams(s1, n);
      LinkedHashMap<String, Integer> ngrams2 = extractNGrams(s2, n);

      if (ngrams1.isEmpty() || ngrams2.isEmpty()) {
        continue;
      }

      // Berechne die Anzahl der Übereinstimmungen
      LinkedHashSet<String> intersection = new LinkedHashSet<>(ngrams1.keySet());
      intersection.retainAll(ngrams2.keySet());

      // Berechne Jaccard-Koeffizienten für diese n-Gramm-Größe
      LinkedHashSet<String> union = new LinkedHashSet<>(ngrams1.keySet());
      union.addAll(ngrams2.keySet());

      if (!union.isEmpty()) {
        // Jaccard works on distinct n-grams, so frequencies are ignored here. Example: {ab,bc}
        // against {ab,cd} gives 1/3.
        double jaccardSimilarity = (double) intersection.size() / union.size();
        totalSimilarity += jaccardSimilarity;
        validNGramSizes++;
      }
    }

    // Rückgabe des Durchschnitts aller validen n-Gramm-Größen
    return validNGramSizes > 0 ? totalSimilarity / validNGramSizes : 0.0;
  }


  /**
   * N-Gramm basierte Kosinus-Ähnlichkeit (Utility-Methode)
   */
  public double cosineSimilarity(LinkedHashMap<String, Integer> vector1, LinkedHashMap<String, Integer> vector2) {
    if (vector1.isEmpty() || vector2.isEmpty()) {
      return 0.0;
    }

    double dotProduct = 0.0;
    double norm1 = 0.0;
    double norm2 = 0.0;

    // Alle eindeutigen n-Gramme kombinieren
    LinkedHashSet<String> allNGrams = new LinkedHashSet<>(vector1.keySet());
    allNGrams.addAll(vector2.keySet());

    for (String ngram : allNGrams) {
      int freq1 = vector1.getOrDefault(ngram, 0);
      int freq2 = vector2.getOrDefault(ngram, 0);

      // The products are int. Each frequency is bounded by the text length, so overflow needs very
      // long texts.
      dotProduct += freq1 * freq2;
      norm1 += freq1 * freq1;
      norm2 += freq2 * freq2;
    }

    double magnitude = Math.sqrt(norm1) * Math.sqrt(norm2);
    if (magnitude == 0.0) {
      return 0.0;
    }

    return dotProduct / magnitude;
  }


  /**
   * Validierung für erlaubte n-Gramm Größen
   */
  public void validateNGramSize(int n) {
    if (n < 2 || n > 4) {
      throw new IllegalArgumentException(String.format("N-gram size must be between %d and %d, got: %d", 2, 4, n));
    }
  }


  /**
   * Extrahiert n-Gramme nach Größe gruppiert (Utility-Methode)
   */
  public LinkedHashMap<Integer, LinkedHashMap<String, Integer>> ngramsBySize(String text) {
    LinkedHashMap<Integer, LinkedHashMap<String, Integer>> ngramsBySize = new LinkedHashMap<>();

    if (text == null || text.isEmpty()) {
      return ngramsBySize;
    }

    for (int n = 2; n <= 4; n++) {
      if (n > codePointLength(text)) {
        continue;
      }

      LinkedHashMap<String, Integer> ngrams = extractNGrams(text, n);
      if (!ngrams.isEmpty()) {
        ngramsBySize.put(n, ngrams);
      }
    }

    return ngramsBySize;
  }
}
