package com.inet.graphics.buffered;

import com.inet.annotations.InternalApi;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

/**
 * A filter that decides whether draw commands are added to the buffered graphics.
 */
@FunctionalInterface
@InternalApi
public interface GraphicsFilter
{
    /**
     * This method is called for each draw command to test if the current command should added to the graphics list.
     * 
     * @param currentCommand the new draw command
     * @param getCurrentTransform the current transformation
     * @param getCurrentClip the current clipping
     * @param getCurrentPaint the current paint
     * @param getCurrentStroke the current stroke
     * @return true if the command should add to the buffered graphics internal command list.
     */
    boolean canDraw( BufferedGraphicsCommand currentCommand, Supplier<AffineTransform> getCurrentTransform,
                     Supplier<Shape> getCurrentClip, Supplier<Paint> getCurrentPaint, Supplier<Stroke> getCurrentStroke );

}
