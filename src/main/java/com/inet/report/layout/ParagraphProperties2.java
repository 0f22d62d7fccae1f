package com.inet.report.layout;

/**
 * This class holds the common properties for a table cell or a paragraph.
 *
 */
public final class ParagraphProperties2
{

    /**
     * The left indent of the paragraph items.
     */
    int leftIndent;

    /**
     * The right indent of the paragraph items.
     */
    int rightIndent;

    /**
     * The default font name for the paragraph.
     */
    String fontName;

    /**
     * The default line spacing of the paragraph.
     */
    int lineSpacing = 240;

    /**
     * The border at top of the first line
     */
    ElementContainer borderTop;

    /**
     * The border at the bottom of the last line
     */
    ElementContainer borderBottom;

    /**
     * true if the paragraph has to put on a new line or page if not enough room.
     */
    boolean keepTogether = false;

    /**
     * The anchor name. Can be null.
     */
    String anchorName;

    /**
     * The first tabulator distance from the left.
     */
    int tabStop;

}
