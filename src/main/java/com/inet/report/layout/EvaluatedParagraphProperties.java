/*
 * Captures a ParagraphProperties as plain values. createInstance evaluates the first line indent,
 * left and right indents and absolute and relative line spacing through ParagraphPropertiesUtils,
 * and passes the results to the constructor. The getters then return these fixed values without
 * consulting the source properties again.
 */
package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ParagraphPropertiesUtils;

/**
 * Contains the evaluated values of {@link ParagraphProperties}.
 */
public class EvaluatedParagraphProperties {

    /**
     * Each value is evaluated exactly once here, so later reads of the instance stay the same even
     * if the passed ParagraphProperties changes afterwards.
     */
    public static EvaluatedParagraphProperties createInstance(ParagraphProperties pp) {
        int firstLineIndent = ParagraphPropertiesUtils.evalFirstLineIndent(pp);
        int leftIndent = ParagraphPropertiesUtils.evalLeftIndent(pp);
        int rightIndent = ParagraphPropertiesUtils.evalRightIndent(pp);
        int lineSpacingAbsolute = ParagraphPropertiesUtils.evalLineSpacingAbsolute(pp);
        double lineSpacingRelative = ParagraphPropertiesUtils.evalLineSpacingRelative(pp);

        return new EvaluatedParagraphProperties(firstLineIndent, leftIndent, rightIndent, lineSpacingAbsolute,
                lineSpacingRelative);
    }

    private final int firstLineIndent;

    private final int leftIndent;

    private final int rightIndent;

    private final int lineSpacingAbsolute;

    private final double lineSpacingRelative;

    /**
     * Protected, so code outside the package that is not a subclass must use createInstance; every
     * field is final and cannot change after construction.
     */
    protected EvaluatedParagraphProperties(int firstLineIndent, int leftIndent, int rightIndent,
            int lineSpacingAbsolute, double lineSpacingRelative) {
        this.firstLineIndent = firstLineIndent;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

}
