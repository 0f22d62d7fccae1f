package com.inet.report;

import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Helper methods to read/write TextProperties node
 */
public final class TextPropertiesUtils extends PropertiesUtils {

    /**
     * Check that this is a valid GlyphOrientation
     * 
     * @param glyphOrientation the GlyphOrientation
     * @throws IllegalArgumentException if this glyphOrientation is not valid
     */
    static void checkGlyphOrientation( int glyphOrientation ) throws IllegalArgumentException {
        // Accepts only the five GLYPH constants; anything else throws.
        switch( glyphOrientation ) {
            case TextPropertiesConstants.GLYPH_DEFAULT:
            case TextPropertiesConstants.GLYPH_RIGHT:
            case TextPropertiesConstants.GLYPH_LEFT:
            case TextPropertiesConstants.GLYPH_DOWN:
            case TextPropertiesConstants.GLYPH_UP:
                return;
            default:
                throw ExceptionFactory.createInvalidPropertyArgumentException( "GlyphOrientation", glyphOrientation, null );
        }
    }

    /**
     * Check that this is a valid TextRotation
     * 
     * @param rotation the TextRotation
     * @throws IllegalArgumentException if this rotation is not valid
     */
    static void checkTextRotation( int rotation ) throws IllegalArgumentException {
        // Only 0, 90, 180 and 270 pass. For example 45, -90 and 360 are rejected.
        switch( rotation ) {
            case TextPropertiesConstants.ROTATE_0:
            case TextPropertiesConstants.ROTATE_90:
            case TextPropertiesConstants.ROTATE_180:
            case TextPropertiesConstants.ROTATE_270:
                return;
            default:
                throw ExceptionFactory.createInvalidPropertyArgumentException( "TextRotation", rotation, null );
        }
    }

    /**
     * Evaluate the {@link TextProperties#getGlyphOrientation()}-Property
     * 
     * @param element the container
     * @return the glyphorientation
     */
    public static int evalGlyphOrientation( TextProperties element ) {
        // The cast requires the element to be an Element subclass.
        return evalIntegerProperty( element.getGlyphOrientationFormula(), element.getGlyphOrientation(), ((Element)element).getField() );
    }

    /**
     * Evaluate the {@link TextProperties#getTextRotation()}-Property
     * 
     * @param element the container
     * @return the textrotation
     */
    public static int evalTextRotation( TextProperties element ) {
        return evalIntegerProperty( element.getTextRotationFormula(), element.getTextRotation(), ((Element)element).getField() );
    }

    /**
     * Read the value out of value and set, dependent by the type, the value to the element.
     * 
     * @param element the container
     * @param type the type, must be supported by this element
     * @param value the char string of the new value
     */
    static void readTextProperies( TextProperties element, int type, String value ) {
        switch( type ) {
            case 1009:
                // A non-numeric value throws NumberFormatException, and a number outside the four
                // rotations is rejected by setTextRotation.
                element.setTextRotation( Integer.parseInt( value ) );
                break;
            case 1110:
                // Glyph strings never throw here: unknown strings become GLYPH_DEFAULT.
                element.setGlyphOrientation( getGlyphOrientation( value ) );
                break;
            default:
                // Unknown types are ignored.
                break;
        }
    }

    /**
     * Write the xml node "TextProperties".
     * 
     * @param element the container to write the xml node
     * @param writer the writer write the xml node to
     * @param spaces the number of spaces before the xml node
     */
    static void printTextPropertiesXML2( TextProperties element, PrintWriter writer, int spaces ) {
        String blanks = BaseUtils.getIndent( spaces );
        spaces++;
        StringBuilder buffer = new StringBuilder();
        // Default values are omitted. Example: rotation 90 with default glyph writes only a
        // TextRotation attribute.
        if( element.getGlyphOrientation() != TextPropertiesConstants.GLYPH_DEFAULT ) {
            String orient;
            switch( element.getGlyphOrientation() ) {
                case TextPropertiesConstants.GLYPH_DOWN:
                    orient = "down";
                    break;
                case TextPropertiesConstants.GLYPH_LEFT:
                    orient = "left";
                    break;
                case TextPropertiesConstants.GLYPH_RIGHT:
                    orient = "right";
                    break;
                case TextPropertiesConstants.GLYPH_UP:
                    orient = "up";
                    break;
                default:
                    // "unknown" is read back by getGlyphOrientation as GLYPH_DEFAULT.
                    orient = "unknown";
            }
            CoderXML.printAttributeXML2( buffer, spaces, TextAttributeTag.GlyphOrientation.name(), orient );
        }
        if( element.getTextRotation() != TextPropertiesConstants.ROTATE_0 ) {
            CoderXML.printAttributeXML2( buffer, spaces, TextAttributeTag.TextRotation.name(), Integer.toString( element.getTextRotation() ) );
        }
        if( element.getGlyphOrientationFormula() != null ) {
            element.getGlyphOrientationFormula().savePropertyFormulaXML2( buffer, spaces, "glyph orientation" );
        }
        if( element.getTextRotationFormula() != null ) {
            element.getTextRotationFormula().savePropertyFormulaXML2( buffer, spaces, "text rotation" );
        }

        // The node is written only when something differs from the defaults. A missing node
        // therefore means all defaults.
        if( buffer.length() > 0 ) {
            writer.print( blanks + "<" + "TextProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( blanks + "<" + "/" + "TextProperties" + ">\n" );
        }
    }

    /**
     * The XML attribute tags of the TextProperties node
     */
    public static enum TextAttributeTag {
                                         /** unknow attribute tag - all unknow attributes will set to this tag */
                                         DefaultAttribute,
                                         /** The glyph orientation */
                                         GlyphOrientation,
                                         /** The text rotation */
                                         TextRotation
    }

    /**
     * Parse and set a text property
     * 
     * @param element the TextProperty container
     * @param name the name of the XML Tag
     * @param attr the XML attributes
     * @return no more XML Element
     */
    static NodeParser readTextProperties( TextProperties element, String name, Attributes attr ) {
        NodeParser result = null;
        String value = attr.getValue( "value" );
        // An attribute without a value is skipped entirely.
        if( value == null ) {
            return null;
        }
        TextAttributeTag textRides = TextAttributeTag.DefaultAttribute;
        try {
            // valueOf needs an exact, case-sensitive name. Any other name stays DefaultAttribute
            // and is ignored below.
            textRides = TextAttributeTag.valueOf( name );
        } catch( IllegalArgumentException ex ) {
            //ignore error, unknow accept
        }
        switch( textRides ) {
            case GlyphOrientation:
                element.setGlyphOrientation( getGlyphOrientation( value ) );
                break;
            case TextRotation:
                element.setTextRotation( Integer.parseInt( value ) );
                break;
            default:
                //ignore all other attributes
                break;
        }
        // Always null, since these attributes have no child nodes.
        return result;
    }

    /**
     * Convert a String (like "up") to a glyph orientation (like {@value TextPropertiesConstants#GLYPH_UP}).
     * 
     * @param value the value string
     * @return the glyph orientation
     */
    private static int getGlyphOrientation( String value ) {
        // Matching ignores case. Null and unknown strings fall through to GLYPH_DEFAULT.
        if( "right".equalsIgnoreCase( value ) ) {
            return TextPropertiesConstants.GLYPH_RIGHT;
        }
        if( "left".equalsIgnoreCase( value ) ) {
            return TextPropertiesConstants.GLYPH_LEFT;
        }
        if( "down".equalsIgnoreCase( value ) ) {
            return TextPropertiesConstants.GLYPH_DOWN;
        }
        if( "up".equalsIgnoreCase( value ) ) {
            return TextPropertiesConstants.GLYPH_UP;
        }
        return TextPropertiesConstants.GLYPH_DEFAULT;
    }

}
