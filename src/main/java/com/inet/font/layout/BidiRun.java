package com.inet.font.layout;

/**
 * A contiguous sequence of characters that all share the same resolved bidi embedding level.  Characters at odd levels are already mirrored at construction time via {@link BidiAlgorithm#mirror(char)} when shaping is requested, so {@link #appendTo} can copy text without further processing.
 */
public class BidiRun {
	StringBuffer text;
	boolean     reversed;
	int         level;

	BidiRun(StringBuffer text, int level) {
		this.text = text;
		this.level = level;
	}

	void appendRun(BidiRun run) {

		// Only the text is merged; the level of this run is kept, so the caller adjusts it.
		text.append(run.text);
	}

	/**
	 * Reverses the characters of this run in place by swapping pairs around the midpoint.
	 **/
	void reverse() {
		// For an empty or one-character run last is at most first, so nothing is swapped.
		int last = text.length() - 1;
		int first=0;
		for (; first < last; first++, last--) {
			char tmp = text.charAt(first);
			text.setCharAt(first, text.charAt(last));
			text.setCharAt(last, tmp);
		}
	}

	/**
	 * The levels buffer is not written here; only the text is appended.
	 */
	void appendTo(StringBuffer result, StringBuffer levels) {
		result.append(text);
	}
}
