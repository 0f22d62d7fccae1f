package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;

/**
 * Analyzes PDF content text to detect and resolve Unicode mapping issues in PDF CMaps.
 * <p>
 * This class processes encoded-decoded text pairs extracted from PDF content streams to
 * identify and fix Unicode mappings when the Unicode value is empty or incorrect. It uses
 * two main strategies:
 * <ul>
 *   <li><b>N-gram patching:</b> Analyzes character sequences to detect mapping patterns</li>
 *   <li><b>Direct mapping:</b> Aligns encoded and decoded text sequences directly</li>
 * </ul>
 * <p>
 * Pairs are collected when they contain a character whose mapping confidence is below 0.5.
 *
 * @see CharactersMapping
 * @see TextSimilarity
 */
public class MappingAnalyzer {


	/**
	 * The character mapping storage containing all mapped CIDs with their Unicode values.
	 */
	private final CharactersMapping mapping;

	/**
	 * Utility for text similarity and n-gram analysis.
	 */
	private final TextSimilarity similarity;

	/**
	 * The resolver runs once per resolve pass, before the intersection and alignment steps, so
	 * those steps can build on its high-confidence results.
	 */
	private final MappingResolver resolver;

	/**
	 * Collected encoded-decoded text pairs for batch processing during n-gram analysis.
	 * <p>
	 * Key: encoded text (from PDF content stream)<br>
	 * Value: decoded Unicode text (human-readable)
	 */
	private LinkedHashMap<String, String> pairs = new LinkedHashMap<>();


	/**
	 * Flag indicating whether n-gram resolution still has to be executed.
	 */
	private boolean needsResolve = true;

	/**
	 * Total code point count of all collected encoded texts.
	 */
	private int charCount;


	/**
	 * Constructs a new MappingAnalyzer with the specified character mapping storage.
	 *
	 * @param characterMapping the mapping storage to analyze and populate
	 */
	MappingAnalyzer(@Nonnull CharactersMapping characterMapping) {
		this.similarity = new TextSimilarity();
		this.mapping = characterMapping;
		this.resolver = new CompositeResolver();
	}


	/**
	 * Processes a new encoded-decoded text pair from PDF content extraction.
	 * <p>
	 * The method:
	 * <ol>
	 *   <li>Updates character statistics in {@link CharactersMapping}</li>
	 *   <li>Checks if the segment contains characters with low confidence mappings</li>
	 *   <li>Collects segments with low-confidence characters for batch n-gram analysis</li>
	 * </ol>
	 *
	 * @param encoded the encoded text from the PDF content stream (CID sequence)
	 * @param decoded the decoded Unicode text (human-readable string)
	 * @throws IllegalArgumentException if either parameter is null or empty
	 */
	public void addPair(String encoded, String decoded) {
		if (encoded == null || encoded.isEmpty()) {
			throw new IllegalArgumentException("Encoded text cannot be null or empty");
		}
		if (decoded == null || decoded.isEmpty()) {
			throw new IllegalArgumentException("Decoded text cannot be null or empty");
		}
		// Once the mapping is finished, new pairs are ignored entirely, including their
		// statistics.
		if (mapping.isFinished()) {
			return;
		}
		// process all CIDs of this segment
		boolean containsProblematicalCid = false;
		int characterUnicodeValue;
		for (int offset = 0; offset < encoded.length(); offset += Character.charCount(characterUnicodeValue)) {
			characterUnicodeValue = encoded.codePointAt(offset); // this is the CID of the character
			// Each CID is registered first, so the lookup on the next line normally finds an entry
			// for it.
			mapping.addUnmappedCharacter(characterUnicodeValue);
			MappedCharacter mc = mapping.getCharacterMapping().get(characterUnicodeValue);
			// check for problematic CIDs
			if (mc != null && mc.getConfidence() < 0.5) {
				// we need to patch this by n-gram patching
				containsProblematicalCid = true;
			}
		}

		// A repeated encoded text replaces the earlier decoded value, yet charCount still adds its
		// length again.
		if (containsProblematicalCid) {
			// if there is a CID that needs to be patched we add this segment to the n-gram stack
			pairs.put(encoded, decoded);
			charCount += CodePointUtils.countCodePoints(encoded);
		}
	}


	/**
	 * Executes the full resolution pipeline on the collected pairs.
	 * <p>
	 * Processing steps:
	 * <ol>
	 *   <li>Run n-gram resolver to identify patterns and set high-confidence mappings</li>
	 *   <li>Iterate through all pairs and apply intersection-based mapping</li>
	 *   <li>Align all pairs twice at known characters</li>
	 *   <li>Clear the pairs collection to free memory</li>
	 *   <li>Set {@link #needsResolve} to false to prevent re-execution</li>
	 * </ol>
	 * <p>
	 * Called via {@link #resolveIfPending()}.
	 */
	private void resolve() {
		// needsResolve is cleared after the first run. Later batches only get the alignment
		// passes, with no resolver or intersection step.
		if (needsResolve) {
			// first we need to determine some high confidence mappings
			resolver.resolve(pairs, mapping, similarity);
			for (String key : pairs.keySet()) {
				applyPairMapping(key, pairs.get(key));
			}
		}
		// Both alignment passes must follow the high-confidence step, since splitting depends on
		// characters with confidence above 0.5.
		for (String encoded : pairs.keySet()) {
			alignPair(encoded, pairs.get(encoded), mapping);
		}
		for (String encoded : pairs.keySet()) {
			// second pass: mappings found in the first pass allow further splits
			alignPair(encoded, pairs.get(encoded), mapping);
		}
		// Pairs are cleared, so each batch is analysed on its own.
		pairs.clear();
		needsResolve = false;
	}


	/**
	 * Applies pair-specific mapping logic between encoded and decoded text segments.
	 * <p>
	 * Uses set intersection to identify Unicode codepoints that appear equally frequently
	 * in both segments, indicating a likely character mapping.
	 *
	 * @param encoded the encoded text segment (CID sequence)
	 * @param decoded the decoded Unicode text segment
	 */
	private void applyPairMapping(@Nonnull String encoded, @Nonnull String decoded) {
		LinkedHashSet<Integer> encodedElements = new LinkedHashSet<>();
		LinkedHashSet<Integer> decodedElements = new LinkedHashSet<>();
		CodePointUtils.forEachCodePoint(encoded, (codePoint, charIndex, codePointIndex) -> encodedElements.add(codePoint));
		CodePointUtils.forEachCodePoint(decoded, (codePoint, charIndex, codePointIndex) -> decodedElements.add(codePoint));
		LinkedHashMap<Integer, Integer> result = findUniqueMatches(encodedElements, decodedElements);
		applyHighConfidence(result);
	}


	/**
	 * Identifies unique one-to-one mappings between encoded and decoded character sets.
	 *
	 * @param encodedElements unique CIDs from the encoded text
	 * @param decodedElements unique Unicode codepoints from the decoded text
	 * @return a map of CID to Unicode codepoint for unambiguous mappings
	 */
	private LinkedHashMap<Integer, Integer> findUniqueMatches(@Nonnull LinkedHashSet<Integer> encodedElements, @Nonnull LinkedHashSet<Integer> decodedElements) {
		// A CID is mapped only when exactly one decoded code point has the same count as the CID
		// in every collected pair that contains it. Example: with pairs "xyx"→"aba" and "xz"→"ac",
		// x maps to a.
		LinkedHashMap<Integer, Integer> result = new LinkedHashMap<>();
		for (Integer encodedCP : encodedElements) {
			LinkedHashSet<Integer> possibleMatches = new LinkedHashSet<>(decodedElements);
			if (filterCandidates(encodedCP, possibleMatches) && possibleMatches.size() == 1) {
				result.put(encodedCP, possibleMatches.iterator().next());
			}
		}
		return result;
	}


	/**
	 * Filters potential Unicode matches for an encoded character by comparing
	 * character frequencies across all stored pairs.
	 *
	 * @param encodedCP the encoded character codepoint to filter
	 * @param possibleMatches the set of possible Unicode codepoints
	 * @return true if filtering succeeded, false if conflict detected
	 */
	private boolean filterCandidates(@Nonnull Integer encodedCP, @Nonnull LinkedHashSet<Integer> possibleMatches) {
		// The test uses all collected pairs, not only the current one, so it grows stricter as
		// pairs accumulate.
		for (String pair : pairs.keySet()) {
			int encodedCount = similarity.countCodePoint(pair, encodedCP);
			if (encodedCount > 0) {
				retainCandidates(possibleMatches, pairs.get(pair), encodedCount);
				if (possibleMatches.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * A candidate is kept only if it occurs exactly expectedCount times in the decoded text.
	 */
	private void retainCandidates(@Nonnull LinkedHashSet<Integer> candidates, @Nonnull String pair, int expectedCount) {
		LinkedHashSet<Integer> remove = new LinkedHashSet<>();
		for (Integer cp : candidates) {
			if (expectedCount != similarity.countCodePoint(pair, cp)) {
				remove.add(cp);
			}
		}
		candidates.removeAll(remove);
	}


	/**
	 * This assumes every CID in potentialMatches was registered by addPair. Otherwise get returns
	 * null and throws.
	 */
	private void applyHighConfidence(@Nonnull LinkedHashMap<Integer, Integer> potentialMatches) {
		for (Integer encodedCP : potentialMatches.keySet()) {
			MappedCharacter target = mapping.getCharacterMapping().get(encodedCP);
			target.setHighConfidenceMappedCharacter(potentialMatches.get(encodedCP));
		}
	}


	/**
	 * Aligns and maps a single encoded-decoded pair by splitting at known characters.
	 * <p>
	 * Processing steps:
	 * <ol>
	 *   <li>Split both texts at occurrences of known high-confidence characters</li>
	 *   <li>Map each resulting segment pair independently</li>
	 * </ol>
	 * <p>
	 * This approach improves mapping precision by breaking down compound text segments
	 * into smaller, more manageable units.
	 *
	 * @param encoded the encoded text segment (CID sequence)
	 * @param decoded the decoded Unicode text segment
	 * @param mapping the character mapping storage
	 */
	private void alignPair(@Nonnull String encoded, @Nonnull String decoded, @Nonnull CharactersMapping mapping) {
		applyEqualLengthSegments(splitByKnownChars(encoded, decoded, mapping), mapping);
	}


	/**
	 * Splits encoded and decoded text at positions of known high-confidence characters.
	 * <p>
	 * This creates smaller segment pairs that can be individually validated and mapped.
	 * <p>
	 * Algorithm:
	 * <ol>
	 *   <li>Identify known high-confidence characters (confidence &gt; 0.5) in encoded text</li>
	 *   <li>For each known character position:
	 *       <ul>
	 *         <li>Find its corresponding Unicode codepoint in decoded text</li>
	 *         <li>Extract segments before the known character in both texts</li>
	 *         <li>Store the segment pair; an encoded segment seen with a different decoded segment is dropped</li>
	 *       </ul>
	 *   </li>
	 *   <li>Add final segment pair starting at the last known character</li>
	 * </ol>
	 *
	 * @param encoded the encoded text segment to split
	 * @param decoded the decoded Unicode text segment to split
	 * @param mapping the character mapping storage
	 * @return map of encoded-decoded segment pairs
	 */
	private LinkedHashMap<String, String> splitByKnownChars(@Nonnull String encoded, @Nonnull String decoded, @Nonnull CharactersMapping mapping) {
		LinkedHashMap<String, String> splittedStrings = new LinkedHashMap<>();
		int encodedLast = 0;
		int decodedLast = 0;
		int charUnicodeValue;
		int encodedCurrent = 0;
		int decodedCurrent = 0;
		for (int offset = 0; offset < encoded.length(); offset += Character.charCount(charUnicodeValue)) {
			charUnicodeValue = encoded.codePointAt(offset); // this is the CID of the character
			MappedCharacter mc = mapping.getCharacterMapping().get(charUnicodeValue);
			// check for known CIDs
			if (mc != null && mc.getConfidence() > 0.5) {
				// Offsets here are char indices, not code point indices, and substrings are cut at
				// code point boundaries.
				encodedCurrent = offset;
				String encodedPart = safeSubstring(encoded, encodedLast, encodedCurrent);
				encodedLast = offset + Character.charCount(charUnicodeValue);

				MatchRange match = findMatch(decoded, decodedLast, mc.getCharacterMappedCodePoint());
				// When the known character is missing from the decoded text, the encoded segment
				// before it is dropped. decodedLast does not move.
				if (match != null) {
					decodedCurrent = match.start;
					putSegmentIfConsistent(splittedStrings, encodedPart, decoded.substring(decodedLast, decodedCurrent));
					decodedLast = match.end;
				}
			}
		}
		// The tail starts at the last known character itself, so that character stays in the final
		// segment. For example, in "abXcd", with X known, the tail segment is "Xcd".
		putTailSegment(splittedStrings, encoded, decoded, encodedCurrent, decodedCurrent);
		return splittedStrings;
	}

	/**
	 * Returns "" for an empty range. A reversed range still throws, as substring does.
	 */
	private String safeSubstring(@Nonnull String s, int start, int end) {
		String result = "";
		if (end - start != 0) {
			result = s.substring(start, end);
		}
		return result;
	}

	private static class MatchRange {
		final int start;
		final int end;
		
		MatchRange(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	private MatchRange findMatch(@Nonnull String s, int fromIndex, int codePoint) {
		int offset = fromIndex;
		while (offset < s.length()) {
			int cp = s.codePointAt(offset);
			if (codePoint == cp) {
				return new MatchRange(offset, offset + Character.charCount(cp));
			}
			offset += Character.charCount(cp);
		}
		return null;
	}

	/**
	 * An encoded segment that appears with two different decoded values is removed. A third
	 * occurrence would add it again.
	 */
	private void putSegmentIfConsistent(@Nonnull LinkedHashMap<String, String> map, @Nonnull String key, @Nonnull String value) {
		if (map.containsKey(key)) {
			if (!value.equals(map.get(key))) {
				map.remove(key);
			}
		} else {
			map.put(key, value);
		}
	}

	/**
	 * Positions at or past the end give an empty part. The tail overwrites any earlier segment
	 * that has the same key.
	 */
	private void putTailSegment(@Nonnull LinkedHashMap<String, String> map, @Nonnull String encoded, @Nonnull String decoded, int encodedPos, int decodedPos) {
		String encodedPart = "";
		if (encodedPos < encoded.length()) {
			encodedPart = encoded.substring(encodedPos);
		}
		String decodedPart = "";
		if (decodedPos < decoded.length()) {
			decodedPart = decoded.substring(decodedPos);
		}
		map.put(encodedPart, decodedPart);
	}


	/**
	 * Processes text segment pairs and maps characters when segments have equal length.
	 * <p>
	 * Equal-length segments suggest character-by-character alignment is possible.
	 *
	 * @param pairs map of encoded-decoded segment pairs to process
	 * @param mapping the character mapping storage to update
	 */
	private void applyEqualLengthSegments(@Nonnull LinkedHashMap<String, String> pairs, @Nonnull CharactersMapping mapping) {
		for (String key : pairs.keySet()) {
			String value = pairs.get(key);
			// if there are two segments in both texts the same length, we can count them as direct mapped
			if (CodePointUtils.countCodePoints(key) == CodePointUtils.countCodePoints(value)) {
				// iterate by code points so that non-BMP surrogate pairs are not split into two wrong characters.
				mapCharacters(key, value, mapping);
			}
		}
	}


	private void mapCharacters(@Nonnull String encoded, @Nonnull String decoded, @Nonnull CharactersMapping mapping) {
		int decodedOffset = 0;
		int encodedKeyGiven; // this is the CID of the found character
		int decodedValue; // this is the Unicode code point of the decoded text
		// Stops at the shorter string. Callers pass equal code point counts, so both strings end
		// together.
		for (int encodedOffset = 0; encodedOffset < encoded.length() && decodedOffset < decoded.length();
						encodedOffset += Character.charCount(encodedKeyGiven), decodedOffset += Character.charCount(decodedValue)) {
			encodedKeyGiven = encoded.codePointAt(encodedOffset); // this is the CID of the character
			decodedValue = decoded.codePointAt(decodedOffset); // this is the Unicode code point of the character
			MappedCharacter mc = mapping.getCharacterMapping().get(encodedKeyGiven);
			// Unregistered CIDs are skipped instead of being created.
			if (mc != null) {
				mc.setCharacterMapped(decodedValue);
			}
		}
	}


	/**
	 * Triggers resolution for any remaining pairs in the collection.
	 * <p>
	 * This should be called at the end of text processing to ensure all collected
	 * data is analyzed.
	 */
	public void resolveIfPending() {
		// An empty collection skips resolve, so needsResolve stays true until there are some
		// pairs.
		if (!pairs.isEmpty()) {
			resolve();
		}
	}

}
