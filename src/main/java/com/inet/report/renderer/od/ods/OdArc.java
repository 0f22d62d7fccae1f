/*
 * Turns a Java2D Arc2D into an ODF draw:ellipse element: the constructor hands the arc's bounding
 * frame to the rectangular-shape base, maps the arc type to a draw kind and fixes the start and
 * end angles. Nothing is written at start; writeEndXml emits the whole element in one go, with the
 * frame converted from pixels to centimetre strings and the base's transformation added before
 * closing.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * An arc.
 */
class OdArc extends OdRectangularShape {

    static final String ARC_TYPE_CUT = "cut"; //$NON-NLS-1$
    static final String ARC_TYPE_ARC = "arc"; //$NON-NLS-1$
    static final String ARC_TYPE_SECTION = "section"; //$NON-NLS-1$

    private final String kind;
    private final float startAngle;
    private final float endAngle;

    OdArc(OdsDocument doc, OdsGraphicStyle style, Arc2D arc, Rectangle2D clipBounds, AffineTransform transform) {
        super(doc, style, arc.getFrame(), clipBounds, transform);

        // can be arc, cut or piece-of-cake (section)
        switch (arc.getArcType()) {
            case Arc2D.OPEN:
                kind = ARC_TYPE_ARC;
                break;
            case Arc2D.CHORD:
                kind = ARC_TYPE_CUT;
                break;
            case Arc2D.PIE:
                kind = ARC_TYPE_SECTION;
                break;
            default:
                // The default branch keeps the final field definitely assigned on every path;
                // Arc2D defines only the three types above.
                kind = null;
                break;
        }

        // Arc2D angles are in degrees and pass through unchanged apart from rounding at write
        // time.
        startAngle = (float)arc.getAngleStart();
        // endAngle holds the absolute end angle, start plus extent. For example, a
        // start of 30 and an extent of 60 writes 30 and 90.
        endAngle = (float)(arc.getAngleStart() + arc.getAngleExtent());
    }

    /**
     * Left empty because the element is written whole in writeEndXml.
     */
    @Override
    void writeStartXml() throws ReportException {
    }

    @Override
    void writeEndXml() throws ReportException {
        OdsDocument doc = getDocument();
        OdAbstractStyle style = getStyle();

        // ODF draws all three arc types as a draw:ellipse, told apart by draw:kind and bounded by
        // the two angles.
        doc.writeStartElement("draw:ellipse"); //$NON-NLS-1$
        doc.writeAttribute("draw:style-name", style.getName()); //$NON-NLS-1$

        // frame
        RectangularShape frame = getFrame();
        doc.writeAttribute("svg:x", OdHelper.getPixelSizeAsCmString(frame.getX())); //$NON-NLS-1$
        doc.writeAttribute("svg:y", OdHelper.getPixelSizeAsCmString(frame.getY())); //$NON-NLS-1$
        doc.writeAttribute("svg:width", OdHelper.getPixelSizeAsCmString(frame.getWidth())); //$NON-NLS-1$
        doc.writeAttribute("svg:height", OdHelper.getPixelSizeAsCmString(frame.getHeight())); //$NON-NLS-1$

        // kind
        doc.writeAttribute("draw:kind", kind); //$NON-NLS-1$
        // start-angle
        doc.writeAttribute("draw:start-angle", OdHelper.getRoundedValue(startAngle)); //$NON-NLS-1$
        // end-angle
        doc.writeAttribute("draw:end-angle", OdHelper.getRoundedValue(endAngle)); //$NON-NLS-1$

        writeTransformation(doc);

        doc.writeEndElement();
    }

}
