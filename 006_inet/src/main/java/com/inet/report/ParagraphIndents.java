package com.inet.report;

/**
 * Utility class for getting/setting attributes of paragraph indents
 */
public final class ParagraphIndents extends FormulaFormatter {

    /**
     * Constant names are written as XML attribute names and read back with valueOf, so renaming
     * one changes the stored format.
     */
    public static enum IndentAttribute {
        DefaultAttribute, IndentFirstLine, LeftIndent, RightIndent, LineSpacingRelative, LineSpacingAbsolute
    }

    /**
     * Validates the value for the first line indentation
     *
     * @param firstLineIndent the value to validate
     */
    public static void validateFirstLineIndent( int firstLineIndent ) {
        //no validation
    }

    /**
    * Validates the value of the given left value for the indent of the paragraph
    *
    * @param leftIndent the value to validate
    */
    public static void validateLeftIndent( int leftIndent ) {
        if( leftIndent < 0 ) {
            throw ParamErrors.invalidProperty( "leftIndent", leftIndent, null );
        }
    }

    /**
    * Validates the right value for the indent of the paragraph
    *
    * @param rightIndent the value to validate
    */
    public static void validateRightIndent( int rightIndent ) {
        if( rightIndent < 0 ) {
            throw ParamErrors.invalidProperty( "rightIndent", rightIndent, null );
        }
    }

    /**
    * Validates the absolute value for the spacing between lines in the paragraph.
    * Negative values other than Integer.MIN_VALUE are invalid.
    *
    * @param lineSpacingAbsolute the value to validate
    */
    public static void validateLineSpacingAbsolute( int lineSpacingAbsolute ) {
        // Integer.MIN_VALUE is the accepted marker for "absolute spacing not set".
        // appendAttributes then writes the relative value instead.
        if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE ) {
            throw ParamErrors.invalidProperty( "lineSpacingAbsolute", lineSpacingAbsolute, null );
        }

    }

    /**
    * Validates the relative value for the spacing between lines in the paragraph.
    * Negative values other than -Double.MAX_VALUE are invalid.
    *
    * @param lineSpacingRelative the value to validate
    */
    public static void validateLineSpacingRelative( double lineSpacingRelative ) {
        // -Double.MAX_VALUE is the accepted marker for "relative spacing not set".
        // appendAttributes then writes the absolute value instead.
        if( lineSpacingRelative < 0 && Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) > 0.001 ) {
            throw ParamErrors.invalidValue( Double.toString( lineSpacingRelative ), "lineSpacingRelative", null );
        }
    }

    /**
     * Evaluate the saved formulas and return the current value of first line indent
     *
     * @param properties ParagraphProperties
     * @return Calculated value of the first line indent
     */
    public static int getFirstLineIndentValue( ParagraphProperties properties ) {
        // properties must also be an Element, or this cast throws ClassCastException. The same
        // holds for the other getters.
        return getIndentValue( properties.getFirstLineIndentFormula(), properties.getFirstLineIndent(),
            ((Element)properties).getField() );
    }

    /**
     * Evaluate the saved formulas and return the current value of left indent
     *
     * @param properties ParagraphProperties
     * @return Calculated value of the left indent
     */
    public static int getLeftIndentValue( ParagraphProperties properties ) {
        return getIndentValue( properties.getLeftIndentFormula(), properties.getLeftIndent(),
            ((Element)properties).getField() );
    }

    /**
     * Evaluate the saved formulas and return the current value of right indent
     *
     * @param properties ParagraphProperties
     * @return Calculated value of the right indent
     */
    public static int getRightIndentValue( ParagraphProperties properties ) {
        return getIndentValue( properties.getRightIndentFormula(), properties.getRightIndent(),
            ((Element)properties).getField() );
    }

    /**
     * Evaluate the saved absolute line spacing formulas and return the current value
     *
     * @param properties ParagraphProperties
     * @return Calculated value of the absolute line spacing
     */
    public static int getLineSpacingAbsoluteValue( ParagraphProperties properties ) {
        return getIndentValue( properties.getLineSpacingAbsoluteFormula(), properties.getLineSpacingAbsolute(),
            ((Element)properties).getField() );
    }

    /**
     * Evaluate the saved relative line spacing formulas and return the current value
     *
     * @param properties ParagraphProperties
     * @return Calculated value of the relative line spacing
     */
    public static double getLineSpacingRelativeValue( ParagraphProperties properties ) {
        return getDoubleValue( properties.getLineSpacingRelativeFormula(), properties.getLineSpacingRelative(),
            ((Element)properties).getField() );
    }

    /**
    * Appends the paragraph indents that differ from their defaults, and the set indent formulas.
    *
    * @param properties ParagraphProperties Paragraph properties whose indents
    *            will be written
    * @param builder StringBuilder Builder of the report definition XML structure
    * @param sendDefaultStyle int value passed on to the XML writer
    */
    public static void appendAttributes( ParagraphProperties properties, StringBuilder builder, int sendDefaultStyle ) {
        // Each value is written only when it differs from the default registered under its key.
        if( !Element.defaultValues.isDefaultInt( 1062, properties.getFirstLineIndent() ) ) {
            XmlUtils.appendAttribute( builder, sendDefaultStyle, IndentAttribute.IndentFirstLine.name(), XmlUtils.intToString(
                properties.getFirstLineIndent() ) );
        }

        if( !Element.defaultValues.isDefaultInt( 1063, properties.getLeftIndent() ) ) {
            XmlUtils.appendAttribute( builder, sendDefaultStyle, IndentAttribute.LeftIndent.name(), XmlUtils.intToString( properties.getLeftIndent() ) );
        }

        if( !Element.defaultValues.isDefaultInt( 1064, properties.getRightIndent() ) ) {
            XmlUtils.appendAttribute( builder, sendDefaultStyle, IndentAttribute.RightIndent.name(),
                XmlUtils.intToString( properties.getRightIndent() ) );
        }

        if( !Element.defaultValues.isDefaultDouble( 121212, properties.getLineSpacingRelative() ) ) {
            // Relative spacing is written only while absolute spacing holds its MIN_VALUE marker.
            if( properties.getLineSpacingAbsolute() == Integer.MIN_VALUE ) {
                XmlUtils.appendAttribute( builder, sendDefaultStyle, IndentAttribute.LineSpacingRelative.name(), XmlUtils.doubleToString(
                    properties.getLineSpacingRelative() ) );
            }
        }

        if( !Element.defaultValues.isDefaultInt( 121213, properties.getLineSpacingAbsolute() ) ) {
            // Absolute spacing is written only while relative spacing holds its -Double.MAX_VALUE
            // marker.
            if( Math.abs( properties.getLineSpacingRelative() - -Double.MAX_VALUE ) < 0.01 ) {
                XmlUtils.appendAttribute( builder, sendDefaultStyle, IndentAttribute.LineSpacingAbsolute.name(), XmlUtils.intToString(
                    properties.getLineSpacingAbsolute() ) );
            }
        }

        // Formulas are written whether or not the static value is the default.
        if( properties.getFirstLineIndentFormula() != null ) {
            properties.getFirstLineIndentFormula().appendXML( builder, sendDefaultStyle, "indent first line" );
        }
        if( properties.getLeftIndentFormula() != null ) {
            properties.getLeftIndentFormula().appendXML( builder, sendDefaultStyle, "left indent" );
        }
        if( properties.getRightIndentFormula() != null ) {
            properties.getRightIndentFormula().appendXML( builder, sendDefaultStyle, "right indent" );
        }
        if( properties.getLineSpacingAbsoluteFormula() != null ) {
            properties.getLineSpacingAbsoluteFormula().appendXML( builder, sendDefaultStyle, "line spacing absolute" );
        }
        if( properties.getLineSpacingRelativeFormula() != null ) {
            properties.getLineSpacingRelativeFormula().appendXML( builder, sendDefaultStyle, "line spacing relative" );
        }
    }

    /**
    * Sets attribute of a paragraph indent by enum name
    *
    * @param properties ParagraphProperties Paragraph properties whose attribute will be set
    * @param attr String name of the attribute
    * @param value String value of the attribute
    */
    public static void setAttribute( ParagraphProperties properties, String attr, String value ) {
        // A null value drops the attribute, even for names unknown here.
        if( value == null ) {
            return;
        }
        // Unknown names fall through to DefaultAttribute and are handed to the element. A name
        // literally "DefaultAttribute" goes the same way.
        IndentAttribute ia = IndentAttribute.DefaultAttribute;
        try {
            ia = IndentAttribute.valueOf( attr );
        } catch( IllegalArgumentException ex ) {
            // ignore
        }
        switch( ia ) {
            case IndentFirstLine:
                // Negative first-line indents are accepted. A malformed number throws
                // NumberFormatException to the caller in every case.
                properties.setFirstLineIndent( Integer.parseInt( value ) );
                break;
            case LeftIndent:
                int leftIndent = Integer.parseInt( value );
                // A negative value is dropped silently here, while validateLeftIndent would throw.
                if( leftIndent >= 0 ) {
                    properties.setLeftIndent( leftIndent );
                }
                break;
            case RightIndent:
                int rightIndent = Integer.parseInt( value );
                if( rightIndent >= 0 ) {
                    properties.setRightIndent( rightIndent );
                }
                break;
            case LineSpacingRelative:
                double lineSpacingRelative = Double.parseDouble( value );
                // Negative values other than the -Double.MAX_VALUE marker are dropped silently.
                if( lineSpacingRelative < 0 && lineSpacingRelative != -Double.MAX_VALUE ) {
                    break;
                }
                properties.setLineSpacingRelative( Double.parseDouble( value ) );
                break;
            case LineSpacingAbsolute:
                int lineSpacingAbsolute = Integer.parseInt( value );
                // Accepts zero, positives and the MIN_VALUE marker. Other negatives are dropped.
                if( lineSpacingAbsolute >= 0 || lineSpacingAbsolute == Integer.MIN_VALUE ) {
                    properties.setLineSpacingAbsolute( lineSpacingAbsolute );
                }
                break;
            case DefaultAttribute:
                // A non-Element properties object ignores unknown attributes.
                if( properties instanceof Element ) {
                    ( (Element)properties ).applyAttribute( attr, value );
                }
                break;
        }
    }
}
