package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

/**
 * Filter which decide if the command must be drawed.
 */
@FunctionalInterface
@InternalApi
public interface GraphicsFilter {

    /**
     * Can the command drawn in this instance
     *
     * @param command command which should be drawn
     * @param transform suppler which creates the transformation if needed
     * @param clip suppler which creates the clip shape if needed
     * @param paint suppler which creates the paint Object if needed
     * @param stroke suppler which creates the stroke if needed
     * @return true if the command must be drawn in this instance, false if ignored
     */
    boolean canDraw(GraphicsCommand command,
            Supplier<AffineTransform> transform,
            Supplier<Shape> clip,
            Supplier<Paint> paint,
            Supplier<Stroke> stroke);

}
