/*
 * Converts a code point from the Arabic Presentation Forms-B block (MIN_CHAR to MAX_CHAR) back to
 * the regular Arabic code point, or the pair of code points, it stands for. A static table indexed
 * by code point minus MIN_CHAR is filled once in the static initializer. getRegularCodePoint reads
 * that table, and isSingleChar tells a single code point from a packed pair. Callers should test
 * the result against NOT_FOUND first, because 0 also passes isSingleChar.
 */
package com.inet.font.truetype;

public class ArabicPresentationFormBConverter {

	/**
	 * Returned for code points outside the block, and also for block positions the static
	 * initializer leaves unset, such as 0xFE73 and 0xFE75, because an int array starts at 0.
	 */
	public static final int NOT_FOUND = 0;

	public static final int MIN_CHAR = 0xfe70;

	public static final int MAX_CHAR = 0xfefc;

	/**
	 * One slot per code point from MIN_CHAR to MAX_CHAR inclusive: 0xFEFC - 0xFE70 + 1 = 141.
	 */
	private static final int SIZE = 141;

	/**
	 * Each entry holds either one regular code point or two packed as described at
	 * putComposedMapping; it is written only during class initialization.
	 */
	private static int[] formMappings = new int[SIZE];

	static {
		// Single-character forms 0xFE80 to 0xFEF4: the several forms of one letter all map to the
		// same code point, e.g. 0xFE8F to 0xFE92 all give 0x0628. These ranges and the two
		// composed ranges below don't overlap, so the order of the calls doesn't matter.
		putMapping(0xfe80, 0x0621);
		putMapping(0xfe81, 0x0622);
		putMapping(0xfe82, 0x0622);
		putMapping(0xfe83, 0x0623);
		putMapping(0xfe84, 0x0623);
		putMapping(0xfe85, 0x0624);
		putMapping(0xfe86, 0x0624);
		putMapping(0xfe87, 0x0625);
		putMapping(0xfe88, 0x0625);
		putMapping(0xfe89, 0x0626);
		putMapping(0xfe8a, 0x0626);
		putMapping(0xfe8b, 0x0626);
		putMapping(0xfe8c, 0x0626);
		putMapping(0xfe8d, 0x0627);
		putMapping(0xfe8e, 0x0627);
		putMapping(0xfe8f, 0x0628);
		putMapping(0xfe90, 0x0628);
		putMapping(0xfe91, 0x0628);
		putMapping(0xfe92, 0x0628);
		putMapping(0xfe93, 0x0629);
		putMapping(0xfe94, 0x0629);
		putMapping(0xfe95, 0x062a);
		putMapping(0xfe96, 0x062a);
		putMapping(0xfe97, 0x062a);
		putMapping(0xfe98, 0x062a);
		putMapping(0xfe99, 0x062b);
		putMapping(0xfe9a, 0x062b);
		putMapping(0xfe9b, 0x062b);
		putMapping(0xfe9c, 0x062b);
		putMapping(0xfe9d, 0x062c);
		putMapping(0xfe9e, 0x062c);
		putMapping(0xfe9f, 0x062c);
		putMapping(0xfea0, 0x062c);
		putMapping(0xfea1, 0x062d);
		putMapping(0xfea2, 0x062d);
		putMapping(0xfea3, 0x062d);
		putMapping(0xfea4, 0x062d);
		putMapping(0xfea5, 0x062e);
		putMapping(0xfea6, 0x062e);
		putMapping(0xfea7, 0x062e);
		putMapping(0xfea8, 0x062e);
		putMapping(0xfea9, 0x062f);
		putMapping(0xfeaa, 0x062f);
		putMapping(0xfeab, 0x0630);
		putMapping(0xfeac, 0x0630);
		putMapping(0xfead, 0x0631);
		putMapping(0xfeae, 0x0631);
		putMapping(0xfeaf, 0x0632);
		putMapping(0xfeb0, 0x0632);
		putMapping(0xfeb1, 0x0633);
		putMapping(0xfeb2, 0x0633);
		putMapping(0xfeb3, 0x0633);
		putMapping(0xfeb4, 0x0633);
		putMapping(0xfeb5, 0x0634);
		putMapping(0xfeb6, 0x0634);
		putMapping(0xfeb7, 0x0634);
		putMapping(0xfeb8, 0x0634);
		putMapping(0xfeb9, 0x0635);
		putMapping(0xfeba, 0x0635);
		putMapping(0xfebb, 0x0635);
		putMapping(0xfebc, 0x0635);
		putMapping(0xfebd, 0x0636);
		putMapping(0xfebe, 0x0636);
		putMapping(0xfebf, 0x0636);
		putMapping(0xfec0, 0x0636);
		putMapping(0xfec1, 0x0637);
		putMapping(0xfec2, 0x0637);
		putMapping(0xfec3, 0x0637);
		putMapping(0xfec4, 0x0637);
		putMapping(0xfec5, 0x0638);
		putMapping(0xfec6, 0x0638);
		putMapping(0xfec7, 0x0638);
		putMapping(0xfec8, 0x0638);
		putMapping(0xfec9, 0x0639);
		putMapping(0xfeca, 0x0639);
		putMapping(0xfecb, 0x0639);
		putMapping(0xfecc, 0x0639);
		putMapping(0xfecd, 0x063a);
		putMapping(0xfece, 0x063a);
		putMapping(0xfecf, 0x063a);
		putMapping(0xfed0, 0x063a);
		putMapping(0xfed1, 0x0641);
		putMapping(0xfed2, 0x0641);
		putMapping(0xfed3, 0x0641);
		putMapping(0xfed4, 0x0641);
		putMapping(0xfed5, 0x0642);
		putMapping(0xfed6, 0x0642);
		putMapping(0xfed7, 0x0642);
		putMapping(0xfed8, 0x0642);
		putMapping(0xfed9, 0x0643);
		putMapping(0xfeda, 0x0643);
		putMapping(0xfedb, 0x0643);
		putMapping(0xfedc, 0x0643);
		putMapping(0xfedd, 0x0644);
		putMapping(0xfede, 0x0644);
		putMapping(0xfedf, 0x0644);
		putMapping(0xfee0, 0x0644);
		putMapping(0xfee1, 0x0645);
		putMapping(0xfee2, 0x0645);
		putMapping(0xfee3, 0x0645);
		putMapping(0xfee4, 0x0645);
		putMapping(0xfee5, 0x0646);
		putMapping(0xfee6, 0x0646);
		putMapping(0xfee7, 0x0646);
		putMapping(0xfee8, 0x0646);
		putMapping(0xfee9, 0x0647);
		putMapping(0xfeea, 0x0647);
		putMapping(0xfeeb, 0x0647);
		putMapping(0xfeec, 0x0647);
		putMapping(0xfeed, 0x0648);
		putMapping(0xfeee, 0x0648);
		putMapping(0xfeef, 0x0649);
		putMapping(0xfef0, 0x0649);
		putMapping(0xfef1, 0x064a);
		putMapping(0xfef2, 0x064a);
		putMapping(0xfef3, 0x064a);
		putMapping(0xfef4, 0x064a);

		// Forms 0xFE70 to 0xFE7F expand to two code points: a leading 0x20 or 0x640, then the code
		// point stored in the low half.
		putComposedMapping(0xFE70, 0x20, 0x064B);
		putComposedMapping(0xFE71, 0x640, 0x064B);
		putComposedMapping(0xFE72, 0x20, 0x064C);
		putComposedMapping(0xFE74, 0x20, 0x064D);
		putComposedMapping(0xFE76, 0x20, 0x064E);
		putComposedMapping(0xFE77, 0x640, 0x064E);
		putComposedMapping(0xFE78, 0x20, 0x064F);
		putComposedMapping(0xFE79, 0x640, 0x064F);
		putComposedMapping(0xFE7A, 0x20, 0x0650);
		putComposedMapping(0xFE7B, 0x640, 0x0650);
		putComposedMapping(0xFE7C, 0x20, 0x0651);
		putComposedMapping(0xFE7D, 0x640, 0x0651);
		putComposedMapping(0xFE7E, 0x20, 0x0652);
		putComposedMapping(0xFE7F, 0x640, 0x0652);

		// Forms 0xFEF5 to 0xFEFC expand to 0x644 followed by a second code point; each pair of
		// neighbouring forms gives the same result.
		putComposedMapping(0xFEF5, 0x644, 0x0622);
		putComposedMapping(0xFEF6, 0x644, 0x0622);
		putComposedMapping(0xFEF7, 0x644, 0x0623);
		putComposedMapping(0xFEF8, 0x644, 0x0623);
		putComposedMapping(0xFEF9, 0x644, 0x0625);
		putComposedMapping(0xFEFA, 0x644, 0x0625);
		putComposedMapping(0xFEFB, 0x644, 0x0627);
		putComposedMapping(0xFEFC, 0x644, 0x0627);
	}

	private static void putMapping(final int formb, final int regularChar) {
		// formb must lie in MIN_CHAR..MAX_CHAR, otherwise the index falls outside the table and
		// the array access throws.
		formMappings[formb - MIN_CHAR] = regularChar;
	}

	// two code points packed into one int: the first in the upper 16 bits, the second in the lower 16 bits
	private static void putComposedMapping(final int formb, final int regularChar1, final int regularChar2) {
		// Example: 0xFEFB stores (0x644 << 16) | 0x627 = 0x06440627, which callers split again
		// with >> 16 and & 0xFFFF.
		formMappings[formb - MIN_CHAR] = (regularChar1 << 16) | regularChar2;
	}

	public static int getRegularCodePoint(final char ch) {
		if (belongsToPresentationFormsB(ch)) {
			// The range check keeps the index within 0..140.
			return formMappings[ch - MIN_CHAR];
		}
		return NOT_FOUND;
	}

	public static boolean isSingleChar(final int codePoint) {
		// True when no bits are set above the low 16, e.g. 0x0628 gives true and 0x06440627 gives
		// false.
		return (codePoint >> 16) == 0;
	}

	public static boolean belongsToPresentationFormsB(final int ch) {
		// Both bounds are inclusive.
		return ch >= MIN_CHAR && ch <= MAX_CHAR;
	}

}
