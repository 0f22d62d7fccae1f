/*
 * Holds a fixed list of known fonts and returns the code page number of the first entry whose name
 * matches exactly, or -1.
 */
package com.inet.report.renderer.rtf;

import java.util.ArrayList;
import java.util.List;

/**
 * Known fonts and their font charsets.
 */
class FontCharsetTable {
	
	private static List<FontCharsetEntry> fontCharsets= new ArrayList<FontCharsetEntry>();
	
	static {
		// Chinese Traditional
		FontCharsetEntry entry = new FontCharsetEntry("DFKai-SB", FontCharsetEntry.FontCharset.BIG5);
		fontCharsets.add(entry);
	}
	
	/**
	 * E.g. "DFKai-SB" returns the BIG5 number 10; an unknown or null name returns -1.
	 */
	public static int codePageOf(String fontName) {
		for (FontCharsetEntry e : fontCharsets) {
			if (e.matchesFontName(fontName)) {
				return e.getCodePage();
			}
		}
		return -1;
	}

}
