/*
 * Turns a two-color RadialGradientPaint into a draw:gradient element with the style "radial". The
 * constructor keeps the two colors and places the paint's center point as percentages of the given
 * bounds. writeClose writes these with fixed full intensities and a zero border. equals and
 * hashCode use only the colors and the center, never the name, so gradients built alike compare
 * equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.xml.stream.XMLStreamException;

class RadialGradientStyle extends GradientStyle
{
    private final int startColor;

    private final int endColor;

    private final float centerX;

    private final float centerY;

    RadialGradientStyle( OdsXmlWriter writer, RadialGradientPaint paint, Rectangle2D bounds )
    {
        super( writer );

        // Only the colors and the center point are read; fractions, radius and focus are not used.
        // Any count of colors other than two is rejected.
        Color[] colors = paint.getColors();
        if( colors.length != 2 )
        {
            throw new IllegalArgumentException( "OdgRadialGradientFillStyle only with 2 colors supported!" );
        }
        startColor = ValueFormatter.toRgbInt( colors[0] );
        endColor = ValueFormatter.toRgbInt( colors[1] );
        Point2D point = paint.getCenterPoint();

        // Width and height are cast to float, so the percentage division below runs in float
        // arithmetic.
        float width = (float)bounds.getWidth();
        float height = (float)bounds.getHeight();
        // The center, taken relative to the bounds x and y, becomes a percent of the bounds size. A center
        // of (50, 20) in bounds at (0, 0) of 200 by 80 gives 25% and 25%. A zero width or height gives
        // Infinity or NaN.
        centerX = (((float)(point.getX() - bounds.getX())) * 100f) / width;
        centerY = (((float)(point.getY() - bounds.getY())) * 100f) / height;
    }

    @Override
    void writeStart() throws XMLStreamException, ReportException
    {
    }

    @Override
    void writeClose() throws XMLStreamException, ReportException
    {
        OdsXmlWriter writer = getWriter();
        writer.writeStartElement( "draw:gradient" );
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "draw:display-name", getDisplayName() );
        writer.writeAttribute( "draw:style", "radial" );
        writer.writeAttribute( "draw:cx", ValueFormatter.formatPercentFloat( centerX ) );
        writer.writeAttribute( "draw:cy", ValueFormatter.formatPercentFloat( centerY ) );
        writer.writeAttribute( "draw:start-color", ValueFormatter.toHexColor( startColor ) );
        writer.writeAttribute( "draw:end-color", ValueFormatter.toHexColor( endColor ) );
        // Intensities are fixed at 100 percent and the border at 0, unlike the linear gradient,
        // which derives its intensities from the alpha of its colors.
        writer.writeAttribute( "draw:start-intensity", ValueFormatter.formatPercent( 100 ) );
        writer.writeAttribute( "draw:end-intensity", ValueFormatter.formatPercent( 100 ) );
        writer.writeAttribute( "draw:border", ValueFormatter.formatPercent( 0 ) );
        writer.writeEndElement(); // draw:gradient
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, with the center values by bit pattern,
        // so a NaN center from zero-size bounds still equals itself.
        result = prime * result + Float.floatToIntBits( centerX );
        result = prime * result + Float.floatToIntBits( centerY );
        result = prime * result + endColor;
        result = prime * result + startColor;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        RadialGradientStyle other = (RadialGradientStyle)obj;
        // The bit-pattern comparison keeps equals in line with hashCode.
        if( Float.floatToIntBits( centerX ) != Float.floatToIntBits( other.centerX ) )
        {
            return false;
        }
        if( Float.floatToIntBits( centerY ) != Float.floatToIntBits( other.centerY ) )
        {
            return false;
        }
        if( endColor != other.endColor )
        {
            return false;
        }
        if( startColor != other.startColor )
        {
            return false;
        }
        return true;
    }
}
