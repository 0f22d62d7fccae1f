package com.inet.report.layout;

import com.inet.report.BaseUtils;

import java.awt.Font;

/**
 * A FontDescriptor contains the primary parameters to identify a text font.
 * It is used to access font metrics and to identify the a text chunk's font.
 *
 * It is required that two FontDescriptor instances describing the same font
 * have the same hash code (the hash code returned by hashCode()).
 */
public abstract class FontDescriptor {
	private final int size;
	private final String family;
	private final int style;
	private final int hash;

    FontDescriptor(final String family, int style, final int size) {
        this.size = size;
        this.family = family;
        // Only the bold and italic bits are kept. Equality and the hash both use the masked style,
        // so they stay consistent.
        this.style = style & (Font.BOLD | Font.ITALIC);
        // All inputs are final, so the hash is computed once. family must be non-null, because
        // computeHash calls its hashCode.
        hash = computeHash(this.family, this.style, this.size);
    }
    
    static boolean isRtlChar(char ch) {
        return (ch >= '\u0590' && ch < '\u0E80')
                || (ch >= '\u202A' && ch < '\u202f');
    }

	/**
	 * The first right-to-left character hands the whole text to measureComplex. Negative widths
	 * mean the symbol was not found; they are logged and skipped.
	 */
	public int measureText(String text) {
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
				BaseUtils.warning("symbol not found c=" + (int) c);
			}
		}
		return w;

	}
	public abstract int measureComplex(String text);

	public abstract int charWidth(char c);
	
	public abstract int getAscent();
	
	public abstract int getDescent();
	
	public abstract int getLeading();

    /**
     * Returns the family of this font.
     *
     * @return the name of this font's family
     */
	public final String getFamily() {
		return family;
	}

	/**
	 * Get the size of the font in twips (1/20 Point).
	 * @return size of the font, in twips (1/20 Point)
	 */
    public final int getSize() {
        return size;
    }

    /**
     * Get the size in point (pt)
     *
     * @return the point size
     */
    public final int getPointSize() {
        // Fractions are dropped, so a size of 250 gives 12.
        return (int)Math.floor(size / 20.0);
    }

    /**
     * Get the style which currently is a mix of bold and italic.
     *
     * @return the style
     * @see Font#PLAIN
     * @see Font#BOLD
     * @see Font#ITALIC
     */
    public final int getStyle() {
        return style;
    }

    /**
     * Determines whether this font has the same properties as the descriptor
     * values passed to this method.
     *
     * @param family
     *            the family
     * @param style
     *            the style
     * @param size
     *            the size
     * @return true in case all parameters match.
     */
	public final boolean matches(String family, int style, int size) {
		// Compares against the masked stored style, so a style argument with other bits set never
		// matches.
		return (this.size == size) && (this.style == style) && this.family.equals(family);
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof FontDescriptor) {
			FontDescriptor e = (FontDescriptor) o;
			// The concrete subclass and the cached value are ignored, so different font kinds with
			// equal family, style and size are equal.
			return (e.size == size) && (e.style == style) && e.family.equals(family);
		}
		return false;
	}

	/**
	 * Return the hash value for the given font parameters.
	 * <p>
	 * 
	 * @see #hashCode()
	 *
	 * @param family the family
	 * @param style the style
	 * @param size the size
	 * @return common hash for the parameters
	 */
	public static final int computeHash(final String family, int style, int size) {
		return size ^ style ^ family.hashCode();
	}

	/**
	 *  Calculates the hash code for this <code>FontDescriptor</code>
	 *  from its family, point size, and style.
	 *
	 * @return the hash code for this <code>FontDescriptor</code>
	 */
	public final int hashCode() {
		return hash;
	}
	
	/**
	 * Create a new Java Font based on the parameters of this font descriptor.
	 *
	 * @return the new Java font with family, style and size of this font
	 */
	Font createFont() {
		// The point size is truncated, so a size of 250 creates a 12-point font.
		return new Font(family, style, size / 20);
	}

    /**
     * Sets a cached value of this font. TrueTypeFont adds this percentage
     * of its ascent plus descent to its leading.
     *
     * @param value the new cached value
     * @see TrueTypeFont#getLeading()
     */
	public final void setCachedValue(int value) {
		cachedValue = value;
	}

    /**
     * Returns the cached value.
     *
     * @return the current cached value
     */
	public final int getCachedValue() {
		return cachedValue;
	}

	/**
	 * The default 0 adds no extra leading in TrueTypeFont.
	 */
	private int cachedValue;
}
