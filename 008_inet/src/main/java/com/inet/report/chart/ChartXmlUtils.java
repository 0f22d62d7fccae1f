/*
 * Builds chart XML as text and reads parts of it back. writeTag and the append methods emit
 * indented tags, attributes, font, outline and colour elements and format blocks into a
 * PrintWriter or StringBuffer, with the indent taken from BaseUtils.getIndent for a depth.
 * parseFont reverses the name,style,size font attribute, and styleByName maps a style's toString
 * text back to its ChartStyle constant through a static map built on first use. readMarkers and
 * readPatternText walk DOM children. appendLabel and appendFormat switch their output shape on
 * RDC.useNewParser(), so one call can yield either nested elements or the attribute form.
 */
package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.chart.axis.IntervalMarker;
import com.inet.report.chart.axis.LineMarker;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.XmlWriter;
import com.inet.report.parser.ReportElement;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utils for generating and parsing (f)xml from chart data.
 */
public class ChartXmlUtils {

    /**
     * writeTag
     *
     * @param out a PrintWriter
     * @param indent a String
     * @param name a String
     * @param attr a StringBuffer
     * @param end a boolean
     */
    public static void writeTag( PrintWriter out, String indent, String name, StringBuffer attr, boolean end ) {
        // A null attr counts as zero length, so no attribute text is written.
        int len = 0;
        if( attr != null ) {
            len = attr.length();
        }
        // The capacity is only an estimate: the indent, the name, attr and 3 for '<', '>' and the
        // newline; the '/' or the separating space may push past it, and the buffer then grows.
        StringBuffer sb = new StringBuffer( name.length() + indent.length() + len + 3 );
        sb.append( indent );
        sb.append( "<" );
        // A closing tag gets '/' and never carries attributes, even when attr is given.
        if( end ) {
            sb.append( '/' );
        }
        sb.append( name );
        // Example: indent of two spaces, name Axis, attr a="1" and end false give two spaces, then
        // <Axis a="1">, then a newline.
        if( !end && len > 0 ) {
            sb.append( ' ' ).append( attr );
        }
        sb.append( ">" );
        sb.append( '\n' );

        out.print( sb.toString() );
    }

    /**
     * appendTag
     *
     * @param out a StringBuffer
     * @param indent a int
     * @param name a String
     * @param attr a StringBuffer
     * @param end a boolean
     */
    public static void appendTag( StringBuffer out, int indent, String name, StringBuffer attr, boolean end ) {
        // Works the same way as writeTag, but appends to a buffer and takes the indent as a depth
        // for BaseUtils.getIndent.
        int len = 0;
        if( attr != null ) {
            len = attr.length();
        }

        out.append( BaseUtils.getIndent( indent ) ); //  indent
        out.append( "<" );
        if( end ) {
            out.append( '/' );
        }
        //name | /name
        out.append( name );
        if( !end && len > 0 ) {
            out.append( ' ' ).append( attr );
        }
        //end
        out.append( ">" ).append( '\n' );
    }

    /**
     * appendOpenTagWithAttribute
     *
     * @param out a StringBuffer
     * @param indent a int
     * @param tagname a String
     * @param attr_name a String
     * @param attr_value a String
     */
    public static void appendOpenTagWithAttribute( StringBuffer out, int indent, String tagname, String attr_name, String attr_value ) {
        // Example: tagname Format, attribute type and value NUMBER give <Format type="NUMBER" >.
        // The space before '>' is the trailing space that appendAttribute adds.
        out.append( BaseUtils.getIndent( indent ) ); //  indent
        out.append( "<" );
        out.append( tagname );
        out.append( ' ' );
        appendAttribute( out, attr_name, attr_value );
        out.append( ">" ).append( '\n' );
    }

    /**
     * appendAttribute
     *
     * @param out a StringBuffer
     * @param name a String
     * @param value a String
     */
    public static void appendAttribute( StringBuffer out, String name, String value ) {
        // Writes name="value" followed by a space so that calls can be chained. The value text
        // goes in unchanged.
        out.append( name ).append( '=' ).append( '"' ).append( value ).append( '"' ).append( ' ' );
    }

    /**
     * appendFontAttribute
     *
     * @param out a StringBuffer
     * @param f a Font
     */
    public static void appendFontAttribute( StringBuffer out, Font f ) {
        out.append( "font" ).append( '=' );
        // The font is stored as name,style,size; Arial, bold (style 1) and size 10 give
        // font="Arial,1,10", the form that parseFont reads back.
        out.append( '"' ).append( f.getName() ).append( ',' ).append( f.getStyle() ).append( ',' ).append( f.getSize() ).append( '"' );
        out.append( ' ' );
    }

    /**
     * parseFont
     *
     * @param fontText a String
     * @return Font
     */
    public static Font parseFont( String fontText ) {
        // The SansSerif/0/12 defaults are overwritten token by token, but any failure returns null
        // rather than a partly defaulted font: fewer than three tokens, or a style or size that is
        // not an integer. Tokens after the third are ignored.
        StringTokenizer st = new StringTokenizer( fontText, "," );
        String name = "SansSerif";
        int style = 0;
        int size = 12;
        try {
            name = st.nextToken().trim();
            style = Integer.parseInt( st.nextToken().trim() );
            size = Integer.parseInt( st.nextToken().trim() );
        } catch( Exception e ) {
            return null;
        }
        return new Font( name, style, size );
    }
    
    /**
     * Writes a FontProperties block one level deeper than indent, with FontName, FontSize,
     * FontColor and FontStyle value elements one level deeper still. The indent changes stay
     * local, so the caller's depth is unchanged.
     */
    public static void appendFontProperties( StringBuffer out, int indent, Font cf, int color ) {
        indent++;
        out.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( "FontProperties" ).append( ">\n" );
        indent++;
        out.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( "FontName" ).append( " value=\"" ).append( cf.getName() ).append( "\"/>\n" );
        out.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( "FontSize" ).append( " value=\"" ).append( cf.getSize() ).append( "\"/>\n" );
        // The colour is written as its decimal int value, not as a Color.
        out.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( "FontColor" ).append( " value=\"" ).append( String.valueOf( color ) ).append( "\"/>\n" );
        out.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( "FontStyle" ).append( " value=\"" ).append( cf.getStyle() ).append( "\"/>\n" );
        indent--;
        out.append( BaseUtils.getIndent( indent ) ).append( "</" ).append( "FontProperties" ).append( ">\n" );
        indent--;
    }

    public static void appendLabel( StringBuffer out, int indent, Font cf, int color ) {
        out.append( BaseUtils.getIndent( indent ) ); //  indent
        
        out.append( "<" );
        out.append( "Label" );
        out.append( ' ' );
        // With the new parser, Label is opened and closed around a nested FontProperties block.
        // Otherwise it is one empty element with font and color attributes, e.g. <Label
        // font="Dialog,0,12" color="0" />.
        if(RDC.useNewParser()) {
            out.append( ">\n" );
            
            appendFontProperties( out, indent, cf, color );
            
            out.append( BaseUtils.getIndent( indent ) ); //  indent
            out.append( "<" );
            out.append( "/" );
            out.append( "Label" );
            out.append( ">\n" );
        } else {
            appendFontAttribute( out, cf );
            appendAttribute( out, "color", String.valueOf( color ) );
            out.append( "/" );
            out.append( ">\n" );
        }
    }

    /**
     * A null name falls back to Outline. The element is always empty and carries color, style and
     * width attributes in that order.
     */
    public static void appendOutline( StringBuffer out, String name, int indent, int color, int style, int lineWidth ) {
        out.append( BaseUtils.getIndent( indent ) ); //  indent
        out.append( "<" );
        if( name != null ) {
            out.append( name );
        } else {
            out.append( "Outline" );
        }
        out.append( ' ' );
        appendAttribute( out, "color", String.valueOf( color ) );
        appendAttribute( out, "style", String.valueOf( style ) );
        appendAttribute( out, "width", String.valueOf( lineWidth ) );
        out.append( "/" );
        out.append( ">\n" );
    }

    /**
     * Shorthand for an empty element whose only attribute is named value.
     */
    public static void appendValueElement( StringBuffer out, int indent, String element, String value ) {
        appendEmptyElement( out, indent, element, "value", value );
    }

    /**
     * Example: element Colors, attribute value and value 1,2 give <Colors value="1,2" /> at the
     * given depth.
     */
    public static void appendEmptyElement( StringBuffer out, int indent, String element, String attributeName, String attributeValue ) {
        out.append( BaseUtils.getIndent( indent ) ); //  indent
        out.append( "<" );
        out.append( element );
        out.append( ' ' );
        appendAttribute( out, attributeName, attributeValue );
        out.append( "/" );
        out.append( ">\n" );
    }

    /**
     * Appends an XML-encoded string to the buffer
     *
     * @param buffer
     * @param indent
     * @param string
     */
    public static void appendEncodedText( StringBuffer buffer, int indent, String string ) {
        buffer.append( BaseUtils.getIndent( indent ) ); //  indent
        // The text passes through XmlWriter.encodeText. appendRawText uses XmlWriter.rawText
        // instead, and appendFormat chooses between the two by parser mode.
        buffer.append( XmlWriter.encodeText( string ) );
        buffer.append( "\n" );
    }

    /**
     * Appends an raw string to the buffer
     *
     * @param buffer
     * @param indent
     * @param string
     */
    public static void appendRawText( StringBuffer buffer, int indent, String string ) {
        buffer.append( BaseUtils.getIndent( indent ) ); //  indent
        buffer.append( XmlWriter.rawText( string ) );
        buffer.append( "\n" );
    }

    /**
     * appendColors
     *
     * @param out a StringBuffer
     * @param elementName a String
     * @param colors a Color
     */
    public static void appendColors( StringBuffer out, int indent, String elementName, Color[] colors ) {
        // For a null or empty array nothing is written, not even an empty element.
        if( colors != null ) {
            if( colors.length > 0 ) {
                // The starting capacity is only a guess; the buffer grows as needed.
                StringBuffer sb = new StringBuffer( colors.length * 3 );
                for( int i = 0; i < colors.length; i++ ) {
                    // Each colour is converted by RDC.toCcColor and separated by commas with no
                    // trailing comma, so three colours give c1,c2,c3 as the single value
                    // attribute.
                    sb.append( RDC.toCcColor( colors[i] ) );
                    if( i != colors.length - 1 ) {
                        sb.append( ',' );
                    }
                }
                ChartXmlUtils.appendValueElement( out, indent, elementName, sb.toString() );
            }
        }
    }

    /**
     * styleByName
     *
     * @param styleName a String
     * @return ChartStyle
     */
    public static ChartStyle styleByName( String styleName ) {
        // Returns null for a name that matches no style, including a null name, since HashMap
        // lookup of an absent key yields null.
        ChartStyle style = null;
        // The map is filled on the first lookup, not when the class loads.
        if( styleMap == null ) {
            initStyleMap();
        }

        style = (ChartStyle)styleMap.get( styleName );
        return style;
    }

    /**
     * Keyed by each style constant's toString() text, so a lookup name must equal that text
     * exactly.
     */
    private static HashMap styleMap;

    /**
     * Each constant is stored under its own toString() text. If two constants shared a text, the
     * later put would replace the earlier one.
     */
    private static void initStyleMap() {
        styleMap = new HashMap();

        styleMap.put( AreaStyle.AREA2D_PERCENT.toString(), AreaStyle.AREA2D_PERCENT );
        styleMap.put( AreaStyle.AREA2D_STACKED.toString(), AreaStyle.AREA2D_STACKED );
        styleMap.put( AreaStyle.AREA3D_PERCENT.toString(), AreaStyle.AREA3D_PERCENT );
        styleMap.put( AreaStyle.AREA3D_STACKED.toString(), AreaStyle.AREA3D_STACKED );

        styleMap.put( BarStyle.BAR2D.toString(), BarStyle.BAR2D );
        styleMap.put( BarStyle.BAR2D_PERCENT.toString(), BarStyle.BAR2D_PERCENT );
        styleMap.put( BarStyle.BAR2D_STACKED.toString(), BarStyle.BAR2D_STACKED );
        styleMap.put( BarStyle.BAR3D.toString(), BarStyle.BAR3D );
        styleMap.put( BarStyle.BAR3D_PERCENT.toString(), BarStyle.BAR3D_PERCENT );
        styleMap.put( BarStyle.BAR3D_STACKED.toString(), BarStyle.BAR3D_STACKED );

        styleMap.put( Chart3DStyle.AREA_CONNECTED_GROUPS.toString(), Chart3DStyle.AREA_CONNECTED_GROUPS );
        styleMap.put( Chart3DStyle.AREA_CONNECTED_SERIES.toString(), Chart3DStyle.AREA_CONNECTED_SERIES );
        styleMap.put( Chart3DStyle.BAR.toString(), Chart3DStyle.BAR );
        styleMap.put( Chart3DStyle.CONE.toString(), Chart3DStyle.CONE );
        styleMap.put( Chart3DStyle.CUTCORNER.toString(), Chart3DStyle.CUTCORNER );
        styleMap.put( Chart3DStyle.CYLINDER.toString(), Chart3DStyle.CYLINDER );
        styleMap.put( Chart3DStyle.FLOATING_CUBES.toString(), Chart3DStyle.FLOATING_CUBES );
        styleMap.put( Chart3DStyle.OCTAGON.toString(), Chart3DStyle.OCTAGON );
        styleMap.put( Chart3DStyle.PYRAMID.toString(), Chart3DStyle.PYRAMID );
        styleMap.put( Chart3DStyle.SURFACE.toString(), Chart3DStyle.SURFACE );
        styleMap.put( Chart3DStyle.SURFACE_HONEYCOMB.toString(), Chart3DStyle.SURFACE_HONEYCOMB );
        styleMap.put( Chart3DStyle.SURFACE_SOLID.toString(), Chart3DStyle.SURFACE_SOLID );

        styleMap.put( ContinuousAreaStyle.AREA_DATE.toString(), ContinuousAreaStyle.AREA_DATE );
        styleMap.put( ContinuousAreaStyle.AREA_NUMBER.toString(), ContinuousAreaStyle.AREA_NUMBER );

        styleMap.put( ContinuousBarStyle.BAR_DATE.toString(), ContinuousBarStyle.BAR_DATE );
        styleMap.put( ContinuousBarStyle.BAR_NUMBER.toString(), ContinuousBarStyle.BAR_NUMBER );

        styleMap.put( ContinuousLineStyle.LINE_DATE.toString(), ContinuousLineStyle.LINE_DATE );
        styleMap.put( ContinuousLineStyle.LINE_NUMBER.toString(), ContinuousLineStyle.LINE_NUMBER );

        styleMap.put( GanttStyle.GANTT.toString(), GanttStyle.GANTT );

        styleMap.put( LineStyle.LINE.toString(), LineStyle.LINE );
        styleMap.put( LineStyle.LINE_MARKER.toString(), LineStyle.LINE_MARKER );
        styleMap.put( LineStyle.LINE_MARKER_PERCENT.toString(), LineStyle.LINE_MARKER_PERCENT );
        styleMap.put( LineStyle.LINE_MARKER_STACKED.toString(), LineStyle.LINE_MARKER_STACKED );
        styleMap.put( LineStyle.LINE_PERCENT.toString(), LineStyle.LINE_PERCENT );
        styleMap.put( LineStyle.LINE_STACKED.toString(), LineStyle.LINE_STACKED );

        styleMap.put( MultiplePieStyle.PIE3D_MULTIPLE.toString(), MultiplePieStyle.PIE3D_MULTIPLE );

        styleMap.put( PieStyle.PIE2D.toString(), PieStyle.PIE2D );
        styleMap.put( PieStyle.PIE3D.toString(), PieStyle.PIE3D );
        styleMap.put( PieStyle.RING2D.toString(), PieStyle.RING2D );
        styleMap.put( PieStyle.RING3D.toString(), PieStyle.RING3D );

        styleMap.put( PolarStyle.POLAR.toString(), PolarStyle.POLAR );
        styleMap.put( PolarStyle.POLAR_STACKED.toString(), PolarStyle.POLAR_STACKED );

        styleMap.put( StockStyle.STOCK_HIGH_LOW.toString(), StockStyle.STOCK_HIGH_LOW );
        styleMap.put( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.toString(), StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE );

        styleMap.put( XYStyle.BUBBLE.toString(), XYStyle.BUBBLE );
        styleMap.put( XYStyle.SCATTER.toString(), XYStyle.SCATTER );

    }

    /**
     * Only direct children of root are examined. Each LineMarker or IntervalMarker element yields
     * a new marker filled by its readProperties, added in document order; other elements and text
     * nodes are skipped, and an empty list comes back when nothing matches.
     */
    public static ArrayList readMarkers( Element root ) {
        ArrayList list = new ArrayList();
        NodeList children = root.getChildNodes();
        for( int i = 0; i < children.getLength(); ++i ) {
            Node node = children.item( i );
            if( node instanceof Element ) {
                // The cast works on the node already fetched above; children.item(i) returns the
                // same node.
                Element element = (Element)children.item( i );
                if( element.getNodeName().equals( "LineMarker" ) ) {
                    LineMarker marker = new LineMarker();
                    marker.readProperties( element );
                    list.add( marker );
                }
                if( element.getNodeName().equals( "IntervalMarker" ) ) {
                    IntervalMarker marker = new IntervalMarker();
                    marker.readProperties( element );
                    list.add( marker );
                }
            }
        }
        return list;
    }

    /**
     * @param root
     * @return the pattern text from the node.
     */
    public static String readPatternText( Element root ) {
        // Finds the first Pattern child of root and returns its text, found either in a CDATA
        // section inside a TextData child or in a CDATA section directly under Pattern. Text that
        // is only whitespace counts as absent, and the method never returns null.
        NodeList children = root.getChildNodes();
        for( int i = 0; i < children.getLength(); ++i ) {
            Node node = children.item( i );
            if( node instanceof Element ) {
                Element element = (Element)children.item( i );
                if( element.getNodeName().equals( "Pattern" ) ) {
                    NodeList children2 = element.getChildNodes();
                    for( int j = 0; j < children2.getLength(); j++ ) {
                        Node child = children2.item( j );
                        if( child instanceof Element && child.getNodeName().equals( ReportElement.TextData.name() ) ) {
                            NodeList children3 = ( (Element)child ).getChildNodes();
                            for( int k = 0; k < children3.getLength(); ++k ) {
                                Node grandchild = children3.item( k );
                                // Inside TextData only the first CDATA section counts. If it is
                                // blank, the inner loop breaks and the search moves on to
                                // Pattern's next child.
                                if( grandchild.getNodeType() == Node.CDATA_SECTION_NODE ) {
                                    String text = grandchild.getNodeValue();
                                    if( text != null && text.trim().length() > 0 ) {
                                        return text;
                                    }
                                    break;
                                }
                            }
                        } else if( child.getNodeType() == Node.CDATA_SECTION_NODE ) {
                            // A CDATA section directly under Pattern ends the search either way:
                            // its text if it is not blank, otherwise the empty string.
                            String text = child.getNodeValue();
                            if( text != null && text.trim().length() > 0 ) {
                                return text;
                            }
                            return "";
                        }
                    }
                    // Only the first Pattern element is examined. If it holds no usable CDATA, the
                    // result is the empty string, the same as when there is no Pattern at all.
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Writes a Format element with a type attribute and a nested Pattern element that holds the
     * format text. For example, indent 0 places Format at depth 0, Pattern at depth 1 and the text
     * at depth 2. A null format leaves Pattern empty.
     */
    public static void appendFormat( StringBuffer sb, int indent, String format, String type ) {
        appendOpenTagWithAttribute( sb, indent, "Format", "type", type );
        appendTag( sb, indent + 1, "Pattern", null, false );
        if( format != null ) {
            // The new parser gets the pattern as raw text, while the other mode gets it
            // XML-encoded, so the same pattern can be written in two different forms.
            if( RDC.useNewParser() ) {
                appendRawText( sb, indent + 2, format ); // new
            } else {
                ChartXmlUtils.appendEncodedText( sb, indent + 2, format ); // old fxml
            }
        }
        appendTag( sb, indent + 1, "Pattern", null, true );
        appendTag( sb, indent, "Format", null, true );

    }
}
