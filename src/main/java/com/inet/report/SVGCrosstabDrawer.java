package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.svg.SVGUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * Draws a crosstab for the {@link RendererSVG}. Cell fills and grid lines are written as SVG
 * paths and lines at the offsets of the renderer.
 */
class SVGCrosstabDrawer extends RendererCrosstabDrawer {

    /**
     * @param renderer the renderer
     */
    SVGCrosstabDrawer( RendererSVG renderer ) {
        super( renderer );
    }

    @Override
    public void fill( Shape shape, int color ) {
        AffineTransform move = AffineTransform.getTranslateInstance( renderer.getXOffset(), renderer.getYOffset() );
        SVGUtils.writePath( renderer.outSec, shape.getPathIterator( move ), ColorUtils.toJavaColor( color ), null );
    }

    /**
     * The stroke is moved below or right of the line by half its width, a double line by three
     * halves, so it covers the band the layout reserved for the line.
     */
    @Override
    public void draw( Line2D line, CrossTabGridLineFormat format ) {
        int width = Math.max( format.width, 1 );
        int offset = width / 2;
        if( format.style == 2 ) {
            offset *= 3;
        }
        int x1 = (int)line.getX1() + renderer.getXOffset();
        int y1 = (int)line.getY1() + renderer.getYOffset();
        int x2 = (int)line.getX2() + renderer.getXOffset();
        int y2 = (int)line.getY2() + renderer.getYOffset();
        if( x1 == x2 ) {
            x1 += offset;
            x2 += offset;
        } else {
            y1 += offset;
            y2 += offset;
        }
        SVGUtils.writeLine( renderer.outSec, x1, y1, x2, y2, format.style, width, format.color );
    }
}
