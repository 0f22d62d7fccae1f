/*
 * Holds a paragraph's font name, indents, line spacing and alignment, and tests whether another
 * set of these values is equal to it. The method matches compares alignment, the three indents and
 * the spacing type first, then compares only the spacing value that this type selects. A spacing
 * type of -1 given to the constructor is replaced on the first getSpacingType call by the type
 * computeSpacingType derives from the two spacing values.
 */
package com.inet.report.renderer.html;

public class ParagraphFormat
{
    
    private String fontName;
    
    private final int leftIndent;
    
    private final int rightIndent;
    
    private final int firstLineIndent;
    
    private final int lineSpacingAbsolute;
    
    private final double lineSpacingRelative;
    
    private final int alignment;
    
    /**
     * Not final because getSpacingType replaces a -1 here with the computed type.
     */
    private int spacingType;
    
    public ParagraphFormat( String fontName, int spacingType, int leftIndent, int rightIndent, int firstLine, int lineSpaceAbs, double lineSpaceRel,
                            int align )
    {
        this.fontName = fontName;
        this.spacingType = spacingType;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        firstLineIndent = firstLine;
        lineSpacingAbsolute = lineSpaceAbs;
        lineSpacingRelative = lineSpaceRel;
        alignment = align;
    }
    
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }
    
    public int getLeftIndent()
    {
        return leftIndent;
    }
    
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }
    
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }
    
    public int getRightIndent()
    {
        return rightIndent;
    }
    
    public boolean matches( int lineSpaceStyle, int leftIndentTmp, int rightIndentTmp, int firstLineTmp, int lineSpaceAbsoluteTmp,
                            double lineSpaceRelativeTmp, int alignmentTmp )
    {
        // Compares the stored field directly, not getSpacingType, so a still-uncomputed -1 equals
        // only a caller's -1.
        if( this.alignment == alignmentTmp && leftIndent == leftIndentTmp && rightIndent == rightIndentTmp
            && firstLineIndent == firstLineTmp && spacingType == lineSpaceStyle )
        {
            switch( lineSpaceStyle )
            {
                // Relative spacing matches within 0.05, e.g. 1.5 matches 1.54 but not 1.56.
                case 1:
                    if( Math.abs( lineSpacingRelative - lineSpaceRelativeTmp ) > 0.05 )
                    {
                        return false;
                    }
                    break;
                // Absolute spacing must be exactly equal.
                case 2:
                    if( lineSpacingAbsolute != lineSpaceAbsoluteTmp )
                    {
                        return false;
                    }
                    break;
            } //default needs no additional compare
            return true;
        }
        return false;
    }
    
    public String getFontName()
    {
        return fontName;
    }
    
    /**
     * Returns the alignment value.
     * 
     * @return int
     */
    public int getAlignment()
    {
        return alignment;
    }

    public static int computeSpacingType( int lineSpacingAbsolute, double lineSpacingRelative )
    {
        int docStyle = 0;
        // Integer.MIN_VALUE means no absolute spacing; then relative spacing within 0.05 of 1.0
        // stays type 0 (1.03 gives 0, 1.2 gives 1). Any other absolute value gives 2, ignoring the
        // relative value.
        if( lineSpacingAbsolute == Integer.MIN_VALUE )
        {
            //Not assigned (Integer.MIN_VALUE)
            if( Math.abs( lineSpacingRelative - 1.0 ) > 0.05 )
            {
                docStyle = 1;
            }
        }
        else
        {
            docStyle = 2;
        }
        return docStyle;
    }

    public int getSpacingType()
    {
        if( spacingType == -1 )
        {
            spacingType = computeSpacingType( lineSpacingAbsolute, lineSpacingRelative );
        }
        return spacingType;
    }
}
