package com.inet.report.renderer.doc;

import com.inet.report.BaseGraphics2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

/**
 * A graphics context that does not paint but only collects the drawing commands inside a list.
 * The recorded commands can later be replayed on another Graphics2D with {@link #replay(Graphics2D)}.
 */
public class RecordingGraphics extends BaseGraphics2D {
    private final CommandRecorder recorder;

    /**
     * ID 0 marks the root context. Contexts made by create get the next ID from the shared
     * recorder.
     */
    private int id = 0;

    private final FontMetricsSource metricsSource;

    public RecordingGraphics(FontMetricsSource metricsSource) {
        // Each root context owns its own recorder. Contexts made by create share this recorder
        // through the clone.
        recorder = new CommandRecorder();
        this.metricsSource = metricsSource;
    }

    /**
     * Adds additional rendering hint key-value pairs. If hints already exist, associations
     * with keys that are the same as keys in the specified {@code Map} will be changed.
     * @param hints rendering hints that override existing hints.
     * @throws IllegalArgumentException if {@code hints} is null
     */
    public void addRenderingHints(Map<?, ?> hints) {
        if (hints != null) {
            // The map is recorded by reference; if the caller changes it later, that change shows
            // up on replay.
            ArrayList<Object> args = new ArrayList<>();
            args.add(hints);
            recorder.record(getId(), DrawCommand.CommandType.ADD_RENDERING_HINTS, args);
        } else {
            throw new IllegalArgumentException("Map ist null");
        }
    }

    /**
     * Intersects the current clip with the specified Shape and records the command.
     * @param shape The shape to intersect the clip with.
     */
    public void clip(Shape shape) {
        // super.clip runs before the null check, so a null shape reaches the superclass before
        // this method throws.
        super.clip(shape);
        if (shape != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(cloneShape(shape));
            recorder.record(getId(), DrawCommand.CommandType.CLIP, args);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * Records the stroking of the outline of the specified shape. A copy of the shape is recorded.
     * @param shape - A shape on which the stroke is generated.
     */
    public void draw(Shape shape) {
        if (shape != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(cloneShape(shape));
            recorder.record(getId(), DrawCommand.CommandType.DRAW, args);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * Draws the glyphs (Characters) from the specified GlyphVector. It uses the getOutline to get the shape
     * representations of the glyphs at a location and fills them.
     * @param glyphVector - The GlyphVector to be rendered
     * @param x - the x coordinate in user space where the glyph should be rendered
     * @param y - the y coordinate in user space where the glyph should be rendered
     */
    public void drawGlyphVector(GlyphVector glyphVector, float x, float y) {
        if (glyphVector != null) {
            // Glyphs are recorded as a FILL of their outline at (x, y), not as text, so replay
            // does not need the font.
            fill(glyphVector.getOutline(x, y));
        } else {
            throw new IllegalArgumentException("GlyphVector ist null");
        }
    }

    /**
     * Records the rendering of an image, applying a transform from image space into user space before drawing.
     *
     * @param image - The image to be rendered.
     * @param transform - the transformation from image space into user space
     * @param observer - the image observer, recorded with the command
     * @return always true
     */
    public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) {
        if (transform != null) {
            ArrayList<Object> args = new ArrayList<>();
            // Only the transform is checked for null. The image and the observer are recorded as
            // given, which may be null.
            args.add(image);
            args.add(transform);
            args.add(observer);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_XFORM, args);
            return true;
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * Records the drawing of an image at the specified coordinates.
     * @param bufferedImage - The specified image to be drawn
     * @param bufferedImageOp - The filter to apply, recorded with the command
     * @param x - X coordinate of the location where the image is placed.
     * @param y - Y coordinate of the location where the image is placed.
     */
    public void drawImage(BufferedImage bufferedImage, BufferedImageOp bufferedImageOp, int x, int y) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(bufferedImage);
        args.add(bufferedImageOp);
        // The int values are added after the image and the filter, in this order; replay relies on
        // this argument layout.
        addInts(args, x, y);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_BUFF_IMG, args);
    }

    /**
     * Records the rendering of a RenderableImage, applying a transform from the image space into the user space of
     * this Graphics2D before drawing.
     * @see java.awt.Graphics2D#drawRenderableImage
     * @param renderableImage - The image to be rendered.
     * @param affineTransform - The transformation from RenderableImage space into user space
     */
    public void drawRenderableImage(RenderableImage renderableImage, AffineTransform affineTransform) {
        if (affineTransform != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(renderableImage);
            args.add(affineTransform);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_RENDERABLE_IMAGE, args);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * Records the rendering of the specified RenderedImage.
     * @see java.awt.Graphics2D#drawRenderedImage
     * @param renderedImage - The RenderedImage to be rendered.
     * @param affineTransform - The transformation from the RenderedImage's coordinate space to this Graphics2D's
     *            coordinate space. The transformation takes place before the Graphics2D transform is applied to the
     *            image for rendering.
     */
    public void drawRenderedImage(RenderedImage renderedImage, AffineTransform affineTransform) {
        if (affineTransform != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(renderedImage);
            args.add(affineTransform);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_RENDERED_IMAGE, args);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * Draws the text given by the specified string, using this graphics context's current font and color. The baseline
     * of the first character is at position (x,y) in this graphics context's coordinate system.
     * @param str - the string to be drawn
     * @param x - the x coordinate
     * @param y - the y coordinate
     */
    public void drawString(String str, int x, int y) {
        if (str != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(str);
            addInts(args, x, y);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_STRING_WITH_INT, args);
        } else {
            throw new IllegalArgumentException("String ist null");
        }
    }

    /**
     * Draws the text given by the specified string, using this graphics context's current font and color. The baseline
     * of the first character is at position (x,y) in this graphics context's coordinate system.
     * @param str - the string to be drawn
     * @param x - the x coordinate
     * @param y - the y coordinate
     */
    public void drawString(String str, float x, float y) {
        if (str != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(str);
            addFloats(args, x, y);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_STRING_WITH_FLOAT, args);
        } else {
            throw new IllegalArgumentException("String ist null");
        }
    }

    /**
     * Drawing text from an AttributedCharacterIterator is not supported; the call is reported as unsupported.
     * @param iterator - the iterator whose text is to be drawn
     * @param x - the x coordinate
     * @param y - the y coordinate
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // Text from an AttributedCharacterIterator is not recorded at all, so it is missing on
        // replay.
        unsupportedOperation("drawString with AttributedCharacterIterator");
    }

    /**
     * Drawing text from an AttributedCharacterIterator is not supported; the call is reported as unsupported.
     * @param iterator - the iterator whose text is to be drawn
     * @param x - the x coordinate
     * @param y - the y coordinate
     */
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        unsupportedOperation("drawString with AttributedCharacterIterator");
    }

    /**
     * Fills the interior of a Shape using the settings of the Graphics2D context. The rendering attributes applied
     * include the clip, transform, Paint, Composite and Stroke attributes.
     * @see java.awt.Graphics2D#getComposite
     * @see java.awt.Graphics2D#getPaint
     * @see java.awt.Graphics2D#getTransform
     * @param shape - the Shape to be filled
     */
    public void fill(Shape shape) {
        if (shape != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(cloneShape(shape));
            recorder.record(getId(), DrawCommand.CommandType.FILL, args);
        } else {
            throw new IllegalArgumentException("Shape ist null");
        }
    }

    /**
     * Records a hit test of the specified Shape against the specified Rectangle, which is in device space.
     *
     * @param rectangle - the area in device space to check for a hit
     * @param shape - the Shape to check for a hit
     * @param onStroke - flag used to choose between testing the stroked or the filled shape. If the flag is true, the
     *            Stroke outline is tested. If the flag is false, the filled Shape is tested.
     * @return always true
     */

    public boolean hit(Rectangle rectangle, Shape shape, boolean onStroke) {

        if (rectangle != null && shape != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(rectangle);
            // The shape is stored without a copy, unlike in draw and fill.
            args.add(shape);
            args.add(onStroke);
            recorder.record(getId(), DrawCommand.CommandType.HIT, args);
            // The result is always true, because no hit test is actually made here; the call is
            // only recorded.
            return true;
        } else {
            throw new IllegalArgumentException("null");
        }
    }

    /**
     * This method sets the background and records the command.
     *
     * @param color the background for future Clear operations.
     * @see java.awt.Graphics2D#getBackground()
     */
    public void setBackground(Color color) {
        // A null color is passed on to the superclass and recorded without a check.
        super.setBackground(color);
        ArrayList<Object> args = new ArrayList<>();
        args.add(color);
        recorder.record(getId(), DrawCommand.CommandType.SET_BACKGROUND, args);
    }

    /**
     * Sets the current composite of this Graphics2D. Only AlphaComposite is recorded, other composites are reported
     * as unsupported.
     *
     * @see Composite
     * @see AlphaComposite
     * @param composite the Composite object to be used for compositing operations.
     */
    public void setComposite(Composite composite) {
        if (composite instanceof AlphaComposite) {
            // The check is by identity: passing the same instance again records nothing, while an
            // equal but different instance is recorded again.
            if (composite != getComposite()) {
                super.setComposite(composite);
                ArrayList<Object> args = new ArrayList<>();
                args.add(composite);
                recorder.record(getId(), DrawCommand.CommandType.SET_COMPOSITE, args);
            }
        } else {
            // A null composite fails the instanceof test and ends up here, where getClass throws a
            // NullPointerException instead of an IllegalArgumentException.
            unsupportedOperation("Composite class:" + composite.getClass().getName());
        }
    }

    /**
     * Sets the Paint attribute for the Graphics2D context. Setting the current Paint again has no effect.
     *
     * @throws IllegalArgumentException if {@code paint} is null
     * @see java.awt.Graphics2D#getPaint
     * @see java.awt.GradientPaint
     * @see Color
     */
    public void setPaint(Paint paint) {
        if (paint != null) {
            // The argument list is built before the identity check and is simply dropped when the
            // paint is already current.
            ArrayList<Object> args = new ArrayList<>();
            args.add(paint);

            if (paint != getPaint()) {
                super.setPaint(paint);

                // The order matters only among these branches. GradientPaint, RadialGradientPaint
                // and LinearGradientPaint each get their own command type, Color gets the plain
                // one, and any other Serializable paint is recorded as a custom paint.
                if (paint instanceof GradientPaint) {
                    recorder.record(getId(), DrawCommand.CommandType.SET_GRADIENT_PAINT, args);
                } else if (paint instanceof RadialGradientPaint) {
                    recorder.record(getId(), DrawCommand.CommandType.SET_RADIAL_GRADIENT_PAINT, args);
                } else if (paint instanceof LinearGradientPaint) {
                    recorder.record(getId(), DrawCommand.CommandType.SET_LINEAR_GRADIENT_PAINT, args);
                } else if (paint instanceof Color) {
                    recorder.record(getId(), DrawCommand.CommandType.SETPAINT, args);
                } else if (paint instanceof Serializable) {
                    recorder.record(getId(), DrawCommand.CommandType.SET_PAINT_CUSTOM, args);
                } else {
                    // super.setPaint has already run at this point, so the context keeps this
                    // paint even though nothing is recorded for it.
                    unsupportedOperation("setPaint(" + paint.getClass().getName() + ")");
                }
            }
        } else {
            throw new IllegalArgumentException("Paint ist null");
        }
    }

    /**
     * Sets the value of a single preference for the rendering algorithms. Hint categories include controls for
     * rendering quality and overall time/quality trade-off in the rendering process. Refer to the RenderingHints class
     * for definitions of some common keys and values.
     *
     * @see RenderingHints
     * @param key the key of the hint to be set.
     * @param value the value indicating preferences for the specified hint category.
     */
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        // A null key and a value that the key rejects both lead to the same exception.
        if (key != null && key.isCompatibleValue(value)) {
            // The hint is recorded only when the current value is a different instance, which
            // avoids duplicate commands for a repeated hint.
            if (getRenderingHint(key) != value) {
                super.setRenderingHint(key, value);
                ArrayList<Object> args = new ArrayList<>();
                args.add(key);
                args.add(value);
                recorder.record(getId(), DrawCommand.CommandType.SET_RENDERING_HINT, args);
            }
        } else {
            throw new IllegalArgumentException("Value is not compatible, Key: " + key + " Value: " + value);
        }
    }

    /**
     * Records the rendering preferences for this graphics context.
     *
     * @see java.awt.Graphics2D#addRenderingHints
     * @param hints the rendering hints to be set.
     */
    public void setRenderingHints(Map<?, ?> hints) {
        if (hints != null) {
            ArrayList<Object> args = new ArrayList<>();
            // The map is recorded by reference here as well, and this method does not update the
            // context's own hints.
            args.add(hints);
            recorder.record(getId(), DrawCommand.CommandType.SET_RENDERING_HINTS, args);
        } else {
            throw new IllegalArgumentException("Map ist null");
        }
    }

    /**
     * Sets the Stroke for the Graphics2D context. Only a BasicStroke is recorded, other strokes are reported as
     * unsupported.
     *
     * @param stroke - the Stroke object to be used to stroke a Shape during the rendering process
     * @see Stroke
     * @see java.awt.Graphics2D#getStroke
     * @see java.awt.BasicStroke
     * @see java.awt.Graphics2D#draw
     */
    public void setStroke(Stroke stroke) {
        if (stroke != null) {
            // The stroke is always applied to the context, but only a BasicStroke is recorded; any
            // other stroke is reported as unsupported after it has been set.
            super.setStroke(stroke);
            if (stroke instanceof BasicStroke) {
                ArrayList<Object> args = new ArrayList<>();
                args.add(stroke);
                recorder.record(getId(), DrawCommand.CommandType.SET_STROKE, args);
            } else {
                unsupportedOperation("setStroke(" + stroke.getClass().getName() + ")");
            }
        } else {
            throw new IllegalArgumentException("Stroke ist null");
        }
    }

    /**
     * Overwrites the Transform in the Graphics2D context.
     *
     * @see AffineTransform
     * @see java.awt.Graphics2D#getTransform
     */
    @Override
    public void onSetTransform(AffineTransform transform) {
        if (transform != null) {
            ArrayList<Object> args = new ArrayList<>();
            // A transform that was handed out earlier by getTransform is recorded only by its
            // registered index instead of a new copy, so replay can link this set to that earlier
            // get. The first argument is the flag that tells the reader which of the two forms
            // follows.
            Integer index = recorder.lookupTransform(transform);

            boolean hasId = index != null;

            args.add(hasId);

            if (hasId) {
                args.add(index);
            } else {
                // There is no registered index, so a copy is recorded; the caller may go on to
                // modify its own instance after this call.
                args.add((AffineTransform)transform.clone());
            }

            recorder.record(getId(), DrawCommand.CommandType.SET_TRANSFORM, args);
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * returns the currently-active Transform in the Graphics2D context.
     *
     * @see AffineTransform
     * @see java.awt.Graphics2D#setTransform
     */
    public AffineTransform getTransform() {
        AffineTransform transform = super.getTransform();

        // The transform is registered with the recorder and the get is recorded as well, so a
        // later setTransform with an equal transform can point back to this index.
        Integer index = recorder.registerTransform(transform);
        ArrayList<Object> args = new ArrayList<>();
        args.add(index);
        recorder.record(getId(), DrawCommand.CommandType.GET_TRANSFORM, args);

        // A second copy is fetched from the superclass for the caller, so the instance that was
        // registered above is not the one the caller may change.
        return super.getTransform();
    }

    /**
     * Concatenates the Transform in the Graphics2D context with the given transform. An identity transform is
     * ignored.
     *
     * @see AffineTransform
     * @see java.awt.Graphics2D#transform
     */
    @Override
    public void onConcatenateTransform(AffineTransform transform) {
        if (transform != null) {
            // An identity transform changes nothing, so no command is recorded for it.
            if (!transform.isIdentity()) {
                AffineTransform concat = (AffineTransform)transform.clone(); // record a copy, not the caller's instance
                ArrayList<Object> args = new ArrayList<>();
                args.add(concat);
                recorder.record(getId(), DrawCommand.CommandType.TRANSFORM, args);
            }
        } else {
            throw new IllegalArgumentException("AffineTransform ist null");
        }
    }

    /**
     * Records the clearing of the rectangle that starts at the x,y upper left corner and has the size of width and
     * height.
     *
     * @param x - start coordinate X
     * @param y - start coordinate Y
     * @param width - size in X direction
     * @param height - size in Y direction
     */
    public void clearRect(int x, int y, int width, int height) {
        ArrayList<Object> args = new ArrayList<>();
        // The argument order is x, y, width and height; no range checks are made, so negative
        // sizes are recorded as given.
        addInts(args, x, y, width, height);
        recorder.record(getId(), DrawCommand.CommandType.CLEAR_RECT, args);

    }

    /**
     * Records the intersection of the current clip of this graphics context with the specified Rectangle.
     *
     * @see java.awt.Graphics2D#setClip(int, int, int, int)
     * @see java.awt.Graphics#clipRect
     * @param x - start coordinate X
     * @param y - start coordinate Y
     * @param width - size in X direction
     * @param height - size in Y direction
     */
    @Override
    public void clipRect(int x, int y, int width, int height){
        // Only the command is recorded here; the superclass clip is not updated, unlike in
        // setClip.
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height);

        recorder.record(getId(), DrawCommand.CommandType.CLIP_RECT, args);
    }

    /**
     * Records the copying of an area by a distance specified by dx and dy.
     *
     * @param x - The x coordinate of the source rectangle
     * @param y - The y coordinate of the source rectangle
     * @param width - The width of the source and destination rectangles
     * @param height - The height of the source and destination rectangles
     * @param dx - The horizontal distance to copy the pixels
     * @param dy - The vertical distance to copy the pixels
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height, dx, dy);
        recorder.record(getId(), DrawCommand.CommandType.COPY_AREA, args);
    }

    /**
     * Creates a new graphics context object that is a copy of this instance with a new ID.
     */
    @Override
    public Graphics create() {
        try {
            // The copy shares the same recorder, so the commands of both contexts end up in one
            // list and are told apart only by their ID.
            RecordingGraphics clone = (RecordingGraphics)this.clone();
            // Every context created this way gets a fresh ID from the shared recorder. Only the
            // root context keeps ID 0, and only it may replay.
            clone.setId(this.recorder.nextId());
            // The CREATE command is recorded under the parent's ID, not under the ID of the new
            // context.
            this.recorder.record(this.getId(), DrawCommand.CommandType.CREATE, null);

            return clone;
        } catch (CloneNotSupportedException ex) {
            // cloning not possible, no new context
        }
        // Returns null when cloning fails, so callers of create must be ready for a null result.
        return null;
    }

    /**
     * Records the disposal of this graphics context.
     */
    public void dispose() {
        // The DISPOSE command is recorded under this context's ID. The context can still record
        // more commands after that.
        recorder.record(getId(), DrawCommand.CommandType.DISPOSE, null);
    }

    /**
     * Records the drawing of the outline of an arc covering the defined rectangle. The resulting arc begins at
     * startAngle and extends for arcAngle degrees.
     *
     * @param x the x coordinate of the upper-left corner of the arc to be drawn.
     * @param y the y coordinate of the upper-left corner of the arc to be drawn.
     * @param width the width of the arc to be drawn.
     * @param height the height of the arc to be drawn.
     * @param startAngle the beginning angle.
     * @param arcAngle the angular extent of the arc, relative to the start angle.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height, startAngle, arcAngle);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_ARC, args);
    }

    /**
     * Records the drawing of the specified image at the specified coordinate (x, y).
     *
     * @see java.awt.Image
     * @see java.awt.image.ImageObserver
     * @param image the image to be drawn,
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param observer the image observer, recorded with the command
     * @return always true
     */
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(image);
        addInts(args, x, y);
        args.add(observer);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_OBS, args);
        return true;
    }

    /**
     * Records the drawing of the specified image at the specified coordinates (x, y), using the specified background
     * color.
     *
     * @param image the image to be drawn.
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param bgcolor to be drawn behind the image.
     * @param observer the image observer, recorded with the command.
     * @return always true
     */
    public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver observer) {
        if (bgcolor != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(image);
            addInts(args, x, y);
            args.add(bgcolor);
            args.add(observer);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_BG, args);
            return true;
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
    }

    /**
     * Records the drawing of the specified image scaled to the given rectangle.
     *
     * @see java.awt.Image
     * @see java.awt.image.ImageObserver
     * @param image - The specified image to be drawn.
     * @param x - The x coordinate of the target area.
     * @param y - The y coordinate of the target area.
     * @param width - The width of the target area.
     * @param height - The height of the target area.
     * @param observer - the image observer, recorded with the command
     * @return always true
     */
    public boolean drawImage(Image image, int x, int y, int width, int height,
            ImageObserver observer) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(image);
        addInts(args, x, y, width, height);
        args.add(observer);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_SIZE, args);
        return true;
    }

    /**
     * Records the drawing of the specified image scaled to the given rectangle, using the specified background color.
     *
     * @param image - The specified image to be drawn.
     * @param x - The x coordinate of the target area.
     * @param y - The y coordinate of the target area.
     * @param width - The width of the target area.
     * @param height - the height of the target area.
     * @param bgcolor - to be drawn behind the image.
     * @param observer - the image observer, recorded with the command
     * @return always true
     */
    public boolean drawImage(Image image, int x, int y, int width, int height,
            Color bgcolor, ImageObserver observer) {
        if (bgcolor != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(image);
            addInts(args, x, y, width, height);
            args.add(bgcolor);
            args.add(observer);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_SIZE_AND_BG, args); 
            return true;
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
    }

    /**
     * Records the drawing of the given source rectangle of the image, scaled into the given destination rectangle.
     *
     * @param image - The specified image to be drawn.
     * @param dx1 - The x coordinate of the first corner of the destination rectangle.
     * @param dy1 - The y coordinate of the first corner of the destination rectangle.
     * @param dx2 - The x coordinate of the second corner of the destination rectangle.
     * @param dy2 - The y coordinate of the second corner of the destination rectangle.
     * @param sx1 - The x coordinate of the first corner of the source rectangle, in Image coordinates.
     * @param sy1 - The y coordinate of the first corner of the source rectangle, in Image coordinates.
     * @param sx2 - The x coordinate of the second corner of the source rectangle, in Image coordinates.
     * @param sy2 - The y coordinate of the second corner of the source rectangle, in Image coordinates.
     * @param observer - the image observer, recorded with the command
     * @return always true
     */
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(image);
        addInts(args, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
        args.add(observer);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_CORNER, args);
        return true;
    }

    /**
     * Records the drawing of the given source rectangle of the image, scaled into the given destination rectangle,
     * using the specified background color.
     *
     * @see java.awt.Image
     * @see java.awt.image.ImageObserver
     * @param image the specified image to be drawn.
     * @param dx1 the x coordinate of the first corner of the destination rectangle.
     * @param dy1 the y coordinate of the first corner of the destination rectangle.
     * @param dx2 the x coordinate of the second corner of the destination rectangle.
     * @param dy2 the y coordinate of the second corner of the destination rectangle.
     * @param sx1 the x coordinate of the first corner of the source rectangle, in Image coordinates.
     * @param sy1 the y coordinate of the first corner of the source rectangle, in Image coordinates.
     * @param sx2 the x coordinate of the second corner of the source rectangle, in Image coordinates.
     * @param sy2 the y coordinate of the second corner of the source rectangle, in Image coordinates.
     * @param bgcolor to be drawn behind the image.
     * @param observer the image observer, recorded with the command
     * @return always true
     */
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
            int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        if (bgcolor != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(image);
            addInts(args, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);
            args.add(bgcolor);
            args.add(observer);
            recorder.record(getId(), DrawCommand.CommandType.DRAW_IMAGE_WITH_CORNER_AND_BG, args);
            return true;
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
    }

    /**
     * Draws a line, using the current color, between the point (x1, y1) and the point ( x2, y2) in this graphics
     * context's coordinate system.
     *
     * @param x1 - the first point's x coordinate
     * @param y1 - the first point's y coordinate
     * @param x2 - the second point's x coordinate
     * @param y2 - the second point's y coordinate
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x1, y1, x2, y2);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_LINE, args);
    }

    /**
     * Draws the outline of an oval. The result is a circle or ellipse that fits within the rectangle specified by the x,
     * y, width, and height arguments.
     *
     * @param x - the x coordinate of the upper left corner of the oval to be drawn
     * @param y - the y coordinate of the upper left corner of the oval to be drawn
     * @param width - the width of the oval to be drawn
     * @param height - the height of the oval to be drawn
     */
    public void drawOval(int x, int y, int width, int height) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_OVAL, args);
    }

    /**
     * Draws the outline of a closed polygon defined by arrays of x and y coordinates. Each pair of (x, y) coordinates
     * defines a point.
     *
     * @param xPoints - an array of x points
     * @param yPoints - an array of y points
     * @param nPoints - the total number of points
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> args = new ArrayList<>();
        // The arrays are stored by reference, not copied, so if the caller changes them before
        // replay, the replayed polygon changes too.
        args.add(xPoints);
        args.add(yPoints);
        args.add(nPoints);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_POLYGON, args);
    }

    /**
     * Draws a sequence of connected lines defined by arrays of x and y coordinates. Each pair of (x, y) coordinates
     * defines a point. The figure is not closed if the first point differs from the last point.
     *
     * @param xPoints - an array of x points
     * @param yPoints - an array of y points
     * @param nPoints - the total number of points
     */
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        ArrayList<Object> args = new ArrayList<>();
        // The arrays are stored by reference here as well, just like in drawPolygon.
        args.add(xPoints);
        args.add(yPoints);
        args.add(nPoints);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_POLYLINE, args);
    }

    /**
     * Draws an outlined round-cornered rectangle using the current color of the graphics context.
     *
     * @param x - the x coordinate of the rectangle to be drawn
     * @param y - the y coordinate of the rectangle to be drawn
     * @param width - the width of the rectangle to be drawn
     * @param height - the height of the rectangle to be drawn
     * @param arcWidth - the horizontal diameter of the arc at the four corners
     * @param arcHeight - the vertical diameter of the arc at the four corner
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight){
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height, arcWidth, arcHeight);
        recorder.record(getId(), DrawCommand.CommandType.DRAW_ROUND_RECT, args);
    }

    /**
     * Fills a circular or elliptical arc covering the specified rectangle. The resulting arc begins at startAngle and
     * extends for arcAngle degrees, using the current color. Angles are interpreted such that 0 degrees is at the 3
     * o'clock position. A positive value indicates a counter-clockwise rotation while a negative value indicates a
     * clockwise rotation.
     *
     * @param x - the x coordinate of the upper-left corner of the elliptical to be drawn
     * @param y - the y coordinate of the upper-left corner of the elliptical to be drawn
     * @param width - the width of the elliptical to be drawn
     * @param height - the height of the elliptical to be drawn
     * @param startAngle - the beginning angle
     * @param arcAngle - the angular extent of the arc, relative to the start angle.
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height, startAngle, arcAngle);
        recorder.record(getId(), DrawCommand.CommandType.FILL_ARC, args);
    }

    /**
     * Fills an oval bounded by the specified rectangle with the current color.
     *
     * @param x - the x coordinate of the upper left corner of the oval to be filled.
     * @param y - the y coordinate of the upper left corner of the oval to be filled.
     * @param width - the width of the oval to be filled.
     * @param height - the height of the oval to be filled.
     */
    public void fillOval(int x, int y, int width, int height) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height);
        recorder.record(getId(), DrawCommand.CommandType.FILL_OVAL, args);
    }

    /**
     * Fills a closed polygon defined by arrays of x and y coordinates. The figure is automatically closed by drawing a
     * line connecting the final point to the first point, if those points are different.
     *
     * @param xPoints - an array of x points
     * @param yPoints - an array of y points
     * @param nPoints - the total number of points
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints){
        ArrayList<Object> args = new ArrayList<>();
        // The arrays are stored by reference here as well, just like in drawPolygon.
        args.add(xPoints);
        args.add(yPoints);
        args.add(nPoints);
        recorder.record(getId(), DrawCommand.CommandType.FILL_POLYGON, args);
    }

    /**
     * Fills the specified rectangle with the current color.
     *
     * @param x - the x coordinate of the rectangle to be filled.
     * @param y - the y coordinate of the rectangle to be filled.
     * @param width - the width of the rectangle to be filled.
     * @param height - the height of the rectangle to be filled.
     */
    public void fillRect(int x, int y, int width, int height) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height);
        recorder.record(getId(), DrawCommand.CommandType.FILL_RECT, args);
    }

    /**
     * Fills the specified rounded corner rectangle with the current color.
     *
     * @param x - the x coordinate of the rectangle to be filled.
     * @param y - the y coordinate of the rectangle to be filled.
     * @param width - the width of the rectangle to be filled.
     * @param height - the height of the rectangle to be filled.
     * @param arcWidth - the horizontal diameter of the arc at the four corners.
     * @param arcHeight - the vertical diameter of the arc at the four corners.
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height, arcWidth, arcHeight);
        recorder.record(getId(), DrawCommand.CommandType.FILL_ROUND_RECT, args);
    }

    /**
     * Sets the current clip to the rectangle specified by the given coordinates.
     *
     * @param x - the X coordinate of the new clip rectangle.
     * @param y - the Y coordinate of the new clip rectangle.
     * @param width - the width of the new clip rectangle.
     * @param height - the height of the new clip rectangle.
     * @see java.awt.Graphics#clipRect
     * @see java.awt.Graphics#setClip(Shape)
     */
    @Override
    public void setClip(int x, int y, int width, int height) {
        // The superclass state is updated first, so later getClip calls see the new clip.
        super.setClip(x, y, width, height);

        ArrayList<Object> args = new ArrayList<>();
        addInts(args, x, y, width, height);
        recorder.record(getId(), DrawCommand.CommandType.SET_CLIP, args);
    }

    /**
     * Sets this graphics context's current clip to be the specified shape.
     *
     * @param shape - the shape to use to set the clip, or null to clear the clip
     * @see java.awt.Shape#contains(double, double)
     */
    @Override
    public void setClip(Shape shape) {
        // Unlike clip, a null shape is allowed here and is recorded as null to clear the clip;
        // cloneShape passes null through.
        super.setClip(shape);

        ArrayList<Object> args = new ArrayList<>();
        args.add(cloneShape(shape));
        recorder.record(getId(), DrawCommand.CommandType.SET_CLIP_WITH_SHAPE, args);
    }

    /**
     * Sets the current color and records the command.
     */
    @Override
    public void setColor(Color color) {
        // A null color is passed on to the superclass and recorded without a check.
        super.setColor(color);

        ArrayList<Object> args = new ArrayList<>();
        args.add(color);
        recorder.record(this.getId(), DrawCommand.CommandType.SET_COLOR, args);
    }

    /**
     * Sets this graphics context's font to the specified font. All subsequent text operations are performed using the
     * new font.
     *
     * @param font - the font
     */
    public void setFont(Font font) {
        if (font != null) {
            // Setting the same Font instance again records nothing; an equal but different
            // instance is recorded.
            if (font == this.getFont()) {
                return;
            }
            super.setFont(font);

            ArrayList<Object> args = new ArrayList<>();
            args.add(font);
            recorder.record(this.getId(), DrawCommand.CommandType.SET_FONT, args);
        } else {
            throw new IllegalArgumentException("Font ist null");
        }
    }

    /**
     * Records switching the paint mode back to overwrite mode.
     */
    public void setPaintMode() {
        // No state is changed here; the paint mode only takes effect during replay.
        recorder.record(this.getId(), DrawCommand.CommandType.SET_PAINT_MODE, null);
    }

    /**
     * Records switching the paint mode to XOR mode with the specified alternation color.
     *
     * @param color the XOR alternation color.
     * @see #setPaintMode
     */
    public void setXORMode(Color color) {
        if (color != null) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(color);
            recorder.record(this.getId(), DrawCommand.CommandType.SET_XOR_MODE, args);
        } else {
            throw new IllegalArgumentException("Color ist null");
        }
    }

    /**
     * This method is a shortcut to add int to the list
     * @param args the list
     * @param ints the ints
     */
    private void addInts(ArrayList<Object> args, int... ints) {
        // Each int is boxed into an Integer and appended in the order given.
        for (int i : ints) {
            args.add(i);
        }
    }

    /**
     * This method is a shortcut to add floats to the list
     * @param args the list
     * @param floats the floats
     */
    private void addFloats(ArrayList<Object> args, float... floats) {
        // Each float is boxed into a Float, so replay reads float values, not ints.
        for (float i : floats) {
            args.add(i);
        }
    }

    /**
     * This method write all saved commands to the given graphic
     * @param graphics must not be null
     * @throws IllegalStateException if this is not the root renderer
     */
    public void replay(Graphics2D graphics) {
        if (graphics != null) {
            // Child contexts share the recorder with the root, so replaying from a child would
            // replay the whole list; only ID 0 is allowed to do it.
            if (this.id == 0) { // only the root renderer may replay
                recorder.replay(graphics);
            } else {
                throw new IllegalStateException();
            }
        } else {
            throw new IllegalArgumentException("graphics == null");
        }
    }

    /**
     * @param id sets the ID of this renderer
     */
    private void setId(int id) {
        this.id = id;
    }

    /**
     * @return returns the ID of this renderer
     */
    public int getId() {
        return id;
    }

    @Override
    public boolean usesImageFallback() {
        // Always true, which tells the renderer to fall back to images for this context.
        return true;
    }

    //Methode zum laden der Metriken
    @Override
    public FontMetrics getFontMetrics(Font f) {
        // The font metrics come from the metrics source when it knows the font. When it returns
        // null, the superclass metrics are used instead.
        FontMetrics metrics = metricsSource.getFontMetrics(f);

        if (metrics != null) {
            return metrics;
        } else {
            return super.getFontMetrics(f);
        }
    }

    /**
     * Copies the shape so that later changes by the caller to the same object cannot alter what
     * was already recorded. Line2D, RectangularShape and GeneralPath are cloned in their own type;
     * any other shape is copied into a Path2D.Double, so replay sees its outline but not its
     * original class. A null shape stays null.
     */
    private Shape cloneShape(Shape shape) {
        if (shape == null) {
            return null;
        } else if (shape instanceof Line2D) {
            return (Line2D)((Line2D)shape).clone();
        } else if (shape instanceof RectangularShape) {
            return (RectangularShape)((RectangularShape)shape).clone();
        } else if (shape instanceof GeneralPath) {
            return (GeneralPath)((GeneralPath)shape).clone();
        } else {
            return new Path2D.Double(shape);
        }
    }
}
