package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ParagraphPropertiesUtils;

/**
 * This class determines the format of a paragraph. It is assigned to every
 * Line to be used by the linebreaker and the renderer classes.
 *
 */
public class ParagraphFormat
{
    /**
     * All fields are final, so a ParagraphFormat never changes after construction and can be
     * shared between lines.
     */
    private final int firstLineIndent;

    private final int leftIndent;

    private final int rightIndent;

    private final int lineSpacingAbsolute;

    private final double lineSpacingRelative;

    /**
     * Constructor
     *
     * @param indentFirst indentFirst
     * @param indentLeft indentLeft
     * @param indentRight indentRight
     * @param lineSpacingAbsolute lineSpacingAbsolute
     * @param lineSpacingRelative lineSpacingRelative
     */
    protected ParagraphFormat(int indentFirst, int indentLeft, int indentRight, int lineSpacingAbsolute,
            double lineSpacingRelative)
    {
        // Values are stored as given, with no range check.
        this.firstLineIndent = indentFirst;
        this.leftIndent = indentLeft;
        this.rightIndent = indentRight;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    /**
     * Creates a ParagraphFormat instance initialized based on the given
     * ParagraphFormat.
     *
     * @param paragraphProps Paragraph to copy the settings from
     * @return the new Paragraphformat
     */
    public static ParagraphFormat fromProperties(ParagraphProperties paragraphProps)
    {
        // Each setting is read through ParagraphPropertiesUtils. The result holds a snapshot of
        // primitive values, so later changes to paragraphProps are not reflected.
        int indentFirst = ParagraphPropertiesUtils.getFirstLineIndent(paragraphProps);
        int indentLeft = ParagraphPropertiesUtils.getLeftIndent(paragraphProps);
        int indentRight = ParagraphPropertiesUtils.getRightIndent(paragraphProps);
        // Both absolute and relative line spacing are kept; this class does not decide which one
        // applies.
        int lineSpacingAbsolute = ParagraphPropertiesUtils.getLineSpacingAbsolute(paragraphProps);
        double lineSpacingRelative = ParagraphPropertiesUtils.getLineSpacingRelative(paragraphProps);

        ParagraphFormat paragraphFormat = new ParagraphFormat(
                indentFirst, indentLeft, indentRight,
                lineSpacingAbsolute, lineSpacingRelative);
        return paragraphFormat;
    }

    /**
     * @return the firstLineIndent
     */
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    /**
     * @return the leftIndent
     */
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /**
     * @return rightIndent
     */
    public int getRightIndent()
    {
        return rightIndent;
    }

    /**
     * @return lineSpacingAbsolute
     */
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }

    /**
     * @return lineSpacingRelative
     */
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }
}
