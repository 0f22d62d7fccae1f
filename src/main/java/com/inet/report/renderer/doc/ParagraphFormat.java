package com.inet.report.renderer.doc;

/**
 * This class represents a paragraph format. Various paragraph elements of a
 * document may reference the same paragraph format.
 */
public class ParagraphFormat
{
    /** No line spacing selected. */
    public static final int LINE_SPACING_DEFAULT_TYPE = 0;

    /** Paragraph line-spacing is relative to the font size of the paragraph. */
    public static final int LINE_SPACING_RELATIVE_TYPE = 1;

    /** The paragraph line-spacing is absolute. */
    public static final int LINE_SPACING_ABSOLUTE_TYPE = 2;

    /** The default relative line spacing. */
    public static final double DEFAULT_RELATIVE_LINE_SPACING = 1.0;

    /** Relative line spacings that differ by no more than this value are treated as equal. */
    public static final double MIN_RELATIVE_SPACING = 0.05;
    
    /** constant indicating that the spacing type is not defined */
    private static final int NOT_DEFINED = -1;

    /** The paragraph style associated with this format. */
    private String styleName;

    /** The paragraph left indent. */
    private int leftIndent;

    /** The paragraph right indent. */
    private int rightIndent;

    /** The paragraph first line indent. */
    private int firstLineIndent;

    /** The absolute line spacing. */
    private int lineSpacingAbsolute;

    /** The relative line spacing. */
    private double lineSpacingRelative;

    /** The spacing type. */
    private int spacingType;
    
    /** Resolved spacing type, computed on demand if not defined */
    private int resolvedSpacingType = NOT_DEFINED;
    
    /**
     * Constructor to create this object.
     * 
     * @param styleName the name of the paragraph style (may be <code>null</code>).
     * @param resolvedSpacingType the resolved spacing type or -1 if not yet resolved
     * @param leftIndent the paragraph left indent.
     * @param rightIndent the paragraph right indent.
     * @param firstLineIndent the paragraph first line indent.
     * @param lineSpacingAbsolute the absolute line spacing.
     * @param lineSpacingRelative the relative line spacing.
     * @param spacingType spacing type
     */
    public ParagraphFormat( String styleName, int resolvedSpacingType, int leftIndent, int rightIndent, int firstLineIndent, int lineSpacingAbsolute, double lineSpacingRelative, int spacingType )
    {
        // The resolved type may be passed as -1 (NOT_DEFINED); resolveSpacingType() then computes
        // it from the spacing values on first use and caches it.
        this.styleName = styleName;
        this.resolvedSpacingType = resolvedSpacingType;
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
        this.firstLineIndent = firstLineIndent;
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        this.lineSpacingRelative = lineSpacingRelative;
        this.spacingType = spacingType;
    }

    /**
     * Method to get the first line indent.
     * 
     * @return the first line indent.
     */
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    /**
     * Method to get the left indent.
     * 
     * @return the left indent.
     */
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /**
     * Method to get the absolute line spacing (not defined if the spacing type
     * is {@link #LINE_SPACING_RELATIVE_TYPE}).
     * 
     * @return the absolute line spacing.
     */
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }

    /**
     * Method to get the relative line spacing (not defined if the spacing type
     * is {@link #LINE_SPACING_ABSOLUTE_TYPE}).
     * 
     * @return the relative line spacing.
     */
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }

    /**
     * Method to get the right indent.
     * 
     * @return the right indent.
     */
    public int getRightIndent()
    {
        return rightIndent;
    }

    /**
     * Method to check whether this paragraph format matches the given
     * parameters.
     * 
     * @param resolvedType the resolved spacing type (see {@link #resolveSpacingType()}).
     * @param leftIndent the left indent.
     * @param rightIndent the right indent.
     * @param firstLineIndent the first line indent.
     * @param lineSpacingAbsolute the absolute line spacing.
     * @param lineSpacingRelative the relative line spacing.
     * @param spacingType the spacing type (see {@link #getSpacingType()}).
     * @return <code>true</code>if this paragraph format matches the parameters,
     *         <code>false</code> otherwise.
     */
    public boolean matches( int resolvedType, int leftIndent,
                            int rightIndent, int firstLineIndent, int lineSpacingAbsolute,
                            double lineSpacingRelative, int spacingType )
    {
        // if the spacing type or an indent is different, no match
        if( this.spacingType != spacingType || this.leftIndent != leftIndent
            || this.rightIndent != rightIndent
            || this.firstLineIndent != firstLineIndent
            || resolvedSpacingType != resolvedType ) {
            // The stored resolved type is compared as it is, without calling resolveSpacingType().
            // A format still holding -1 only matches callers that also pass -1.
            return false;
        }

        // For LINE_SPACING_DEFAULT_TYPE, or any other value, neither spacing value is compared, so
        // formats that differ only in their spacing values still match.
        switch( resolvedType ) {
            case LINE_SPACING_ABSOLUTE_TYPE:
                // if absolute line-spacing is different, no match
                if( this.lineSpacingAbsolute != lineSpacingAbsolute ) {
                    return false;
                }
                break;

            case LINE_SPACING_RELATIVE_TYPE:
                // if relative line-spacing is different, no match
                if( Math.abs( this.lineSpacingRelative - lineSpacingRelative ) > MIN_RELATIVE_SPACING ) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Method to get the style name of this paragraph format.
     * 
     * @return the style name.
     */
    public String getStyleName()
    {
        return styleName;
    }

    /**
     * Method to get the spacing type.
     * 
     * @return the spacing type.
     */
    public int getSpacingType()
    {
        return spacingType;
    }
    
    /**
     * Determine the spacing type of a paragraph with the given spacing values
     * 
     * @param lineSpacingAbsolute  absolute line spacing or {@link Integer#MIN_VALUE} if not defined
     * @param lineSpacingRelative  relative line spacing
     * @return  the spacing type that applies to the given input
     */
    static public int computeSpacingType(int lineSpacingAbsolute, double lineSpacingRelative)
    {
        int spacingType = LINE_SPACING_DEFAULT_TYPE;

        // Integer.MIN_VALUE marks "no absolute spacing". Any other value, including 0, selects the
        // absolute type, and the relative value is then ignored.
        if( lineSpacingAbsolute == Integer.MIN_VALUE ) {
            // A relative spacing within 0.05 of 1.0 counts as default. For example, 1.03 gives
            // LINE_SPACING_DEFAULT_TYPE and 1.2 gives LINE_SPACING_RELATIVE_TYPE.
            if( Math.abs( lineSpacingRelative - DEFAULT_RELATIVE_LINE_SPACING ) > MIN_RELATIVE_SPACING ) {
                spacingType = LINE_SPACING_RELATIVE_TYPE;
            }
        } else {
            spacingType = LINE_SPACING_ABSOLUTE_TYPE;
        }
        return spacingType;
    }
    
    /**
     * Resolve the spacing type based on the given spacing values
     * @return  the resolved spacing
     */
    public int resolveSpacingType()
    {
        // computeSpacingType only returns 0, 1 or 2, so after the first call the cached value is
        // never recomputed.
        if (resolvedSpacingType == NOT_DEFINED)
        {
            resolvedSpacingType = computeSpacingType( lineSpacingAbsolute, lineSpacingRelative );
        }
        return resolvedSpacingType;
    }
}
