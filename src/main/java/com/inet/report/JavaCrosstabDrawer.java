package com.inet.report;

import com.inet.lib.util.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws a crosstab for the {@link RendererJava2}. Cell fills and grid lines are painted with a
 * graphics created from the renderer's graphics; the graphics is disposed before the renderer
 * writes elements again, so its transform never applies to them.
 */
class JavaCrosstabDrawer extends RendererCrosstabDrawer {

    private final GraphicsJava2 graphics;

    /**
     * The graphics for fills and lines, in twips relative to the section; null while elements are
     * written.
     */
    private Graphics2D g;

    /**
     * @param graphics the root graphics of the renderer
     * @param renderer the renderer
     */
    JavaCrosstabDrawer( GraphicsJava2 graphics, RendererJava2 renderer ) {
        super( renderer );
        this.graphics = graphics;
    }

    /**
     * A graphics created from the root is scaled by 15 and moved by the margins, so it is scaled
     * back to twips and moved to the current section.
     */
    private Graphics2D getDrawGraphics() {
        if( g == null ) {
            g = graphics.create();
            g.scale( 1 / 15.0, 1 / 15.0 );
            g.translate( renderer.getXOffset() + renderer.getSubX(), renderer.getYOffset() + renderer.getSubY() );
        }
        return g;
    }

    private void disposeDrawGraphics() {
        if( g != null ) {
            g.dispose();
            g = null;
        }
    }

    @Override
    public void fill( Shape shape, int color ) {
        Graphics2D gr = getDrawGraphics();
        gr.setColor( ColorUtils.toJavaColor( color ) );
        gr.fill( shape );
    }

    /**
     * Single and double lines are filled as bands below or right of the line, a double line as
     * two bands with a gap of one width. Dashed and dotted lines are stroked, moved by half the
     * width so the stroke covers the same band.
     */
    @Override
    public void draw( Line2D line, CrossTabGridLineFormat format ) {
        int style = format.style;
        int width = format.width;
        if( style == 0 || width <= 0 ) {
            return;
        }
        Graphics2D gr = getDrawGraphics();
        gr.setColor( ColorUtils.toJavaColor( format.color ) );
        boolean horizontal = line.getY1() == line.getY2();
        double x1 = line.getX1();
        double y1 = line.getY1();
        double x2 = line.getX2();
        double y2 = line.getY2();
        switch( style ) {
            case 1:
            case 2:
                if( horizontal ) {
                    gr.fill( new Rectangle2D.Double( x1, y1, x2 - x1, width ) );
                    if( style == 2 ) {
                        gr.fill( new Rectangle2D.Double( x1, y1 + 2 * width, x2 - x1, width ) );
                    }
                } else {
                    gr.fill( new Rectangle2D.Double( x1, y1, width, y2 - y1 ) );
                    if( style == 2 ) {
                        gr.fill( new Rectangle2D.Double( x1 + 2 * width, y1, width, y2 - y1 ) );
                    }
                }
                break;
            default:
                // 3 dashed, 4 dotted
                float[] dash = style == 3 ? new float[] { 5 * width, 5 * width } : new float[] { width };
                gr.setStroke( new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0 ) );
                double offset = 0.5 * width;
                if( horizontal ) {
                    gr.draw( new Line2D.Double( x1, y1 + offset, x2, y2 + offset ) );
                } else {
                    gr.draw( new Line2D.Double( x1 + offset, y1, x2 + offset, y2 ) );
                }
        }
    }

    /**
     * The fills are done; the renderer writes the elements next.
     */
    @Override
    public void beforeElements() {
        disposeDrawGraphics();
    }

    @Override
    public void afterCrosstab() {
        disposeDrawGraphics();
    }
}
