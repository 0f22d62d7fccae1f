/*
 * A font with an empty name and a style and size of zero, which reports zero for every character
 * width and vertical metric, so text measured with it takes up no space.
 */
package com.inet.report.layout;

import com.inet.font.layout.LayoutFont;

public class NullFont extends LayoutFont {

    public NullFont() {
        super("", 0, 0);
    }

    @Override
    public int charWidth( char c ) {
        return 0;
    }

    @Override
    public int getAscent() {
        return 0;
    }

    @Override
    public int getDescent() {
        return 0;
    }

    @Override
    public int getLeading() {
        return 0;
    }

    @Override
    public int complexStringWidth( String str ) {
        return 0;
    }

}
