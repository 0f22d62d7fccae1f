/*
 * Static helpers that write chart properties as indented XML text and read some of them back from
 * DOM elements. Writers either print straight to a PrintWriter (writeTag) or append to a
 * caller-owned StringBuilder, taking nesting depth as an int level turned into indentation by
 * BaseUtils.indent. Composite writers such as appendLabel, appendFontProperties and appendFormat
 * call the single-element writers with rising levels so that opening and closing tags line up.
 * Attribute values are inserted as given; only appendText passes its text through
 * ReportXmlWriter.toCDataText. On the reading side, getStyle maps a style's string form to its
 * ChartStyle constant through a lazily built shared map, readMarkers builds marker objects from
 * child elements, and readPatternText pulls pattern text out of a Pattern element.
 */
package com.inet.report.chart;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ReportXmlWriter;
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
import com.inet.report.parser.XMLTag;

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
 * Little helper class to centralize some code used fore reading or writing of chart properties.
 */
public class ChartPropertyHelper {
    /**
     * Write a tag.
     * 
     * @param out the original PrintWriter
     * @param sId the tabs for indent
     * @param tagName the tag
     * @param aAttribValues the attributes or NULL
     * @param bCloseTag close tag <&lt;/..&gt;>
     */
    public static void writeTag( PrintWriter out, String sId, String tagName, StringBuilder aAttribValues, boolean bCloseTag ) {
        // Length stays 0 for a null attribute builder, which later suppresses both the separating
        // space and the attributes.
        int length = 0;
        if( aAttribValues != null ) {
            length = aAttribValues.length();
        }
        // Initial capacity covers indent, name, attributes and the three characters '<', '>' and
        // newline; the optional '/' or space only makes the builder grow.
        StringBuilder buffer = new StringBuilder( tagName.length() + sId.length() + length + 3 );
        //build tabs
        buffer.append( sId );

        buffer.append( "<" );
        // A closing tag ignores any attributes passed, e.g. writeTag(out, "\t", "Plot", attrs,
        // true) prints "\t</Plot>" and a newline.
        if( bCloseTag ) {
            buffer.append( "/" );
        }
        buffer.append( tagName );
        // Attributes go only into opening tags and only when non-empty, so an empty builder yields
        // "<Tag>" with no trailing space.
        if( !bCloseTag && length > 0 ) {
            buffer.append( ' ' );
            buffer.append( aAttribValues );
        }
        buffer.append( ">\n" );
        // The line is assembled completely first and handed to the writer in a single print call.
        out.print( buffer.toString() );
    }

    /**
     * Append a tag.
     * 
     * @param buffer to append to.
     * @param id tab count for indent
     * @param tagName the tag
     * @param aAttribValues the attributes or NULL
     * @param bCloseTag close tag <&lt;/..&gt;>
     */
    public static void appendTag( StringBuilder buffer, int id, String tagName, StringBuilder aAttribValues,
            boolean bCloseTag ) {
        int length = 0;
        if( aAttribValues != null ) {
            length = aAttribValues.length();
        }

        // Same layout as writeTag, but the indentation is derived from a level count instead of a
        // prepared string.
        buffer.append( BaseUtils.indent( id ) );
        buffer.append( "<" );
        if( bCloseTag ) {
            buffer.append( "/" );
        }
        buffer.append( tagName );
        if( !bCloseTag && length > 0 ) {
            buffer.append( ' ' );
            buffer.append( aAttribValues );
        }
        buffer.append( ">\n" );
    }

    /**
     * Append an opening tag with a single attribute.
     * 
     * @param buffer to append to.
     * @param id tab count for indent
     * @param tagName the tag
     * @param attrib attribute
     * @param value the value
     */
    public static void appendElementWithAttribute( StringBuilder buffer, int id, String tagName, String attrib,
            String value ) {
        // For example, level 1, tag "Format", attribute "type" and value "x" give the indent, then
        // <Format type="x" > and a newline; the space before '>' comes from appendAttribute.
        buffer.append( BaseUtils.indent( id ) );
        buffer.append( "<" );
        buffer.append( tagName );
        buffer.append( ' ' );
        appendAttribute( buffer, attrib, value );
        buffer.append( ">\n" );
    }

    /**
     * Writes name="value" plus a trailing space so that several calls can be chained inside one
     * tag; the value is appended verbatim, and a null value appears as the text null, as
     * StringBuilder does.
     */
    public static void appendAttribute( StringBuilder buffer, String attribute, String value ) {
        buffer.append( attribute );
        buffer.append( '=' );
        buffer.append( '\"' );
        buffer.append( value );
        buffer.append( '\"' );
        buffer.append( ' ' );
    }

    /**
     * Parse a font from a font string, for example "Arial,0,12" (name, style, size).
     * 
     * @param fontStr the font string
     * @return the parsed Font or NULL
     */
    public static Font parseFont( String fontStr ) {
        // Expects comma-separated name, style and size; tokens are trimmed and any tokens after
        // the third are ignored.
        StringTokenizer tokenizer = new StringTokenizer( fontStr, "," );
        String name = "SansSerif";
        int style = 0;
        int size = 12;

        // A missing token (NoSuchElementException) or a non-numeric style or size
        // (NumberFormatException) is caught by the broad catch and yields null: "Arial,1,14" gives
        // a 14-point Font with style 1, while "Arial,1" gives null.
        try {
            name = tokenizer.nextToken().trim();
            style = Integer.parseInt( tokenizer.nextToken().trim() );
            size = Integer.parseInt( tokenizer.nextToken().trim() );
        } catch( Exception NumberFormatException ) {
            return null;
        }
        return new Font( name, style, size );
    }

    /**
     * Append some Font properties for text properties. (FontName, FontSize, Color..)
     * 
     * @param aBuffer the original buffer
     * @param id the tabs id for the indent
     */
    public static void appendFontProperties( StringBuilder aBuffer, int id, Font fInfo, int color ) {
        // Writes one level deeper than the given id: FontProperties at id+1 and its four children
        // at id+2, so with id 0 the children sit two levels in.
        id++;
        String fontName = "FontProperties";
        aBuffer.append( BaseUtils.indent( id ) ).append( '<' ).append( fontName ).append( ">\n" );

        id++;
        fontName = "FontName";
        aBuffer.append( BaseUtils.indent( id ) ).append( '<' ).append( fontName ).append( " value=\"" ).append(
                fInfo.getName() ).append( "\"/>\n" );

        fontName = "FontSize";
        aBuffer.append( BaseUtils.indent( id ) ).append( '<' ).append( fontName ).append( " value=\"" ).append(
                fInfo.getSize() ).append( "\"/>\n" );

        // The color is written as the decimal int supplied by the caller, not taken from the Font.
        fontName = "FontColor";
        aBuffer.append( BaseUtils.indent( id ) ).append( '<' ).append( fontName ).append( " value=\"" ).append(
                String.valueOf( color ) ).append( "\"/>\n" );

        // The style is the AWT Font style int, where PLAIN is 0, BOLD 1, ITALIC 2 and bold italic
        // 3.
        fontName = "FontStyle";
        aBuffer.append( BaseUtils.indent( id ) ).append( '<' ).append( fontName ).append( " value=\"" ).append(
                fInfo.getStyle() ).append( "\"/>\n" );
        id--;
        String propertyFontName = "FontProperties";
        aBuffer.append( BaseUtils.indent( id ) ).append( "</" ).append( propertyFontName ).append( ">\n" );
        // These decrements only touch the local copy of the parameter; the caller's level is
        // unchanged because ints are passed by value.
        id--;
    }

    /**
     * Used to append Labels with Font properties for chart text elements.
     * 
     * @param aBuffer the original buffer
     * @param id the tabs id for the indent
     * @param fInfo the used Font
     */
    public static void appendLabel( StringBuilder aBuffer, int id, Font fInfo, int color ) {
        // The opening tag is written as "<Label >" with a space before '>', the font block follows
        // via appendFontProperties one level deeper, and the closing tag returns to level id.
        aBuffer.append( BaseUtils.indent( id ) );
        aBuffer.append( "<" );
        aBuffer.append( "Label" );
        aBuffer.append( ' ' );
        aBuffer.append( ">\n" );
        appendFontProperties( aBuffer, id, fInfo, color );
        aBuffer.append( BaseUtils.indent( id ) );
        aBuffer.append( "<" );
        aBuffer.append( "/" );
        aBuffer.append( "Label" );
        aBuffer.append( ">\n" );
    }

    /**
     * Writes a self-closing element whose name defaults to Outline when tag is null, e.g. level 2,
     * color 0, style 1, width 3 gives <Outline color="0" style="1" width="3" /> after the indent.
     */
    public static void appendOutline( StringBuilder aBuffer, String tag, int id, int color, int style, int width ) {
        aBuffer.append( BaseUtils.indent( id ) );
        aBuffer.append( "<" );
        if( tag != null ) {
            aBuffer.append( tag );
        } else {
            aBuffer.append( "Outline" );
        }
        aBuffer.append( ' ' );
        appendAttribute( aBuffer, "color", String.valueOf( color ) );
        appendAttribute( aBuffer, "style", String.valueOf( style ) );
        appendAttribute( aBuffer, "width", String.valueOf( width ) );
        aBuffer.append( "/" );
        aBuffer.append( ">\n" );
    }

    /**
     * Shorthand for a self-closing element whose single attribute is named value.
     */
    public static void appendValueElement( StringBuilder aBuffer, int id, String tag, String value ) {
        appendAttributeElement( aBuffer, id, tag, "value", value );
    }

    public static void appendAttributeElement( StringBuilder aBuffer, int id, String tag, String attribName,
            String value ) {
        // Self-closing element; the '/' follows the space that appendAttribute leaves after the
        // value.
        aBuffer.append( BaseUtils.indent( id ) );
        aBuffer.append( "<" );
        aBuffer.append( tag );
        aBuffer.append( ' ' );
        appendAttribute( aBuffer, attribName, value );
        aBuffer.append( "/" );
        aBuffer.append( ">\n" );
    }

    /**
     * The text goes on its own indented line after conversion by ReportXmlWriter.toCDataText;
     * appendFormat uses this for the Pattern body that readPatternText later reads back from a
     * CDATA section.
     */
    public static void appendText( StringBuilder aBuffer, int id, String text ) {
        aBuffer.append( BaseUtils.indent( id ) );
        aBuffer.append( ReportXmlWriter.toCDataText( text ) );
        aBuffer.append( "\n" );
    }

    /**
     * Nothing is written for a null or empty array; otherwise all colors go into one value
     * attribute.
     */
    public static void appendColors( StringBuilder aBuffer, int id, String tag, Color[] colors ) {
        if( colors != null && colors.length > 0 ) {
            // The capacity is only a starting size; the builder grows as the converted colors
            // need.
            StringBuilder b = new StringBuilder( colors.length * 3 );
            for( int i = 0; i < colors.length; i++ ) {
                b.append( ColorUtils.toCcColor( colors[i] ) );
                // Commas go only between entries, so three colors give "a,b,c" with no trailing
                // comma.
                if( i != colors.length - 1 ) {
                    b.append( ',' );
                }
            }
            appendValueElement( aBuffer, id, tag, b.toString() );
        }
    }

    /**
     * Shared lookup from a style's string form to its ChartStyle constant; it stays null until the
     * first getStyle call builds it.
     */
    private static HashMap styleMap;

    /**
     * Never returns null: a name that matches no registered string form throws
     * IllegalArgumentException carrying that name.
     */
    public static ChartStyle getStyle( String name ) {
        ChartStyle style = null;
        if( styleMap == null ) {
            initStyleMap();
        }
        style = (ChartStyle)styleMap.get( name );
        if( style == null ) {
            throw new IllegalArgumentException( name );
        }
        return style;
    }

    /**
     * Fills the map of all chart styles, keyed by their string form.
     */
    private static void initStyleMap() {
        // Entries are collected in a local map and assigned to the field only at the end, so
        // within one thread a non-null styleMap is already complete when getStyle reads it.
        HashMap styleMap0 = new HashMap();
        // Keys are the toString forms of the constants, so getStyle accepts exactly the strings
        // those constants produce; if two constants shared a string, the later put would win.
        styleMap0.put( AreaStyle.AREA2D_PERCENT.toString(), AreaStyle.AREA2D_PERCENT );
        styleMap0.put( AreaStyle.AREA2D_STACKED.toString(), AreaStyle.AREA2D_STACKED );
        styleMap0.put( AreaStyle.AREA3D_PERCENT.toString(), AreaStyle.AREA3D_PERCENT );
        styleMap0.put( AreaStyle.AREA3D_STACKED.toString(), AreaStyle.AREA3D_STACKED );
        styleMap0.put( BarStyle.BAR2D.toString(), BarStyle.BAR2D );
        styleMap0.put( BarStyle.BAR2D_PERCENT.toString(), BarStyle.BAR2D_PERCENT );
        styleMap0.put( BarStyle.BAR2D_STACKED.toString(), BarStyle.BAR2D_STACKED );
        styleMap0.put( BarStyle.BAR3D.toString(), BarStyle.BAR3D );
        styleMap0.put( BarStyle.BAR3D_PERCENT.toString(), BarStyle.BAR3D_PERCENT );
        styleMap0.put( BarStyle.BAR3D_STACKED.toString(), BarStyle.BAR3D_STACKED );
        styleMap0.put( Chart3DStyle.AREA_CONNECTED_GROUPS.toString(), Chart3DStyle.AREA_CONNECTED_GROUPS );
        styleMap0.put( Chart3DStyle.AREA_CONNECTED_SERIES.toString(), Chart3DStyle.AREA_CONNECTED_SERIES );
        styleMap0.put( Chart3DStyle.BAR.toString(), Chart3DStyle.BAR );
        styleMap0.put( Chart3DStyle.CONE.toString(), Chart3DStyle.CONE );
        styleMap0.put( Chart3DStyle.CUTCORNER.toString(), Chart3DStyle.CUTCORNER );
        styleMap0.put( Chart3DStyle.CYLINDER.toString(), Chart3DStyle.CYLINDER );
        styleMap0.put( Chart3DStyle.FLOATING_CUBES.toString(), Chart3DStyle.FLOATING_CUBES );
        styleMap0.put( Chart3DStyle.OCTAGON.toString(), Chart3DStyle.OCTAGON );
        styleMap0.put( Chart3DStyle.PYRAMID.toString(), Chart3DStyle.PYRAMID );
        styleMap0.put( Chart3DStyle.SURFACE.toString(), Chart3DStyle.SURFACE );
        styleMap0.put( Chart3DStyle.SURFACE_HONEYCOMB.toString(), Chart3DStyle.SURFACE_HONEYCOMB );
        styleMap0.put( Chart3DStyle.SURFACE_SOLID.toString(), Chart3DStyle.SURFACE_SOLID );
        styleMap0.put( ContinuousAreaStyle.AREA_DATE.toString(), ContinuousAreaStyle.AREA_DATE );
        styleMap0.put( ContinuousAreaStyle.AREA_NUMBER.toString(), ContinuousAreaStyle.AREA_NUMBER );
        styleMap0.put( ContinuousBarStyle.BAR_DATE.toString(), ContinuousBarStyle.BAR_DATE );
        styleMap0.put( ContinuousBarStyle.BAR_NUMBER.toString(), ContinuousBarStyle.BAR_NUMBER );
        styleMap0.put( ContinuousLineStyle.LINE_DATE.toString(), ContinuousLineStyle.LINE_DATE );
        styleMap0.put( ContinuousLineStyle.LINE_NUMBER.toString(), ContinuousLineStyle.LINE_NUMBER );
        styleMap0.put( GanttStyle.GANTT.toString(), GanttStyle.GANTT );
        styleMap0.put( LineStyle.LINE.toString(), LineStyle.LINE );
        styleMap0.put( LineStyle.LINE_MARKER.toString(), LineStyle.LINE_MARKER );
        styleMap0.put( LineStyle.LINE_MARKER_PERCENT.toString(), LineStyle.LINE_MARKER_PERCENT );
        styleMap0.put( LineStyle.LINE_MARKER_STACKED.toString(), LineStyle.LINE_MARKER_STACKED );
        styleMap0.put( LineStyle.LINE_PERCENT.toString(), LineStyle.LINE_PERCENT );
        styleMap0.put( LineStyle.LINE_STACKED.toString(), LineStyle.LINE_STACKED );
        styleMap0.put( MultiplePieStyle.PIE3D_MULTIPLE.toString(), MultiplePieStyle.PIE3D_MULTIPLE );
        styleMap0.put( PieStyle.PIE2D.toString(), PieStyle.PIE2D );
        styleMap0.put( PieStyle.PIE3D.toString(), PieStyle.PIE3D );
        styleMap0.put( PieStyle.RING2D.toString(), PieStyle.RING2D );
        styleMap0.put( PieStyle.RING3D.toString(), PieStyle.RING3D );
        styleMap0.put( PolarStyle.POLAR.toString(), PolarStyle.POLAR );
        styleMap0.put( PolarStyle.POLAR_STACKED.toString(), PolarStyle.POLAR_STACKED );
        styleMap0.put( StockStyle.STOCK_HIGH_LOW.toString(), StockStyle.STOCK_HIGH_LOW );
        styleMap0.put( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.toString(), StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE );
        styleMap0.put( XYStyle.BUBBLE.toString(), XYStyle.BUBBLE );
        styleMap0.put( XYStyle.SCATTER.toString(), XYStyle.SCATTER );
        styleMap = styleMap0;
    }

    /**
     * Read the markers.
     * 
     * @param parentElement the parent XML element
     * @param aChart the Chart object
     * @return a list with ChartMarker , empty list if no markers are found
     */
    public static ArrayList readMarkers( Element parentElement, Chart2 aChart ) {
        // Only direct children are inspected; text nodes, whitespace and elements with other names
        // are skipped, and the result keeps document order with both marker kinds mixed in one
        // list.
        ArrayList al = new ArrayList();
        NodeList l = parentElement.getChildNodes();
        for( int i = 0; i < l.getLength(); i++ ) {
            Node curNode = l.item( i );
            if( curNode instanceof Element ) {
                Element curElement = (Element)curNode;
                // Each marker fills itself from its own element, given the chart; the two
                // independent checks cannot both match one element because the names differ.
                if( curElement.getNodeName().equals( "LineMarker" ) ) {
                    LineMarker interval = new LineMarker();
                    interval.readProperties( curElement, aChart );
                    al.add( interval );
                }
                if( curElement.getNodeName().equals( "IntervalMarker" ) ) {
                    IntervalMarker interval = new IntervalMarker();
                    interval.readProperties( curElement, aChart );
                    al.add( interval );
                }
            }
        }
        return al;
    }

    /**
     * Reads the text of a &lt;Pattern&gt; child node, either from a nested TextData element or from a CDATA section.
     * 
     * @param textElement the current parent element
     * @return the Pattern as string or an empty string.
     */
    public static String readPatternText( Element textElement ) {
        // Only the first Pattern child element is examined; once it is found the method returns
        // from inside that branch, whether or not text was found.
        NodeList l = textElement.getChildNodes();
        //only the first pattern node is read
        String result = "";
        for( int i = 0; i < l.getLength(); i++ ) {
            Node curNode = l.item( i );
            if( curNode instanceof Element ) {
                Element element = (Element)curNode;
                if( element.getNodeName().equals( "Pattern" ) ) {
                    NodeList childrenPATTERN = element.getChildNodes();
                    // Within the Pattern element, either a TextData element holding CDATA or a
                    // CDATA section placed directly under Pattern can supply the text.
                    for( int count = 0; count < childrenPATTERN.getLength(); count++ ) {
                        Node patternChildNode = childrenPATTERN.item( count );
                        if( patternChildNode instanceof Element
                                && patternChildNode.getNodeName().equals( XMLTag.TextData.name() ) ) {
                            Element textDataElement = (Element)patternChildNode;
                            NodeList childrenTEXT_DATA = textDataElement.getChildNodes();
                            for( int innerI = 0; innerI < childrenTEXT_DATA.getLength(); innerI++ ) {
                                Node textDataChildNode = childrenTEXT_DATA.item( innerI );
                                // Only the first CDATA section inside a TextData is checked; if it
                                // is blank the inner loop breaks and scanning continues with the
                                // next Pattern child, so a TextData holding "  " followed by a
                                // direct CDATA "0.00" yields "0.00".
                                if( textDataChildNode.getNodeType() == Node.CDATA_SECTION_NODE ) {
                                    String ccText = textDataChildNode.getNodeValue();
                                    // Non-blank text is returned untrimmed, keeping any
                                    // surrounding whitespace in the pattern.
                                    if( ccText != null && ccText.trim().length() > 0 ) {
                                        result = ccText;
                                        return result;
                                    }
                                    break;
                                }
                            }
                        } else if( patternChildNode.getNodeType() == Node.CDATA_SECTION_NODE ) {
                            String pattern = patternChildNode.getNodeValue();
                            if( pattern != null && pattern.trim().length() > 0 ) {
                                result = pattern;
                            }
                            return result;
                        }
                    }
                    // A Pattern element without usable CDATA yields the empty string, and later
                    // Pattern siblings are not tried.
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Writes Format with its type attribute at level id, Pattern at id+1 and the text at id+2,
     * then closes them in reverse; a null pattern leaves an empty Pattern element, which
     * readPatternText reads back as the empty string.
     */
    public static void appendFormat( StringBuilder builder, int id, String pattern, String type ) {
        appendElementWithAttribute( builder, id, "Format", "type", type );
        appendTag( builder, id + 1, "Pattern", null, false );
        if( pattern != null ) {
            appendText( builder, id + 2, pattern );
        }
        appendTag( builder, id + 1, "Pattern", null, true );
        appendTag( builder, id, "Format", null, true );
    }
}
