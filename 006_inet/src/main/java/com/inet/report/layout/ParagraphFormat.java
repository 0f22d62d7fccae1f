package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ParagraphPropertiesHelper;

import java.io.Serializable;

/**
 * Specifies paragraph wrapping and move options<p>
 * These values are pre-computed and immutable. This class is serializable.<p>
 * This class supports serialization (see {@link Serializable}).<p>
 */
public class ParagraphFormat implements Serializable {

    private final int firstLineIndent;

    private final int leftIndent;

    private final int rightIndent;

    private final int lineSpacingAbsolute;

    /**
     * Stays separate from the absolute value so the factor can be applied to each font size.
     */
    private final double lineSpacingRelative;

    /**
     * Create a PargraphFormat instance on base of the given {@code properties}
     * 
     * @param properties the properties
     * @return the paragraph format object
     */
    public static ParagraphFormat create( ParagraphProperties properties ) {
        // All values are read once here, so later changes to the properties have no effect on this
        // format.
        int firstAbs = ParagraphPropertiesHelper.getFirstLineIndent( properties );
        int leftAbs = ParagraphPropertiesHelper.getLeftIndent( properties );
        int rightAbs = ParagraphPropertiesHelper.getRightIndent( properties );
        int lineSpacingPrecalc = ParagraphPropertiesHelper.getLineSpacingAbsolute( properties );
        double lineSpacingRel = ParagraphPropertiesHelper.getLineSpacingRelative( properties );
        return new ParagraphFormat( firstAbs, leftAbs, rightAbs, lineSpacingPrecalc, lineSpacingRel );
    }

    /**
     * Constructor
     */
    protected ParagraphFormat( int firstLineIndent, int leftIndent, int rightIndent, int lineSpacingPrecalc, double lineSpacingRel ) {
        this.firstLineIndent = firstLineIndent;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.lineSpacingAbsolute = lineSpacingPrecalc;
        this.lineSpacingRelative = lineSpacingRel;
    }

    /**
     * For the first line of a paragraph, the amount to be indented from the
     * remaining lines
     * 
     * @return the first line indent
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * the amount by which the left side of the paragraph is moved to the right
     * of the left edge of the print area
     * 
     * @return the left indent
     */
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * the amount by which the right side of the paragraph is moved to the left
     * of the right edge of the print area
     * 
     * @return the right indent
     */
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * the spacing between two lines of the same paragraph
     * 
     * @return the pre-calculated line spacing
     */
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    /**
     * the spacing between two lines of the same paragraph. As relative value
     * this must be multiplied by the font size
     * 
     * @return the relative line spacing
     */
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }
}
