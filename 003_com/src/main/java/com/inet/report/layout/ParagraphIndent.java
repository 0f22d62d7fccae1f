package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ParagraphAttributes;

/**
 * 
 * This class collects the paragraph properties, which is in relation to the indent.
 * The advantage of this class is its immutable state without setter methods.
 * 
 * 
 */
public class ParagraphIndent {

    private final int firstLineIndent;

    private final int leftIndent;

    private final int rightIndent;

    /**
     * The absolute and relative line spacing are kept side by side; which of the two wins is
     * decided by whoever reads them.
     */
    private final int lineSpacingAbsolute;

    private final double lineSpacingRelative;

    /**
     * @param firstLineIndentParam first line indent
     * @param leftIndentParam left indent
     * @param rightIndentParam right indent
     * @param lineSpacingAbsolute absolute line spacing
     * @param lineSpacingRelative relative line spacing
     */
    protected ParagraphIndent( int firstLineIndentParam, int leftIndentParam, int rightIndentParam,
            int lineSpacingAbsolute, double lineSpacingRelative ) {
        this.firstLineIndent = firstLineIndentParam;
        this.leftIndent = leftIndentParam;
        this.rightIndent = rightIndentParam;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    /**
     * @param instance instance of ParagraphProperties
     * @return new instance of ParagraphIndent
     */
    public static ParagraphIndent fromParagraphProperties( ParagraphProperties instance ) {
        int firstLineIndentParam = ParagraphAttributes.resolveFirstLineIndent( instance );
        int leftIndentParam = ParagraphAttributes.resolveLeftIndent( instance );
        int rightIndentParam = ParagraphAttributes.resolveRightIndent( instance );
        int lineSpacingAbsolute = ParagraphAttributes.resolveLineSpacingAbsolute( instance );
        double lineSpacingRelative = ParagraphAttributes.resolveLineSpacingRelative( instance );
        return new ParagraphIndent( firstLineIndentParam, leftIndentParam, rightIndentParam, lineSpacingAbsolute,
                lineSpacingRelative );
    }

    /**
     * @return the first line indent
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * @return the left indent
     */
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * @return the right indent
     */
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * @return the absolute line spacing
     */
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    /**
     * @return the relative spacing
     */
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }
}
