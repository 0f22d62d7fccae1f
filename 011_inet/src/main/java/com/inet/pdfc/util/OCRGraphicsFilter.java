package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphicsCommand;
import com.inet.graphics.buffered.BufferedGraphicsCommand.MethodNames;
import com.inet.graphics.buffered.GraphicsFilter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Blocks graphics elements when filtering out text for OCR.
 */
@InternalApi
public class OCRGraphicsFilter implements GraphicsFilter
{
    /** Width of the image to be filtered */
    private int width;
    /** Height of image to be filtered */
    private int height;
    /** Some elements may be slightly outside the original image size */
    private final int TOLERANCE = 10;

    /**
     * Commands in this set are rejected outright by canDraw.
     */
    private Set<MethodNames> blockedCommands = new HashSet<>();

    /**
     * When true, image and fill commands whose bounds cover the whole page are skipped.
     */
    private boolean backgroundBlocked;

    /**
     * When true, the colour is forced to black before text commands. Only blockAnythingButText
     * sets this.
     */
    private boolean textBlackened;

    private static final Set<MethodNames> imageCommands =
        Set.of( MethodNames.DRAW_IMAGE_WITH_BG, MethodNames.DRAW_IMAGE_WITH_BUFF_IMG, MethodNames.DRAW_IMAGE_WITH_CORNER,
                MethodNames.DRAW_IMAGE_WITH_CORNER_AND_BG, MethodNames.DRAW_IMAGE_WITH_OBS, MethodNames.DRAW_IMAGE_WITH_SIZE,
                MethodNames.DRAW_IMAGE_WITH_SIZE_AND_BG, MethodNames.DRAW_IMAGE_WITH_XFORM );

    private static final Set<MethodNames> filledShapeCommands =
        Set.of( MethodNames.FILL, MethodNames.FILL_ARC, MethodNames.FILL_OVAL, MethodNames.FILL_POLYGON, MethodNames.FILL_RECT,
                MethodNames.FILL_ROUND_RECT );

    private static final Set<MethodNames> strokedShapeCommands =
        Set.of( MethodNames.DRAW, MethodNames.DRAW_ARC, MethodNames.DRAW_LINE, MethodNames.DRAW_OVAL, MethodNames.DRAW_POLYGON,
                MethodNames.DRAW_POLYLINE, MethodNames.DRAW_ROUND_RECT );

    /** Commands that draw text or query the font. The color is not blacked out unless other rendering is blocked */
    private static final Set<MethodNames> textCommands =
        Set.of( MethodNames.DRAW_GLYPH_VECTOR, MethodNames.DRAW_STRING_WITH_INT, MethodNames.DRAW_STRING_WITH_FLOAT,
                MethodNames.DRAW_STRING_WITH_ACI_AND_INT, MethodNames.DRAW_STRING_WITH_ACI_AND_FLOAT, MethodNames.GET_FONT,
                MethodNames.GET_FONT_METRICS );

    /**
     * @param width Image width
     * @param height Image height
     */
    public void setImageSize( int width, int height )
    {
        // These are the page dimensions used by coversPage, and they stay 0 until this is called.
        this.width = width;
        this.height = height;
    }

    /**
     * Block out the execution of any command that draws text
     */
    public OCRGraphicsFilter blockText()
    {
        // textCommands also contains GET_FONT and GET_FONT_METRICS, so font queries are blocked
        // too.
        blockedCommands.addAll( textCommands );
        return this;
    }

    /**
     * Block out the execution of any command that fills shapes
     */
    public OCRGraphicsFilter blockFilledShapes()
    {
        blockedCommands.addAll( filledShapeCommands );
        return this;
    }

    /**
     * Block out the execution of any command that draws an image
     */
    public OCRGraphicsFilter blockImages()
    {
        blockedCommands.addAll( imageCommands );
        return this;
    }

    /**
     * Block out the execution of any command that fills the background.
     */
    public OCRGraphicsFilter blockBackground()
    {
        backgroundBlocked = true;
        return this;
    }

    /**
     * Only draw text
     */
    public OCRGraphicsFilter blockAnythingButText()
    {
        // Stroked shapes are blocked only here. No separate method blocks them.
        blockedCommands.addAll( filledShapeCommands );
        blockedCommands.addAll( strokedShapeCommands );
        blockedCommands.addAll( imageCommands );
        backgroundBlocked = true;
        textBlackened = true;
        return this;
    }

    /**
     * @see com.inet.graphics.buffered.GraphicsFilter#canDraw(com.inet.graphics.buffered.BufferedGraphicsCommand,
     *      java.awt.Graphics2D)
     */
    @Override
    public boolean canDraw( BufferedGraphicsCommand command, @Nonnull Graphics2D g )
    {
        // Blocked commands return before the colour change and the coverage test.
        if( blockedCommands.contains( command.getName() ) )
        {
            return false;
        }
        // This also runs for GET_FONT and GET_FONT_METRICS, since they are in textCommands.
        if( textBlackened && textCommands.contains( command.getName() ) )
        {
            g.setColor( Color.BLACK );
        }
        if( backgroundBlocked )
        {
            Object[] parameters = command.getParameters();
            Rectangle rectangle;
            switch( command.getName() )
            {
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_OBS:
                case DRAW_IMAGE_WITH_BG:
                {
                    Image image = (Image)parameters[0];
                    // These commands overwrite the stored size with the drawn image's own size.
                    // Later coversPage checks compare against it.
                    width = image.getWidth( null );
                    height = image.getHeight( null );
                    rectangle = new Rectangle( (Integer)parameters[1], (Integer)parameters[2], image.getWidth( null ), image.getHeight( null ) );
                    break;
                }
                case DRAW_IMAGE_WITH_XFORM:
                {
                    Image image = (Image)parameters[0];
                    AffineTransform at = (AffineTransform)parameters[1];
                    // Bounds of the image placed at the origin and moved by the command's own
                    // transform. The graphics transform is applied afterwards in coversPage.
                    rectangle = at.createTransformedShape( new Rectangle( image.getWidth( null ), image.getHeight( null ) ) ).getBounds();
                    break;
                }
                case DRAW_IMAGE_WITH_SIZE:
                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                {
                    rectangle =
                        new Rectangle( (Integer)parameters[1], (Integer)parameters[2], (Integer)parameters[3], (Integer)parameters[4] );
                    break;
                }
                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                case DRAW_IMAGE_WITH_CORNER:
                {
                    // The int casts unbox Integer parameters.
                    int x1 = (int)parameters[1];
                    int y1 = (int)parameters[2];
                    int x2 = (int)parameters[3];
                    int y2 = (int)parameters[4];

                    // x and y always come from the first corner, and the size is the absolute
                    // corner distance. For example, x1 50 and x2 10 give x 50 and width 40.
                    rectangle =
                        new Rectangle( x1, y1, Math.abs( x1 - x2 ), Math.abs( y1 - y2 ) );
                    break;
                }
                case FILL_RECT:
                case FILL_ROUND_RECT:
                case FILL_ARC:
                case FILL_OVAL:
                {
                    // For these commands parameters 0 to 3 are x, y, width and height.
                    rectangle =
                        new Rectangle( (Integer)parameters[0], (Integer)parameters[1], (Integer)parameters[2], (Integer)parameters[3] );
                    break;

                }
                case FILL:
                {
                    Shape shape = (Shape)parameters[0];
                    rectangle = shape.getBounds();
                    break;
                }
                case FILL_POLYGON:
                {
                    // The parameters are the x points, the y points and the point count.
                    Shape shape = new Polygon( (int[])parameters[0], (int[])parameters[1], (Integer)parameters[2] );
                    rectangle = shape.getBounds();
                    break;
                }
                default:
                {
                    // Commands not listed, including strokes and text, are always drawn.
                    return true;
                }
            }
            // A command is drawn only if its area does not span the whole page.
            return !coversPage( rectangle.x, rectangle.y, rectangle.width, rectangle.height, g.getTransform() );
        }
        return true;
    }

    /**
     * @param x x coordinate
     * @param y y coordinate
     * @param w width
     * @param h height
     */
    private boolean coversPage( int x, int y, int w, int h, AffineTransform transform )
    {

        Point start = new Point( x, y );
        Point end = new Point( x + w, y + h );

        // Each point is transformed in place by passing it as both source and destination.
        Point2D transformedStart = transform.transform( start, start );
        Point2D transformedEnd = transform.transform( end, end );

        Rectangle2D r = new Rectangle2D.Double( transformedStart.getX(), transformedStart.getY(), transformedEnd.getX(), transformedEnd.getY() );
        // Every edge of r must lie within TOLERANCE of the matching page edge: left and top near
        // 0, right near width, bottom near height. For example, with width 800 a right edge of 795
        // passes and 785 does not.
        return Math.abs( r.getMinX() ) < TOLERANCE && Math.abs( r.getMinY() ) < TOLERANCE && Math.abs( r.getMaxX() - width ) < TOLERANCE
            && Math.abs( r.getMaxY() - height ) < TOLERANCE;
    }
}
