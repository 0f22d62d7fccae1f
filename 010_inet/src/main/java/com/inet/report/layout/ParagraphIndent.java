package com.inet.report.layout;

import com.inet.report.ParagraphIndents;
import com.inet.report.ParagraphProperties;

/**
 * An object to describe the line indent for text.
 */
public class ParagraphIndent
{
    private final int firstLineIndent;

    private final int leftIndent;

    private final int rightIndent;

    /**
     * The absolute and relative spacing are kept side by side; this class does not decide which
     * one wins.
     */
    private final int lineSpacingAbsolute;

    private final double lineSpacingRelative;

    /**
     * Create a new instance with the specified parameters
     * 
     * @param firstLineIndent first Line indent
     * @param leftIndent the left Indent
     * @param rightIndent the right Indent
     * @param lineSpacingAbsolute absolute line spacing
     * @param lineSpacingRelative relative line spacing
     */
    protected ParagraphIndent( int firstLineIndent, int leftIndent, int rightIndent, int lineSpacingAbsolute,
            double lineSpacingRelative )
    {
        this.firstLineIndent = firstLineIndent;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    /**
     * Create an indent
     *
     * @param pprops the paragraph properties to read the values from
     * @return the indents
     */
    public static ParagraphIndent create( ParagraphProperties pprops )
    {
        int firstLineIndent = ParagraphIndents.getFirstLineIndent( pprops );
        int leftIndent = ParagraphIndents.getLeftIndent( pprops );
        int rightIndent = ParagraphIndents.getRightIndent( pprops );
        int lineSpacingAbsolute = ParagraphIndents.getLineSpacingAbsolute( pprops );
        double lineSpacingRelative = ParagraphIndents.getLineSpacingRelative( pprops );
        // Every value is read once here, and the object cannot be changed afterwards, so later
        // changes to the properties do not reach it.
        return new ParagraphIndent( firstLineIndent, leftIndent, rightIndent, lineSpacingAbsolute, lineSpacingRelative );
    }

    /**
     * get the first line indent
     *
     * @return the first line indent
     */
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    /**
     * get the left indent
     *
     * @return the left indent
     */
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /**
     * get the right indent
     *
     * @return the right indent
     */
    public int getRightIndent()
    {
        return rightIndent;
    }

    /**
     * get the absolute line spacing
     *
     * @return the line spacing
     */
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }

    /**
     * get the relative line spacing
     *
     * @return the line spacing
     */
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }

}
