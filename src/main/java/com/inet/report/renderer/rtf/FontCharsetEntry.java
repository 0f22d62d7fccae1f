/*
 * Pairs one font name with a FontCharset so FontCharsetTable can look up a code page number by
 * exact font name. The enum holds each charset's number, -1 where none is assigned, and a display
 * name indexed in a static map.
 */
package com.inet.report.renderer.rtf;

import java.util.HashMap;

class FontCharsetEntry {
	
	private String fontName;
	private FontCharset charset;
	
	/**
	 * The numbers passed here are returned unchanged by getCodePage.
	 */
	public enum FontCharset {
		ANSI(0, "ANSI"),
		DEFAULT(-1, "Default"),
		SYMBOL(-1, "Symbol"),
		INVALID(-1, "Invalid"),
		MAC(-1, "Mac"),
	    SHIFT_JIS(8, "Shift Jis"),
	    HANGUL(-1, "Hangul"),
	    JOHAB(-1, "Johab"),
	    GB2312(9, "GB2312"),
	    BIG5(10, "Big5"),
	    GREEK(3, "Greek"),
	    TURKISH(4, "Turkish"),
	    VIETNAMESE(-1, "Vietnamese"),
	    HEBREW(5, "Hebrew"),
	    ARABIC(6, "Arabic"),
	    ARABIC_TRAD(-1, "Arabic Traditional"),
	    ARABIC_USER(-1, "Arabic user"),
	    HEBREW_USER(-1, "Hebrew user"),
	    BALTIC(7, "Baltic"),
	    RUSSIAN(2, "Russian"),
	    THAI(-1, "Thai"),
	    EASTERN_EUROP(1, "Eastern European");
		
		/**
		 * Filled from values() in the static block, which runs after all constants exist; display
		 * names are distinct, so no entry overwrites another.
		 */
		private static HashMap<String, FontCharset> byDisplayName = new HashMap<>();
		private int codePage;
		private String displayName;
		
		static {
			for (FontCharset charset : values()) {
				byDisplayName.put(charset.getDisplayName(), charset);
			}
		}
		
		FontCharset(int codePage, String displayName) {
			this.codePage = codePage;
			this.displayName = displayName;
		}
		
		String getDisplayName() {
			return displayName;
		}
		
	}
	
	FontCharsetEntry(String fontName, FontCharset charset) {
		this.fontName = fontName;
		this.charset = charset;
	}
	
	public int getCodePage() {
		return charset.codePage;
	}
	
	/**
	 * Case-sensitive exact comparison; a null name never matches.
	 */
	public boolean matchesFontName(String fontName) {
		if (fontName == null) {
			return false;
		}
		return fontName.equals(this.fontName);
	}

}
