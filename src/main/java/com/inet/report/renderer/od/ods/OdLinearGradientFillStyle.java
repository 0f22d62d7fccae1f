/*
 * Turns a two-colour Java2D linear paint into an ODF draw:gradient definition. The constructor
 * reads the two colours and the direction from either a GradientPaint or a two-stop
 * LinearGradientPaint. It converts the colours to BGR ints, derives intensities from their alpha,
 * and stores an angle in tenths of a degree. The end step writes these values, with the border
 * fixed at 0. equals and hashCode compare only these values, not the name, so gradients that look
 * the same compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

import javax.xml.stream.XMLStreamException;

/**
 * A linear gradient fill style for OpenDocument.
 *
 */
class OdLinearGradientFillStyle extends OdGradientFillStyle {

    /**
     * The colours are held in the BGR integer form produced by OdHelper.convertColorToBgr. This is
     * the form passed to getColorAsString and getAlpha.
     */
    private final int startColor, endColor;

    private final int startIntensity, endIntensity;

    /**
     * angle is in tenths of a degree, as returned by calculateAngle. border is always 0.
     */
    private final int angle, border;

    OdLinearGradientFillStyle( OdsDocument odfFile, Paint paint ) {

        super( odfFile );

        border = 0;

        Color[] colors;

        // GradientPaint always carries exactly two colours. Its two points give the gradient
        // direction.
        if( paint instanceof GradientPaint ) {

            GradientPaint gradientPaint = (GradientPaint)paint;

            angle = calculateAngle( gradientPaint.getPoint1(), gradientPaint.getPoint2() );

            colors = new Color[2];
            colors[0] = gradientPaint.getColor1();
            colors[1] = gradientPaint.getColor2();

        } else if( paint instanceof LinearGradientPaint ) {

            LinearGradientPaint gradientPaint = (LinearGradientPaint)paint;
            colors = gradientPaint.getColors();
            // Multi-stop linear paints are refused, because only a start colour and an end colour
            // can be written.
            if( colors.length != 2 ) {
                throw new IllegalArgumentException( "LinearGradientPaint only with 2 colors supported!" );
            }

            angle = calculateAngle( gradientPaint.getStartPoint(), gradientPaint.getEndPoint() );
        } else {
            // Any other paint type ends construction with an exception. A null paint also reaches
            // this branch, and it fails when its class is read for the message.
            throw new IllegalArgumentException( "Class '" + paint.getClass() +
                                                "' is not supported for OdLinearGradientFillStyle!" );
        }

        startColor = OdHelper.convertColorToBgr( colors[0] );
        endColor = OdHelper.convertColorToBgr( colors[1] );

        // The intensity is the alpha of the converted colour scaled by 100 and truncated to an
        // int. For example, an alpha of 0.5 gives 50.
        startIntensity = (int)(OdHelper.getAlpha( startColor ) * 100);
        endIntensity = (int)(OdHelper.getAlpha( endColor ) * 100);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws XMLStreamException, ReportException {

        OdsDocument odfFile = getDocument();

        odfFile.writeStartElement( "draw:gradient" );
        odfFile.writeAttribute( "draw:name", getName() );
        odfFile.writeAttribute( "draw:display-name", getDisplayName() );
        odfFile.writeAttribute( "draw:style", "linear" );
        odfFile.writeAttribute( "draw:start-color", OdHelper.getColorAsString( startColor ) );
        odfFile.writeAttribute( "draw:end-color", OdHelper.getColorAsString( endColor ) );
        odfFile.writeAttribute( "draw:start-intensity", OdHelper.getPercentAsString( startIntensity ) );
        odfFile.writeAttribute( "draw:end-intensity", OdHelper.getPercentAsString( endIntensity ) );
        odfFile.writeAttribute( "draw:angle", OdHelper.getValue( angle ) );
        odfFile.writeAttribute( "draw:border", OdHelper.getPercentAsString( border ) );

        odfFile.writeEndElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This hash covers exactly the six fields that equals compares. It ignores the name, so it
        // stays consistent with equals.
        result = prime * result + Float.floatToIntBits( angle );
        result = prime * result + border;
        result = prime * result + endColor;
        result = prime * result + endIntensity;
        result = prime * result + startColor;
        result = prime * result + startIntensity;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Unlike the line style, this does not call super.equals and does not compare names. Two
        // gradients with the same colours, intensities, angle and border are equal.
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        OdLinearGradientFillStyle other = (OdLinearGradientFillStyle)obj;
        if( Float.floatToIntBits( angle ) != Float.floatToIntBits( other.angle ) )
            return false;
        if( border != other.border )
            return false;
        if( endColor != other.endColor )
            return false;
        if( endIntensity != other.endIntensity )
            return false;
        if( startColor != other.startColor )
            return false;
        if( startIntensity != other.startIntensity )
            return false;
        return true;
    }

    /**
     * Calculates the gradient angle in tenths of a degree.
     * @param start the start point
     * @param end the end point
     * @return the angle
     */
    static int calculateAngle( Point2D start, Point2D end ) {
        // This measures the direction from start to end and turns it into degrees, where
        // 57.2957... is 180 divided by pi. The result is 90 minus that value, truncated to an int
        // and multiplied by 10. For example, end minus start of (10, 0) gives 0 degrees and
        // returns 900. A delta of (0, 10) gives 90 and returns 0. A delta of (10, -10) gives -45
        // and returns 1350. Results lie roughly between -900 and 2700.
        float x = (float)(end.getX() - start.getX());
        float y = (float)(end.getY() - start.getY());
        // radians to degrees
        int angle = (90 - (int)(float)((float)Math.atan2( y, x ) * 57.29577951308232));
        return angle * 10;
    }

    /**
     * Get the start color
     * @return the start color.
     */
    int getStartColor() {
        return startColor;
    }

    /**
     * Get the end color
     * @return the end color
     */
    int getEndColor() {
        return endColor;
    }

    /**
     * Get the start intensity.
     * @return the start intensity.
     */
    int getStartIntensity() {
        return startIntensity;
    }

    /**
     * Get the end intensity.
     * @return the end intensity.
     */
    int getEndIntensity() {
        return endIntensity;
    }

    /**
     * Get the angle.
     * @return the angle.
     */
    int getAngle() {
        return angle;
    }

    /**
     * Get the border.
     * @return the border.
     */
    int getBorder() {
        return border;
    }
}
