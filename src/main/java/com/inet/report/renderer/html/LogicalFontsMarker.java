package com.inet.report.renderer.html;

/**
 * This class holds the information which logical font should be used
 * for a given substring within a TextElement.
 *  The logical font index is used for "symbol" fonts like Wingdings.
 */
public class LogicalFontsMarker {

    private int offset;
    private int logFontIndex;

    /**
     * Package-private, so markers are only created inside the HTML renderer; both values are
     * stored as given without range checks.
     */
    LogicalFontsMarker( int offset, int logFontIndex ) {
        this.offset = offset;
        this.logFontIndex = logFontIndex;
    }

    /**
     * This is the index of the first character where the font type differs.
     * @return the index
     */
    int getOffset() {
        return offset;
    }

    /**
     * This is the index of the logical font.
     * @return the index of the logical font
     */
    int getLogFontIndex() {
        return logFontIndex;
    }
}
