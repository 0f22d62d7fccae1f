/*
 * Immutable, serializable value holder for a paragraph's first-line, left and right indents and
 * its absolute and relative line spacing. Instances come from fromProperties, which reads each
 * value once through ParagraphPropertiesUtils, so later changes to the source properties do not
 * reach an existing instance.
 */
package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ParagraphPropertiesUtils;

import java.io.Serializable;

/**
 * Specifies the indent of a paragraph
 */
public class ParagraphIndents implements Serializable {

    private final int firstLineIndent;
    private final int leftIndent;
    private final int rightIndent;
    private final int lineSpacingAbsolute;
    private final double lineSpacingRelative;

    /**
     * Protected, so outside this package and its subclasses instances are made only through
     * fromProperties; values are stored as given, without range checks.
     */
    protected ParagraphIndents( int firstLineIndent, int leftIndent, int rightIndent, int lineSpacingAbsolute, double lineSpacingRelative ) {
        this.firstLineIndent = firstLineIndent;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    /**
     * Copies all five values from props at call time; both spacing forms are kept, and neither is
     * chosen over the other here.
     */
    public static ParagraphIndents fromProperties( ParagraphProperties props ) {
        int firstLineIndent = ParagraphPropertiesUtils.getFirstLineIndent(props);
        int leftIndent = ParagraphPropertiesUtils.getLeftIndent(props);
        int rightIndent = ParagraphPropertiesUtils.getRightIndent(props);
        int lineSpacingAbsolute = ParagraphPropertiesUtils.getLineSpacingAbsolute(props);
        double lineSpacingRelative = ParagraphPropertiesUtils.getLineSpacingRelative(props);
        return new ParagraphIndents( firstLineIndent, leftIndent, rightIndent, lineSpacingAbsolute, lineSpacingRelative );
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
