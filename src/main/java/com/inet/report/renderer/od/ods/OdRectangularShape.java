package com.inet.report.renderer.od.ods;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * The base class for all OpenDocument rectangular shape draw elements.
 *
 */
abstract class OdRectangularShape extends OdAbstractDrawElement {

    /**
     * Kept as passed in. Subclasses read it for their svg position and size, separately from the
     * bounds in the base class.
     */
    private final RectangularShape frame;

    OdRectangularShape( OdsDocument odfFile, OdsGraphicStyle style, RectangularShape frame, Rectangle2D bounds,
                        AffineTransform transformation ) {

        super( odfFile, style, bounds, transformation );

        this.frame = frame;
    }


    /**
     * Returns the rectangular shape as frame.
     *
     * @return the rectangular shape as frame.
     */
    RectangularShape getFrame() {
        return frame;
    }
}
