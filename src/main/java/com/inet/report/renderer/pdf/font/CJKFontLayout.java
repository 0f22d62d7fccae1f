/*
 * Font layout that takes CJKFontInfo metrics given per 1000 units and scales them to the font
 * size, rounding to nearest; ascent, descent and leading are fixed in the constructor, while char
 * widths are scaled on each call.
 */
package com.inet.report.renderer.pdf.font;

import com.inet.report.layout.FontLayout;

public class CJKFontLayout extends FontLayout {
    private CJKFontInfo fontInfo;

    private final int ascent, descent, leading;

    public CJKFontLayout( CJKFontInfo fontInfo, String name, int style, int size ) {
        super( name, style, size );
        this.fontInfo = fontInfo;

        // Example: ascent 880 at size 200 gives (176000 + 500) / 1000 = 176. Leading is taken from
        // the cap height.
        ascent = (fontInfo.getAscent() * size + 500) / 1000;
        leading = (fontInfo.getCapHeight() * size + 500) / 1000;
        descent = (fontInfo.getDescent() * size + 500) / 1000;
    }

    @Override
    public final int charWidth( char chr ) {
        return ((fontInfo.charWidth( chr ) * getSizeTwips()) + 500) / 1000;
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
    public int stringWidthSpecial( String str ) {
        return 0;
    }
}
