/*
 * Describes one font inside a FontCollection, identified by its index, and creates TTFont
 * instances for it. The TTFontData is built once on first use and shared by every TTFont created
 * afterwards. A TTFont made without a PostScript renderer is cached and reused, while each call
 * with a renderer gets a new, uncached instance.
 */
package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.IRendererPostscript;

import java.util.Map;

public class FontFactory {

	private FontCollection collection;

	private FontFamily family;

	private String[] familyNames;

	private String[] platformFullNames;

	private int index;

	private int style;

	private boolean symbolic;

	private Map<Character, char[]> cmapAddition;

	private TTFont cachedFont;

	private TTFontData fontData;

	FontFactory(final FontFamily fontFamily, final int style, final String[] fullNamesPlatform, final FontCollection fc,
			final int index, final String[] familyNames) {
		this.family = fontFamily;
		this.style = style;
		this.platformFullNames = fullNamesPlatform;
		this.collection = fc;
		this.index = index;
		this.familyNames = familyNames;
	}

	public TTFont getFontTT(final IRendererPostscript rendererPS) {
		TTFont cFont = this.cachedFont;
		if (cFont == null || rendererPS != null) {
			if (fontData == null) {
				// Needs at least one full name; the first one is passed to the font data.
				fontData = new TTFontData(this.collection, this.index, getFullNames()[0]);
			}
			cFont = new TTFont(this.collection, fontData, style, rendererPS, this.getFullNames());
			if (this.getFamily().isEmbedded()) {
				cFont.markEmbeddedSubset();
			}
			cFont.fontIndex = this.index;
			// The map reference is copied when the font is created, so a later setCMapAddition
			// does not reach a font that is already cached.
			cFont.cmapAddition = cmapAddition;
			if (rendererPS == null) {
				this.cachedFont = cFont;
			}
		}
		return cFont;
	}

	void setSymbolic(final boolean symbolic) {
		this.symbolic = symbolic;
	}

	boolean isSymbolic() {
		return symbolic;
	}

	boolean hasFamilyName(final String name) {
		if (familyNames != null && name != null) {
			for (int i = 0; i < familyNames.length; i++) {
				// Exact, case-sensitive comparison; a null name or a null array gives false.
				if (name.equals(familyNames[i])) {
					return true;
				}
			}
		}
		return false;
	}

	String[] getFullNames() {
		return platformFullNames;
	}

	FontFamily getFamily() {
		return family;
	}

	int getStyle() {
		return style;
	}

	public void setCMapAddition(final Map<Character, char[]> cmapAddition) {
		this.cmapAddition = cmapAddition;
	}
}
