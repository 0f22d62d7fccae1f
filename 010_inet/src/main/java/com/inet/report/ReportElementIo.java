/*
 * Validates, resolves, reads and writes two text properties of an element. Glyph orientation is
 * stored as 0 to 4 and written to XML as the names right, left, down and up; text rotation is
 * limited to 0, 90, 180 and 270. Values arrive either from XML elements keyed by the
 * TextAttribute2 names or from numeric attribute ids. At render time each property is resolved by
 * passing its formula, its stored value and the element's field to the inherited evaluateInt.
 */
package com.inet.report;

import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Checks, resolves, reads and writes the text properties of an element.
 *
 */
public final class ReportElementIo extends FormulaEvaluator
{
    /**
     * Keys that match no other constant fall back to DefaultAttribute, so parseAttribute can
     * ignore them instead of failing.
     */
    public static enum TextAttribute2
    {
        DefaultAttribute, GlyphOrientation, TextRotation
    }

    static void checkGlyphOrientation( int orientation ) throws IllegalArgumentException
    {
        switch( orientation )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw ArgumentErrors.invalidPropertyError( "GlyphOrientation", orientation, null );
        }
    }

    static void checkTextRotation( int rotation ) throws IllegalArgumentException
    {
        switch( rotation )
        {
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            default:
                throw ArgumentErrors.invalidPropertyError( "TextRotation", rotation, null );
        }
    }

    public static int resolveGlyphOrientation( TextProperties implementation )
    {
        // The cast requires the properties object to also be an Element; otherwise a
        // ClassCastException is thrown.
        return evaluateInt( implementation.getGlyphOrientationFormula(), implementation.getGlyphOrientation(),
            ((Element)implementation).getField() );
    }

    public static int resolveTextRotation( TextProperties implementation )
    {
        return evaluateInt( implementation.getTextRotationFormula(), implementation.getTextRotation(),
            ((Element)implementation).getField() );
    }

    static void applyAttribute( TextProperties system, int id, String value )
    {
        switch( id )
        {
            // Id 1009 carries the rotation as a decimal number, so a non-numeric value throws
            // NumberFormatException; id 1110 carries an orientation name, and any other id is
            // ignored.
            case 1009:
                system.setTextRotation( Integer.parseInt( value ) );
                break;
            case 1110:
                system.setGlyphOrientation( parseGlyphOrientation( value ) );
                break;
            default:
                break;
        }
    }

    static NodeParser parseAttribute( TextProperties implementation, String key, Attributes attributes )
    {
        // Never reassigned, so this method always returns null; a missing value attribute leaves
        // the properties unchanged.
        NodeParser retValue = null;
        String value = attributes.getValue( "value" );
        if( value != null )
        {
            TextAttribute2 att = TextAttribute2.DefaultAttribute;
            try
            {
                // valueOf is case-sensitive and throws for unknown keys, which leaves att at
                // DefaultAttribute.
                att = TextAttribute2.valueOf( key );
            }
            catch( IllegalArgumentException e )
            {
                // ignore
            }
            switch( att )
            {
                case GlyphOrientation:
                    implementation.setGlyphOrientation( parseGlyphOrientation( value ) );
                    break;
                case TextRotation:
                    implementation.setTextRotation( Integer.parseInt( value ) );
                    break;
                default:
                    break;
            }
        }
        return retValue;
    }

    static void writeXml( TextProperties implementation, PrintWriter pw, int level )
    {
        String prefix = BaseUtils.getIndent( level );
        level++;
        // Children are collected first so the TextProperties wrapper is printed only if at least
        // one property differs from 0 or has a formula; the children sit one level deeper than the
        // wrapper.
        StringBuilder sb = new StringBuilder();

        if( implementation.getGlyphOrientation() != 0 )
        {
            String value;
            switch( implementation.getGlyphOrientation() )
            {
                case 1:
                    value = "right";
                    break;
                case 2:
                    value = "left";
                    break;
                case 3:
                    value = "down";
                    break;
                case 4:
                    value = "up";
                    break;
                default:
                    // An orientation outside 1 to 4 is written as unknown, which
                    // parseGlyphOrientation reads back as 0.
                    value = "unknown";
                    break;
            }
            ReportXmlWriter.appendValueElement( sb, level, TextAttribute2.GlyphOrientation.name(), value );
        }
        if( implementation.getTextRotation() != 0 )
        {
            ReportXmlWriter.appendValueElement( sb, level, TextAttribute2.TextRotation.name(),
                Integer.toString( implementation.getTextRotation() ) );
        }
        if( implementation.getGlyphOrientationFormula() != null )
        {
            implementation.getGlyphOrientationFormula().savePropertyFormula( sb, level, "glyph orientation" );
        }
        if( implementation.getTextRotationFormula() != null )
        {
            implementation.getTextRotationFormula().savePropertyFormula( sb, level, "text rotation" );
        }

        if( sb.length() > 0 )
        {
            pw.print( prefix + "<" + "TextProperties" + ">\n" );
            pw.print( sb.toString() );
            pw.print( prefix + "<" + "/" + "TextProperties" + ">\n" );
        }
    }

    private static int parseGlyphOrientation( String value )
    {
        // Matching ignores case, so DOWN yields 3; any other text, including empty or null, yields
        // 0.
        if( "right".equalsIgnoreCase( value ) )
        {
            return 1;
        }
        else if( "left".equalsIgnoreCase( value ) )
        {
            return 2;
        }
        else if( "down".equalsIgnoreCase( value ) )
        {
            return 3;
        }
        else if( "up".equalsIgnoreCase( value ) )
        {
            return 4;
        }
        else
        {
            return 0;
        }
    }
}
