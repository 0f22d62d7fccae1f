package com.inet.report.layout;

import com.inet.report.ReportViewerSupport;
import com.inet.report.pool.ToUnicodeCMapWriter;

/**
 * 
 * @see FontDescriptor
 */
public final class PooledFont extends FontDescriptor {

    private Object userData;
    
    private ToUnicodeCMapWriter source;
	int ascent, descent, leading;
	
	/**
	 * Metrics are scaled once, here, for this size, so the ascent, descent and leading fields keep
	 * those values for the life of the instance.
	 */
	public PooledFont (ToUnicodeCMapWriter entry, int size) {
		super(entry.getFontName(), entry.getFontFlags(), size);
		this.source = entry;
		scaleMetrics();
	}
	
	public final int getRawAscent() {
	    return source.getMetrics().getRawAscent();
	}

	public final int getRawLeading() {
		return source.getMetrics().getRawLeading();
	}

	public final int getRawDescent() {
		return source.getMetrics().getRawDescent();
	}
	
	public final int getRawWidth() {
		return source.getMetrics().getRawWidth();
	}

	public final int getRawCapHeight() {
		return source.getMetrics().getRawCapHeight();
	}

	public final int getRawXHeight() {
		return source.getMetrics().getRawXHeight();
	}

	public final int getRawUnderlinePosition() {
		return source.getMetrics().getRawUnderlinePosition();
	}

	public final int getRawStrikePosition() {
		return source.getMetrics().getRawStrikePosition();
	}

	/**
	 * The first right-to-left character hands the whole text to measureComplex, and the width
	 * summed so far is dropped. Negative widths are logged and count as zero.
	 */
	public final int measureText(String text) {
	    int w = 0, len = text.length();
	    for (int i = 0; i < len; i++) {
	        char c = text.charAt(i);
	        if (isRtlChar( c ) ) {
	            return measureComplex( text ); 
	        }
	        int cw = charWidth(c);
	        if (cw >= 0) {
	            w += cw;
	        } else {
	            ReportViewerSupport.logError("symbol not found c=" + (int)c);
	        }
	    }
	    return w;
    }

	public final int charWidth(char c) {
	    // Scales a per-1000 value to this size, rounding half up. For example, 600 at size 240
	    // gives (144000 + 500) / 1000 = 144.
	    return (source.getGlyphIndex(c) * getSize() + 500) / 1000;
	}

	public final int measureComplex(String text) {
	    return 0; 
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
	 * Returns the font's leading, the distance from the bottom of
	 * most alphanumeric characters to the top of
	 * the next line of text. This value is a positive <code>int</code> value in twips (1/20 Point), thus it uses the same
	 * scale as the sizes passed to the constructor.
	 * @return leading of the font, in twips (1/20 Point)
	 */
	public final int getLeading() {
	    return leading;
	}
	
	private void scaleMetrics() {
		// Unlike charWidth these values are truncated, not rounded. For example, 718 * 240 / 1000
		// = 172.32 becomes 172.
		ascent = source.getMetrics().getAscent() * getSize()/1000;
		descent = source.getMetrics().getDescent() * getSize()/1000;
		leading = source.getMetrics().getLeading() * getSize()/1000;
	}

	/**
	 * The data is opaque to this class and is stored and returned unchanged.
	 */
	public final void setUserData(Object data) {
	    this.userData = data;
	}

	public final Object getUserData() {
	    return userData;
	}
}
