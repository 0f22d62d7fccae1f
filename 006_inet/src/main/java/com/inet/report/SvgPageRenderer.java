/*
 * Implements CrossTabPainter on top of a PageRenderer: fills and grid lines are drawn straight
 * into an SVG graphics object, while elements, borders and description sections are passed on to
 * the renderer. The graphics field is made by start, remade by restart and resume, and released by
 * finish; each new one is translated by the renderer's offset at that moment. fillShape and
 * drawGridLine use the field directly, so start must come first. Rendering a description section
 * moves the renderer's offsets for the duration and restores them in a finally block.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.base.PictureWrapper;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.doc.controller.CrossTabPainter;
import com.inet.shared.utils.MemoryStream;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Renders cross tab content into SVG graphics.
 */
public class SvgPageRenderer implements CrossTabPainter {

    /**
     * Fully transparent white, returned by toColor when ColorUtils gives no Java colour.
     */
    private static final Color TRANSPARENT = new Color( 255, 255, 255, 0 );

    private final PageRenderer renderer;

    /**
     * Null before start and after finish or disposeGraphics.
     */
    private GraphicsSVG graphics;

    SvgPageRenderer( PageRenderer renderer ) {
        this.renderer = renderer;
    }

    @Override
    public void fillShape( Shape shape, int color ) {
        graphics.setColor( toColor( color ) );
        graphics.fill( shape );
    }

    @Override
    public void renderElement( Element element ) throws ReportException {
        renderer.renderElement( element, 0 );
    }

    @Override
    public void drawGridLine( Line2D line, CrossTabGridLineFormat lineStyle ) {
        int style = lineStyle.style;
        int size = lineStyle.width;
        Stroke stroke = createGridStroke( lineStyle );
        Stroke oldStroke = graphics.getStroke();
        graphics.setColor( toColor( lineStyle.color ) );
        graphics.setStroke( stroke );
        // Equal Y values mean horizontal; any other line is shifted on X as if vertical.
        boolean horizontal = line.getY1() == line.getY2();
        // Shifts the line by half its width, truncated, e.g. width 3 gives 1; the passed Line2D is
        // changed in place, so the caller sees the moved coordinates.
        int add = (int)( size * 0.5 );
        if( horizontal ) {
            line.setLine( line.getX1(), line.getY1() + add, line.getX2(), line.getY2() + add );
        } else {
            line.setLine( line.getX1() + add, line.getY1(), line.getX2() + add, line.getY2() );
        }
        graphics.draw( line );
        // double line: draw a second line beside the first
        if( style == 2 ) {
            // The second line sits twice the width beyond the already shifted first, e.g. width 3:
            // first at +1, second at +7.
            add = size * 2;
            if( horizontal ) {
                line.setLine( line.getX1(), line.getY1() + add, line.getX2(), line.getY2() + add );
            } else {
                line.setLine( line.getX1() + add, line.getY1(), line.getX2() + add, line.getY2() );
            }
            graphics.draw( line );
        }
        // Only the stroke is restored; the colour set above stays on the graphics.
        graphics.setStroke( oldStroke );
    }

    static Color toColor( int color ) {
        Color c = ColorUtils.toJavaColor( color );
        // A null from ColorUtils maps to the transparent constant, so callers never get null.
        if( c == null ) {
            return TRANSPARENT;
        }
        return c;
    }

    /**
     * Creates a stroke object for a grid line.
     *
     * @param lineStyle the grid line format object.
     * @return the stroke object.
     */
    static Stroke createGridStroke( CrossTabGridLineFormat lineStyle ) {
        // Style 3 gives dashes of 5 times the width on and off, e.g. width 2 gives 10 and 10;
        // style 4 gives a one-entry dash array, so on and off both equal the width; every other
        // style, including 2, is solid.
        Stroke stroke;
        switch( lineStyle.style ) {
            case 3:
                float[] dasharray = { 5 * lineStyle.width, 5 * lineStyle.width };
                stroke =
                    new BasicStroke( lineStyle.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dasharray, 0 );
                break;
            case 4:
                dasharray = new float[] { 1 * lineStyle.width };
                stroke =
                    new BasicStroke( lineStyle.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dasharray, 0 );
                break;
            default:
                stroke = new BasicStroke( lineStyle.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
        }
        return stroke;
    }

    @Override
    public void renderDescriptionSection( CrossTabDescriptionSection section, int pageSizeHeight, ExtendedAdornment extendedProperty, int dx,
            int dy ) throws ReportException {
        int elementsCount = section.getReportElementsCount();
        // An empty section returns before the renderer's offsets are touched.
        if( elementsCount <= 0 ) {
            return;
        }
        int oxNew = renderer.getOffsetX();
        int oyNew = renderer.getOffsetY();
        // oxNew and oyNew keep the current offsets for the restore; xOld and yOld are the offsets
        // shifted by dx and dy, used while the elements render.
        int xOld = oxNew + dx;
        int yOld = oyNew + dy;
        try {
            renderer.setOffsetX( xOld );
            renderer.setOffsetY( yOld );
            for( int i = 0; i < elementsCount; i++ ) {
                Element elem = section.getReportElement( i );

                if( ElementUtils.isSuppressed( elem ) ) {
                    continue;
                }
                // Stops the element from growing past its stored size; this setting stays on the
                // element after rendering.
                elem.setCanGrow( false );
                switch( elem.getType() ) {
                    case 35:
                        Text text = (Text)elem;
                        if( text.getParagraphCount() == 0 ) {
                            // A Text with no paragraphs gets one empty part before it is rendered.
                            text.addParagraph().addTextPart( "" );
                        }
                        renderer.renderText( text, pageSizeHeight );
                        break;
                    case 36:
                        // Field elements and database pictures get the page height less the
                        // element's Y; plain pictures get their own height.
                        renderer.renderFieldElement( (FieldElement)elem, pageSizeHeight - elem.getY() );
                        break;
                    case 37:
                        // Lines and boxes get explicit coordinates with yOld added to Y only,
                        // while X is passed as stored.
                        renderer.renderLine( elem.getX(), elem.getY() + yOld, elem.getX() + elem.getWidth(), elem.getY()
                                + elem.getHeight() + yOld, (Line)elem, false );
                        break;
                    case 38:
                        renderer.renderBox( elem.getX(), elem.getY() + yOld, elem.getX() + elem.getWidth(), elem.getY()
                                + elem.getHeight() + yOld, (Box)elem, false );
                        break;
                    case 46:
                        renderer.renderPicture( new PictureWrapper( null, (Picture)elem ), elem.getHeight() );
                        break;
                    case 48:
                        renderer.renderDatabasePicture( new PictureWrapper( null, (DatabasePicture)elem ), pageSizeHeight - elem.getY() );
                        break;
                    case 68:
                        renderer.renderJavaBean( (JavaBean)elem );
                        break;
                    default:
                        break;
                }
            }
        } finally {
            // Runs even when rendering throws, so the renderer never keeps the shifted offsets.
            renderer.setOffsetX( oxNew );
            renderer.setOffsetY( oyNew );
        }
    }

    @Override
    public int renderCrossTabBorder( int curPageSizeWidth, int curPageSizeHeight, int mode, int subMode, CrossTab crosstab )
            throws ReportException {
        // The border is drawn first, then the element decoration, both without a stream; the
        // result is renderBorder's value less the page height.
        int oldY = renderer.renderBorder( curPageSizeWidth, curPageSizeHeight, mode, subMode, (BorderProperties)crosstab,
                (MemoryStream)null );
        renderer.renderElementDecoration( curPageSizeWidth, curPageSizeHeight, mode, subMode, (Element)crosstab, (MemoryStream)null );
        return oldY - curPageSizeHeight;
    }

    @Override
    public void start() {
        initGraphics();
    }

    @Override
    public void restart() {
        disposeGraphics();
        initGraphics();
    }

    @Override
    public void resume() {
        disposeGraphics();
        initGraphics();
    }

    @Override
    public void finish() {
        disposeGraphics();
    }

    void initGraphics() {
        int oxNew = renderer.getOffsetX();
        int oyNew = renderer.getOffsetY();
        // Translates by the renderer's current offsets, so later drawing uses coordinates relative
        // to them.
        graphics = (GraphicsSVG)renderer.createGraphics( AffineTransform.getTranslateInstance( oxNew, oyNew ) );
        // effectively unlimited clip
        Rectangle2D.Double clip = new Rectangle2D.Double( 0, 0, 0x7fffffff, 0x7fffffff );
        graphics.setDeviceClip( clip );
    }

    void disposeGraphics() {
        // Checking for null lets finish, restart or resume run even when no graphics exists.
        if( graphics != null ) {
            graphics.dispose();
            graphics = null;
        }
    }

}
