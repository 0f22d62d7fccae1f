package com.inet.report;

import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Objects of this class represent Altair elements of type "box".
 * 
 */
public class Box extends AbstractLineElement implements BoxProperties, HyperlinkProperties {

    private static final long serialVersionUID = -5531183650494000639L;

    static final IntPropertyMap DEFAULT_BOX_ATTRIBUTES     = new IntPropertyMap();

    static {
        // Properties left at these defaults are not written when the box is saved as XML.
        DEFAULT_BOX_ATTRIBUTES.put( 1070, new Integer( 1 ) );
        DEFAULT_BOX_ATTRIBUTES.put( 1069, new Integer( 1 ) );
        DEFAULT_BOX_ATTRIBUTES.put( 1071, new Integer( 1 ) );
        DEFAULT_BOX_ATTRIBUTES.put( 1072, new Integer( 1 ) );
        DEFAULT_BOX_ATTRIBUTES.put( 1073, new Integer( 0xFFFFFFFF ) );
    }

    Box( RendererBase rb, Section section )
    {
        super( 38, rb, section );
        // Sets the background color to -1 at construction, overriding any value inherited from the
        // superclass.
        setBackColor( -1 );
    }

    @Override
    String objectName()
    {
        return "box";
    }

    /**
     * Returns the height of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @return the height [twips]
     */
    @Override
    public int getCornerEllipseHeight()
    {
        return ( cornerEllipseHeight );
    }

    /**
     * Sets the height of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @param newValue the height [twips]
     */
    @Override
    public void setCornerEllipseHeight( int newValue )
    {
        // A negative radius is rejected here, so this field never becomes negative through this
        // setter.
        if( newValue < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "newValue", newValue, null );
        }
        cornerEllipseHeight = newValue;
    }

    /**
     * Returns the width of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @return the width [twips]
     */
    @Override
    public int getCornerEllipseWidth()
    {
        return ( cornerEllipseWidth );
    }

    /**
     * Sets the width of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @param newValue the width [twips]
     */
    @Override
    public void setCornerEllipseWidth( int newValue )
    {
        if( newValue < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "newValue", newValue, null );
        }
        cornerEllipseWidth = newValue;
    }

    /**
     * Returns the close of the borders on page break of this element.<br>
     * "false" means the borders are treated like spanable text fields. "true" means the borders are always drawn as they
     * are.
     * 
     * @return whether the borders can be closed on a page break of this element
     */
    @Override
    public boolean isCloseBorderOnPageBreak()
    {
        return ( isCloseBorderOnPageBreakInternal() );
    }

    /**
     * Sets the close of borders on page break of this element. <br>
     * "false" means the borders are treated like spanable text fields. "true" means the borders are always drawn as they
     * are.
     * 
     * @param closeBorderOnPageBreak true/false
     */
    @Override
    public void setCloseBorderOnPageBreak( boolean closeBorderOnPageBreak )
    {
        this.closeBorderOnPageBreak = closeBorderOnPageBreak;
    }

    /**
     * Attributes go into a buffer first, so the opening tag can be written before them. Each one
     * is written only when it differs from its default in DEFAULT_BOX_ATTRIBUTES.
     */
    private final void printBoxPropertiesXML2( PrintWriter writer, int level )
    {
        final String indent = BaseUtils.getIndent( level );
        level++;
        StringBuilder sbHelp = new StringBuilder();
        if( !DEFAULT_BOX_ATTRIBUTES.checkBoolean( 1076, dropShadow ) )
        {
            CoderXML.printAttributeXML2( sbHelp, level, BoxProps.DropShadow.name(), CoderXML.printBoolean( dropShadow ) );
        }
        if( !DEFAULT_BOX_ATTRIBUTES.checkInteger( 1073, getBackColor() ) )
        {
            CoderXML.printAttributeXML2( sbHelp, level, BoxProps.BackgroundColor.name(), CoderXML.printInteger( getBackColor() ) );
        }
        if( !DEFAULT_BOX_ATTRIBUTES.checkBoolean( 1007, closeBorderOnPageBreak ) )
        {
            CoderXML.printAttributeXML2( sbHelp, level, BoxProps.CloseBorderOnPageBreak.name(), CoderXML
                .printBoolean( closeBorderOnPageBreak ) );
        }
        // Only the height is written. readBoxProps applies this single value to both height and
        // width.
        if( !DEFAULT_BOX_ATTRIBUTES.checkInteger( 1103, cornerEllipseHeight ) )
        {
            CoderXML.printAttributeXML2( sbHelp, level, BoxProps.CornerEllipse.name(), CoderXML.printInteger( cornerEllipseHeight ) );
        }
        if( backColorFormula != null )
        {
            backColorFormula.savePropertyFormulaXML2( sbHelp, level, "background color" );
        }
        writer.print( indent + '<' + "BoxProperties" + '>' + '\n' );
        writer.print( sbHelp );
        // Line properties are nested one level deeper than the box attributes.
        printLinePropertiesXML2( writer, level + 1 );
        writer.print( indent + '<' + '/' + "BoxProperties" + '>' + '\n' );
    }

    /**
     * Saves this object in XML format into an output stream.
     * 
     * @param writer the output stream
     * @param level the indentation level
     */
    @Override
    final void saveXML2( PrintWriter writer, int level )
    {
        final String indent = BaseUtils.getIndent( level );
        level++;
        // The second corner coordinates are written as attributes of the opening Element tag,
        // together with size and position.
        String x2Parameter = CoderXML.printParameter( "x2_position", CoderXML.printInteger( getX2() ) );
        x2Parameter += CoderXML.printParameter( "y2_position", CoderXML.printInteger( getY2() ) );
        String startElement = "Element" + CoderXML.printParameter( "type", getTypeAsString() ) + x2Parameter
            + printSizeAndPosition() + '>' + '\n';
        writer.print( indent + '<' + startElement );
        printCommonPropertiesXML2( writer, level, Element.defaultAttributes );
        printHyperlinkPropertiesXML2( writer, level );
        printBoxPropertiesXML2( writer, level );
        writer.print( indent + '<' + '/' + "Element" + '>' + '\n' );
    }

    /**
     * Interpretation of XML-tags for parsing.
     * 
     * @param tag current parsed tag
     * @param data additional qualifier for tag data
     * @param atts tag attributes
     * @param handlerObjects list of objects that needed for the parsing
     * @return interpretable parser for the next tag
     * @throws FatalParserException if parsing of the next tag is not possible
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String data, Attributes atts, Map<String, Object> handlerObjects )
        throws FatalParserException
    {
        // The first pass hands nested property groups to the superclass. For BoxProperties, only a
        // PropertyFormula qualifier goes there; any other qualifier is read as a plain value
        // below.
        if( tag != null )
        {
            switch( tag )
            {
                case LineProperties : {
                    return super.parseElement( tag, data, atts, handlerObjects );
                }
                case CommonProperties : {
                    return super.parseElement( tag, data, atts, handlerObjects );
                }
                case BorderProperties : {
                    return super.parseElement( tag, data, atts, handlerObjects );
                }
                case BoxProperties : {
                    if( XMLTag.getValueOf( data ).equals( XMLTag.PropertyFormula ) )
                    {
                        return super.parseElement( tag, data, atts, handlerObjects );
                    }
                    break;
                }
                case HyperlinkProperties : {
                    return super.parseElement( tag, data, atts, handlerObjects );
                }
                default :
                    break;
            }
        }
        if( tag != null )
        {
            String strValue = atts.getValue( "value" );
            // A tag without a "value" attribute is skipped and nothing is changed.
            if( strValue == null )
            {
                return null;
            }
            switch( tag )
            {
                case BoxProperties : {
                    // If parsing fails, the property keeps its previous value, because parseInt
                    // throws before anything is assigned.
                    try
                    {
                        readBoxProps( data, strValue );
                    }
                    catch( Exception e )
                    {
                        // invalid value, ignore the attribute
                    }
                }
                // The BoxProperties case falls through to here, so handling ends after
                // readBoxProps.
                default :
                    break;
            }
        }
        return null;
    }

    /**
     * Typedef for currently parsed XML-tag settings in box elements.
     */
    public static enum BoxProps {
        /**
         * This not a parseable element.
         */
        DefaultAttribute,

        /**
         * Parseable element name for Box.backColor.
         */
        BackgroundColor,

        /**
         * Parseable element name for Box.dropShadow flag.
         */
        DropShadow,

        /**
         * Parseable element name for Box.isCloseBorderOnPageBreak.
         */
        CloseBorderOnPageBreak,

        /**
         * Parseable element name for corner ellipse height and corner ellipse width.
         */
        CornerEllipse

    }

    /**
     * Applies a parsed box property value to this element.
     * 
     * @param key the name of the box property
     * @param strValue the value of the property
     */
    private void readBoxProps( final String key, final String strValue )
    {
        // An unknown key maps to DefaultAttribute, which matches no case below, so it is ignored.
        BoxProps boxProps = BoxProps.DefaultAttribute;
        try
        {
            boxProps = BoxProps.valueOf( key );
        }
        catch( IllegalArgumentException e )
        {
            // unknown key, keep default
        }
        switch( boxProps )
        {
            case BackgroundColor :
                // Goes through the setter, unlike the other properties, which are assigned
                // directly to their fields.
                setBackColor( Integer.parseInt( strValue ) );
                break;
            case DropShadow :
                // Boolean.valueOf returns true only for "true", ignoring case; any other text
                // gives false.
                dropShadow = Boolean.valueOf( strValue );
                break;
            case CloseBorderOnPageBreak :
                closeBorderOnPageBreak = Boolean.valueOf( strValue );
                break;
            case CornerEllipse :
                // A single stored value sets both radii. A negative number is not rejected here,
                // unlike in the setters.
                cornerEllipseHeight = cornerEllipseWidth = Integer.parseInt( strValue );
                break;
            default :
                break;
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

}
