package com.inet.report.chart.axis;

import com.inet.report.ChartUtil;
import com.inet.report.ReportViewerSupport;
import com.inet.report.XmlWriter;
import com.inet.report.chart.ChartWriter;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A marker (line or interval) for continuous axes
 */
public abstract class AbstractMarker implements Serializable {

    /**
     * Default color
     */
    public static final int DEFAULT_COLOR = 255;
    /**
     * Default line style
     */
    public static final int DEFAULT_LINE_STYLE = 1;
    /**
     * Default line width
     */
    public static final int DEFAULT_LINE_WIDTH = 1;
    /**
     * Default alpha channel
     */
    public static final float DEFAULT_ALPHA = 1f;
    /**
     * Default scale value
     */
    public static final double DEFAULT_VALUE = 0;

    private int color = DEFAULT_COLOR;
    private float alpha = DEFAULT_ALPHA;
    private int lineStyle = DEFAULT_LINE_STYLE;
    private int lineWidth = DEFAULT_LINE_WIDTH;

    /**
     * Constructor
     */
    protected AbstractMarker() {
    }

    /**
     * @return the color
     */
    public int getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor( int color ) {
        // -1 is refused because it is the value the reader treats as "no color"; readProperties
        // skips it instead of reaching this throw.
        if( color == -1 ) {
            throw ChartUtil.invalidColorException( "markerColor" );
        }
        this.color = color;
    }

    /**
     * @return the alpha
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * @param alpha the alpha to set [0f .. 1f]
     */
    public void setAlpha( float alpha ) {
        // The range is inclusive, so both 0f and 1f are accepted; NaN fails neither comparison and
        // passes this check.
        if( alpha < 0f || alpha > 1f ) {
            throw new IllegalArgumentException( "The 'alpha' value must be in the range 0.0f to 1.0f" );
        }
        this.alpha = alpha;
    }

    /**
     * @return the line style
     */
    public int getLineStyle() {
        return lineStyle;
    }

    /**
     * @param lineStyle the line style
     */
    public void setLineStyle( int lineStyle ) {
        ReportViewerSupport.checkLineStyle( lineStyle );
        this.lineStyle = lineStyle;
    }

    /**
     * @return the line width
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * @param lineWidth the line width
     */
    public void setLineWidth( int lineWidth ) {
        // Zero and negative widths are rejected; readProperties maps them to DEFAULT_LINE_WIDTH
        // instead of throwing.
        if( lineWidth < 1 ) {
            throw new IllegalArgumentException( "The parameter 'lineWidth' should be greater zero." );
        }
        this.lineWidth = lineWidth;
    }

    /**
     * Writes the marker as XML element to the writer.
     * 
     * @param writer the target writer
     * @param ind the indenting index
     */
    final void saveProperties( PrintWriter writer, int ind ) {
        final String indent = XmlWriter.getIndent( ind );
        ind++;

        // Properties are formatted before the element name is chosen, so formatProperties runs
        // even for a subclass that is then skipped.
        StringBuffer extraProps = formatProperties( ind );
        String element;
        if( this instanceof LineMarker ) {
            element = "LineMarker";
        } else if( this instanceof IntervalMarker ) {
            element = "IntervalMarker";
        } else {
            return;
        }
        ChartWriter.writeElement( writer, indent, element, null, false );
        // An empty buffer means every property is at its default, giving an element with no
        // children.
        if( extraProps.length() > 0 ) {
            writer.print( extraProps.toString() );
        }
        ChartWriter.writeElement( writer, indent, element, null, true );
    }

    /**
     * Returns a Cyber Chart specific XML string with properties of the axis, which are
     * not the default values
     * 
     * @param ind the indenting index
     * @return XML string with properties, otherwise the length of the {@link StringBuffer} is zero
     */
    protected StringBuffer formatProperties( int ind ) {
        StringBuffer extraProps = new StringBuffer();
        if( getAlpha() != DEFAULT_ALPHA ) {
            ChartWriter.appendProperty( extraProps, ind, "Alpha", String.valueOf( getAlpha() ) );
        }
        // Color, style and width share one Outline entry, so a change to any one of them writes
        // all three.
        if( getColor() != DEFAULT_COLOR || getLineStyle() != DEFAULT_LINE_STYLE || getLineWidth() != DEFAULT_LINE_WIDTH ) {
            ChartWriter.appendOutline( extraProps, null, ind, getColor(), getLineStyle(), getLineWidth() );
        }
        return extraProps;
    }

    /**
     * Reads the properties of the marker from the element
     * 
     * @param element the marker element
     */
    public void readProperties( Element element ) {
        NodeList list = element.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !(list.item( i ) instanceof Element) ) {
                continue;
            }
            // The parameter is reused as the loop variable; the child list was already taken from
            // the original element, so iteration is unaffected.
            element = (Element)list.item( i );
            if( element.getNodeName().equals( "Alpha" ) ) {
                String alphaS = element.getAttribute( "value" );
                if( alphaS.length() > 0 ) {
                    float alpha = Float.parseFloat( alphaS );
                    // Out-of-range alpha from the file is ignored instead of passed to setAlpha,
                    // which would throw.
                    if( alpha >= 0 && alpha <= 1 ) {
                        setAlpha( alpha );
                    }
                }
            } else if( element.getNodeName().equals( "Outline" ) ) {
                String colorS = element.getAttribute( "color" );
                if( colorS.length() > 0 ) {
                    int color = Integer.parseInt( colorS );
                    if( color != -1 ) {
                        setColor( color );
                    }
                }
                String lineStyleS = element.getAttribute( "style" );
                if( lineStyleS.length() > 0 ) {
                    int lineStyle = Integer.parseInt( lineStyleS );
                    // Only styles 0 to 4 are taken from the file; any other value falls back to
                    // DEFAULT_LINE_STYLE instead of reaching checkLineStyle.
                    if( lineStyle != 0 && lineStyle != 3
                        && lineStyle != 4 && lineStyle != 2
                        && lineStyle != 1 ) {
                        setLineStyle( DEFAULT_LINE_STYLE );
                    } else {
                        setLineStyle( lineStyle );
                    }
                }
                String lineWidthS = element.getAttribute( "width" );
                if( lineWidthS.length() > 0 ) {
                    int lineWidth = Integer.parseInt( lineWidthS );
                    if( lineWidth < 1 ) {
                        setLineWidth( DEFAULT_LINE_WIDTH );
                    } else {
                        setLineWidth( lineWidth );
                    }
                }
            }
        }
    }

}
