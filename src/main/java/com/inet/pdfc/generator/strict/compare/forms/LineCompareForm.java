package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;
import com.inet.pdfc.model.DrawableElement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Comparison form for a generic line.
 */
public class LineCompareForm<T extends DrawableElement> implements CompareForm<T> {

    private double positionTolerance;
    private double lineSizeTolerance;
    private double underlineScale;

    private static final Point2D ORIGIN = new Point2D.Double();

    public LineCompareForm( IProfile profile ) {
        positionTolerance = profile.getDouble( PDFCProperty.TOLERANCE_LINE_POSITION );
        // Allow both points to distort away from each other as well as center of mass
        lineSizeTolerance = Math.max( profile.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) * 2, positionTolerance );
        underlineScale = profile.getDouble( PDFCProperty.TOLERANCE_UNDERLINE_LENGTH );
        // The floor of 0.05 keeps the divisions in pointDistance away from zero or negative
        // values. It is applied after lineSizeTolerance has already taken the unfloored value.
        if( positionTolerance < 0.05 )
            positionTolerance = 0.05;
    }

    @Override
    public CompareType getCompareType() {
        return CompareType.LINE;
    }

    @Override
    public double getTolerance( T a1 ) {
        if( a1 instanceof LineShape && ((LineShape)a1).isUnderline() ) {
            // Underlines get 1 pt more vertical search window, to match the 1 pt lengthTolerance
            // on y used in measureDistance.
            return positionTolerance + 1;
        }
        return positionTolerance;
    }

    @Override
    public double measureDistance( T a1, T a2 ) {
        if( a1 == a2 || a1 == null || a2 == null ) {
            return 0;
        }
        List<Point2D> p1 = getPathPoints( a1 );
        List<Point2D> p2 = getPathPoints( a2 );
        boolean ul1 = a1 instanceof LineShape && ((LineShape)a1).isUnderline();
        boolean ul2 = a2 instanceof LineShape && ((LineShape)a2).isUnderline();
        double centerDelta = 0;
        double lengthTolerance = 0;
        if( ul1 != ul2 ) {
            // Underline and non-underline never pair, since 100 is far above the match limit of 1.
            return 100; // one is a underline and the other isn't.
        } else if( ul1 ) {
            // line length tolerance. Allows underlined text to be treated separately from whitespace
            centerDelta = Math.abs( p1.get( 0 ).getX() - p1.get( p1.size() - 1 ).getX() ) * underlineScale;
            lengthTolerance = 1.0;
        }
        double d1 = pointDistance( p1.get( 0 ), p2.get( 0 ), ORIGIN, centerDelta, lengthTolerance );
        double dn = pointDistance( p1.get( p1.size() - 1 ), p2.get( p2.size() - 1 ), ORIGIN, centerDelta, lengthTolerance );
        // If both endpoint pairs miss, the line may be drawn in the opposite direction, so the
        // endpoints are tried crosswise.
        if( d1 > 1 && dn > 1 ) {
            d1 = pointDistance( p1.get( 0 ), p2.get( p2.size() - 1 ), ORIGIN, centerDelta, lengthTolerance );
            dn = pointDistance( p1.get( p1.size() - 1 ), p2.get( 0 ), ORIGIN, centerDelta, lengthTolerance );
            if( d1 < 1 && dn < 1 && p2.size() > 2 ) {
                // Intermediate points are reversed to stay aligned with p1 for the distortion
                // loop. Two-point lines need no reorder.
                Collections.reverse( p2 );
            }
        }
        Rectangle2D b1 = a1.getBounds();
        Rectangle2D b2 = a2.getBounds();
        // Width and height must agree within lineSizeTolerance for non-underlines. Underlines skip
        // this check because their length may vary.
        if( !ul1 && (Math.abs( b1.getWidth() - b2.getWidth() ) > lineSizeTolerance || Math.abs( b1.getHeight() - b2.getHeight() ) > lineSizeTolerance) ) {
            return 100; // total distance needed
        }
        if( d1 > 1 || dn > 1 || p1.size() == 2 || a1.getClass() != a2.getClass() ) {
            // straight lines and mismatching shapes don't need the avg distortion test
            return (d1 + dn) / 2;
        }
        // Average distortion test
        // Check similarities between intermediate points
        double d = d1 + dn;
        // total relative center of mass distance to align elements on rect center.
        Point2D.Double delta = new Point2D.Double( b2.getCenterX() - b1.getCenterX(), b2.getCenterY() - b1.getCenterY() );
        // Intermediate points are shifted by the bounds centre offset, so a translated curve
        // compares by shape. The loop covers every control point.
        for( int i = 1; i < p1.size() - 1; i++ ) {
            d += pointDistance( p1.get( i ), p2.get( i ), delta, centerDelta, lengthTolerance );
        }
        // The sum is divided by the point count, e.g. a cubic gives (d1 + dn + two inner distances)
        // / 4.
        return d / p1.size();
    }

    private double pointDistance( Point2D p1, Point2D p2, Point2D origin, double length, double lengthTolerance ) {
        double dx2 = Math.abs( p1.getX() + origin.getX() - p2.getX() );
        double dy2 = Math.abs( p1.getY() + origin.getY() - p2.getY() );
        /*
         * measure total underline length with lengthTolerance.
         * We want the same center with tolerance
         */
        if( dx2 > length + 0.01 ) {
            // Offsets within the slack count 0. Beyond it the excess is expressed in units of
            // positionTolerance.
            dx2 = (dx2 - length) / positionTolerance;
        } else {
            dx2 = 0;
        }
        if( dy2 > lengthTolerance + 0.01 ) {
            dy2 = (dy2 - lengthTolerance) / positionTolerance;
        } else {
            dy2 = 0;
        }
        // The result is the squared mean of the normalised axes, so one unit of average offset
        // gives exactly 1, the match limit.
        return Math.pow( (dx2 + dy2) / 2, 2 );
    }

    private List<Point2D> getPathPoints( T element ) {
        List<Point2D> path = new ArrayList<>( 4 );
        if( element instanceof LineShape ) {
            LineShape lineShape = (LineShape)element;
            path.add( lineShape.getLine().getP1() );
            path.add( lineShape.getLine().getP2() );
        } else if( element instanceof CubicCurveShape ) {
            CubicCurveShape lineShape = (CubicCurveShape)element;
            path.add( lineShape.getCurveC().getP1() );
            path.add( lineShape.getCurveC().getCtrlP1() );
            path.add( lineShape.getCurveC().getCtrlP2() );
            path.add( lineShape.getCurveC().getP2() );
        } else if( element instanceof QuadCurveShape ) {
            QuadCurveShape lineShape = (QuadCurveShape)element;
            path.add( lineShape.getCurveQ().getP1() );
            path.add( lineShape.getCurveQ().getCtrlPt() );
            path.add( lineShape.getCurveQ().getP2() );
        } else {
            // other shapes are compared by the corners of their bounds
            Rectangle2D b = element.getBounds();
            path.add( new Point2D.Double( b.getMinX(), b.getMinY() ) );
            path.add( new Point2D.Double( b.getMaxX(), b.getMaxY() ) );
        }
        return path;
    }
}
