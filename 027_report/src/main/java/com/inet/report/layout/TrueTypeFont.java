package com.inet.report.layout;

import com.inet.report.pool.FontInstance;

/**
 * 
 * @see FontDescriptor
 * @see com.inet.report.pool.FontInstance
 */
public final class TrueTypeFont extends FontDescriptor {

	private final FontInstance font;
	private final int ascent, descent, leading;
	
	/**
	 * Create a new TrueTypeFont for the given font instance, family and size.
	 * 
	 */
	public TrueTypeFont (FontInstance ttfont, String family, int size) {
		super(family, ttfont.getFlags(), size);
		this.font = ttfont;
		// scale metrics according to font size
		ascent = (ttfont.getAscent()*size + 500)/1000;
		// The source descent is negated so that a descent reported as negative is stored as a
		// positive distance.
		descent = (-ttfont.getDescent()*size+500)/1000;
		leading = (ttfont.getMaxWidth()*size+500)/1000;
	}

	public final int charWidth(char c) {
	    return (font.getCharIndex(c) * getSize() + 500) / 1000;
	}

	/**
	 * Returns the font's ascent, the distance from the font's baseline
	 * to the top of most alphanumeric characters. This value is a
	 * positive <code>int</code> value in twips (1/20 Point), thus it uses the same scale as the
	 * sizes passed to the constructor.
	 * @return ascent of the font , in twips (1/20 Point)
	 */
	public final int getAscent() {
	    return ascent;
	}
	
	/**
	 * Returns the font's descent, the distance from the font's baseline to
	 * the bottom of the font. This value is a positive <code>int</code> value in twips (1/20 Point), thus it uses the same scale as the
	 * sizes passed to the constructor.
	 * @return descent of the font, in twips (1/20 Point)
	 */
	public final int getDescent() {
	    return descent;
	}
	
	/**
	 * A non-zero cached value adds that percentage of ascent plus descent. For example, leading
	 * 40, ascent 200, descent 50 and value 20 give 40 + 250 * 20 / 100 = 90.
	 */
	public final int getLeading() {
        int cachedValue = getCachedValue();
        if (cachedValue != 0) {
            return leading + ((ascent + descent)*cachedValue)/(100);
        }
        
	    return leading;
	}
	
	/**
	 * Measure width of the given text, which contains RTL chars.
	 * @param text the text to measure
	 * @return always 0
	 */
	public final int measureComplex(String text) {
	    return 0;
	}
}
