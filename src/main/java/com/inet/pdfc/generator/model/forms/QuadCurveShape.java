package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Shape;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * A quad curve for pdfcompare.
 */
@JsonData
public class QuadCurveShape extends GeomShape {

    private QuadCurve2D curveQ;

    private Rectangle2D bounds;

    /**
     * Create new QuadCurveShape
     * @param curve curve of this shape
     * @param source source of this shape
     * @param elementId the element id
     */
    public QuadCurveShape( QuadCurve2D curve, ShapeElement source, @Nonnull ElementID elementId ) {
        super( source.getStrokePaint(), source.getFillPaint(), source.getStroke(), source.getPageIndex(), source, elementId );
        this.curveQ = curve;
    }

    @Override
    public Rectangle2D getBounds() {
        // Computed once and then cached. It stays null while no curve is set.
        if( bounds != null ) {
            return bounds;
        }
        if( curveQ != null ) {
            bounds = curveQ.getBounds2D();
        }
        return bounds;
    }

    /**
     * Get the quad curve of this shape
     * @return the quad curve
     */
    public QuadCurve2D getCurveQ() {
        return curveQ;
    }

    @Override
    public int getCompareHash() {
        // A constant value, so every quad curve lands in the same compare bucket.
        return 1;
    }

    @Override
    public ElementType getType() {
        return ElementType.Curve;
    }

    @Override
    public Shape getShape() {
        return curveQ;
    }

    @Override
    public double getX1() {
        return curveQ.getX1();
    }

    @Override
    public double getY1() {
        return curveQ.getY1();
    }

    @Override
    public double getX2() {
        return curveQ.getX2();
    }

    @Override
    public double getY2() {
        return curveQ.getY2();
    }

}
