package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Base class of draw elements.<br>
 * <br>
 * Draw elements have a style, a bounding box and a transformation.
 */
abstract class OdAbstractDrawElement extends OdAbstractElement {

    private final Rectangle2D bounds;

    private final AffineTransform transformation;

    /**
     * Constructor.
     *
     * @param document       The ODS document.
     * @param style          The graphic style.
     * @param bounds         The bounds.
     * @param transformation The transformation.
     */
    OdAbstractDrawElement( OdsDocument document, OdsGraphicStyle style, Rectangle2D bounds, AffineTransform transformation ) {
        super( document, style );
        this.transformation = transformation;
        this.bounds = bounds;
    }

    /**
     * Write the transformation.
     *
     * @param document The document to write.
     * @throws ReportException If writing fails.
     */
    void writeTransformation( OdsDocument document ) throws ReportException {
        // A null or identity transformation writes no draw:transform attribute.
        if( transformation != null && !transformation.isIdentity() ) {
            String elm = OdHelper.getTransformationAsString( transformation );
            document.writeAttribute( "draw:transform", elm );
        }
    }

    /**
     * Gets the bounds.<br>
     * <br>
     * No transformation is applied.
     *
     * @return The bounds.
     */
    Rectangle2D getBounds() {
        // These are the untransformed bounds; callers applying the transformation must do so
        // themselves.
        return bounds;
    }

    /**
     * Gets the transformation.
     *
     * @return The transformation or null.
     */
    AffineTransform getTransformation() {
        return transformation;
    }
}
