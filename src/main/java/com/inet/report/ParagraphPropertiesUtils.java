package com.inet.report;

/**
 * Internal utility class. The methods of this class are for internal use only.
 */
public final class ParagraphPropertiesUtils extends PropertiesUtils {

    /**
     * Checks whether the first line indent value is valid.
     *
     * @param firstLineIndent the firstLineIndent to check
     */
    public static void checkFirstLineIndent( int firstLineIndent ) {
        // no restrictions as yet.
    }

    /**
     * Checks whether the left indent value is valid.
     *
     * @param leftIndent the leftIndent to check
     */
    public static void checkLeftIndent( int leftIndent ) {
        // Left and right indents must not be negative. The first line indent has no check.
        if( leftIndent < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "leftIndent", leftIndent, null );
        }
    }

    /**
     * Checks whether the right indent value is valid.
     *
     * @param rightIndent the rightIndent to check
     */
    public static void checkRightIndent( int rightIndent ) {
        if( rightIndent < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "rightIndent", rightIndent, null );
        }
    }

    /**
     * Checks whether the line spacing absolute value is valid.
     *
     * @param lineSpacingAbsolute the lineSpacingAbsolute to check
     */
    public static void checkLineSpacingAbsoluteIndent( int lineSpacingAbsolute ) {
        // Negative spacing is refused unless it is the LINE_SPACING_RELATIVE marker, which is
        // Integer.MIN_VALUE.
        if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != ParagraphProperties.LINE_SPACING_RELATIVE ) {
            throw ExceptionFactory.createNegativeParameterException( "lineSpacingAbsolute", lineSpacingAbsolute, null );
        }
    }

    /**
     * Checks whether the lineSpacingRelative value is valid.
     *
     * @param lineSpacingRelative the lineSpacingRelative to check
     */
    public static void checkLineSpacingRelativeIndent( double lineSpacingRelative ) {
        // A negative relative spacing is accepted only when it lies within 0.001 of the absolute
        // sentinel.
        if( lineSpacingRelative < 0 && Math.abs( lineSpacingRelative - ParagraphProperties.LINE_SPACING_ABSOLUTE ) > 0.001 ) {
            throw ExceptionFactory.createInvalidArgumentException( Double.toString( lineSpacingRelative ),
                            "lineSpacingRelative", null );
        }
    }

    /**
     * This method gets called by the layouter to evaluate int paragraph properties of the
     * given element object.
     *
     * @param pp the paragraph properties object to evaluate the property value for
     * @return the evaluated first line indent
     */
    public static int evalFirstLineIndent( ParagraphProperties pp ) {
        // A formula, when present, is evaluated in the context of the element's field, and the
        // stored value is the fallback. The cast means the properties object must be an Element.
        return evalIntegerProperty( pp.getFirstLineIndentFormula(), pp.getFirstLineIndent(),  ((Element)pp).getField() );
    }

    /**
     * This method gets called by the layouter to evaluate int paragraph properties of the
     * given element object.
     *
     * @param pp the paragraph properties object to evaluate the property value for
     * @return the evaluated left indent
     */
    public static int evalLeftIndent( ParagraphProperties pp ) {
        return evalIntegerProperty( pp.getLeftIndentFormula(), pp.getLeftIndent(), ((Element)pp).getField() );
    }

    /**
     * This method gets called by the layouter to evaluate int paragraph properties of the
     * given element object.
     *
     * @param pp the paragraph properties object to evaluate the property value for
     * @return the evaluated right indent
     */
    public static int evalRightIndent( ParagraphProperties pp ) {
        return evalIntegerProperty( pp.getRightIndentFormula(), pp.getRightIndent(), ((Element)pp).getField() );
    }

    /**
     * This method gets called by the layouter to evaluate int paragraph properties of the
     * given element object.
     *
     * @param pp the paragraph properties object to evaluate the property value for
     * @return the evaluated line spacing absolute
     */
    public static int evalLineSpacingAbsolute( ParagraphProperties pp ) {
        return evalIntegerProperty( pp.getLineSpacingAbsoluteFormula(), pp.getLineSpacingAbsolute(),
                        ((Element)pp).getField() );
    }

    /**
     * This method gets called by the layouter to evaluate double paragraph properties of the
     * given element object.
     *
     * @param pp the paragraph properties object to evaluate the property value for
     * @return the evaluated line spacing relative
     */
    public static double evalLineSpacingRelative( ParagraphProperties pp ) {
        return evalDoubleProperty( pp.getLineSpacingRelativeFormula(), pp.getLineSpacingRelative(), ((Element)pp).getField() );
    }

    public static void printParagraphPropertiesXML2( ParagraphProperties pp, StringBuilder sb, int tab ) {
        // Only values that differ from the shared defaults are written, which keeps the output
        // small.
        if( !Element.defaultStringAttributes.checkInteger( 1062, pp.getFirstLineIndent() ) ) {
            CoderXML.printAttributeXML2( sb, tab, ParagraphProps.IndentFirstLine.name(),
                            CoderXML.printInteger( pp.getFirstLineIndent() ) );
        }
        if( !Element.defaultStringAttributes.checkInteger( 1063, pp.getLeftIndent() ) ) {
            CoderXML.printAttributeXML2( sb, tab, ParagraphProps.LeftIndent.name(),
                            CoderXML.printInteger( pp.getLeftIndent() ) );
        }
        if( !Element.defaultStringAttributes.checkInteger( 1064, pp.getRightIndent() ) ) {
            CoderXML.printAttributeXML2( sb, tab, ParagraphProps.RightIndent.name(),
                            CoderXML.printInteger( pp.getRightIndent() ) );
        }
        // Only the active spacing mode is written: relative when the absolute field holds the
        // marker, absolute when the relative field holds the sentinel. This keeps a reload from
        // flipping the mode.
        if( !Element.defaultStringAttributes.checkDouble( 121212, pp.getLineSpacingRelative() )
                && pp.getLineSpacingAbsolute() == ParagraphProperties.LINE_SPACING_RELATIVE ) {
            CoderXML.printAttributeXML2( sb, tab, ParagraphProps.LineSpacingRelative.name(),
                            CoderXML.printDouble( pp.getLineSpacingRelative() ) );
        }
        // Here the sentinel test allows 0.01, which is wider than the 0.001 used by the setters.
        if( !Element.defaultStringAttributes.checkInteger( 121213, pp.getLineSpacingAbsolute() )
                && Math.abs( pp.getLineSpacingRelative() - ParagraphProperties.LINE_SPACING_ABSOLUTE ) < 0.01 ) {
            CoderXML.printAttributeXML2( sb, tab, ParagraphProps.LineSpacingAbsolute.name(),
                            CoderXML.printInteger( pp.getLineSpacingAbsolute() ) );
        }
        if( pp.getFirstLineIndentFormula() != null ) {
            pp.getFirstLineIndentFormula().savePropertyFormulaXML2( sb, tab, "indent first line" );
        }
        if( pp.getLeftIndentFormula() != null ) {
            pp.getLeftIndentFormula().savePropertyFormulaXML2( sb, tab, "left indent" );
        }
        if( pp.getRightIndentFormula() != null ) {
            pp.getRightIndentFormula().savePropertyFormulaXML2( sb, tab, "right indent" );
        }
        if( pp.getLineSpacingAbsoluteFormula() != null ) {
            pp.getLineSpacingAbsoluteFormula().savePropertyFormulaXML2( sb, tab, "line spacing absolute" );
        }
        if( pp.getLineSpacingRelativeFormula() != null ) {
            pp.getLineSpacingRelativeFormula().savePropertyFormulaXML2( sb, tab, "line spacing relative" );
        }

    }

    public enum ParagraphProps {
        DefaultAttribute, IndentFirstLine, LeftIndent, RightIndent, LineSpacingRelative, LineSpacingAbsolute;
    }

    /**
     * A null value is ignored. An unknown name becomes DefaultAttribute and is passed to the
     * Element reader. A non-numeric value makes the parse throw NumberFormatException.
     */
    public static void readStringPropsXML2( ParagraphProperties pp, String name, String val ) {
        if( val == null ) {
            return;
        }
        ParagraphProps props = ParagraphProps.DefaultAttribute;
        try {
            props = ParagraphProps.valueOf( name );
        } catch( IllegalArgumentException e ) {
            // unknown names are handled as default attribute
        }
        switch( props ) {
            case IndentFirstLine:
                pp.setFirstLineIndent( Integer.parseInt( val ) );
                break;
            case LeftIndent:
                int leftIndent = Integer.parseInt( val );
                // Out-of-range values are dropped here rather than passed to the setters, so bad
                // stored data keeps the current value instead of throwing.
                if( leftIndent >= 0 ) {
                    pp.setLeftIndent( leftIndent );
                }
                break;
            case RightIndent:
                int rightIndent = Integer.parseInt( val );
                if( rightIndent >= 0 ) {
                    pp.setRightIndent( rightIndent );
                }
                break;
            case LineSpacingRelative:
                double lineSpacingRelative = Double.parseDouble( val );
                // This test allows only an exact match to the sentinel, while the setter allows a
                // 0.001 tolerance.
                if( !(lineSpacingRelative < 0 && lineSpacingRelative != -Double.MAX_VALUE) ) {
                    pp.setLineSpacingRelative( Double.parseDouble( val ) );
                }
                break;
            case LineSpacingAbsolute:
                int lineSpacingAbsolute = Integer.parseInt( val );
                // Integer.MIN_VALUE is the LINE_SPACING_RELATIVE marker.
                if( lineSpacingAbsolute >= 0 || lineSpacingAbsolute == Integer.MIN_VALUE ) {
                    pp.setLineSpacingAbsolute( lineSpacingAbsolute );
                }
                break;
            case DefaultAttribute:
                if( pp instanceof Element ) {
                    ((Element)pp).readStringPropsXML2( name, val );
                }
                break;
            default:
                break;
        }
    }
}
