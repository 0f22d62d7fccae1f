/*
 * Measures text through a resolved base font layout. Modes 1 and 2 give every character the same
 * width, equal to ascent plus descent, while other modes use the base layout's per-character
 * widths. Ascent, descent and leading always come from the base. When the base is a
 * BidiFontLayout, the base is still queried in charWidth and textWidth, but the width returned
 * does not change.
 */
package com.inet.report.layout;

import com.inet.font.layout.BidiFontLayout;
import com.inet.font.layout.FontLayout;

/**
 * A font layout wrapper that overrides the char width and string width methods; in the modes 1 and 2 every character has
 * the width ascent plus descent.
 */
public class FontMetricsWrapper extends FontLayout {

    private final FontLayout baseMetrics;
    private boolean needsStringLayout;
    private int  mode;

    /**
     * 
     * @param base the wrapped font layout
     * @param mode the measure mode
     */
    public FontMetricsWrapper( FontLayout base, int mode ) {
        super( base.getName(), base.getStyle(), base.getSize() );
        // Name, style and size are taken from the given layout, but every measurement goes through
        // its resolved form.
        baseMetrics = base.resolve();
        if( baseMetrics instanceof BidiFontLayout ) {
            needsStringLayout = true;
        }
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int ch ) {
        if( mode == 2 || mode == 1 ) {
            if( needsStringLayout ) {
                // For bidi layouts the base is still asked for the width, but that value is
                // discarded and the fixed cell width is returned.
                baseMetrics.charWidth( ch );
            }
            return baseMetrics.getAscent() + baseMetrics.getDescent();
        } else {
            return baseMetrics.charWidth( ch );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidth( String s ) {
        if( mode == 2 || mode == 1 ) {
            // Example: ascent 10 and descent 3 make "abc" 3 × 13 = 39 wide.
            return s.length() * (baseMetrics.getAscent() + baseMetrics.getDescent());
        } else {
            // Adds the base width of each char one by one instead of asking the base for the whole
            // string's width.
            int l = 0;
            for( int pos = 0; pos < s.length(); pos++ ) {
                char ch = s.charAt( pos );
                l += baseMetrics.charWidth( ch );
            }
            return l;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        return baseMetrics.getAscent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return baseMetrics.getDescent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        return baseMetrics.getLeading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int textWidth( String s ) {
        // The bidi measurement is discarded, so both branches return the same value as
        // stringWidth.
        if( needsStringLayout ) {
            ((BidiFontLayout)baseMetrics).stringWidthBidi( s, false );
            return stringWidth( s );
        } else {
            return stringWidth( s );
        }
    }

    public FontLayout getBaseMetrics() {
        return baseMetrics;
    }
}
