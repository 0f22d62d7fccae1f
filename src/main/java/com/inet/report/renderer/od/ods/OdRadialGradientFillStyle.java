/*
 * Turns a two-colour RadialGradientPaint into an ODF radial draw:gradient. The colours are
 * converted to BGR. The paint's centre point is expressed as a percentage position within the
 * drawing bounds. The end step writes these values with fixed full intensities and no border.
 * equals and hashCode cover only the colours and the centre, not the name.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.xml.stream.XMLStreamException;

/**
 * A radial gradient fill style for OpenDocument.
 *
 */
class OdRadialGradientFillStyle extends OdGradientFillStyle {

    /**
     * Both colours are stored in the BGR integer form from OdHelper.convertColorToBgr, matching
     * the linear gradient style.
     */
    private final int startColor, endColor;

    private final float centerXInPercent, centerYInPercent;

    OdRadialGradientFillStyle( OdsDocument odfFile, RadialGradientPaint paint, Rectangle2D bounds ) {

        super( odfFile );

        Color[] colors = paint.getColors();
        // Radial paints with more than two colour stops are refused, because only a start colour
        // and an end colour can be written.
        if( colors.length != 2 ) {
            throw new IllegalArgumentException( "OdgRadialGradientFillStyle only with 2 colors supported!" );
        }

        startColor = OdHelper.convertColorToBgr( colors[0] );
        endColor = OdHelper.convertColorToBgr( colors[1] );

        // Only the centre point is used. Any radius or focus of the paint is not carried into the
        // output.
        Point2D centerPoint = paint.getCenterPoint();

        float drawWidth = (float)bounds.getWidth();
        float drawHeight = (float)bounds.getHeight();

        // The center is a percentage of the bounds size: x 50 in a width of 200 gives 25. The
        // bounds origin is subtracted first. A zero width or height yields an infinite or NaN
        // percentage.
        centerXInPercent = (((float)(centerPoint.getX() - bounds.getX())) * 100) / drawWidth;
        centerYInPercent = (((float)(centerPoint.getY() - bounds.getY())) * 100) / drawHeight;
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
        odfFile.writeAttribute( "draw:style", "radial" );
        odfFile.writeAttribute( "draw:cx", OdHelper.getPercentAsString( centerXInPercent ) );
        odfFile.writeAttribute( "draw:cy", OdHelper.getPercentAsString( centerYInPercent ) );
        odfFile.writeAttribute( "draw:start-color", OdHelper.getColorAsString( startColor ) );
        odfFile.writeAttribute( "draw:end-color", OdHelper.getColorAsString( endColor ) );
        // The intensities are fixed at 100 percent and the border at 0, whatever the colour alpha.
        // The linear gradient style instead derives its intensities from alpha.
        odfFile.writeAttribute( "draw:start-intensity", OdHelper.getPercentAsString( 100 ) );
        odfFile.writeAttribute( "draw:end-intensity", OdHelper.getPercentAsString( 100 ) );
        odfFile.writeAttribute( "draw:border", OdHelper.getPercentAsString( 0 ) );

        odfFile.writeEndElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This hashes exactly the four fields that equals compares, so equal gradients produce
        // equal hashes.
        result = prime * result + Float.floatToIntBits( centerXInPercent );
        result = prime * result + Float.floatToIntBits( centerYInPercent );
        result = prime * result + endColor;
        result = prime * result + startColor;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        OdRadialGradientFillStyle other = (OdRadialGradientFillStyle)obj;
        if( Float.floatToIntBits( centerXInPercent ) != Float.floatToIntBits( other.centerXInPercent ) )
            return false;
        if( Float.floatToIntBits( centerYInPercent ) != Float.floatToIntBits( other.centerYInPercent ) )
            return false;
        if( endColor != other.endColor )
            return false;
        if( startColor != other.startColor )
            return false;
        return true;
    }
}
