/*
 * Decides, for each buffered drawing command, whether it may run, so that OCR rendering can drop
 * chosen kinds of drawing. The chaining block methods add command types to one shared blocked set
 * or set flags. canDraw checks them in order: a blocked type returns false, text may be recolored
 * black, and when the background is blocked, fills and images whose transformed area matches the
 * image size within a tolerance are rejected. setImageSize supplies the dimensions that coversPage
 * compares against; until it is called they are zero.
 */
package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.GraphicsCommand;
import com.inet.graphics.buffered.GraphicsCommand.CommandType;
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
     * Command types that canDraw rejects outright. The block methods only add to this set, so
     * blocking accumulates across calls and nothing is ever unblocked.
     */
    private Set<CommandType> blockedCommands = new HashSet<>();

    /**
     * When set, fill and image commands that span the whole image are rejected, while smaller ones
     * still draw.
     */
    private boolean backgroundBlocked;

    /**
     * When set, text commands still run, but the graphics color is set to black before each one.
     */
    private boolean textBlackened;

    private static final Set<CommandType> imageCommands =
        Set.of( CommandType.DRAW_IMAGE_WITH_BG, CommandType.DRAW_IMAGE_WITH_BUFF_IMG, CommandType.DRAW_IMAGE_WITH_CORNER,
                CommandType.DRAW_IMAGE_WITH_CORNER_AND_BG, CommandType.DRAW_IMAGE_WITH_OBS, CommandType.DRAW_IMAGE_WITH_SIZE,
                CommandType.DRAW_IMAGE_WITH_SIZE_AND_BG, CommandType.DRAW_IMAGE_WITH_XFORM );

    private static final Set<CommandType> filledShapeCommands =
        Set.of( CommandType.FILL, CommandType.FILL_ARC, CommandType.FILL_OVAL, CommandType.FILL_POLYGON, CommandType.FILL_RECT,
                CommandType.FILL_ROUND_RECT );

    /**
     * Stroked outlines are added only by blockAnythingButText, so no method blocks strokes on
     * their own.
     */
    private static final Set<CommandType> strokedShapeCommands =
        Set.of( CommandType.DRAW, CommandType.DRAW_ARC, CommandType.DRAW_LINE, CommandType.DRAW_OVAL, CommandType.DRAW_POLYGON,
                CommandType.DRAW_POLYLINE, CommandType.DRAW_ROUND_RECT );

    /** Commands that draw text or query the font. The color is not blacked out unless other rendering is blocked */
    private static final Set<CommandType> textCommands =
        Set.of( CommandType.DRAW_GLYPH_VECTOR, CommandType.DRAW_STRING_WITH_INT, CommandType.DRAW_STRING_WITH_FLOAT,
                CommandType.DRAW_STRING_WITH_ACI_AND_INT, CommandType.DRAW_STRING_WITH_ACI_AND_FLOAT, CommandType.GET_FONT,
                CommandType.GET_FONT_METRICS );

    /**
     * @param width Image width
     * @param height Image height
     */
    public void setImageSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Block out the execution of any command that draws text
     */
    public OCRGraphicsFilter blockText()
    {
        // The blocked set is checked before the blackening step in canDraw, so text blocked here
        // returns false and is never recolored.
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
        blockedCommands.addAll( filledShapeCommands );
        blockedCommands.addAll( strokedShapeCommands );
        blockedCommands.addAll( imageCommands );
        backgroundBlocked = true;
        // Text is not added to the blocked set here; it keeps drawing, only in black.
        textBlackened = true;
        return this;
    }

    /**
     * @see com.inet.graphics.buffered.GraphicsFilter#canDraw(com.inet.graphics.buffered.BufferedGraphicsCommand,
     *      java.awt.Graphics2D)
     */
    @Override
    public boolean canDraw( GraphicsCommand command, @Nonnull Graphics2D g )
    {
        // The type check comes before any change to g, so a blocked command leaves the graphics
        // state untouched.
        if( blockedCommands.contains( command.getType() ) )
        {
            return false;
        }
        if( textBlackened && textCommands.contains( command.getType() ) )
        {
            // The color is set on the shared Graphics2D, so it stays in effect for the commands
            // drawn after this one.
            g.setColor( Color.BLACK );
        }
        if( backgroundBlocked )
        {
            // Parameters are cast by position to the types each command type carries, so the index
            // layout in each case must match that command's arguments.
            Object[] parameters = command.getParams();
            Rectangle rectangle;
            switch( command.getType() )
            {
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_OBS:
                case DRAW_IMAGE_WITH_BG:
                {
                    Image image = (Image)parameters[0];
                    // The width and height fields are overwritten with this image's size, which
                    // then serves as the page size for this check and for later coversPage checks.
                    width = image.getWidth( null );
                    height = image.getHeight( null );
                    rectangle = new Rectangle( (Integer)parameters[1], (Integer)parameters[2], image.getWidth( null ), image.getHeight( null ) );
                    break;
                }
                case DRAW_IMAGE_WITH_XFORM:
                {
                    Image image = (Image)parameters[0];
                    AffineTransform at = (AffineTransform)parameters[1];
                    // Takes the bounds of the image rectangle after the command's own transform;
                    // for example, a 100x50 image under a scale of 2 yields a 200x100 rectangle at
                    // the origin.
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
                    int x1 = (int)parameters[1];
                    int y1 = (int)parameters[2];
                    int x2 = (int)parameters[3];
                    int y2 = (int)parameters[4];

                    // The origin stays at the first corner and the size is the absolute
                    // difference; for example, corners (10,20) and (4,30) give x 10, y 20, width
                    // 6, height 10.
                    rectangle =
                        new Rectangle( x1, y1, Math.abs( x1 - x2 ), Math.abs( y1 - y2 ) );
                    break;
                }
                case FILL_RECT:
                case FILL_ROUND_RECT:
                case FILL_ARC:
                case FILL_OVAL:
                {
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
                    // The polygon is built from the x array, the y array and the point count in
                    // that order.
                    Shape shape = new Polygon( (int[])parameters[0], (int[])parameters[1], (Integer)parameters[2] );
                    rectangle = shape.getBounds();
                    break;
                }
                default:
                {
                    // Strokes, text and queries have no fill area to test, so they always draw
                    // when only the background is blocked.
                    return true;
                }
            }
            // The rectangle is in user space; the current transform of g maps it into image space
            // before the comparison.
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

        // Passing the same point as source and destination transforms each corner in place.
        Point2D transformedStart = transform.transform( start, start );
        Point2D transformedEnd = transform.transform( end, end );

        Rectangle2D r = new Rectangle2D.Double( transformedStart.getX(), transformedStart.getY(), transformedEnd.getX(), transformedEnd.getY() );
        // True only when every edge lies within TOLERANCE of the image edges; for example, with a
        // width of 600, getMinX must lie between -10 and 10 and getMaxX between 590 and 610.
        return Math.abs( r.getMinX() ) < TOLERANCE && Math.abs( r.getMinY() ) < TOLERANCE && Math.abs( r.getMaxX() - width ) < TOLERANCE
            && Math.abs( r.getMaxY() - height ) < TOLERANCE;
    }
}
