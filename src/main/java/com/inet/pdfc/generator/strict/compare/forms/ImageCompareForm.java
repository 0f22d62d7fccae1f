package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ImageElement;

import java.awt.geom.Rectangle2D;

/**
 * Comparison form for images.
 */
public class ImageCompareForm implements CompareForm {

    private double tolerance;

    public ImageCompareForm( IProfile profile ) {
        tolerance = profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_DISTANCE );
        // The value is floored at 0.05 pt so the divisions in imageDistance never divide by zero
        // or by a negative tolerance.
        if( tolerance < 0.05 )
            tolerance = 0.05;
    }

    @Override
    public CompareType getCompareType() {
        return CompareType.IMAGE;
    }

    /**
     * Get upper distance tolerance in pt
     * @param element to check tolerance
     * @return tolerance in pt
     */
    public double getImageTolerance( ImageElement element ) {
        return tolerance;
    }

    /**
     * Measure distances between images.
     *
     * @param i1 The first image
     * @param i2 The second image
     * @return A cost from 0 to 2, where 0 is a perfect match, 1 is the max allowed delta and 2 is for any delta by this maximum.
     */
    public double imageDistance( ImageElement i1, ImageElement i2 ) {
        Rectangle2D b1 = i1.getBounds();
        Rectangle2D b2 = i2.getBounds();
        // Only the top-left corners are compared, so a resize that keeps the corner still scores
        // 0.
        double dx = Math.abs( b1.getMinX() - b2.getMinX() ) / tolerance;
        double dy = Math.abs( b1.getMinY() - b2.getMinY() ) / tolerance;
        // Any axis beyond the tolerance returns 2, which is above the match limit of 1.
        if( dx > 1 || dy > 1 ) {
            return 2;
        }
        // This is the mean normalised offset, e.g. a 0.1 pt x-shift with a 0.2 tolerance and no
        // y-shift gives 0.25.
        return ( dx + dy ) / 2;
    }

    @Override
    public double getTolerance( DrawableElement a1 ) {
        return getImageTolerance( (ImageElement)a1 );
    }

    @Override
    public double measureDistance( DrawableElement a1, DrawableElement a2 ) {
        return imageDistance( (ImageElement)a1, (ImageElement)a2 );
    }

}
