package com.inet.report.layout;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.config.font.FontUtil;
import com.inet.report.config.font.FontWrapper;
import com.inet.report.config.font.TrueTypeFontInfo;

import java.util.HashMap;

/**
 * Font whose metrics are scaled from the metrics of a font in 1/1000 units
 * to the font size.
 */
public class ScaledFont extends LayoutFont {
	/**
	 * Null when the font was built directly from a TrueTypeFontInfo.
	 */
	private FontWrapper sourceFont;
	private final TrueTypeFontInfo baseFont;
	private final int ascent;
	private final int descent;
	private final int leading;
	private HashMap<Character, LayoutFont> eudcFonts;

	/**
	 * Creates a new scaled font from the given source font.
	 */
	public ScaledFont(FontWrapper base, String name, int size) {
		this(base.getHandle(), name, size);
		this.sourceFont = base;
	}

	/**
	 * Creates a new scaled font from the given font metrics.
	 */
	ScaledFont(TrueTypeFontInfo base, String name, int size) {
		super(name, base.getStyle(), size);
		this.baseFont = base;
		// Metrics in 1/1000 units are scaled to the size with rounding, e.g. ascent 905 at size 12
		// gives (10860+500)/1000 = 11. The descent uses its absolute value, so a negative value
		// still yields a positive descent.
		this.ascent = (base.getAscent() * size + 500) / 1000;
		this.descent = (Math.abs(base.getDescent()) * size + 500) / 1000;
		this.leading = (base.getCapHeight() * size + 500) / 1000;
	}

	/**
	 * The standard implementation of char width or string widths.
	 * 
	 * @param ch
	 *            the char to get the width of.
	 */
	@Override
	public int charWidth(char ch) {
		if (sourceFont != null) {
			sourceFont.updateMaxChar(ch);
		}
		
		// A fallback font is used only if one is stored for this character and it can display it;
		// otherwise the base width applies.
		HashMap eudcFontMap = getFallbackFonts();
		if(eudcFontMap != null){
			LayoutFont eudcFont = (LayoutFont)eudcFontMap.get(ch);
			//We have to check if eudc font got loaded for this char, so check if it can display char
			if(eudcFont != null && eudcFont.canDisplay(ch)){
				return eudcFont.charWidth(ch);
			}
		}
		// For example, width 556 at size 10 gives (5560+500)/1000 = 6.
		return (baseFont.charWidth(ch) * getSize() + 500) / 1000;
	}

	@Override
	public final int getAscent() {
		return ascent;
	}

	@Override
	public final int getDescent() {
		return descent;
	}

	@Override
	public final int getLeading() {
		return leading;
	}

	@Override
	public int measureString(String text) {
		return 0;
	}

	public boolean isEmbedded() {
		return baseFont.isEmbedded();
	}

	public FontWrapper getSourceFont() {
		return sourceFont;
	}
	
	@Override
	public HashMap<Character, LayoutFont> getFallbackFonts(){
		return eudcFonts;
	}

	@Override
	public boolean canDisplay(char ch){
		return baseFont.canDisplay(ch);
	}
	
	/**
	 * For each character the base font cannot display and that is double-byte, asks the renderer
	 * for an "EUDC" font of the same style and size. The font is stored only if it is a ScaledFont
	 * that can display the character. Null text does nothing, and getFallbackFonts stays null
	 * until a font is stored.
	 */
	public void loadEudcFonts(ReportRenderer rendererInfo, String text) throws ReportException {
		if (text == null) {
			return;
		}

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!canDisplay(c)) {
				if (FontUtil.isDoubleByteChar(c)) {
					if (BaseUtils.isDebug()) {
						BaseUtils.debug("Embedded font " + this.getName() + " can not display char U+"
								+ Integer.toHexString(c));
						BaseUtils.debug("Since this character lays in user defined interval"
								+ ", embedded EUDC font will be searched for...");
					}
					// The font is requested again for every such character.
					LayoutFont f = rendererInfo.getFont("EUDC", this.getStyle(), this.getSize(), "");
					if (f instanceof ScaledFont) {
						if (f.canDisplay(c)) {
							if (BaseUtils.isDebug()) {
								BaseUtils.debug("Embedded EUDC font has been found.");
							}
							if (eudcFonts == null) {
								eudcFonts = new HashMap<Character, LayoutFont>();
							}
							eudcFonts.put(c, f);
						} else {
							if (BaseUtils.isDebug()) {
								BaseUtils.debug("Embedded EUDC font can not display this character");
							}
						}
					}
					if (BaseUtils.isDebug()) {
						BaseUtils.debug("Embedded EUDC font has not been found.");
					}
				}
			}
		}
	}

}
