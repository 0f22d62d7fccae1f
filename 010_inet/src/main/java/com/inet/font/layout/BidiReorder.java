/*
 * Converts a string from logical to visual order, returning the input unchanged when it is null,
 * empty or has no character in 0x0590–0x06FF. reorderRuns gets one embedding level per character
 * from BidiAlgorithm and splits the text into runs of equal level. A run becomes an ArabicRun when
 * it holds a character in 0x0600–0x06FF, and those runs are shaped into out. Then, from the
 * highest level down to 1, each unbroken sequence at that level is merged into its first run,
 * reversed when shape is true, and lowered by one level.
 */
package com.inet.font.layout;

import com.inet.lib.list.ObjectList;

/**
 * Converts a Unicode string from logical to visual order.
 *
 * Both reorder methods return the original string unchanged when {@link #containsRtl} is `false`.
 **/
public class BidiReorder {
	public static String reorder(String str, StringBuffer out) {
		if (str == null || str.length() == 0) {
			return str;
		}
		if (!containsRtl(str)) {
			return str;
		}
		return reorderRuns(str, out, true);
	}

	public static String reorderRuns(String str, StringBuffer out, boolean shape) {
		if (str == null || str.length() == 0) {
			return str;
		}
		if (!containsRtl(str)) {
			return str;
		}
		BidiAlgorithm bidi = new BidiAlgorithm(str, (byte) -1);
		byte levels[] = bidi.getLevels();
		// Run boundaries below index str by level positions, so there must be exactly one level
		// per character.
		if (levels.length != str.length()) {
			throw new IllegalStateException("invalid level data");
		}
		ObjectList runs = new ObjectList();
		int start = 0;
		while (start < levels.length) {
			// The inner loop stops testing characters once one in 0x0600–0x06FF is found.
			boolean rtl = isArabic(str.charAt(start));
			byte level = levels[start];
			int end = start + 1;
			while (end < levels.length && levels[end] == level) {
				if (!rtl) {
					rtl |= isArabic(str.charAt(end));
				}
				end++;
			}
			addRun(start, end, level, rtl, str, runs, shape);
			start = end;
		}
		if (runs != null) {
			for (int i = 0; i < runs.size(); i++) {
				Object obj = runs.elementAt(i);
				if (obj instanceof ArabicRun) {
					// Shaping happens before any run is merged or reversed.
					if (shape) {
						((ArabicRun) obj).shapeVisual(out);
					} else {
						((ArabicRun) obj).shapeLogical(out);
					}
				}
			}
		}
		int highestLevel = maxLevel(runs);
		BidiRun lastRun = null;
		// Example: levels 1,2,2,1 give runs A(1), B(2), C(1); pass 2 reverses B and lowers it to
		// 1, then pass 1 merges A, B and C and reverses the whole, giving C' B A'.
		for (int levelCounter = highestLevel; levelCounter > 0; levelCounter--) {
			for (int i = 0; i < runs.size(); i++) {
				BidiRun run = (BidiRun) runs.elementAt(i);
				if (run == null) {
					continue;
				}
				if (run.level == levelCounter) {
					if (lastRun != null) {
						lastRun.appendRun(run);
						runs.setElementAt(null, i);
					} else {
						lastRun = run;
					}
				} else {
					if (lastRun != null) {
						if (shape) {
							lastRun.reverse();
						}
						lastRun.level--;
						lastRun = null;
					}
				}
			}
			// A sequence that reaches the end of the list has no lower run after it to close it,
			// so it is closed here.
			if (lastRun != null) {
				if (shape) {
					lastRun.reverse();
				}
				lastRun.level--;
				lastRun = null;
			}
		}
		StringBuffer ret = new StringBuffer();
		// Runs merged into an earlier run were set to null and are skipped.
		for (int i = 0; i < runs.size(); i++) {
			BidiRun run = (BidiRun) runs.elementAt(i);
			if (run != null) {
				run.appendTo(ret, out);
			}
		}
		return ret.toString();
	}

	public static String reorderText(String str) {
		return reorder(str, null);
	}

	private static boolean isArabic(char ch) {
		if (ch >= 0x600 && ch <= 0x6FF) {
			return true;
		}
		return false;
	}

	public static boolean containsDevanagari(String str) {
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (isDevanagari(ch)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDevanagari(char ch) {
		if (ch >= 0x900 && ch <= 0x97f) {
			return true;
		}
		return false;
	}

	public static boolean containsRtl(String str) {
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (isRtl(ch)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRtl(char ch) {
		if (ch >= 0x0590 && ch <= 0x06FF) {
			return true;
		}
		return false;
	}

	private static void addRun(int start, int end, int level, boolean rtl, String str, ObjectList runs, boolean local) {
		if (runs == null) {
			throw new IllegalArgumentException("run list is null");
		}
		if (start >= end) {
			return;
		}
		// Characters are mirrored only at odd levels and only when local is true.
		boolean reverse = level % 2 != 0 && local;
		StringBuffer buf = new StringBuffer(end - start);
		for (int i = start; i < end; i++) {
			char ch = str.charAt(i);
			if (reverse) {
				ch = BidiAlgorithm.mirror(ch);
			}
			buf.append(ch);
		}
		BidiRun run = rtl ? new ArabicRun(buf, level) : new BidiRun(buf, level);
		runs.addElement(run);
	}

	private static int maxLevel(ObjectList runs) {
		// This runs before the merge loop sets any element to null, so every element can be cast
		// safely.
		int max = 0;
		for (int i = 0; i < runs.size(); i++) {
			BidiRun run = (BidiRun) runs.elementAt(i);
			if (run.level > max) {
				max = run.level;
			}
		}
		return max;
	}
}
