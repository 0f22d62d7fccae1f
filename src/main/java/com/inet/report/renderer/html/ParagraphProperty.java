package com.inet.report.renderer.html;

/**
 * This class is used to store key attributes for a TextDocument paragraph.
 */
public class ParagraphProperty {

    public final static int LINE_SPACING_DEFAULT_TYPE = 0;
    public final static int LINE_SPACING_RELATIVE_TYPE = 1;
    public final static int LINE_SPACING_ABSOLUTE_TYPE = 2;

    public final static double DEFAULT_RELATIVE_LINE_SPACING = 1.0d;
    public final static double MIN_RELATIVE_SPACING = 0.05d;
    /**
     * Marks a line spacing type that getLineSpacingType works out lazily from the spacing values.
     */
    private static final int NOT_DEFINED = -1;

    private String classId;
    private final int leftIndent;
    private final int rightIndent;
    private final int firstLineIndent;
    private final int lineSpacingAbsolute;
    private final double lineSpacingRelative;
    private final int alignment;
    private int lineSpacingType;

    public ParagraphProperty( String classId, int lineSpacingType, int leftIndent, int rightIndent, int firstLineIndent,
            int lineSpacingAbsolute, double lineSpacingRelative, int alignment ) {
        this.classId = classId;
        this.lineSpacingType = lineSpacingType;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.firstLineIndent = firstLineIndent;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
        this.alignment = alignment;
    }

    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * This function checks if two paragraphs have the same properties. This is used to determine if a new style should be created or if an existing can be used.
     * 
     * @param lineSpacingType the type of the spacing abs or relative
     * @param leftIndent left indent value
     * @param rightIndent right indent value
     * @param firstLineIndent first line indent value
     * @param lineSpacingAbsolute absolute line spacing value
     * @param lineSpacingRelative relative line spacing value
     * @param alignment The alignment ParagraphFormat.PARAGRAPH_H_ALIGN_RIGHT, ParagraphFormat.PARAGRAPH_H_ALIGN_LEFT, ParagraphFormat.PARAGRAPH_H_ALIGN_CENTER
     * @return true if the given properties match this paragraph
     */
    public boolean isEqual( int lineSpacingType, int leftIndent, int rightIndent, int firstLineIndent,
            int lineSpacingAbsolute, double lineSpacingRelative, int alignment ) {
        // Cheap integer fields are compared first; only when all match does the spacing value for
        // the given type decide.
        if( this.alignment != alignment || this.leftIndent != leftIndent || this.rightIndent != rightIndent
                || this.firstLineIndent != firstLineIndent || this.lineSpacingType != lineSpacingType ) {
            return false;
        }
        // Only the spacing value belonging to the type is compared, so with the default type
        // differing spacing values still count as equal.
        switch( lineSpacingType ) {
            case LINE_SPACING_DEFAULT_TYPE:
                break;
            case LINE_SPACING_RELATIVE_TYPE:
                // Relative spacings count as equal within MIN_RELATIVE_SPACING, e.g. 1.50 and 1.54
                // match, 1.50 and 1.56 do not.
                if( Math.abs( this.lineSpacingRelative - lineSpacingRelative ) > MIN_RELATIVE_SPACING ) {
                    return false;
                }
                break;
            case LINE_SPACING_ABSOLUTE_TYPE:
                if( this.lineSpacingAbsolute != lineSpacingAbsolute ) {
                    return false;
                }
                break;
        }
        return true;
    }

    public String getClassId() {
        return classId;
    }

    /**
     * Gets the horizontal alignment behavior of the text in this paragraph.
     * 
     * @return see the ParagraphFormat.PARAGRAPH_H_ALIGN_CENTER, ParagraphFormat.PARAGRAPH_H_ALIGN_LEFT, ParagraphFormat.PARAGRAPH_H_ALIGN_RIGHT
     */
    public int getHorAlignment() {
        return alignment;
    }

    public static int calculateLineSpacingType( int lineSpacingAbsolute, double lineSpacingRelative ) {
        int lineSpacingType = LINE_SPACING_DEFAULT_TYPE;
        // Integer.MIN_VALUE means no absolute spacing is given; any other absolute value takes
        // precedence over the relative one.
        if( lineSpacingAbsolute == Integer.MIN_VALUE ) {
            // Relative spacing within 0.05 of 1.0 is treated as default, e.g. 1.04 gives the
            // default type and 1.2 the relative type.
            if( Math.abs( lineSpacingRelative - DEFAULT_RELATIVE_LINE_SPACING ) > MIN_RELATIVE_SPACING ) {
                lineSpacingType = ParagraphProperty.LINE_SPACING_RELATIVE_TYPE;
            }
        } else {
            lineSpacingType = ParagraphProperty.LINE_SPACING_ABSOLUTE_TYPE;
        }
        return lineSpacingType;
    }

    public int getLineSpacingType() {
        // Computed on first call and cached in lineSpacingType, which is why that field is not
        // final.
        if( lineSpacingType == NOT_DEFINED ) {
            lineSpacingType = calculateLineSpacingType( lineSpacingAbsolute, lineSpacingRelative );
        }
        return lineSpacingType;
    }
}
