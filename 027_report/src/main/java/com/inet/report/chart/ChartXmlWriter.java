package com.inet.report.chart;

import com.inet.report.RDC;
import com.inet.report.XmlWriter;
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

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * This class provides some method to stored some properties in a chart in form of XML.
 *
 */
public final class ChartXmlWriter
{

    /**
     * Map implemented by an hash table to map chart styles names to chart styles.
     */
    private static HashMap styleByName;

    /**
     * Writes the start or the end tag of an element.
     *
     * @param writer the PrintWriter
     * @param indentation The indentation as string.
     * @param elementName The name of the element.
     * @param attributes The list of attributes for the element, may be <code>null</code>.
     * @param end Determines whether this is the end of element or not.
     */
    public static void writeElement( final PrintWriter writer, final String indentation, final String elementName,
        final StringBuffer attributes, final boolean end )
    {
        final StringBuffer buffer;
        int attributeLength;

        attributeLength = 0;
        if( attributes != null )
        {
            attributeLength = attributes.length();
        }

        // The initial capacity covers '<', '>' and the newline. The StringBuffer grows for '/' or
        // the separating space.
        buffer = new StringBuffer( elementName.length() + indentation.length() + attributeLength + 3 );
        buffer.append( indentation );

        buffer.append( '<' );
        // End tags never carry attributes, even when some are passed.
        if( end )
        {
            buffer.append( '/' );
        }
        buffer.append( elementName );

        // Example: indentation "  ", name "Legend" and the attributes placement="X" followed by a
        // space give the line   <Legend placement="X" >.
        if( !end && attributeLength > 0 )
        {
            buffer.append( ' ' );
            buffer.append( attributes );
        }

        buffer.append( '>' );
        buffer.append( '\n' );

        writer.print( buffer.toString() );
    }

    /**
     * Appends the given attribute and the corresponding value to the buffer.
     * 
     * @param buffer The buffer to append the stuff to.
     * @param attribute The attribute's name to write.
     * @param value The attribute's value to write.
     */
    public static void appendAttribute( final StringBuffer buffer, final String attribute, final String value )
    {
        // The value is appended verbatim with no escaping, so callers must pass text that is valid
        // inside double quotes.
        buffer.append( attribute );
        buffer.append( '=' );
        buffer.append( '"' );
        buffer.append( value );
        buffer.append( '"' );
        // Every attribute ends with a space. That is why the element writers append '/' directly
        // and produce elements ending in " />".
        buffer.append( ' ' );
    }

    /**
     * Appends an element holding the label's properties.
     * 
     * @param buffer The buffer to append the stuff to.
     * @param indent The current indentation.
     * @param font The new entry's text's font.
     * @param color The new entry's text's color.
     */
    public static void appendLabel( final StringBuffer buffer, final int indent, final Font font, final int color )
    {
        buffer.append( XmlWriter.indent( indent ) );
        buffer.append( '<' );

        // Legend.readProperties finds this element by the name "Label" and reads its font and
        // color attributes.
        buffer.append( "Label" );
        buffer.append( ' ' );

        appendAttribute( buffer, "font", font.toString() );
        appendAttribute( buffer, "color", String.valueOf( color ) );

        buffer.append( '/' );
        buffer.append( '>' );
        buffer.append( '\n' );
    }

    /**
     * Appends an element holding an outline's description.
     * 
     * @param buffer The buffer to append the stuff to.
     * @param identifier A non <code>null</code> identifier which overrides the element's
     *            default identifier.
     * @param indent The current indentation.
     * @param color the outline's color.
     * @param style The outline's style.
     * @param width The outline's width.
     */
    public static void appendOutline( final StringBuffer buffer, final String identifier, final int indent, final int color,
        final int style, final int width )
    {
        buffer.append( XmlWriter.indent( indent ) );
        buffer.append( '<' );

        // With a null identifier the element is named "Outline", which is the name
        // Legend.readProperties looks for.
        if( identifier != null )
        {
            buffer.append( identifier );
        }
        else
        {
            buffer.append( "Outline" );
        }
        buffer.append( ' ' );

        appendAttribute( buffer, "color", String.valueOf( color ) );
        appendAttribute( buffer, "style", String.valueOf( style ) );
        appendAttribute( buffer, "width", String.valueOf( width ) );

        buffer.append( '/' );
        buffer.append( '>' );
        buffer.append( '\n' );
    }

    /**
     * Appends an element as formatted String.
     * 
     * @param buffer The buffer to append the stuff to.
     * @param indent the indentation for all the elements
     * @param name The element's name.
     * @param value The element's value as a string.
     */
    public static void appendElementValue( final StringBuffer buffer, final int indent, final String name, final String value )
    {
        // The value is stored in an attribute named "value", giving for example <Name value="..."
        // />.
        appendElement( buffer, indent, name, "value", value );
    }

    /**
     * Appends an element with a certain attribute as formatted String.
     * 
     * @param buffer The buffer to append the stuff to.
     * @param indent the indentation for all the elements
     * @param name The element's name.
     * @param attributeName The attribute's name.
     * @param attributeValue The attribute's value as a string.
     */
    public static void appendElement( final StringBuffer buffer, final int indent, final String name, final String attributeName,
        final String attributeValue )
    {
        buffer.append( XmlWriter.indent( indent ) );
        buffer.append( '<' );
        buffer.append( name );
        buffer.append( ' ' );

        appendAttribute( buffer, attributeName, attributeValue );

        buffer.append( '/' );
        buffer.append( '>' );
        buffer.append( '\n' );
    }

    /**
     * Appends an element with the given name which holds the given array of colors.
     * 
     * @param buffer The buffer to append the stuff to.
     * @param indent the indentation for all the elements
     * @param name The name of the element to print the array.
     * @param colors The color array.
     */
    public static void appendColors( final StringBuffer buffer, final int indent, final String name, final Color[] colors )
    {
        final StringBuffer colorBuffer;

        int i;

        // Check whether to write the colors at all.
        if( colors != null && colors.length > 0 )
        {
            // The capacity is only an initial guess. Each color string from RDC.toCcColor is
            // appended with no separator between the entries.
            colorBuffer = new StringBuffer( colors.length * 3 );

            for( i = 0; i < colors.length; i++ )
            {
                colorBuffer.append( RDC.toCcColor( colors[i] ) );
            }

            appendElementValue( buffer, indent, name, colorBuffer.toString() );
        }
    }

    /**
     * Returns a chart style with the given name.
     * 
     * @param name The name of the chart style to return.
     * @return A chart style with the given name.
     */
    public static ChartStyle getStyle( final String name )
    {
        // The map is built on first use. styleByName.get returns null for a name that was never
        // registered.
        if( styleByName == null )
        {
            registerStyles();
        }

        return (ChartStyle)styleByName.get( name );
    }

    /**
     * The styles for the special chart types will be registered. Please note that the registered
     * ChartStyle instances can be returned via <code>getStyle(String name)</code>.
     *
     * @see #getStyle
     */
    private static void registerStyles()
    {
        // The keys are the toString values of the styles. A style resolves by name only if it is
        // put here, and two styles with the same string would leave only the later one in the map.
        styleByName = new HashMap();

        // fill all Styles which must be accessible to the registry.
        styleByName.put( AreaStyle.AREA2D_PERCENT.toString(), AreaStyle.AREA2D_PERCENT );
        styleByName.put( AreaStyle.AREA2D_STACKED.toString(), AreaStyle.AREA2D_STACKED );
        styleByName.put( AreaStyle.AREA3D_PERCENT.toString(), AreaStyle.AREA3D_PERCENT );
        styleByName.put( AreaStyle.AREA3D_STACKED.toString(), AreaStyle.AREA3D_STACKED );

        styleByName.put( BarStyle.BAR2D.toString(), BarStyle.BAR2D );
        styleByName.put( BarStyle.BAR2D_PERCENT.toString(), BarStyle.BAR2D_PERCENT );
        styleByName.put( BarStyle.BAR2D_STACKED.toString(), BarStyle.BAR2D_STACKED );
        styleByName.put( BarStyle.BAR3D.toString(), BarStyle.BAR3D );
        styleByName.put( BarStyle.BAR3D_PERCENT.toString(), BarStyle.BAR3D_PERCENT );
        styleByName.put( BarStyle.BAR3D_STACKED.toString(), BarStyle.BAR3D_STACKED );

        styleByName.put( Chart3DStyle.AREA_CONNECTED_GROUPS.toString(), Chart3DStyle.AREA_CONNECTED_GROUPS );
        styleByName.put( Chart3DStyle.AREA_CONNECTED_SERIES.toString(), Chart3DStyle.AREA_CONNECTED_SERIES );
        styleByName.put( Chart3DStyle.BAR.toString(), Chart3DStyle.BAR );
        styleByName.put( Chart3DStyle.CONE.toString(), Chart3DStyle.CONE );
        styleByName.put( Chart3DStyle.CUTCORNER.toString(), Chart3DStyle.CUTCORNER );
        styleByName.put( Chart3DStyle.CYLINDER.toString(), Chart3DStyle.CYLINDER );
        styleByName.put( Chart3DStyle.FLOATING_CUBES.toString(), Chart3DStyle.FLOATING_CUBES );
        styleByName.put( Chart3DStyle.OCTAGON.toString(), Chart3DStyle.OCTAGON );
        styleByName.put( Chart3DStyle.PYRAMID.toString(), Chart3DStyle.PYRAMID );
        styleByName.put( Chart3DStyle.SURFACE.toString(), Chart3DStyle.SURFACE );
        styleByName.put( Chart3DStyle.SURFACE_HONEYCOMB.toString(), Chart3DStyle.SURFACE_HONEYCOMB );
        styleByName.put( Chart3DStyle.SURFACE_SOLID.toString(), Chart3DStyle.SURFACE_SOLID );

        styleByName.put( ContinuousAreaStyle.AREA_DATE.toString(), ContinuousAreaStyle.AREA_DATE );
        styleByName.put( ContinuousAreaStyle.AREA_NUMBER.toString(), ContinuousAreaStyle.AREA_NUMBER );

        styleByName.put( ContinuousBarStyle.BAR_DATE.toString(), ContinuousBarStyle.BAR_DATE );
        styleByName.put( ContinuousBarStyle.BAR_NUMBER.toString(), ContinuousBarStyle.BAR_NUMBER );

        styleByName.put( ContinuousLineStyle.LINE_DATE.toString(), ContinuousLineStyle.LINE_DATE );
        styleByName.put( ContinuousLineStyle.LINE_NUMBER.toString(), ContinuousLineStyle.LINE_NUMBER );

        styleByName.put( GanttStyle.GANTT.toString(), GanttStyle.GANTT );

        styleByName.put( LineStyle.LINE.toString(), LineStyle.LINE );
        styleByName.put( LineStyle.LINE_MARKER.toString(), LineStyle.LINE_MARKER );
        styleByName.put( LineStyle.LINE_MARKER_PERCENT.toString(), LineStyle.LINE_MARKER_PERCENT );
        styleByName.put( LineStyle.LINE_MARKER_STACKED.toString(), LineStyle.LINE_MARKER_STACKED );
        styleByName.put( LineStyle.LINE_PERCENT.toString(), LineStyle.LINE_PERCENT );
        styleByName.put( LineStyle.LINE_STACKED.toString(), LineStyle.LINE_STACKED );

        styleByName.put( MultiplePieStyle.PIE3D_MULTIPLE.toString(), MultiplePieStyle.PIE3D_MULTIPLE );

        styleByName.put( PieStyle.PIE2D.toString(), PieStyle.PIE2D );
        styleByName.put( PieStyle.PIE3D.toString(), PieStyle.PIE3D );
        styleByName.put( PieStyle.RING2D.toString(), PieStyle.RING2D );
        styleByName.put( PieStyle.RING3D.toString(), PieStyle.RING3D );

        styleByName.put( PolarStyle.POLAR.toString(), PolarStyle.POLAR );
        styleByName.put( PolarStyle.POLAR_STACKED.toString(), PolarStyle.POLAR_STACKED );

        styleByName.put( StockStyle.STOCK_HIGH_LOW.toString(), StockStyle.STOCK_HIGH_LOW );
        styleByName.put( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.toString(), StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE );

        styleByName.put( XYStyle.BUBBLE.toString(), XYStyle.BUBBLE );
        styleByName.put( XYStyle.SCATTER.toString(), XYStyle.SCATTER );
    }
}
