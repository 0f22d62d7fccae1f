package com.inet.pdfc.filter.cmappatch;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a character mapping entry in a PDF CMap.
 * <p>
 * This class maintains statistical information about character mappings discovered during
 * PDF text extraction. It tracks:
 * <ul>
 *   <li>The initially mapped Unicode codepoint</li>
 *   <li>High-confidence mappings resolved via n-gram analysis</li>
 *   <li>Occurrence counts for each observed mapping</li>
 *   <li>Confidence scores based on mapping consistency</li>
 * </ul>
 * <p>
 * The class implements a frequency-based confidence algorithm that determines the most
 * likely correct Unicode mapping when multiple candidates are observed for the same
 * input character code (CID).
 *
 * @see CharactersMapping
 */
@JsonData
public class MappedCharacter {

  /**
   * Constant representing an unknown character (Unicode Private Use Area).
   * <p>
   * Code point {@code 0xEFFE} is used as a fallback when no valid mapping can be determined.
   */
  public static final int UNKNOW = 61438;

  /**
   * Boxed zero used as the getOrDefault fallback, so a code point seen for the first time starts
   * its tally at 1.
   */
  private static final Integer ZERO = 0;

  /**
   * Confidence score (0.0 - 1.0) indicating the reliability of the current mapping.
   * <p>
   * Values greater than 0.5 indicate the character can be used for n-gram matching.
   * A confidence of 1.0 indicates definitive mapping from n-gram analysis.
   */
  private double confidence;

  /**
   * The initially mapped Unicode codepoint, established with low confidence.
   * <p>
   * May be incorrect until validated through n-gram analysis.
   */
  private Integer characterMappedCodePoint;

  /**
   * Definitive Unicode codepoint with high confidence.
   * <p>
   * Typically derived from n-gram analysis.
   * Takes precedence over {@link #characterMappedCodePoint}.
   */
  private Integer highConfidenceCharacterCodePoint;

  /**
   * Total number of setCharacterMapped calls; this is the denominator for the per-code-point
   * confidence ratios.
   */
  private int count;

  /**
   * Key is an observed Unicode code point and value is how often it was seen.
   * getCharacterMappedCodePoint picks its maximum.
   */
  private HashMap<Integer, Integer> characterCount = new HashMap<>();


  public MappedCharacter() {
    confidence = 0.;
    characterMappedCodePoint = null;
    highConfidenceCharacterCodePoint = null;
    count = 0;
  }


  /**
   * Any n-gram or intersection result pins confidence to 1.0. Later setCharacterMapped calls only
   * lower it when more than 10 observations exist and several code points appear. Even then, only
   * a value above 0.8 replaces it.
   */
  void setHighConfidenceMappedCharacter(Integer highConfidenceCharacterCodePoint) {
    this.highConfidenceCharacterCodePoint = highConfidenceCharacterCodePoint;
    this.confidence = 1.0;
  }


  /**
   * Gets the confidence score of this character mapping.
   *
   * @return a value between 0.0 and 1.0 where:
   *         <ul>
   *           <li>&lt;0.5 indicates low confidence (may be incorrect)</li>
   *           <li>&gt;0.5 indicates the mapping can be trusted for n-gram matching</li>
   *           <li>1.0 indicates definitive high-confidence mapping</li>
   *         </ul>
   */
  public double getConfidence() {
    return confidence;
  }


  /**
   * True once setCharacterMapped has run at least once. A high-confidence value alone does not
   * count.
   */
  boolean characterHasMapValue() {
    return characterMappedCodePoint != null;
  }


  /**
   * Retrieves the best possible Unicode mapping for this character.
   * <p>
   * Selection priority:
   * <ol>
   *   <li>{@link #highConfidenceCharacterCodePoint} if set (from n-gram analysis)</li>
   *   <li>Most frequently observed mapping from {@link #characterCount}</li>
   *   <li>Initial {@link #characterMappedCodePoint} if no statistics available</li>
   *   <li>{@link #UNKNOW} fallback if no mapping exists</li>
   * </ol>
   *
   * @return the most reliable Unicode codepoint for this character
   */
  int getCharacterMappedCodePoint() {
    if (highConfidenceCharacterCodePoint != null) {
      return highConfidenceCharacterCodePoint;
    }
    int selectedCharacter;
    if (characterMappedCodePoint == null) { // if there is no mapping
      selectedCharacter = UNKNOW;
    } else {
      selectedCharacter = characterMappedCodePoint;
      // The tally only overrides the initial mapping on a strictly greater count. HashMap order
      // decides ties, so equal counts pick an unspecified winner.
      int bestCount = 0;
      for (Map.Entry<Integer, Integer> entry : characterCount.entrySet()) {
        int typeCount = entry.getValue();
        if (typeCount > bestCount) {
          selectedCharacter = entry.getKey();
          bestCount = typeCount;
        }
      }
    }
    return selectedCharacter;
  }


  /**
   * Records an observation of this character being mapped to a specific Unicode codepoint.
   * <p>
   * Updates internal statistics and recalculates confidence based on:
   * <ul>
   *   <li>Frequency of this specific mapping relative to total observations</li>
   *   <li>Consistency across multiple observations</li>
   * </ul>
   *
   * @param characterMappedCodePoint the Unicode codepoint observed for this character
   */
  void setCharacterMapped(int characterMappedCodePoint) {
    count++;
    Integer mapped = characterMappedCodePoint;
    // Comparing two Integer objects with != would test identity, but the int parameter forces
    // unboxing, so the values are compared. Only the first observed code point is kept as the
    // initial mapping.
    if (this.characterMappedCodePoint != null && this.characterMappedCodePoint != characterMappedCodePoint) {
      // the character maps to multiple Unicode code points - this is the initial random mapping
      // we only accept this if there is not better Information to determine the correct unicode code point
      CMapPatchPlugin.LOGGER.debug("\tConfused (" + this.characterMappedCodePoint + ") vs (" + characterMappedCodePoint + ")");
    } else {
      this.characterMappedCodePoint = mapped; // this is the initial mapping, without any additional confidence checks
    }
    Integer currentValue = characterCount.getOrDefault(mapped, ZERO);
    characterCount.put(mapped, currentValue + 1);
    // Confidence stays 0.0 for the first 10 observations, so the character remains problematic
    // until then. Example: 11 observations all 'a' gives 1.0. A split of 9 'a' and 2 'b' gives
    // 9/11 ≈ 0.82, which passes the 0.8 test.
    if (count > 10) {
      if (characterCount.size() == 1) {
        confidence = 1.0;
      } else {
        // At most one code point can exceed 0.8 of the total, so only one assignment happens. When
        // no code point passes, the previous confidence is kept, not lowered.
        for (Integer typeCount : characterCount.values()) {
          double conf = typeCount / ((double)count);
          if (conf > 0.8) {
            confidence = conf;
          }
        }
      }
    }
  }


  String getAllCharacters() {
    StringBuilder sb = new StringBuilder();
    for (Integer key : characterCount.keySet()) {
      // Character.toChars throws on values outside the Unicode range, so keys must be valid code
      // points.
      sb.append(key).append(" '").append(new String(Character.toChars(key))).append("' (").append(characterCount.get(key)).append(");");
    }
    if (UNKNOW == getCharacterMappedCodePoint()) {
      sb.append("( Unknown )");
    } else {
      sb.append("( choose: '").append(new String(Character.toChars(getCharacterMappedCodePoint()))).append("' )");
    }
    sb.append("Count: ").append(count);
    return sb.toString();
  }
}
