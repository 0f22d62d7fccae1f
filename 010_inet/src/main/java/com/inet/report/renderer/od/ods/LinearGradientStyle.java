/*
 * Turns a two-color Java2D linear paint into a draw:gradient element with the style "linear". The
 * constructor reads the two colors and the direction from a GradientPaint or a two-color
 * LinearGradientPaint. It derives the angle with computeAngle and each intensity from the alpha of
 * its color. writeClose then writes everything in one element. equals and hashCode compare only
 * the gradient values, not the name.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

import javax.xml.stream.XMLStreamException;

class LinearGradientStyle extends GradientStyle
{
    private final int startColor;

    private final int endColor;

    private final int startIntensity;

    private final int endIntensity;

    private final int angle;

    /**
     * Always 0, written as draw:border.
     */
    private final int border = 0;

    LinearGradientStyle( OdsXmlWriter writer, Paint paint )
    {
        super( writer );

        if( paint instanceof GradientPaint )
        {
            GradientPaint gradientPaint = (GradientPaint)paint;
            // For a GradientPaint, the line from point1 to point2 gives the angle, and color1 and
            // color2 give the two end colors.
            angle = computeAngle( gradientPaint.getPoint1(), gradientPaint.getPoint2() );
            startColor = ValueFormatter.toRgbInt( gradientPaint.getColor1() );
            endColor = ValueFormatter.toRgbInt( gradientPaint.getColor2() );
        }
        else if( paint instanceof LinearGradientPaint )
        {
            LinearGradientPaint linearPaint = (LinearGradientPaint)paint;
            Color[] colors = linearPaint.getColors();
            // Only the colors are read, not the fractions, and any count other than two is
            // rejected.
            if( colors.length != 2 )
            {
                throw new IllegalArgumentException( "LinearGradientPaint only with 2 colors supported!" );
            }
            angle = computeAngle( linearPaint.getStartPoint(), linearPaint.getEndPoint() );
            startColor = ValueFormatter.toRgbInt( colors[0] );
            endColor = ValueFormatter.toRgbInt( colors[1] );
        }
        else
        {
            // Any other paint type is rejected. A null paint fails here with a
            // NullPointerException, because instanceof is false for null and the message calls
            // paint.getClass().
            throw new IllegalArgumentException( "Class '" + paint.getClass() + "' is not supported for OdLinearGradientFillStyle!" );
        }

        // The value from ValueFormatter.alphaOf for each packed color is scaled by 100 and cast to
        // int, which drops the fraction; formatPercent writes the result later.
        startIntensity = (int)(ValueFormatter.alphaOf( startColor ) * 100d);
        endIntensity = (int)(ValueFormatter.alphaOf( endColor ) * 100d);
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
        writer.writeAttribute( "draw:style", "linear" );
        writer.writeAttribute( "draw:start-color", ValueFormatter.toHexColor( startColor ) );
        writer.writeAttribute( "draw:end-color", ValueFormatter.toHexColor( endColor ) );
        writer.writeAttribute( "draw:start-intensity", ValueFormatter.formatPercent( startIntensity ) );
        writer.writeAttribute( "draw:end-intensity", ValueFormatter.formatPercent( endIntensity ) );
        writer.writeAttribute( "draw:angle", ValueFormatter.getValue( angle ) );
        writer.writeAttribute( "draw:border", ValueFormatter.formatPercent( border ) );
        writer.writeEndElement(); // draw:gradient
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Covers the same six values that equals checks and leaves out the name, so two gradients
        // built from equal paints hash alike whatever name each one gets.
        result = prime * result + Float.floatToIntBits( angle );
        result = prime * result + border;
        result = prime * result + endColor;
        result = prime * result + endIntensity;
        result = prime * result + startColor;
        result = prime * result + startIntensity;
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
        LinearGradientStyle other = (LinearGradientStyle)obj;
        if( Float.floatToIntBits( angle ) != Float.floatToIntBits( other.angle ) )
        {
            return false;
        }
        if( border != other.border )
        {
            return false;
        }
        if( endColor != other.endColor )
        {
            return false;
        }
        if( endIntensity != other.endIntensity )
        {
            return false;
        }
        if( startColor != other.startColor )
        {
            return false;
        }
        if( startIntensity != other.startIntensity )
        {
            return false;
        }
        return true;
    }

    /**
     * Takes the atan2 direction from p1 to p2 in degrees, truncates it toward zero, subtracts it
     * from 90 and multiplies by 10. From (0,0) to (10,0) atan2 gives 0, so the result is (90 - 0)
     * * 10 = 900. From (0,0) to (0,10) it gives 90, so the result is 0. From (0,0) to (-10,0) it
     * gives 180, so the result is -900.
     */
    static int computeAngle( Point2D p1, Point2D p2 )
    {
        // radians to degrees, result in tenths of a degree
        float angle = (float)(p2.getX() - p1.getX());
        return (90 - (int)(float)((float)Math.atan2( (float)(p2.getY() - p1.getY()), angle ) * 57.29577951308232)) * 10;
    }
}
