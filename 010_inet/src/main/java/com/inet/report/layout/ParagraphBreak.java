package com.inet.report.layout;

import com.inet.font.layout.StyledFontKey;

/**
 * Element that represents a paragraph break
 */
public class ParagraphBreak extends LayoutElement {

    /**
     * Element type 2 marks a paragraph break; the indent getters fall back to defaults when
     * paragraphStyle is null.
     */
    private boolean firstOfSection;
    /**
     * Starts out empty, not null; applyRun replaces it with the run text.
     */
    private String text = "";
    private StyledFontKey font;
    private boolean keepTogether;
    private boolean pageBreakBefore;
    private ParagraphIndent paragraphStyle;

    /**
     * Creates a paragraph break
     * @param paragraphStyle the paragraph style, may be null
     */
    public ParagraphBreak(ParagraphIndent paragraphStyle) {
        elementType = 2;
        this.paragraphStyle = paragraphStyle;
    }

    /**
     * Get the paragraph text (UTF-16)
     * @return the text (maybe null)
     */
    public String getText() {
        return text;
    }

    /**
     * Apply a TextChunk to this element
     * @param f the TextChunk
     */
    public void applyRun(TextChunk f) {
        text = f.getText();
        font = f.getFont();
    }

    /**
     * Get the font
     * @return the font of used for this paragrpah
     */
    public StyledFontKey getFont() {
        return font;
    }

    /**
     * Get the first of section flag
     * @return the first of section flag
     */
    public boolean isFirstOfSection() {
        return firstOfSection;
    }

    /**
     * Set the first of section flag
     * @param b the flag
     */
    public void setFirstOfSection(boolean b) {
        firstOfSection = b;
    }

    private boolean singleBreak = false;

    /**
     * Set to true, if the B is break only one line and shoud have a very small line height
     * @param b flag
     */
    public void setSingleBreak(boolean b) {
        singleBreak = b;
    }

    /**
     * @return true, if the B is break only one line and shoud have a very small line height
     */
    public boolean isSingleBreak() {
        return singleBreak;
    }

    private boolean hidden = false;

    @Override
    public String toString() {
        // Prints escaped newlines so debug output stays on one line; two of them mark a full
        // paragraph break.
        return (singleBreak ? "\\n" : "\\n\\n");
    }

    /**
     * Set the hidden flag.
     * @param b true, if the paragraph break should be hidden
     */
    public void setHidden(boolean b) {
        hidden = b;
    }

    /**
     * Get the keep together flag of this paragraph
     * @return keep together flag of this paragraph
     * @see #setKeepTogether(boolean)
     */
    public boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Get the pageBreakBefore flag of this paragraph
     * @return the pageBreakBefore flag of this paragraph
     * @see #setPageBreakBefore(boolean)
     */
    public boolean isPageBreakBefore() {
        return pageBreakBefore;
    }

    /**
     * Set to true, if the paragraph should kept together.
     * @param b keep together flag of this paragraph
     */
    public void setKeepTogether(boolean b) {
        keepTogether = b;
    }

    /**
     * Set to true, if the paragraph should start on a new page.
     * @param b pageBreakBefore flag of this paragraph
     */
    public void setPageBreakBefore(boolean b) {
        pageBreakBefore = b;
    }

    /**
     * Get the first line indent
     * @return the first line indent for this paragraph
     * @see ParagraphIndent#getFirstLineIndent()
     */
    public int getFirstLineIndent() {
        if (paragraphStyle==null) {
            return 0;
        }
        return paragraphStyle.getFirstLineIndent();
    }

    /**
     * Get the absolute left indent
     * @return the absolute left indent for this paragraph
     * @see ParagraphIndent#getLeftIndent()
     */
    public int getLeftIndent() {
        if (paragraphStyle==null) {
            return 0;
        }
        return paragraphStyle.getLeftIndent();
    }

    /**
     * Get the absolute line spacing. If this value is Integer.MIN_VALUE,
     * then it is not defined and then getLineSpacingRelative should be used.
     * @return the absolute line spacing
     * @see ParagraphIndent#getLineSpacingAbsolute()
     */
    public int getLineSpacingAbsolute() {
        if (paragraphStyle==null) {
            return Integer.MIN_VALUE;
        }
        return paragraphStyle.getLineSpacingAbsolute();
    }

    /**
     * Get the relative line spacing (only used, if getLineSpacingAbsolute returns Integer.MIN_VALUE)
     * @return the relative line spacing
     * @see ParagraphIndent#getLineSpacingRelative()
     */
    public double getLineSpacingRelative() {
        if (paragraphStyle==null) {
            return 1.0;
        }
        return paragraphStyle.getLineSpacingRelative();
    }

    /**
     * Get the right indent
     * @return the right indent for this paragraph
     * @see ParagraphIndent#getRightIndent()
     */
    public int getRightIndent() {
        if (paragraphStyle==null) {
            return 0;
        }
        return paragraphStyle.getRightIndent();
    }
}
