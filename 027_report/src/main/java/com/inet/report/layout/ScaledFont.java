/*
 * Supplies font metrics for layout by scaling the per-thousand values of a TrueTypeSubsetWriter to
 * the size passed in, rounding each result to the nearest integer. Ascent, descent and leading are
 * computed once in the constructor, while character widths are scaled on each call. measureComplex
 * measures through a java.awt Font instead. That font is built lazily by createFont and cached in
 * the font field; createFont tries FontMetricsPool first, then the subfont's font file, then the
 * superclass.
 */
package com.inet.report.layout;

import com.inet.report.ReportViewerSupport;
import com.inet.report.pool.FontMetricsPool;
import com.inet.report.pool.TrueTypeSubsetWriter;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.FileInputStream;

/**
 * A font whose metrics are taken from a subfont and scaled to the font size.
 */
public final class ScaledFont extends FontDescriptor {
	
	private final TrueTypeSubsetWriter subFont;

	private final int ascent;

	private final int descent;

	private final int leading;
	
    /**
     * Cached result of createFont; null until the first call, after which every call returns this
     * instance.
     */
    Font font = null;

	public ScaledFont(TrueTypeSubsetWriter subFont, String family, int faceAndSize) {
		super(family, subFont.getFontIndex(), faceAndSize);
		if (subFont == null) {
			throw new RuntimeException("SubFont not defined");
		}
		this.subFont = subFont;
		// Subfont values are per 1000 units of size, and adding 500 before dividing rounds to
		// nearest, e.g. ascent 905 at 12 gives (10860 + 500) / 1000 = 11.
		ascent = (subFont.getAscent() * faceAndSize + 500) / 1000;
		int capH = subFont.getCapHeight();
		// The cap height may come as a negative number, so only its magnitude feeds the descent.
		if (capH < 0) {
			capH = -capH;
		}
		descent = (capH * faceAndSize + 500) / 1000;
		leading = (subFont.getStemV() * faceAndSize + 500) / 1000;
	}

	public TrueTypeSubsetWriter getSubFont() {
		return subFont;
	}

	public int charWidth(char ch) {
		// Same per-1000 scaling and rounding as the constructor, using the size kept by the
		// superclass.
		return (subFont.getCharWidth(ch) * getSize() + 500) / 1000;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getLeading() {
		return leading;
	}

	public int getBaseSize() {
		return subFont.getFontHeight();
	}

	public int measureComplex(String text) {
	    // The returned width is discarded; the call still runs charWidth on every character,
	    // including any right-to-left text.
	    measureWidth(text, true);
		Font font = createFont();
		// Identity transform, no antialiasing and fractional metrics on, so the advance is not
		// snapped to whole pixels.
		FontRenderContext fontRenderContext = new FontRenderContext(null, false, true);
		TextLayout textLayout = new TextLayout(text, font, fontRenderContext);
		// The advance is multiplied by 20 and rounded, e.g. 10.03 becomes 201.
		return (int) (textLayout.getAdvance() * 20 + 0.5f);
	}
	
    final Font createFont() {
        if (font != null) {
            return font;
        }
        String family = getFamily();
        int faceAndSize = getStyle();
        // The key is family plus style. On a miss the style is compared with the subfont's font
        // height: if they differ and the subfont is bold or italic, the lookup is retried with
        // that height, and the other mismatches throw.
        Font font = FontMetricsPool.getNamedFont(family, faceAndSize);
        if (font == null) {
            int fontFace = subFont.getFontHeight();
            if (faceAndSize != fontFace) {
                if (subFont.isBold() || subFont.isItalic()) {
                    faceAndSize = fontFace;
                    font = FontMetricsPool.getNamedFont(family, faceAndSize);
                } else {
                    throw new RuntimeException("incorrect font mapping 1");
                }
            } else if (subFont.isBold() || subFont.isItalic()) {
                throw new RuntimeException("incorrect font mapping 2");
            }
        }
        String filename;
        // Reached only with no pooled font; a font loaded from the file is stored in the pool
        // under the key last tried, and any loading error is logged so the superclass font is used
        // instead.
        if (font == null && (filename = subFont.getFontFileName()) != null) {
            try {
                FileInputStream fis = new FileInputStream(filename);
                font = Font.createFont(Font.TRUETYPE_FONT, fis);
                fis.close();
                FontMetricsPool.putNamedFont(font, family, faceAndSize);
            } catch (Throwable t) {
                ReportViewerSupport.logWarning("can't create font: " + t.getMessage());
            }
        }
        if (font != null) {
            // The found or loaded font is resized to this descriptor's style and point size, so
            // one pool entry can serve several sizes.
            this.font = font.deriveFont(getStyle(), getPointSize());
        } else {
            this.font = super.createFont();
        }
        return this.font;
    }


    final int measureWidth(String text, boolean useBidiMirroring) {
        StringBuffer rtlText = null;
        // reorderBidi returns the text to measure and fills rtlText; only the returned text counts
        // toward the width, and the second loop measures rtlText without adding to the sum.
        if (BidiUtil.containsRtl(text)) {
            rtlText = new StringBuffer();
            text = BidiUtil.reorderBidi(text, rtlText, useBidiMirroring);
        }
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		if (rtlText != null) { // call charWidth for rtl text
		    for (int i = 0; i < rtlText.length(); i++) {
		        charWidth(rtlText.charAt(i));
		    }
		}
		return width;
	}

	public boolean isEmulated() {
		return subFont.isSubset();
	}

	public boolean isPlatformFont() {
		return subFont.isBold();
	}

}
