/*
 * Static helpers that turn chart settings into indented XML text and read some of them back from
 * strings or DOM elements. The writers append whole lines to a StringBuilder or PrintWriter,
 * indenting with BaseUtils.getIndent and ending each line with a newline. writeAttribute is the
 * shared building block: it appends name="value" plus a space, which is why the generated tags
 * look like <name attr="v" />. On the reading side, readFont parses the text that writeFont
 * produces, readMarkers and getFormatPatter walk DOM children, and getChartStyleByName looks names
 * up in a static map that is built on first use. The string constants at the end are the element
 * and attribute names used on both sides.
 */
package com.inet.report.chart;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.CoderXML;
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
 * Contains helper methods used while generating XML for charts
 */
public class XMLUtilities {

    /**
     * Writes the: &lt;name attributes&gt; or &lt;/name&gt; token
     */
    public static void writeExpandedToken( PrintWriter out, String tab, String name, StringBuilder attrBuf,
            boolean closed ) {

        // A null attribute buffer counts as length 0, so no attributes and no separating space are
        // written.
        int leng = attrBuf != null ? attrBuf.length() : 0;

        // This is only an initial capacity; the StringBuilder grows if the attributes need more
        // room.
        StringBuilder sb = new StringBuilder( name.length() + tab.length() + leng + 3 );
        sb.append( tab );
        sb.append( '<' );
        // With closed set, an end tag </name> is written and any attributes are ignored.
        if( closed ) {
            sb.append( '/' );
        }
        sb.append( name );

        // The space goes in only when there are attributes. For example, name "Axis" with buffer
        // a="1" plus a space gives <Axis a="1" >.
        if( !closed && leng > 0 ) {
            sb.append( ' ' );
            sb.append( attrBuf );
        }

        sb.append( '>' );
        sb.append( '\n' );

        // The assembled line goes to the writer in a single print call.
        out.print( sb.toString() );
    }

    /**
     * Writes the: &lt;name attributes&gt; or &lt;/name&gt; token
     */
    public static void writeExpandedToken( StringBuilder out, int tab, String name, StringBuilder attrBuf,
            boolean closed ) {

        // Same output as the PrintWriter overload, but tab here is an indent level that
        // BaseUtils.getIndent resolves, and the text is appended straight to out without a
        // temporary builder.
        int leng = attrBuf != null ? attrBuf.length() : 0;

        out.append( BaseUtils.getIndent( tab ) );
        out.append( '<' );
        if( closed ) {
            out.append( '/' );
        }
        out.append( name );

        if( !closed && leng > 0 ) {
            out.append( ' ' );
            out.append( attrBuf );
        }

        out.append( '>' );
        out.append( '\n' );
    }

    /**
     * writes the: &lt;name attrName=&quot;attrValue&quot;&gt; token
     */
    public static void writeExpandedToken( StringBuilder attrBuf, int tab, String name, String attrName,
            String attrValue ) {

        // Writes an opening tag that carries exactly one attribute and is not self-closed. The
        // caller must write the matching end tag with the closed overload, as writeFormatPattern
        // does.
        attrBuf.append( BaseUtils.getIndent( tab ) );
        attrBuf.append( '<' );
        attrBuf.append( name );
        attrBuf.append( ' ' );

        // writeAttribute leaves a trailing space, so the line becomes <name attr="v" >.
        writeAttribute( attrBuf, attrName, attrValue );

        attrBuf.append( '>' );
        attrBuf.append( '\n' );
    }

    /**
     * Appends atrTitle="atrValue" followed by a space, so several calls can be chained into one
     * attribute buffer without extra separators. The value is appended as given.
     */
    public static void writeAttribute( StringBuilder attrBuf, String atrTitle, String atrValue ) {

        attrBuf.append( atrTitle );
        attrBuf.append( '=' );
        attrBuf.append( '\"' );
        attrBuf.append( atrValue );
        attrBuf.append( '\"' );
        attrBuf.append( ' ' );
    }

    /** Creates the attribute e.g.: font=&quot;Arial,0,10&quot; for the specified
     * font. */
    public static void writeFont( StringBuilder attrBuf, Font f ) {
        // The value holds name, AWT style int and point size, separated by commas, in the order
        // readFont expects. For example, bold 10pt Arial gives font="Arial,1,10".
        attrBuf.append( ATTRIBUTE_FONT );
        attrBuf.append( '=' );
        attrBuf.append( '\"' );
        attrBuf.append( f.getName() );
        attrBuf.append( ',' );
        attrBuf.append( f.getStyle() );
        attrBuf.append( ',' );
        attrBuf.append( f.getSize() );
        attrBuf.append( '\"' );
        attrBuf.append( ' ' );
    }

    /** 
     * Creates font from String, e.g. Arial,0,10
     */
    public static Font readFont( String data ) {

        // The string is split on commas only, and each token is trimmed below, so "Arial, 1 , 10"
        // parses to Font("Arial", 1, 10).
        StringTokenizer parser = new StringTokenizer( data, "," );
        String name = "SansSerif";
        int style = 0;
        int size = 12;

        // All three tokens must be present and style and size must be integers. A missing token or
        // an unparsable number makes this return null instead of a partial font, so "Arial,1"
        // yields null. Tokens after the third are ignored.
        try {
            name = parser.nextToken().trim();
            style = Integer.parseInt( parser.nextToken().trim() );
            size = Integer.parseInt( parser.nextToken().trim() );
        } catch( Exception e ) {
            return null;
        }

        return new Font( name, style, size );

    }

    /**
     * Creates the font, font color and font style tag:
     * &lt;FontProperties&gt;<br>
     * &nbsp;&nbsp;&nbsp;&lt;FontName value=""/&gt; <br>
     * &nbsp;&nbsp;&nbsp;&lt;FontSize value=""/&gt; <br>
     * &nbsp;&nbsp;&nbsp;&lt;FontColor value=""/&gt; <br>
     * &nbsp;&nbsp;&nbsp;&lt;FontStyle value=""/&gt; <br>
     * &lt;/FontProperties&gt;
     */
    public static void writeFontXML2( StringBuilder buf, int tab, Font f, int color ) {
        // The FontProperties block sits one level deeper than the caller's tab, and its children
        // one level deeper again.
        tab++;
        buf.append( BaseUtils.getIndent( tab ) ).append( '<' ).append( FONT_PROPERTIES ).append( ">\n" );
        tab++;
        buf.append( BaseUtils.getIndent( tab ) ).append( '<' ).append( FONT_NAME ).append( " value=\"" )
                .append( f.getName() ).append( "\"/>\n" );
        buf.append( BaseUtils.getIndent( tab ) ).append( '<' ).append( FONT_SIZE ).append( " value=\"" )
                .append( f.getSize() ).append( "\"/>\n" );
        // The color is written as a plain decimal int, unlike writeColorSequence, which converts
        // through ColorUtils.
        buf.append( BaseUtils.getIndent( tab ) ).append( '<' ).append( FONT_COLOR ).append( " value=\"" )
                .append( String.valueOf( color ) ).append( "\"/>\n" );
        buf.append( BaseUtils.getIndent( tab ) ).append( '<' ).append( FONT_STYLE ).append( " value=\"" )
                .append( f.getStyle() ).append( "\"/>\n" );
        // Steps back so the end tag lines up with the opening FontProperties tag.
        tab--;
        buf.append( BaseUtils.getIndent( tab ) ).append( "</" ).append( FONT_PROPERTIES ).append( ">\n" );
        tab--;
    }

    /**
     * Creates the label and font tag:<br>
     * &lt;Label &gt;<br>
     * {@link #writeFontXML2(StringBuilder, int, Font, int)} <br>
     * &lt;/Label&gt;
     */
    public static void writeLabel( StringBuilder out, int tab, Font font, int color ) {
        // The Label opening tag has a space before '>'. writeFontXML2 then indents its block one
        // level below this tag, and the end tag returns to this level.
        out.append( BaseUtils.getIndent( tab ) );
        out.append( '<' );
        out.append( TOKEN_LABEL );
        out.append( ' ' );
        out.append( '>' );
        out.append( '\n' );
        writeFontXML2( out, tab, font, color );
        out.append( BaseUtils.getIndent( tab ) );
        out.append( '<' );
        out.append( '/' );
        out.append( TOKEN_LABEL );
        out.append( '>' );
        out.append( '\n' );
    }

    /**
     * Outputs outline in the following format: &lt;title color=""
     * style="" width=""/&gt; <br>
     * If title is null TOKEN_OUTLINE will be used
     */
    public static void writeOutline( StringBuilder out, String title, int tab, int color, int style, int width ) {
        // Writes one self-closing line; a null title falls back to the Outline element name. For
        // example, (out, null, 1, 0, 0, 1) writes the indent for level 1 followed by <Outline
        // color="0" style="0" width="1" />.
        out.append( BaseUtils.getIndent( tab ) );
        out.append( '<' );
        if( title != null ) {
            out.append( title );
        } else {
            out.append( TOKEN_OUTLINE );
        }
        out.append( ' ' );

        writeAttribute( out, ATTRIBUTE_COLOR, String.valueOf( color ) );
        writeAttribute( out, ATTRIBUTE_STYLE, String.valueOf( style ) );
        writeAttribute( out, ATTRIBUTE_WIDTH, String.valueOf( width ) );

        out.append( '/' );
        out.append( '>' );
        out.append( '\n' );
    }

    /**
     * Writes a value token (&lt;name value=""/&gt;)
     */
    public static void writeValueToken( StringBuilder attrBuf, int tab, String name, String atrValue ) {
        // The literal "value" equals ATTRIBUTE_VALUE.
        writeToken( attrBuf, tab, name, "value", atrValue );
    }

    /**
     * writes the: &lt;name atrTitle=&quot;atrValue&quot;/&gt; token
     * followed by a line change
     */
    public static void writeToken( StringBuilder attrBuf, int tab, String name, String atrTitle, String atrValue ) {
        // Produces a single self-closing line with one attribute, e.g. <FontName value="Arial" />.
        attrBuf.append( BaseUtils.getIndent( tab ) );
        attrBuf.append( '<' );
        attrBuf.append( name );
        attrBuf.append( ' ' );

        writeAttribute( attrBuf, atrTitle, atrValue );

        attrBuf.append( '/' );
        attrBuf.append( '>' );
        attrBuf.append( '\n' );
    }

    /**
     * Writes the data as a TextData token
     */
    public static void writeCDATAXML2( StringBuilder attrBuf, int tab, String data ) {

        // CoderXML.printTextData does the wrapping of the data. getFormatPatter reads such content
        // back as a TextData element or as a CDATA section.
        attrBuf.append( BaseUtils.getIndent( tab ) );
        attrBuf.append( CoderXML.printTextData( data ) );

        attrBuf.append( '\n' );
    }

    /**
     * Writes color sequence e.g. a sequence of colors like color1,color2 ...
     * to the following format: &lt;name value=""/&gt;
     */
    public static void writeColorSequence( StringBuilder out, int tab, String name, Color[] color ) {

        // A null or empty array writes nothing at all, not even an empty value token.
        if( color == null || color.length <= 0 ) {
            return;
        }

        // This is only a capacity guess; the buffer grows as the color strings are appended.
        StringBuilder buf = new StringBuilder( color.length * 3 );

        for( int i = 0; i < color.length; i++ ) {
            // Each color is converted with ColorUtils.toCcColor, and a comma goes only between
            // entries. Three colors give "c1,c2,c3" with no trailing comma.
            buf.append( ColorUtils.toCcColor( color[i] ) );
            if( i != color.length - 1 ) {
                buf.append( ',' );
            }
        }

        writeValueToken( out, tab, name, buf.toString() );
    }

    /**
     * Shared static map from each chart style's toString() to the style instance. It stays null
     * until the first lookup fills it through initChartStyles.
     */
    private static HashMap chartStyles = null;

    /**
     * Returns the ChartStyle with the given name
     */
    public static ChartStyle getChartStyleByName( String name ) {

        ChartStyle style = null;

        // The map is built on the first call and reused by every later call.
        if( chartStyles == null ) {
            initChartStyles();
        }

        // The lookup uses exact, case-sensitive string matching against the styles' toString()
        // values.
        style = (ChartStyle)chartStyles.get( name );

        // Any name not registered in initChartStyles, including null, raises
        // IllegalArgumentException with the name as its message instead of returning null.
        if( style == null ) {
            throw new IllegalArgumentException( name );
        }

        return style;

    }

    /**
     * Each style is keyed by its own toString(), so lookups must use exactly that text; if two
     * styles shared the same text, the later put would win. The map is assigned to the field only
     * once it is complete, so a lookup never sees a half-filled map.
     */
    private static void initChartStyles() {
        HashMap hm = new HashMap();
        hm.put( AreaStyle.AREA2D_PERCENT.toString(), AreaStyle.AREA2D_PERCENT );
        hm.put( AreaStyle.AREA2D_STACKED.toString(), AreaStyle.AREA2D_STACKED );
        hm.put( AreaStyle.AREA3D_PERCENT.toString(), AreaStyle.AREA3D_PERCENT );
        hm.put( AreaStyle.AREA3D_STACKED.toString(), AreaStyle.AREA3D_STACKED );
        hm.put( BarStyle.BAR2D.toString(), BarStyle.BAR2D );
        hm.put( BarStyle.BAR2D_PERCENT.toString(), BarStyle.BAR2D_PERCENT );
        hm.put( BarStyle.BAR2D_STACKED.toString(), BarStyle.BAR2D_STACKED );
        hm.put( BarStyle.BAR3D.toString(), BarStyle.BAR3D );
        hm.put( BarStyle.BAR3D_PERCENT.toString(), BarStyle.BAR3D_PERCENT );
        hm.put( BarStyle.BAR3D_STACKED.toString(), BarStyle.BAR3D_STACKED );
        hm.put( Chart3DStyle.AREA_CONNECTED_GROUPS.toString(), Chart3DStyle.AREA_CONNECTED_GROUPS );
        hm.put( Chart3DStyle.AREA_CONNECTED_SERIES.toString(), Chart3DStyle.AREA_CONNECTED_SERIES );
        hm.put( Chart3DStyle.BAR.toString(), Chart3DStyle.BAR );
        hm.put( Chart3DStyle.CONE.toString(), Chart3DStyle.CONE );
        hm.put( Chart3DStyle.CUTCORNER.toString(), Chart3DStyle.CUTCORNER );
        hm.put( Chart3DStyle.CYLINDER.toString(), Chart3DStyle.CYLINDER );
        hm.put( Chart3DStyle.FLOATING_CUBES.toString(), Chart3DStyle.FLOATING_CUBES );
        hm.put( Chart3DStyle.OCTAGON.toString(), Chart3DStyle.OCTAGON );
        hm.put( Chart3DStyle.PYRAMID.toString(), Chart3DStyle.PYRAMID );
        hm.put( Chart3DStyle.SURFACE.toString(), Chart3DStyle.SURFACE );
        hm.put( Chart3DStyle.SURFACE_HONEYCOMB.toString(), Chart3DStyle.SURFACE_HONEYCOMB );
        hm.put( Chart3DStyle.SURFACE_SOLID.toString(), Chart3DStyle.SURFACE_SOLID );
        hm.put( ContinuousAreaStyle.AREA_DATE.toString(), ContinuousAreaStyle.AREA_DATE );
        hm.put( ContinuousAreaStyle.AREA_NUMBER.toString(), ContinuousAreaStyle.AREA_NUMBER );
        hm.put( ContinuousBarStyle.BAR_DATE.toString(), ContinuousBarStyle.BAR_DATE );
        hm.put( ContinuousBarStyle.BAR_NUMBER.toString(), ContinuousBarStyle.BAR_NUMBER );
        hm.put( ContinuousLineStyle.LINE_DATE.toString(), ContinuousLineStyle.LINE_DATE );
        hm.put( ContinuousLineStyle.LINE_NUMBER.toString(), ContinuousLineStyle.LINE_NUMBER );
        hm.put( GanttStyle.GANTT.toString(), GanttStyle.GANTT );
        hm.put( LineStyle.LINE.toString(), LineStyle.LINE );
        hm.put( LineStyle.LINE_MARKER.toString(), LineStyle.LINE_MARKER );
        hm.put( LineStyle.LINE_MARKER_PERCENT.toString(), LineStyle.LINE_MARKER_PERCENT );
        hm.put( LineStyle.LINE_MARKER_STACKED.toString(), LineStyle.LINE_MARKER_STACKED );
        hm.put( LineStyle.LINE_PERCENT.toString(), LineStyle.LINE_PERCENT );
        hm.put( LineStyle.LINE_STACKED.toString(), LineStyle.LINE_STACKED );
        hm.put( MultiplePieStyle.PIE3D_MULTIPLE.toString(), MultiplePieStyle.PIE3D_MULTIPLE );
        hm.put( PieStyle.PIE2D.toString(), PieStyle.PIE2D );
        hm.put( PieStyle.PIE3D.toString(), PieStyle.PIE3D );
        hm.put( PieStyle.RING2D.toString(), PieStyle.RING2D );
        hm.put( PieStyle.RING3D.toString(), PieStyle.RING3D );
        hm.put( PolarStyle.POLAR.toString(), PolarStyle.POLAR );
        hm.put( PolarStyle.POLAR_STACKED.toString(), PolarStyle.POLAR_STACKED );
        hm.put( StockStyle.STOCK_HIGH_LOW.toString(), StockStyle.STOCK_HIGH_LOW );
        hm.put( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.toString(), StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE );
        hm.put( XYStyle.BUBBLE.toString(), XYStyle.BUBBLE );
        hm.put( XYStyle.SCATTER.toString(), XYStyle.SCATTER );

        chartStyles = hm;
    }

    /**
     * Returns a list of markers (instances of either LineMarker or
     * IntervalMarker) parsed from the XML for the specified element parent.
     */
    public static ArrayList readMarkers( Element parent, Chart2 chart ) {
        // Only direct children of parent are examined. Elements named LineMarker or IntervalMarker
        // become markers in document order, while text nodes and other elements are skipped. If
        // none match, the result is an empty list, not null.
        ArrayList markers = new ArrayList();
        NodeList list = parent.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( list.item( i ) instanceof Element ) {
                Element aMarker = (Element)list.item( i );

                if( aMarker.getNodeName().equals( TOKEN_LINE_MARKER ) ) {
                    LineMarker marker = new LineMarker();
                    // Each marker fills itself from its own element; the chart is passed through
                    // so the marker can resolve chart-related values.
                    marker.readProperties( aMarker, chart );
                    markers.add( marker );
                }

                if( aMarker.getNodeName().equals( TOKEN_INTERVAL_MARKER ) ) {
                    IntervalMarker marker = new IntervalMarker();
                    marker.readProperties( aMarker, chart );
                    markers.add( marker );
                }
            }
        }

        return markers;
    }

    /**
     * Returns the format pattern for this axis element
     */
    public static String getFormatPatter( Element axis ) {
        // Stays "" when there is no Pattern child or no non-blank CDATA is found, so callers get
        // an empty string rather than null.
        String result = "";
        NodeList nl = axis.getChildNodes();
        // The label lets the innermost branches end the whole search once a pattern is decided.
        loop: for( int i = 0; i < nl.getLength(); i++ ) {
            if( nl.item( i ) instanceof Element ) {
                Element item = (Element)nl.item( i );

                // Only the first Pattern child element is searched; the break after this block
                // stops at it even if it yields nothing.
                if( item.getNodeName().equals( ATTRIBUTE_PATTERN ) ) {

                    NodeList pl = item.getChildNodes();
                    for( int y = 0; y < pl.getLength(); y++ ) {
                        Node f = pl.item( y );

                        // Two layouts are accepted: Pattern > TextData > CDATA, and a CDATA
                        // section directly under Pattern.
                        if( f instanceof Element && f.getNodeName().equals( XMLTag.TextData.name() ) ) {
                            NodeList tl = f.getChildNodes();
                            for( int x = 0; x < tl.getLength(); x++ ) {
                                Node t = tl.item( x );
                                // Inside a TextData element, only the first CDATA section counts.
                                // If it is blank, the inner break moves on to the next child of
                                // Pattern instead of ending the search.
                                if( t.getNodeType() == Node.CDATA_SECTION_NODE ) {
                                    String pat = t.getNodeValue();
                                    if( pat != null && pat.trim().length() > 0 ) {
                                        result = pat;
                                        break loop;
                                    }
                                    // empty text data: continue with the next child of the pattern
                                    break;
                                }
                            }
                        } else if( f.getNodeType() == Node.CDATA_SECTION_NODE ) {

                            // A CDATA section directly under Pattern ends the whole search even
                            // when it is blank, which leaves the result as "".
                            String pat = f.getNodeValue();
                            if( pat != null && pat.trim().length() > 0 ) {
                                result = pat;
                            }
                            break loop;
                        }
                    }

                    // Reached after the first Pattern element is scanned without a non-blank
                    // pattern, so later Pattern elements are never looked at.
                    break;

                }

            }
        }

        return result;
    }

    /**
     * Writes the Format token with a Pattern sub token that holds the format as text data, e.g.:
     * &lt;Format type="DatePatternConstant"&gt;&lt;Pattern&gt;...&lt;/Pattern&gt;&lt;/Format&gt;
     * whichType is the value of the type attribute.
     */
    public static void writeFormatPattern( StringBuilder out, int tab, String format, String whichType ) {

        // ...Format_type=""
        writeExpandedToken( out, tab, XMLUtilities.ATTRIBUTE_FORMAT, XMLUtilities.ATTRIBUTE_TYPE, whichType );

        // Pattern has no attributes and sits one level deeper than Format, and its text data two
        // levels deeper. A null format leaves Pattern empty. With tab 0 the result is <Format
        // type="..." >, <Pattern>, the text data, </Pattern>, </Format>, each on its own line.
        writeExpandedToken( out, tab + 1, ATTRIBUTE_PATTERN, null, false );
        if( format != null ) {
            writeCDATAXML2( out, tab + 2, format );
        }
        writeExpandedToken( out, tab + 1, ATTRIBUTE_PATTERN, null, true );

        // Closes Format at the same level as its opening tag, balancing the opening tag written
        // with the single-attribute overload.
        writeExpandedToken( out, tab, XMLUtilities.ATTRIBUTE_FORMAT, null, true );
    }

    /**
     * The element and attribute names below are shared by the chart XML writers and readers; any
     * change must be made on both sides to keep existing XML readable.
     */
    public static final String NULL = "null";

    public static final String ATTRIBUTE_TYPE = "type";

    /**
     * Differs from ATTRIBUTE_TYPE only in case, and XML names are case-sensitive, so they name
     * different tokens.
     */
    public static final String TYPE_XML2 = "Type";

    public static final String ATTRIBUTE_SIZE = "size";

    public static final String ATTRIBUTE_COUNT = "count";

    public static final String ATTRIBUTE_VALUE = "value";

    public static final String ATTRIBUTE_TITLE = "title";

    public static final String ATTRIBUTE_FONT = "font";

    public static final String ATTRIBUTE_COLOR = "color";

    public static final String ATTRIBUTE_STYLE = "style";

    public static final String ATTRIBUTE_WIDTH = "width";

    public static final String ATTRIBUTE_LOWER_BOUND = "lowerBound";

    public static final String ATTRIBUTE_UPPER_BOUND = "upperBound";

    public static final String ATTRIBUTE_FORMAT = "Format";

    public static final String N_DECIMAL_PLACES_SYMBOL = "NumberOfDecimalPlaces";

    /**
     * This value and USE_THOUSANDS_SEPARATOR_SYMBOL_XML2 are different strings, so code matching
     * one will not match the other; each must keep its exact spelling.
     */
    public static final String USE_THOUSANDS_SEPARATOR_SYMBOL = "UseThousandSeperators";

    public static final String USE_THOUSANDS_SEPARATOR_SYMBOL_XML2 = "UseThousandsSeparator";

    public static final String NEGATIVE_TYPE_SYMBOL = "NegativeType";

    public static final String ATTRIBUTE_PATTERN = "Pattern";

    public static final String DATE_PATTERN_CONSTANT = "DatePatternConstant";

    public static final String TIME_PATTERN_CONSTANT = "TimePatternConstant";

    public static final String FIXED_NUMBER_FORMAT = "FixedNumberFormat";

    public static final String PATTERN_NUMBER_FORMAT = "PatternNumberFormat";

    public static final String DATE_TIME_FORMAT = "DateTimeFormat";

    public static final String PATTERN_DATE_TIME_FORMAT = "PatternDateTimeFormat";

    /**
     * readMarkers compares child element names against this and TOKEN_INTERVAL_MARKER.
     */
    public static final String TOKEN_LINE_MARKER = "LineMarker";

    public static final String TOKEN_INTERVAL_MARKER = "IntervalMarker";

    public static final String TOKEN_CONNECTED_LINES = "DrawConnectedLines";

    public static final String FONT_PROPERTIES = "FontProperties";

    public static final String FONT_NAME = "FontName";

    public static final String FONT_SIZE = "FontSize";

    public static final String FONT_STYLE = "FontStyle";

    public static final String FONT_COLOR = "FontColor";

    public static final String TOKEN_LABEL = "Label";

    public static final String TOKEN_OUTLINE = "Outline";

    public static final String TOKEN_DRAW_OUTLINE = "DrawOutline";

    public static final String TOKEN_BACKGROUND = "Background";

    public static final String TOKEN_ALPHA = "Alpha";

    public static final String TOKEN_SUM_LIST = "Sums";

    public static final String TOKEN_GROUP_LIST = "Groups";

    public static final String TOKEN_LABEL_FIELD = "LabelField";

    public static final String TOKEN_CATEGORY_GROUP = "CategoryGroup";

    public static final String TOKEN_SERIES_GROUP = "SeriesGroup";

    /**
     * Names for the dataset variants; each is an exact string, so renaming one changes which XML
     * it matches.
     */
    public static final String DATASET_GANTT_FOR_EACH_RECORD = "GanttForEachRecordDataset";

    public static final String DATASET_GANTT_ONE_GROUP = "GanttOneGroupDataset";

    public static final String DATASET_GANTT_TWO_GROUPS = "GanttTwoGroupsDataset";

    public static final String DATASET_FOR_ALL_RECORDS = "ForAllRecordsDataset";

    public static final String DATASET_FOR_EACH_RECORD = "ForEachRecordDataset";

    public static final String DATASET_ONE_GROUP = "OneGroupDataset";

    public static final String DATASET_TWO_GROUPS = "TwoGroupsDataset";

    public static final String DATASET_STOCK_FOR_ALL_RECORDS = "StockForAllRecordsDataset";

    public static final String DATASET_STOCK_FOR_EACH_RECORD = "StockForEachRecordDataset";

    public static final String DATASET_STOCK_ONE_GROUP = "StockOneGroupDataset";

    public static final String DATASET_XY_FOR_ALL_RECORDS = "XYForAllRecordsDataset";

    public static final String DATASET_XY_FOR_EACH_RECORD = "XYForEachRecordDataset";

    public static final String DATASET_XY_ONE_GROUP = "XYOneGroupDataset";

}
