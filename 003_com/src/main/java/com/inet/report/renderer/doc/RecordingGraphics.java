/*
 * Records Java2D drawing calls instead of painting them, so they can later be replayed onto a real
 * Graphics2D or written out. Each supported call packs its arguments into an ordered list and
 * wraps it in a DrawCommand tagged with the calling instance's id and an operation kind. That
 * command is appended to the command queue of a GraphicsCommandBuffer. Instances made by create()
 * get a new id from that buffer, so their commands can be told apart from those of the instance
 * they came from. Only an instance whose id is still 0 may replay or write the buffer, while load
 * fills it from a stream. Calls outside the supported subset, such as rendering hints, attributed
 * text or custom paints, go to throwUnsupported.
 */
package com.inet.report.renderer.doc;

import com.inet.report.AbstractGraphics2D;
import com.inet.report.util.BinaryWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.DataInputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

/**
 * Calls that set state (colour, font, clip, paint, stroke, composite, background, absolute
 * transform) also pass the value to the superclass. The relative transform calls, clip and
 * clipRect, and the paint and XOR mode calls only queue a command and leave the superclass state
 * unchanged.
 */
public class RecordingGraphics extends AbstractGraphics2D {

    /**
     * Buffer holding the ordered command queue. It also hands out ids for copies made by create(),
     * and does the replay, writing and reading.
     */
    private final GraphicsCommandBuffer log;

    /**
     * Id stamped into every command this instance queues. It stays 0 for an instance built by the
     * constructor, create() sets another value on the copy through setId, and replay and write
     * require it to be 0.
     */
    private int id = 0;

    /**
     * Creates a new instance.
     */
    public RecordingGraphics() {
        // Each instance built here gets its own buffer. Copies made by create() are given a
        // different id by that buffer.
        log = new GraphicsCommandBuffer();
    }

    /**
     * No hint is ever recorded. Both branches reach throwUnsupported, and the non-null branch
     * names the map's class in the message.
     */
    @Override
    public void addRenderingHints( Map hints ) {
        if (hints != null) {
            throwUnsupported( "addRenderingHints(" + hints.getClass().getName() + ")" );
        } else {
            throwUnsupported( "addRenderingHints(null)" );
        }
    }

    /**
     * Empty hook marked final, so subclasses cannot attach work to it. Transform changes are
     * captured by the overriding methods below instead.
     */
    @Override
    protected final void beforeSetTransform( AffineTransform tx ) {
        // unused
    }

    /**
     * Likewise empty and final. The relative transform is recorded by transform() itself.
     */
    @Override
    protected final void beforeTransform( AffineTransform tx ) {
        // unused
    }

    /**
     * The intersecting clip is only recorded and not passed to the superclass, so the clip held
     * there is not narrowed by this call. A null shape is refused with IllegalArgumentException.
     */
    @Override
    public void clip( Shape s ) {
        if (s != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( s );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.CLIP, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Shape ist null" );
        }
    }

    @Override
    public void draw( Shape s ) {
        if (s != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( s );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Shape ist null" );
        }

    }

    /**
     * Glyphs are turned into their outline at (x, y) and recorded through fill. They therefore
     * appear in the queue as a FILL command drawn with the current paint, not as text.
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        if (g != null) {
            fill( g.getOutline( x, y ) );
        } else {
            throw new IllegalArgumentException( "GlyphVector ist null" );
        }
    }

    /**
     * Queues image, transform and observer in that order and returns true at once, as if the image
     * were fully drawn. Only a null transform is refused; a null image or observer is recorded as
     * given.
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        boolean result = true;
        if (xform != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( img );
            parameter.add( xform );
            parameter.add( obs );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_XFORM, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "AffineTransform ist null" );
        }
        return result;
    }

    /**
     * Has no null checks. Image and op are stored before the boxed x and y.
     */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( img );
        parameter.add( op );
        addInts( parameter, x, y );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_BUFF_IMG, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Parameters are [img, xform]. Only the transform is checked for null.
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        if (xform != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( img );
            parameter.add( xform );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_RENDERABLE_IMAGE, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "AffineTransform ist null" );
        }
    }

    /**
     * Same layout and null rule as drawRenderableImage, under its own operation.
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        if (xform != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( img );
            parameter.add( xform );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_RENDERED_IMAGE, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "AffineTransform ist null" );
        }
    }

    /**
     * Parameters are [str, x, y] with Integer coordinates. For example, drawString("A", 3, 4)
     * queues DRAW_STRING_WITH_INT with ["A", 3, 4]. The float overload queues a different
     * operation holding Float values.
     */
    @Override
    public void drawString( String str, int x, int y ) {
        if (str != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( str );
            addInts( parameter, x, y );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_STRING_WITH_INT, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "String ist null" );
        }
    }

    /**
     * Same layout as the int overload, but the coordinates are boxed as Float under
     * DRAW_STRING_WITH_FLOAT.
     */
    @Override
    public void drawString( String str, float x, float y ) {
        if (str != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( str );
            addFloats( parameter, x, y );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_STRING_WITH_FLOAT, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "String ist null" );
        }
    }

    /**
     * Attributed text is not supported in either overload. Both go to throwUnsupported and queue
     * nothing.
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        throwUnsupported( "drawString with AttributedCharacterIterator" );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        throwUnsupported( "drawString with AttributedCharacterIterator" );
    }

    /**
     * Shapes are stored as given, and a null shape throws. drawGlyphVector also ends up here.
     */
    @Override
    public void fill( Shape s ) {
        if (s != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( s );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.FILL, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Shape ist null" );
        }
    }

    /**
     * No intersection test is computed. The query is queued as HIT with [rect, s, onStroke], and
     * true is returned whenever both rect and s are non-null; a null in either throws.
     */
    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        boolean result = true;
        if (rect != null && s != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( rect );
            parameter.add( s );
            parameter.add( Boolean.valueOf( onStroke ) );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.HIT, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "null" );
        }
        return result;
    }

    /**
     * The rotation is queued but not applied to the superclass, so whatever transform the
     * superclass holds is not changed by this call. This holds for every relative transform call
     * in this class.
     */
    @Override
    public void rotate( double theta ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( Double.valueOf( theta ) );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.ROTATE, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Parameters are theta, x, y as Double, in that order, under a separate operation from the
     * one-argument rotate.
     */
    @Override
    public void rotate( double theta, double x, double y ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addDoubles( parameter, theta, x, y );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.ROTATE_WITH_COORDS, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Parameters are [sx, sy] as Double. Only recorded, like rotate.
     */
    @Override
    public void scale( double sx, double sy ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addDoubles( parameter, sx, sy );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SCALE, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * The superclass receives the colour before the command is queued. No null check is made.
     */
    @Override
    public void setBackground( Color color ) {
        super.setBackground( color );
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( color );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_BACKGROUND, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Only AlphaComposite is accepted; it is stored in the superclass and queued. Any other class
     * goes to throwUnsupported with its class name in the message.
     */
    @Override
    public void setComposite( Composite composite ) {
        if (composite instanceof AlphaComposite) {
            super.setComposite( composite );
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( composite );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_COMPOSITE, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throwUnsupported( "Composite class:" + composite.getClass().getName() );
        }
    }

    /**
     * Two paint kinds are accepted: a GradientPaint queues SET_GRADIENT_PAINT, and a plain Color
     * queues SETPAINT; both are first stored in the superclass. Other paint classes go to
     * throwUnsupported, and null throws IllegalArgumentException.
     */
    @Override
    public void setPaint( Paint paint ) {
        if (paint != null) {
            if (paint instanceof Color || paint instanceof GradientPaint) {
                super.setPaint( paint );
                ArrayList<Object> parameter = new ArrayList<Object>();
                parameter.add( paint );
                DrawCommand cmd;
                if (paint instanceof GradientPaint) {
                    cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_GRADIENT_PAINT, parameter );
                } else {
                    cmd = new DrawCommand( getId(), DrawCommand.Operation.SETPAINT, parameter );
                }
                log.getCommandQueue().add( cmd );
            } else {
                throwUnsupported( "setPaint(" + paint.getClass().getName() + ")" );
            }
        } else {
            throw new IllegalArgumentException( "Paint ist null" );
        }
    }

    /**
     * No hint is ever recorded. The message names the key and value classes only when both are
     * non-null.
     */
    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        if (hintKey != null && hintValue != null) {
            throwUnsupported( "setRenderingHint(" + hintKey.getClass().getName() + "," + hintValue.getClass().getName() + ")" );
        } else {
            throwUnsupported( "setRenderingHint()" );
        }
    }

    /**
     * Same handling as addRenderingHints: the map's class is named when it is non-null, and
     * nothing is queued.
     */
    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        if (hints != null) {
            throwUnsupported( "setRenderingHints(" + hints.getClass().getName() + ")" );
        } else {
            throwUnsupported( "setRenderingHints(null)" );
        }
    }

    /**
     * The stroke reaches the superclass before its type is checked, so a non-BasicStroke is stored
     * there even though only BasicStroke is queued. Other classes then go to throwUnsupported.
     */
    @Override
    public void setStroke( Stroke s ) {
        if (s != null) {
            super.setStroke( s );
            if (s instanceof BasicStroke) {
                ArrayList<Object> parameter = new ArrayList<Object>();
                parameter.add( s );
                DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_STROKE, parameter );
                log.getCommandQueue().add( cmd );
            } else {
                throwUnsupported( "setStroke(" + s.getClass().getName() + ")" );
            }
        } else {
            throw new IllegalArgumentException( "Stroke ist null" );
        }
    }

    /**
     * Among the transform calls, only this absolute one also updates the superclass. The transform
     * is then queued as SET_TRANSFORM; null throws.
     */
    @Override
    public void setTransform( AffineTransform transform ) {
        if (transform != null) {
            super.setTransform( transform );
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( transform );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_TRANSFORM, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "AffineTransform ist null" );
        }

    }

    /**
     * Parameters are [shx, shy] as Double. Only recorded.
     */
    @Override
    public void shear( double shx, double shy ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addDoubles( parameter, shx, shy );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SHEAR, parameter );
        log.getCommandQueue().add( cmd );
    }

    @Override
    public void transform( AffineTransform transform ) {
        if (transform != null) {
            // only recorded; the own transform is left unchanged
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( transform );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.TRANSFORM, parameter );
            log.getCommandQueue().add( cmd );

        } else {
            throw new IllegalArgumentException( "AffineTransform ist null" );
        }
    }

    /**
     * The int and double translations queue different operations, keeping Integer and Double
     * parameters apart in the queue.
     */
    @Override
    public void translate( int x, int y ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.TRANSLATE_WITH_INT, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Parameters are [tx, ty] as Double under TRANSLATE_WITH_DOUBLE.
     */
    @Override
    public void translate( double tx, double ty ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addDoubles( parameter, tx, ty );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.TRANSLATE_WITH_DOUBLE, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Rectangle calls store their ints flat in argument order. For example, clearRect(1, 2, 30,
     * 40) gives [1, 2, 30, 40].
     */
    @Override
    public void clearRect( int x, int y, int width, int height ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.CLEAR_RECT, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Like clip, this is only recorded; the superclass clip is not intersected here.
     */
    @Override
    public void clipRect( int x, int y, int width, int height ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.CLIP_RECT, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Recorded as [x, y, width, height, dx, dy]. Nothing is copied at this point, since the call
     * is only logged.
     */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height, dx, dy );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.COPY_AREA, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Makes a child recorder by clone() and gives the copy a new id from this instance's buffer,
     * so the copy's later commands carry that id. The CREATE command itself is queued under the
     * parent's id with no parameters. If cloning fails with CloneNotSupportedException, null is
     * returned and nothing is queued.
     */
    @Override
    public Graphics create() {
        RecordingGraphics graphics;
        try {
            graphics = (RecordingGraphics)clone();
            // setId must follow the clone, or the copy would keep stamping the parent's id onto
            // its commands.
            graphics.setId( log.nextGraphicsId() );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.CREATE, null );
            log.getCommandQueue().add( cmd );
        } catch (CloneNotSupportedException e) {
            graphics = null;
        }
        return graphics;
    }


    /**
     * Only queues DISPOSE under this id. The superclass is not told, and the instance can still
     * record calls afterwards.
     */
    @Override
    public void dispose() {
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DISPOSE, null );
        log.getCommandQueue().add( cmd );

    }

    /**
     * Parameters are the six ints in call order, under DRAW_ARC.
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height, startAngle, arcAngle );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_ARC, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Returns true straight away without using the observer. The observer is stored after the
     * coordinates: [img, x, y, observer].
     */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( img );
        addInts( parameter, x, y );
        parameter.add( observer );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_OBS, parameter );
        log.getCommandQueue().add( cmd );
        return true;
    }

    /**
     * The variants that take a background colour refuse a null colour. The variants without one
     * accept any image and observer.
     */
    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        boolean result = true;
        if (bgcolor != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( img );
            addInts( parameter, x, y );
            parameter.add( bgcolor );
            parameter.add( observer );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_BG, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Color ist null" );
        }
        return result;
    }

    /**
     * Parameters are [img, x, y, width, height, observer], and the result is always true.
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        boolean result = false;
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( img );
        addInts( parameter, x, y, width, height );
        parameter.add( observer );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_SIZE, parameter );
        log.getCommandQueue().add( cmd );
        result = true;
        return result;
    }

    /**
     * Parameters are [img, x, y, width, height, bgcolor, observer]. A null bgcolor throws before
     * anything is queued.
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        boolean result = true;
        if (bgcolor != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( img );
            addInts( parameter, x, y, width, height );
            parameter.add( bgcolor );
            parameter.add( observer );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_SIZE_AND_BG, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Color ist null" );
        }
        return result;

    }

    /**
     * Parameters are the image, then the eight corner ints dx1 through sy2 in call order, then the
     * observer. The result is always true.
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( img );
        addInts( parameter, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2 );
        parameter.add( observer );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_CORNER, parameter );
        log.getCommandQueue().add( cmd );
        return true;
    }

    /**
     * Same layout as the previous overload, with bgcolor inserted before the observer. A null
     * bgcolor throws.
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer ) {
        boolean result = true;
        if (bgcolor != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( img );
            addInts( parameter, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2 );
            parameter.add( bgcolor );
            parameter.add( observer );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_IMAGE_WITH_CORNER_AND_BG, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Color ist null" );
        }
        return result;
    }

    /**
     * Parameters are [x1, y1, x2, y2].
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x1, y1, x2, y2 );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_LINE, parameter );
        log.getCommandQueue().add( cmd );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_OVAL, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * The caller's arrays are stored by reference, not copied, so changing them after the call
     * changes the recorded command. nPoints is boxed after them.
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( xPoints );
        parameter.add( yPoints );
        parameter.add( Integer.valueOf( nPoints ) );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_POLYGON, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Same layout and same sharing of the caller's arrays as drawPolygon.
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( xPoints );
        parameter.add( yPoints );
        parameter.add( Integer.valueOf( nPoints ) );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_POLYLINE, parameter );
        log.getCommandQueue().add( cmd );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height, arcWidth, arcHeight );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.DRAW_ROUND_RECT, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Same six-int layout as drawArc, under FILL_ARC.
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height, startAngle, arcAngle );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.FILL_ARC, parameter );
        log.getCommandQueue().add( cmd );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.FILL_OVAL, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Shares the caller's arrays just as drawPolygon does.
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( xPoints );
        parameter.add( yPoints );
        parameter.add( Integer.valueOf( nPoints ) );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.FILL_POLYGON, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Parameters are [x, y, width, height].
     */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.FILL_RECT, parameter );
        log.getCommandQueue().add( cmd );

    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height, arcWidth, arcHeight );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.FILL_ROUND_RECT, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Accepts null, stores it in the superclass and records it, unlike clip, which refuses null.
     */
    @Override
    public void setClip( Shape clip ) {
        super.setClip( clip );
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( clip );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_CLIP_WITH_SHAPE, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * The superclass is updated first, then SET_CLIP is queued with [x, y, width, height].
     */
    @Override
    public void setClip( int x, int y, int width, int height ) {
        super.setClip( x, y, width, height );
        ArrayList<Object> parameter = new ArrayList<Object>();
        addInts( parameter, x, y, width, height );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_CLIP, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * Unlike setFont, there is no null check here. The value goes to the superclass and into the
     * queue as given.
     */
    @Override
    public void setColor( Color c ) {
        super.setColor( c );
        ArrayList<Object> parameter = new ArrayList<Object>();
        parameter.add( c );
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_COLOR, parameter );
        log.getCommandQueue().add( cmd );
    }

    /**
     * A null font throws. Otherwise the font is stored in the superclass, then queued.
     */
    @Override
    public void setFont( Font f ) {
        if (f != null) {
            super.setFont( f );
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( f );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_FONT, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Font ist null" );
        }
    }

    /**
     * Neither mode call touches the superclass; they are only queued. SET_PAINT_MODE carries no
     * parameters.
     */
    @Override
    public void setPaintMode() {
        DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_PAINT_MODE, null );
        log.getCommandQueue().add( cmd );
    }

    /**
     * A null colour is refused. Otherwise the colour is only queued.
     */
    @Override
    public void setXORMode( Color c1 ) {
        if (c1 != null) {
            ArrayList<Object> parameter = new ArrayList<Object>();
            parameter.add( c1 );
            DrawCommand cmd = new DrawCommand( getId(), DrawCommand.Operation.SET_XOR_MODE, parameter );
            log.getCommandQueue().add( cmd );
        } else {
            throw new IllegalArgumentException( "Color ist null" );
        }
    }

    /**
     * Boxes each value in argument order onto the end of the list, which fixes where every value
     * sits in a command. For example, addInts(p, 5, 6) with p = [img] gives [img, 5, 6].
     */
    private void addInts( ArrayList<Object> parameter, int... args ) {
        for( int arg : args ) {
            parameter.add( Integer.valueOf( arg ) );
        }
    }

    /**
     * Same as addInts, but each value is boxed as Float.
     */
    private void addFloats( ArrayList<Object> parameter, float... args ) {
        for( float arg : args ) {
            parameter.add( Float.valueOf( arg ) );
        }
    }

    /**
     * Same as addInts, but each value is boxed as Double.
     */
    private void addDoubles( ArrayList<Object> parameter, double... args ) {
        for( double arg : args ) {
            parameter.add( Double.valueOf( arg ) );
        }
    }

    /**
     * Only an instance whose id is still 0 may replay; an instance whose id was changed by
     * create() throws IllegalStateException. The replay onto g2D is done by the buffer.
     */
    public void replay( Graphics2D g2D ) {
        if (id == 0) {
            log.replay( g2D );
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Follows the same id-0 rule as replay. The buffer serializes its commands to output.
     */
    public void write( BinaryWriter output ) {
        if (id == 0) {
            log.writeCommands( output );
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Has no id check. The buffer reads commands from input and receives this instance along with
     * it.
     */
    public void load( DataInputStream input ) {
        log.readCommands( input, this );
    }

    /**
     * Called only from create(), on the copy.
     */
    private void setId( int i ) {
        id = i;
    }

    /**
     * This is the value stamped on each command this instance queues; 0 means an instance built by
     * the constructor.
     */
    public int getId() {
        return id;
    }

}
