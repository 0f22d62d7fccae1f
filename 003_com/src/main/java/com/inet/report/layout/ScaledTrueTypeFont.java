package com.inet.report.layout;

import com.inet.report.config.font.TrueTypeFontSubsetter;

import java.util.HashMap;

/**
 * Scaled font whose char widths come from a {@link TrueTypeFontSubsetter}.
 */
public class ScaledTrueTypeFont extends ScaledFont {
	private final TrueTypeFontSubsetter font;

	/**
	 * Creates a new scaled font from the given font.
	 */
	public ScaledTrueTypeFont(TrueTypeFontSubsetter base, String name, int size) {
		super(base, name, size);
		this.font = base;
	}

	/**
	 * Returns the font.
	 * 
	 * @return TrueTypeFontSubsetter
	 */
	public final TrueTypeFontSubsetter getFont() {
		return font;
	}

	/**
	 * The standard implementation of char width or string widths.
	 * 
	 * @param ch
	 *            the char to get the width of.
	 */
	@Override
	public int charWidth(char ch) {
		// Same rule as ScaledFont.charWidth, but widths come from the subsetter and updateMaxChar
		// is not called.
		HashMap eudcFontMap = getFallbackFonts();
		if(eudcFontMap != null){
			LayoutFont eudcFont = (LayoutFont)eudcFontMap.get(ch);
			//We have to check if eudc font got loaded for this char
			if (eudcFont != null && eudcFont.canDisplay(ch)) {
				return eudcFont.charWidth(ch);
			}
		}
		// For example, width 600 at size 9 gives (5400+500)/1000 = 5.
		return (font.getCharWidth(ch) * getSize() + 500) / 1000;
	}

	/**
	 * Returns the style bits the font file itself has (1 bold, 2 italic); the Java format font
	 * table clears them from the requested style of an embedded font.
	 */
	public int getLineHeight() {
		return font.getHandle().getStyleFlags();
	}

	@Override
	public int measureString(String text) {
		return measureWithEscapes(text, true);
	}

	/**
	 * Text containing Hebrew or Arabic is shaped first, and the width is the sum of the shaped
	 * characters. retainEscapes is passed through to the shaper.
	 */
	int measureWithEscapes(String text, boolean retainEscapes) {
		StringBuffer shaped = null;
		if (ArabicShaper.containsHebrewOrArabic(text)) {
			shaped = new StringBuffer();
			text = ArabicShaper.shapeText(text, shaped, retainEscapes);
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			width += charWidth(ch);
		}

		if (shaped != null) {
			for (int i = 0; i < shaped.length(); i++) {
				char ch = shaped.charAt(i);
				charWidth(ch);
			}
		}

		return width;
	}

	@Override
	public boolean isComplex() {
		return font.isComplex();
	}
}
