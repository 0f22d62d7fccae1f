package com.inet.pdfc.generator.strict.compare.annotation;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.generator.strict.compare.forms.CompareForm;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;

import java.awt.geom.Rectangle2D;
import java.util.Objects;

/**
 * Comparison form for annotations.
 */
public class AnnotationCompareForm implements CompareForm {

    @Override
    public CompareType getCompareType() {
        return CompareType.ANNOTATION;
    }

    /**
     * Get upper distance tolerance in pt
     * @param element to check tolerance
     * @return tolerance in pt
     */
    public double getDefaultTolerance( AnnotationElement element ) {
        // This is always 3 pt, the unscaled base used by annotationDistance, so the vertical
        // search window stays narrower than the same-subtype tolerance.
        return 3.0;
    }

    /**
     * Measure distances between annotations.
     *
     * @param a1 The first annotation
     * @param a2 The second annotation
     * @return A cost from 0 to 2, where 0 is a perfect match, 1 is the max allowed delta and 2 is for any delta by this maximum.
     */
    public double annotationDistance( AnnotationElement a1, AnnotationElement a2 ) {
        Rectangle2D b1 = a1.getBounds();
        Rectangle2D b2 = a2.getBounds();
        // The base tolerance is 3 pt, and it is tripled to 9 pt when both subtypes are equal.
        // Annotations of the same kind may therefore drift further apart and still pair, e.g. a 6
        // pt shift gives 0.67 instead of 2.
        double tolerance = 3.0;
        if( Objects.equals( a1.getSubtype(), a2.getSubtype() ) ) {
            tolerance *= 3;
        }
        double dx = Math.abs( b1.getMinX() - b2.getMinX() ) / tolerance;
        double dy = Math.abs( b1.getMinY() - b2.getMinY() ) / tolerance;
        // If either axis exceeds its tolerance the pair counts as no match, so callers can test
        // for a score of at most 1.
        if( dx > 1 || dy > 1 ) {
            return 2;
        }
        // This is the mean of the normalised axis deltas, e.g. dx 0.5 and dy 0.1 give 0.3.
        return ( dx + dy ) / 2;
    }

    @Override
    public double getTolerance( DrawableElement a1 ) {
        return getDefaultTolerance( (AnnotationElement)a1 );
    }

    @Override
    public double measureDistance( DrawableElement a1, DrawableElement a2 ) {
        return annotationDistance( (AnnotationElement)a1, (AnnotationElement)a2 );
    }

}
