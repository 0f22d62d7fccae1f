package com.inet.report.layout;

/**
 * A font layout in which every character is one unit wide and a line is one unit high, so that widths count
 * characters. It is used for text formats without fonts, e.g. CSV, where a line holds a number of characters.
 */
public final class OneFontLayout extends FontLayout {

    /**
     * Create the layout.
     */
    public OneFontLayout() {
        super( "OneFont", 0, 1 );
    }

    /**
     * Right to left and other special characters are one unit wide, too.
     *
     * @param text the text
     * @return the number of characters
     */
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
