package com.inet.report.layout;

import java.awt.Font;

/**
 * Font layout for plain text exports whose output has no font metrics, e.g. CSV: every character is
 * one unit wide and a line is one unit high, so the line layout only splits at line breaks.
 */
public class OneFontLayout extends FontLayout {

    /**
     * Creates the layout with a plain font of 1 twip.
     */
    public OneFontLayout() {
        super( "OneFont", Font.PLAIN, 1 );
    }

    @Override
    public int stringWidthSpecial( String text ) {
        return text.length();
    }

    @Override
    public int charWidth( char c ) {
        return 1;
    }

    @Override
    public int getAscent() {
        return 1;
    }

    @Override
    public int getDescent() {
        return 0;
    }

    @Override
    public int getLeading() {
        return 0;
    }
}
