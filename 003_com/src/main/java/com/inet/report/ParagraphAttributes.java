/*
 * Validates, resolves, writes and parses five paragraph values of an element: first-line, left and
 * right indent, and absolute and relative line spacing. The check methods throw for negative
 * values, except that first-line indent accepts any int and the spacings also accept
 * Integer.MIN_VALUE and -Double.MAX_VALUE. The resolve methods pass each property's formula,
 * stored value and field to the inherited evaluateInt or evaluateDouble, so the paragraph must
 * also be an Element. appendAttributes writes values as XML elements named after the
 * ParagraphAttribute constants, and setAttribute maps those names back, silently dropping negative
 * values instead of throwing.
 */
package com.inet.report;

/**
 * Checks, resolves, writes and reads the paragraph-related attributes (e.g. indent first line) of an element.
 */
public final class ParagraphAttributes extends FormulaEvaluator
{

    public static void checkFirstLineIndent( final int firstLine )
    {
        // every first line indent is accepted
    }

    public static void checkLeftIndent( final int left )
    {
        if( left < 0 )
        {
            throw ErrorFactory.invalidArgument( "leftIndent", left, null );
        }
    }

    public static void checkRightIndent( final int right )
    {
        if( right < 0 )
        {
            throw ErrorFactory.invalidArgument( "rightIndent", right, null );
        }
    }

    public static void checkLineSpacingAbsolute( final int absolute )
    {
        // Integer.MIN_VALUE is the only negative absolute spacing accepted; setAttribute applies
        // the same rule but ignores a bad value instead of throwing.
        if( absolute < 0 && absolute != Integer.MIN_VALUE )
        {
            throw ErrorFactory.invalidArgument( "lineSpacingAbsolute", absolute, null );
        }
    }

    public static void checkLineSpacingRelative( final double relative )
    {
        // -Double.MAX_VALUE is the only negative value allowed and is matched within a tolerance
        // of 1.0e-3; any other negative value throws.
        if( relative < 0 && Math.abs( relative - -Double.MAX_VALUE ) > 1.0e-3 )
        {
            throw ErrorFactory.invalidArgumentValue( Double.toString( relative ), "lineSpacingRelative", null );
        }
    }

    public static int resolveFirstLineIndent( final ParagraphProperties paragraph )
    {
        // The cast throws ClassCastException when the ParagraphProperties object is not an
        // Element, so every resolve method needs an Element.
        return evaluateInt( paragraph.getFirstLineIndentFormula(),
            paragraph.getFirstLineIndent(),
            ( (Element)paragraph ).getField() );
    }

    public static int resolveLeftIndent( final ParagraphProperties paragraph )
    {
        return evaluateInt( paragraph.getLeftIndentFormula(), paragraph.getLeftIndent(), ( (Element)paragraph ).getField() );
    }

    public static int resolveRightIndent( final ParagraphProperties paragraph )
    {
        return evaluateInt( paragraph.getRightIndentFormula(),
            paragraph.getRightIndent(),
            ( (Element)paragraph ).getField() );
    }

    public static int resolveLineSpacingAbsolute( final ParagraphProperties paragraph )
    {
        return evaluateInt( paragraph.getLineSpacingAbsoluteFormula(),
            paragraph.getLineSpacingAbsolute(),
            ( (Element)paragraph ).getField() );
    }

    public static double resolveLineSpacingRelative( final ParagraphProperties paragraph )
    {
        return evaluateDouble( paragraph.getLineSpacingRelativeFormula(),
            paragraph.getLineSpacingRelative(),
            ( (Element)paragraph ).getField() );
    }

    /**
     * Append the non-default attributes of the object paragraph to buffer.
     *
     * @param paragraph
     *            the object to be inspected
     * @param buffer
     *            the destination buffer
     * @param level
     *            the indent level which buffer is currently at
     */
    public static void appendAttributes( final ParagraphProperties paragraph, final StringBuffer buffer, final int level )
    {
        // values that equal the default of their property are skipped
        if( !Element.PROPERTY_DEFAULTS.isDefaultInt( 1062, paragraph.getFirstLineIndent() ) )
            XmlWriter.appendValueElement( buffer,
                level,
                ParagraphAttribute.IndentFirstLine.name(),
                XmlWriter.intToString( paragraph.getFirstLineIndent() ) );

        // The numeric key passed to PROPERTY_DEFAULTS selects which default is compared, and the
        // element name is the enum constant's name so that setAttribute can map it back with
        // valueOf.
        if( !Element.PROPERTY_DEFAULTS.isDefaultInt( 1063, paragraph.getLeftIndent() ) )
            XmlWriter.appendValueElement( buffer,
                level,
                ParagraphAttribute.LeftIndent.name(),
                XmlWriter.intToString( paragraph.getLeftIndent() ) );

        if( !Element.PROPERTY_DEFAULTS.isDefaultInt( 1064, paragraph.getRightIndent() ) )
            XmlWriter.appendValueElement( buffer,
                level,
                ParagraphAttribute.RightIndent.name(),
                XmlWriter.intToString( paragraph.getRightIndent() ) );

        // Relative spacing is written only while absolute spacing holds Integer.MIN_VALUE, and
        // absolute spacing below only while relative spacing is within 1.0e-2 of
        // -Double.MAX_VALUE; each depends on the other holding its special value.
        if( ( !Element.PROPERTY_DEFAULTS.isDefaultDouble( 121212, paragraph.getLineSpacingRelative() ) ) && ( paragraph.getLineSpacingAbsolute() == Integer.MIN_VALUE ) )
        {
            XmlWriter.appendValueElement( buffer,
                level,
                ParagraphAttribute.LineSpacingRelative.name(),
                XmlWriter.doubleToString( paragraph.getLineSpacingRelative() ) );
        }

        if( ( !Element.PROPERTY_DEFAULTS.isDefaultInt( 121213, paragraph.getLineSpacingAbsolute() ) )
            && ( Math.abs( paragraph.getLineSpacingRelative() - -Double.MAX_VALUE ) < 1.0e-2 ) )
        {
            XmlWriter.appendValueElement( buffer,
                level,
                ParagraphAttribute.LineSpacingAbsolute.name(),
                XmlWriter.intToString( paragraph.getLineSpacingAbsolute() ) );
        }

        // Formulas are appended after all plain values, each with its own label, whether or not
        // the matching value was written above.
        if( paragraph.getFirstLineIndentFormula() != null )
        {
            paragraph.getFirstLineIndentFormula().appendFormula( buffer, level, "indent first line" );
        }
        if( paragraph.getLeftIndentFormula() != null )
        {
            paragraph.getLeftIndentFormula().appendFormula( buffer, level, "left indent" );
        }
        if( paragraph.getRightIndentFormula() != null )
        {
            paragraph.getRightIndentFormula().appendFormula( buffer, level, "right indent" );
        }
        if( paragraph.getLineSpacingAbsoluteFormula() != null )
        {
            paragraph.getLineSpacingAbsoluteFormula().appendFormula( buffer, level, "line spacing absolute" );
        }
        if( paragraph.getLineSpacingRelativeFormula() != null )
        {
            paragraph.getLineSpacingRelativeFormula().appendFormula( buffer, level, "line spacing relative" );
        }
    }

    /**
     * ParagraphAttribute that could be handled by ParagraphAttributes
     */
    public static enum ParagraphAttribute
    {

        /**
         * Stands for any name that matches no other constant; setAttribute falls back to it.
         */
        DefaultAttribute(),
        IndentFirstLine(),
        LeftIndent(),
        RightIndent(),
        LineSpacingRelative(),
        LineSpacingAbsolute();

    }

    /**
     * Applies one attribute read back from XML; a null value is ignored, and parseInt or
     * parseDouble throw NumberFormatException for non-numeric text.
     */
    public static void setAttribute( final ParagraphProperties paragraph, final String name, final String value )
    {
        if( value == null )
        {
            return;
        }
        ParagraphAttribute attribute = ParagraphAttribute.DefaultAttribute;

        try
        {
            // The name must match a constant exactly, including case, e.g. "LeftIndent"; anything
            // else keeps DefaultAttribute.
            attribute = ParagraphAttribute.valueOf( name );
        }
        catch( IllegalArgumentException ex )
        {
            // unknown name, the default attribute is kept
        }

        switch( attribute )
        {
            case DefaultAttribute :
                // Unknown names are passed on to the Element itself; for a paragraph that is not
                // an Element they are dropped.
                if( paragraph instanceof Element )
                {
                    ((Element)paragraph).applyAttribute( name, value );
                }
                break;
            case IndentFirstLine :
                paragraph.setFirstLineIndent( Integer.parseInt( value ) );
                break;
            case LeftIndent :
                final int left = Integer.parseInt( value );
                // Negative indents are dropped here, where checkLeftIndent would throw; the right
                // indent below follows the same rule.
                if( left >= 0 )
                {
                    paragraph.setLeftIndent( left );
                }
                break;
            case RightIndent :
                final int right = Integer.parseInt( value );
                if( right >= 0 )
                {
                    paragraph.setRightIndent( right );
                }
                break;
            case LineSpacingRelative :
                final double relative = Double.parseDouble( value );
                // Keeps zero, positive values and a value exactly equal to -Double.MAX_VALUE;
                // unlike checkLineSpacingRelative there is no tolerance in this comparison.
                if( !( relative < 0 && relative != -1.7976931348623157E308D ) )
                {
                    paragraph.setLineSpacingRelative( Double.parseDouble( value ) );
                }
                break;
            case LineSpacingAbsolute :
                final int absolute = Integer.parseInt( value );
                // Same acceptance rule as checkLineSpacingAbsolute: non-negative values or
                // Integer.MIN_VALUE.
                if( absolute >= 0 || absolute == Integer.MIN_VALUE )
                {
                    paragraph.setLineSpacingAbsolute( absolute );
                }
                break;
        }
    }
}
