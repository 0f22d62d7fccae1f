/*
 * Records one Java 2D drawing call as an enum constant plus a positional argument list, and can
 * either replay it on a Graphics2D or write it to a binary DataOutput. run casts each argument to
 * the type the matching Graphics2D or Graphics method takes. Two maps owned by the caller carry
 * state between commands: GET_TRANSFORM and GET_CLIP save into them under an integer key, and
 * SET_TRANSFORM and SET_CLIP_WITH_SHAPE read back from them. writeTo emits the constant's ordinal
 * followed by a payload whose layout depends on the constant. Private helpers encode shapes as
 * path segments, hint maps as integer code pairs, colors as ARGB ints, transforms as six doubles,
 * and images as length-prefixed byte blocks from PNGEncoder.
 */
package com.inet.report.renderer.doc;

import com.inet.graphics.encode.PNGEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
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
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance pairs one call constant with its arguments, stored in the order the Graphics method
 * takes them. Both run and writeTo read those arguments by position. A few constants instead carry
 * integer keys or a flag, and these are noted at their cases.
 */
public class BufferedGraphicsCommand
{
    /**
     * writeTo sends ordinal() as the tag of each command, so ADD_RENDERING_HINTS is 0, CLIP is 1,
     * DRAW is 2, and so on. Inserting, removing or reordering constants changes the tag of every
     * later constant in the stream.
     */
    public enum MethodNames
    {
        ADD_RENDERING_HINTS,
        CLIP,
        DRAW,
        DRAW_GLYPH_VECTOR,
        DRAW_IMAGE_WITH_XFORM,
        DRAW_IMAGE_WITH_BUFF_IMG,
        DRAW_RENDERABLE_IMAGE,
        DRAW_RENDERED_IMAGE,
        DRAW_STRING_WITH_INT,
        DRAW_STRING_WITH_FLOAT,
        DRAW_STRING_WITH_ACI_AND_INT,
        DRAW_STRING_WITH_ACI_AND_FLOAT,
        FILL,
        GET_BACKGROUND,
        GET_COMPOSITE,
        GET_DEVICE_CONFIGURATION,
        GET_FONT_RENDER_CONTEXT,
        GET_PAINT,
        GET_RENDERING_HINT,
        GET_RENDERING_HINTS,
        GET_STROKE,
        GET_TRANSFORM,
        HIT,
        ROTATE,
        ROTATE_WITH_COORDS,
        SCALE,
        SET_BACKGROUND,
        SET_COMPOSITE,
        SETPAINT,
        SET_RENDERING_HINT,
        SET_RENDERING_HINTS,
        SET_STROKE,
        SET_TRANSFORM,
        SHEAR,
        TRANSFORM,
        TRANSLATE_WITH_INT,
        TRANSLATE_WITH_DOUBLE,

        CLEAR_RECT,
        CLIP_RECT,
        COPY_AREA,
        CREATE,
        DISPOSE,
        DRAW_ARC,
        DRAW_IMAGE_WITH_OBS,
        DRAW_IMAGE_WITH_BG,
        DRAW_IMAGE_WITH_SIZE,
        DRAW_IMAGE_WITH_SIZE_AND_BG,
        DRAW_IMAGE_WITH_CORNER,
        DRAW_IMAGE_WITH_CORNER_AND_BG,
        DRAW_LINE,
        DRAW_OVAL,
        DRAW_POLYGON,
        DRAW_POLYLINE,
        DRAW_ROUND_RECT,
        FILL_ARC,
        FILL_OVAL,
        FILL_POLYGON,
        FILL_RECT,
        FILL_ROUND_RECT,
        GET_CLIP,
        GET_CLIP_BOUNDS,
        GET_COLOR,
        GET_FONT,
        GET_FONT_METRICS,
        SET_CLIP,
        SET_CLIP_WITH_SHAPE,
        SET_COLOR,
        SET_FONT,
        SET_PAINT_MODE,
        SET_XOR_MODE,
        /**
         * The gradient and custom paint constants replay through the same setPaint call as
         * SETPAINT. They differ from it only in how writeTo encodes the paint object.
         */
        SET_GRADIENT_PAINT,
        /**
         * GRAPHICS_SWITCH and END_FLAG have no case in run or in writeTo. A command built with
         * either throws IllegalStateException from both methods whenever the target is non-null.
         */
        GRAPHICS_SWITCH,
        END_FLAG,
        SET_RADIAL_GRADIENT_PAINT,
        SET_LINEAR_GRADIENT_PAINT,
        SET_PAINT_CUSTOM

    }

    /**
     * Never null after construction, because the constructor rejects a null name.
     */
    private MethodNames name = null;

    /**
     * The caller's list is stored by reference, so later changes made by the caller show up in run
     * and writeTo. writeHintAsMap removes entries from it. The list may be null.
     */
    private List<Object> params = null;

    /**
     * Neither run nor writeTo reads this value. It is only returned by getId and printed by
     * toString.
     */
    private int graphicsID;

    /**
     * A null name is rejected with IllegalArgumentException. A null params list is accepted and
     * passed on to run as a null args array.
     */
    public BufferedGraphicsCommand(int graphicsID, MethodNames name, List<Object> params) {
        if (name != null) {
            this.name = name;
            this.params = params;
            this.graphicsID = graphicsID;
        } else {
            throw new IllegalArgumentException("Keine Methode mit diesem Namen vorhanden:" + name);
        }
    }

    /**
     * Replays the recorded call on graphics and does nothing when graphics is null. The same
     * transforms and shapes maps must be passed to every command of a sequence, because a saved
     * transform or clip is only found again through them. A GET_TRANSFORM or GET_CLIP must
     * therefore run before the SET_TRANSFORM or SET_CLIP_WITH_SHAPE that uses its key.
     */
    public void run(final Graphics2D graphics, final Map<Integer, AffineTransform> transforms, Map<Integer, Shape> shapes) {
        if (graphics != null) {
            // The array is taken in list order. When params is null, args is null and any case
            // that indexes it throws NullPointerException, which the two catches below do not
            // wrap.
            Object[] args = (params == null ? null : params.toArray());
            try
            {
                // Each case casts to the exact boxed type. A Double passed where a Float is
                // expected, for example in DRAW_GLYPH_VECTOR, throws ClassCastException, which is
                // rethrown below as IllegalStateException. Unboxing a null entry throws
                // NullPointerException.
                switch (name)
                {
                    case ADD_RENDERING_HINTS:
                        graphics.addRenderingHints((Map<?, ?>)args[0]);
                        break;
                    case CLIP:
                        graphics.clip((Shape)args[0]);
                        break;
                    case DRAW:
                        graphics.draw((Shape)args[0]);
                        break;
                    case DRAW_GLYPH_VECTOR:
                        graphics.drawGlyphVector((GlyphVector)args[0], (Float)args[1], (Float)args[2]);
                        break;
                    case DRAW_IMAGE_WITH_XFORM:
                        graphics.drawImage((Image)args[0], (AffineTransform)args[1], (ImageObserver)args[2]);
                        break;
                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        graphics.drawImage((BufferedImage)args[0], (BufferedImageOp)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case DRAW_RENDERABLE_IMAGE:
                        graphics.drawRenderableImage((RenderableImage)args[0], (AffineTransform)args[1]);
                        break;
                    case DRAW_RENDERED_IMAGE:
                        graphics.drawRenderedImage((RenderedImage)args[0], (AffineTransform)args[1]);
                        break;
                    case DRAW_STRING_WITH_INT:
                        graphics.drawString((String)args[0], (Integer)args[1], (Integer)args[2]);
                        break;
                    case DRAW_STRING_WITH_FLOAT:
                        graphics.drawString((String)args[0], (Float)args[1], (Float)args[2]);
                        break;
                    case DRAW_STRING_WITH_ACI_AND_INT:
                        graphics.drawString((AttributedCharacterIterator)args[0], (Integer)args[1], (Integer)args[2]);
                        break;
                    case DRAW_STRING_WITH_ACI_AND_FLOAT:
                        graphics.drawString((AttributedCharacterIterator)args[0], (Float)args[1], (Float)args[2]);
                        break;
                    case FILL:
                        graphics.fill((Shape)args[0]);
                        break;
                    // The getters from here through GET_STROKE, and GET_CLIP_BOUNDS, GET_COLOR,
                    // GET_FONT and GET_FONT_METRICS further down, do not keep their result. Only
                    // GET_TRANSFORM and GET_CLIP store what they read.
                    case GET_BACKGROUND:
                        graphics.getBackground();
                        break;
                    case GET_COMPOSITE:
                        graphics.getComposite();
                        break;
                    case GET_DEVICE_CONFIGURATION:
                        graphics.getDeviceConfiguration();
                        break;
                    case GET_FONT_RENDER_CONTEXT:
                        graphics.getFontRenderContext();
                        break;
                    case GET_PAINT:
                        graphics.getPaint();
                        break;
                    case GET_RENDERING_HINT:
                        graphics.getRenderingHint((RenderingHints.Key)args[0]);
                        break;
                    case GET_RENDERING_HINTS:
                        graphics.getRenderingHints();
                        break;
                    case GET_STROKE:
                        graphics.getStroke();
                        break;
                    case GET_TRANSFORM:
                        // args[0] is the Integer key, and Graphics2D.getTransform returns a copy
                        // of the transform. A later entry with the same key replaces this one.
                        // Example: GET_TRANSFORM(7), TRANSLATE_WITH_INT(10, 0), SET_TRANSFORM(7)
                        // leaves graphics with the transform it had before the translation.
                        transforms.put((Integer)args[0], graphics.getTransform());
                        break;
                    case HIT:
                        graphics.hit((Rectangle)args[0], (Shape)args[1], (Boolean)args[2]);
                        break;
                    case ROTATE:
                        graphics.rotate((Double)args[0]);
                        break;
                    case ROTATE_WITH_COORDS:
                        graphics.rotate((Double)args[0], (Double)args[1], (Double)args[2]);
                        break;
                    case SCALE:
                        graphics.scale((Double)args[0], (Double)args[1]);
                        break;
                    case SET_BACKGROUND:
                        graphics.setBackground((Color)args[0]);
                        break;
                    case SET_COMPOSITE:
                        graphics.setComposite((Composite)args[0]);
                        break;
                    case SET_GRADIENT_PAINT:
                    case SET_RADIAL_GRADIENT_PAINT:
                    case SET_LINEAR_GRADIENT_PAINT:
                    case SETPAINT:
                    case SET_PAINT_CUSTOM:
                        graphics.setPaint((Paint)args[0]);
                        break;
                    case SET_RENDERING_HINT:
                        // The hint value is passed uncast, so any object type reaches
                        // setRenderingHint.
                        graphics.setRenderingHint((RenderingHints.Key)args[0], args[1]);
                        break;
                    case SET_RENDERING_HINTS:
                        graphics.setRenderingHints((Map<?, ?>)args[0]);
                        break;
                    case SET_STROKE:
                        graphics.setStroke((Stroke)args[0]);
                        break;
                    case SET_TRANSFORM:
                        // args[0] is used as the map key without a cast, so it must equal the
                        // Integer stored by an earlier GET_TRANSFORM. A key that is not in the map
                        // makes get return null.
                        graphics.setTransform(transforms.get(args[0]));
                        break;
                    case SHEAR:
                        graphics.shear((Double)args[0], (Double)args[1]);
                        break;
                    case TRANSFORM:
                        graphics.transform((AffineTransform)args[0]);
                        break;
                    case TRANSLATE_WITH_INT:
                        graphics.translate((Integer)args[0], (Integer)args[1]);
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        graphics.translate((Double)args[0], (Double)args[1]);
                        break;
                    case CLEAR_RECT:
                        graphics.clearRect((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case CLIP_RECT:
                        graphics.clipRect((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case COPY_AREA:
                        // The six ints are x, y, width, height, dx and dy, in that order.
                        graphics.copyArea((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5]);
                        break;
                    case DISPOSE:
                        graphics.dispose();
                        break;
                    case DRAW_ARC:
                        graphics.drawArc((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5]);
                        break;
                    case DRAW_IMAGE_WITH_OBS:
                        graphics.drawImage((Image)args[0], (Integer)args[1], (Integer)args[2], (ImageObserver)args[3]);
                        break;
                    case DRAW_IMAGE_WITH_BG:
                        graphics.drawImage((Image)args[0], (Integer)args[1], (Integer)args[2], (Color)args[3], (ImageObserver)args[4]);
                        break;
                    case DRAW_IMAGE_WITH_SIZE:
                        graphics.drawImage((Image)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (ImageObserver)args[5]);
                        break;
                    case DRAW_IMAGE_WITH_SIZE_AND_BG:
                        graphics.drawImage((Image)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Color)args[5], (ImageObserver)args[6]);
                        break;
                    case DRAW_IMAGE_WITH_CORNER:
                        // args[1] through args[4] are the destination corners and args[5] through
                        // args[8] are the source corners.
                        graphics.drawImage((Image)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5], (Integer)args[6], (Integer)args[7], (Integer)args[8], (ImageObserver)args[9]);
                        break;
                    case DRAW_IMAGE_WITH_CORNER_AND_BG:
                        graphics.drawImage((Image)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5], (Integer)args[6], (Integer)args[7], (Integer)args[8], (Color)args[9],
                                (ImageObserver)args[10]);
                        break;
                    case DRAW_LINE:
                        graphics.drawLine((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case DRAW_OVAL:
                        graphics.drawOval((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case DRAW_POLYGON:
                        // The coordinate arrays are primitive int[], not boxed. args[2] is the
                        // number of points to use.
                        graphics.drawPolygon((int[])args[0], (int[])args[1], (Integer)args[2]);
                        break;
                    case DRAW_POLYLINE:
                        graphics.drawPolyline((int[])args[0], (int[])args[1], (Integer)args[2]);
                        break;
                    case DRAW_ROUND_RECT:
                        graphics.drawRoundRect((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5]);
                        break;
                    case FILL_ARC:
                        graphics.fillArc((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5]);
                        break;
                    case FILL_OVAL:
                        graphics.fillOval((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case FILL_POLYGON:
                        graphics.fillPolygon((int[])args[0], (int[])args[1], (Integer)args[2]);
                        break;
                    case FILL_RECT:
                        graphics.fillRect((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case FILL_ROUND_RECT:
                        graphics.fillRoundRect((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4],
                                (Integer)args[5]);
                        break;
                    case GET_CLIP:
                        // Saves the current clip under the key args[0], for SET_CLIP_WITH_SHAPE to
                        // use when its flag is true.
                        shapes.put((Integer)args[0], graphics.getClip());
                        break;
                    case GET_CLIP_BOUNDS:
                        graphics.getClipBounds();
                        break;
                    case GET_COLOR:
                        graphics.getColor();
                        break;
                    case GET_FONT:
                        graphics.getFont();
                        break;
                    case GET_FONT_METRICS:
                        graphics.getFontMetrics((Font)args[0]);
                        break;
                    case SET_CLIP_WITH_SHAPE:
                        // When the flag is true, args[1] is a key into shapes saved by GET_CLIP.
                        // When it is false, args[1] is the clip shape itself.
                        if ((Boolean)args[0])
                        {
                            graphics.setClip(shapes.get(args[1]));
                        } else
                        {
                            graphics.setClip((Shape)args[1]);
                        }
                        break;
                    case SET_CLIP:
                        graphics.setClip((Integer)args[0], (Integer)args[1], (Integer)args[2], (Integer)args[3]);
                        break;
                    case SET_COLOR:
                        graphics.setColor((Color)args[0]);
                        break;
                    case SET_FONT:
                        graphics.setFont((Font)args[0]);
                        break;
                    case SET_PAINT_MODE:
                        graphics.setPaintMode();
                        break;
                    case SET_XOR_MODE:
                        graphics.setXORMode((Color)args[0]);
                        break;
                    default :
                        throw new IllegalStateException("Kein Methodenname gefunden:" + name.toString());
                }
            } catch (ArrayIndexOutOfBoundsException e)
            {
                // A case read past the end of args, meaning the list held fewer entries than the
                // call needs. The original exception is kept as the cause.
                throw new IllegalStateException("Nicht gen\u00fcgend Parameter \u00fcbergeben", e);
            } catch (ClassCastException e)
            {
                // An argument had a different runtime type than its cast expects.
                throw new IllegalStateException("Fasche Parameter-Typen \u00fcbergeben", e);
            }
        }
    }

    /**
     * Writes the tag int from ordinal(), then a payload that the reader must parse from the tag
     * alone. Apart from arrays, maps, strings and image bytes, no lengths are written. graphicsID
     * and any ImageObserver arguments are not written. A null out writes nothing.
     */
    public void writeTo(final DataOutput out) throws IOException {
        if (out != null)
        {
            out.writeInt(name.ordinal());
            Iterator<Object> iterator;
            switch (name)
            {
                case ADD_RENDERING_HINTS:
                    writeMap(out, (Map<?, ?>)params.get(0));
                    break;
                case CLIP:
                case DRAW:
                case FILL:
                    // Writes the single shape with writeShape. A null shape becomes just -1.
                    writeShape(out, params.iterator());
                    break;

                case DRAW_IMAGE_WITH_XFORM:
                case DRAW_RENDERABLE_IMAGE:
                case DRAW_RENDERED_IMAGE:
                    // Writes the image bytes, then the transform as six doubles. For
                    // DRAW_IMAGE_WITH_XFORM the observer that follows is not written.
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    writeTransform(out, iterator);
                    break;

                case DRAW_IMAGE_WITH_BUFF_IMG:
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    // The BufferedImageOp entry is stepped over, so only the image and the two int
                    // coordinates reach the stream.
                    iterator.next();
                    writeInts(2, out, iterator);
                    break;

                case DRAW_STRING_WITH_INT:
                    iterator = params.iterator();
                    // writeUTF writes modified UTF-8 behind a two-byte length. A string whose
                    // encoded form exceeds 65535 bytes throws UTFDataFormatException.
                    out.writeUTF((String)iterator.next());
                    writeInts(2, out, iterator);
                    break;

                case DRAW_STRING_WITH_FLOAT:
                    out.writeUTF((String)params.get(0));
                    out.writeFloat((Float)params.get(1));
                    out.writeFloat((Float)params.get(2));
                    break;

                // These tags carry no payload. For GET_TRANSFORM, that means the key in params is
                // not written.
                case GET_TRANSFORM:
                case DISPOSE:
                case SET_PAINT_MODE:
                case CREATE:
                    break;

                case HIT:
                    iterator = params.iterator();
                    // The rectangle is written as four ints x, y, width and height, followed by
                    // the encoded shape and the onOntop flag.
                    Rectangle rect = (Rectangle)iterator.next();
                    out.writeInt(rect.x);
                    out.writeInt(rect.y);
                    out.writeInt(rect.width);
                    out.writeInt(rect.height);
                    writeShape(out, iterator);
                    out.writeBoolean((Boolean)iterator.next());
                    break;

                case ROTATE:
                    out.writeDouble((Double)params.get(0));
                    break;

                case ROTATE_WITH_COORDS:
                    out.writeDouble((Double)params.get(0));
                    out.writeDouble((Double)params.get(1));
                    out.writeDouble((Double)params.get(2));
                    break;

                case SCALE:
                case SHEAR:
                case TRANSLATE_WITH_DOUBLE:
                    out.writeDouble((Double)params.get(0));
                    out.writeDouble((Double)params.get(1));
                    break;

                case SET_BACKGROUND:
                case SET_COLOR:
                case SET_XOR_MODE:
                    writeColor(out, params.iterator());
                    break;

                case SET_COMPOSITE:
                    // Only an AlphaComposite can be written. Any other Composite throws
                    // ClassCastException here, and writeTo does not catch it.
                    AlphaComposite ac = (AlphaComposite)params.get(0);
                    out.writeInt(ac.getRule());
                    out.writeFloat(ac.getAlpha());
                    break;

                case SET_GRADIENT_PAINT:
                    // The layout is point1 as two floats, color1 as ARGB, point2 as two floats,
                    // color2 as ARGB, then the cyclic flag. Coordinates are narrowed from double
                    // to float.
                    GradientPaint gp = (GradientPaint)params.get(0);
                    Point2D pt = gp.getPoint1();
                    out.writeFloat((float)pt.getX());
                    out.writeFloat((float)pt.getY());
                    out.writeInt(gp.getColor1().getRGB());
                    pt = gp.getPoint2();

                    out.writeFloat((float)pt.getX());
                    out.writeFloat((float)pt.getY());
                    out.writeInt(gp.getColor2().getRGB());

                    out.writeBoolean(gp.isCyclic());
                    break;

                case SET_RADIAL_GRADIENT_PAINT:
                    // The layout is center x and y, radius, focus x and y, the fractions array,
                    // the colors array, then the cycle method ordinal. Unlike the linear case, no
                    // color space or transform follows.
                    RadialGradientPaint rp = (RadialGradientPaint)params.get(0);
                    Point2D cp = rp.getCenterPoint();
                    out.writeFloat((float)cp.getX());
                    out.writeFloat((float)cp.getY());
                    out.writeFloat(rp.getRadius());
                    Point2D focus = rp.getFocusPoint();
                    out.writeFloat((float)focus.getX());
                    out.writeFloat((float)focus.getY());

                    // Both arrays are length-prefixed. For a valid gradient they have the same
                    // length, so a three-stop gradient writes 3 followed by three floats, then 3
                    // followed by three ARGB ints.
                    writeFloatArray(out, rp.getFractions());

                    writeColorArray(out, rp.getColors());

                    // The CycleMethod ordinal is 0 for NO_CYCLE, 1 for REFLECT and 2 for REPEAT.
                    out.writeInt(rp.getCycleMethod().ordinal());
                    break;

                case SET_LINEAR_GRADIENT_PAINT:
                    LinearGradientPaint lp = (LinearGradientPaint)params.get(0);
                    Point2D point = lp.getStartPoint();
                    out.writeFloat((float)point.getX());
                    out.writeFloat((float)point.getY());
                    point = lp.getEndPoint();
                    out.writeFloat((float)point.getX());
                    out.writeFloat((float)point.getY());

                    writeFloatArray(out, lp.getFractions());

                    writeColorArray(out, lp.getColors());

                    out.writeInt(lp.getCycleMethod().ordinal());

                    // The ColorSpaceType ordinal is 0 for SRGB and 1 for LINEAR_RGB. The gradient
                    // transform follows as six doubles.
                    out.writeInt(lp.getColorSpace().ordinal());

                    writeTransform(out, lp.getTransform());
                    break;

                case SETPAINT:
                    // writeTo needs a Color here, written as one ARGB int, even though run accepts
                    // any Paint for this constant.
                    out.writeInt(((Color)params.get(0)).getRGB());
                    break;

                case SET_PAINT_CUSTOM:
                    // The paint is written with Java serialization, so it must be Serializable for
                    // the write to succeed.
                    writeSerializable(out, params.get(0));
                    break;

                case SET_RENDERING_HINT:
                    // The key and value are removed from params, so after this call run and a
                    // second writeTo on this command see a list two entries shorter.
                    writeHintAsMap(out);
                    break;

                case SET_RENDERING_HINTS:
                    writeMap(out, (Map<?, ?>)params.get(0));
                    break;

                case SET_STROKE:
                    // Only a BasicStroke can be written. The fields follow in the order width, end
                    // cap, line join, miter limit, dash array, dash phase.
                    BasicStroke bs = (BasicStroke)params.get(0);
                    out.writeFloat(bs.getLineWidth());
                    out.writeInt(bs.getEndCap());
                    out.writeInt(bs.getLineJoin());
                    out.writeFloat(bs.getMiterLimit());
                    float[] dash = bs.getDashArray();

                    // A length of -1 marks a solid stroke, which lets a reader tell it apart from
                    // an empty dash array (length 0). A dash of {4, 2} writes 2, 4f, 2f.
                    int length = (dash == null ? -1 : dash.length);
                    out.writeInt(length);
                    for (int i = 0; i < length; i++)
                    {
                        out.writeFloat(dash[i]);
                    }
                    out.writeFloat(bs.getDashPhase());
                    break;

                case SET_TRANSFORM:
                    // Only the integer key is written, not a matrix. The reader has to resolve the
                    // key itself.
                    writeSetTransform(out, params.iterator());
                    break;

                case TRANSFORM:
                    writeTransform(out, params.iterator());
                    break;

                case TRANSLATE_WITH_INT:
                    writeInts(2, out, params.iterator());
                    break;

                case CLEAR_RECT:
                case CLIP_RECT:
                case DRAW_LINE:
                case DRAW_OVAL:
                case FILL_OVAL:
                case FILL_RECT:
                case SET_CLIP:

                    // Four ints in parameter order: x, y, width, height, or x1, y1, x2, y2 for
                    // DRAW_LINE.
                    writeInts(4, out, params.iterator());
                    break;

                case COPY_AREA:
                case DRAW_ARC:
                case DRAW_ROUND_RECT:
                case FILL_ARC:
                case FILL_ROUND_RECT:
                    // Six ints in parameter order, for example x, y, width, height, startAngle,
                    // arcAngle for the arc calls.
                    writeInts(6, out, params.iterator());
                    break;

                case DRAW_IMAGE_WITH_OBS:
                    iterator = params.iterator();
                    // The iterator stops after the two coordinates, so the trailing observer is
                    // never read.
                    writeImage(out, iterator);
                    writeInts(2, out, iterator);
                    break;

                case DRAW_IMAGE_WITH_BG:
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    writeInts(2, out, iterator);
                    // The background color is taken after the coordinates, matching its position
                    // in params.
                    writeColor(out, iterator);
                    break;

                case DRAW_IMAGE_WITH_SIZE:
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    writeInts(4, out, iterator);
                    break;

                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    writeInts(4, out, iterator);
                    writeColor(out, iterator);
                    break;

                case DRAW_IMAGE_WITH_CORNER:
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    // Eight ints: the destination corners, then the source corners.
                    writeInts(8, out, iterator);
                    break;

                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                    iterator = params.iterator();
                    writeImage(out, iterator);
                    writeInts(8, out, iterator);
                    writeColor(out, iterator);
                    break;
                case DRAW_POLYGON:
                case DRAW_POLYLINE:
                case FILL_POLYGON:
                    iterator = params.iterator();
                    // Each of the two arrays is written as its length followed by its values, then
                    // nPoints follows. Example: xs {0,10,5}, ys {0,0,8}, n 3 writes
                    // 3,0,10,5,3,0,0,8,3.
                    for (int i = 0; i < 2; i++)
                    {
                        int[] array = (int[])iterator.next();
                        out.writeInt(array.length);
                        for (int n : array)
                        {
                            out.writeInt(n);
                        }
                    }
                    out.writeInt((Integer)iterator.next());
                    break;

                case GET_CLIP:
                    // Unlike GET_TRANSFORM, GET_CLIP writes its key.
                    out.writeInt((Integer)params.get(0));
                    break;

                case SET_CLIP_WITH_SHAPE:
                    iterator = params.iterator();
                    // The flag is followed by either the int key, when it is true, or the encoded
                    // shape, when it is false, mirroring the branch in run.
                    boolean ref = (Boolean)iterator.next();
                    out.writeBoolean(ref);
                    if (ref)
                    {
                        out.writeInt((Integer)iterator.next());
                    } else
                    {
                        writeShape(out, iterator);
                    }
                    break;

                case SET_FONT:
                    writeFont(out, params.iterator());
                    break;

                case END_FLAG:
                default :
                    // END_FLAG, GRAPHICS_SWITCH and every other constant without a case here, such
                    // as DRAW_GLYPH_VECTOR or the getters, throw IllegalStateException.
                    throw new IllegalStateException("Kein Methodenname gefunden:" + name.toString());
            }
        }
    }

    /**
     * Writes the serialized byte count, then the bytes. Any IOException, including one raised by
     * out itself, is rethrown as IllegalArgumentException.
     */
    private void writeSerializable(DataOutput out, Object object) {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            // Closing flushes the object stream's buffer into bos, so size() and toByteArray() see
            // the complete serialized form.
            oos.close();
            out.writeInt(bos.size());
            out.write(bos.toByteArray());
        } catch (IOException e)
        {
            throw new IllegalArgumentException("Kann nicht serialisieren:" + object.getClass().getName(), e);
        }
    }

    /**
     * Writes a length-prefixed float array. A null array throws NullPointerException.
     */
    private void writeFloatArray(DataOutput out, float[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++)
        {
            out.writeFloat(values[i]);
        }
    }

    /**
     * Writes a length-prefixed array of ARGB ints. Every element must be non-null.
     */
    private void writeColorArray(DataOutput out, Color[] colors) throws IOException {
        out.writeInt(colors.length);
        for (int i = 0; i < colors.length; i++)
        {
            out.writeInt(colors[i].getRGB());
        }
    }

    /**
     * Encodes the key and value at the head of params as a one-entry map, so SET_RENDERING_HINT
     * uses the same layout as SET_RENDERING_HINTS. Both entries are taken off the list.
     */
    @SuppressWarnings ("unchecked")
	private void writeHintAsMap(DataOutput out) throws IOException {
        RenderingHints.Key key = (RenderingHints.Key)params.remove(0);
        Object value = params.remove(0);
        Map<Object, Object> singleMap = new HashMap<Object, Object>();
        singleMap.put(key, value);
        writeMap(out, singleMap);
    }

    /**
     * Writes the entry count, then exactly two ints per entry, a key code and a value code, so a
     * reader can always step over a pair it does not understand. Example: a map holding only
     * KEY_ANTIALIASING to VALUE_ANTIALIAS_ON writes 1, 0, 0.
     */
    private void writeMap(DataOutput out, Map<?, ?> map) throws IOException {
        Set<?> keys = map.keySet();
        out.writeInt(keys.size());
        Iterator<?> iterator = keys.iterator();

        Object key, value;
        while (iterator.hasNext())
        {
            key = iterator.next();
            value = map.get(key);
            // A RenderingHints.Key not in the list below is written as the pair -1, -1, like a key
            // that is not a RenderingHints.Key.
            if (key instanceof RenderingHints.Key)
            {
                // Key codes follow this chain from 0 (antialiasing) to 9 (stroke control). Each
                // value code is its position within the key's own chain starting at 0, and -1
                // stands for an unlisted value.
                if (RenderingHints.KEY_ANTIALIASING.equals(key))
                {
                    out.writeInt(0);
                    if (RenderingHints.VALUE_ANTIALIAS_ON.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_ANTIALIAS_OFF.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_ANTIALIAS_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_RENDERING.equals(key))
                {
                    out.writeInt(1);
                    if (RenderingHints.VALUE_RENDER_SPEED.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_RENDER_QUALITY.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_RENDER_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_DITHERING.equals(key))
                {
                    out.writeInt(2);
                    if (RenderingHints.VALUE_DITHER_DISABLE.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_DITHER_ENABLE.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_DITHER_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_TEXT_ANTIALIASING.equals(key))
                {
                    out.writeInt(3);
                    if (RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_OFF.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_GASP.equals(value))
                    {
                        out.writeInt(3);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB.equals(value))
                    {
                        out.writeInt(4);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR.equals(value))
                    {
                        out.writeInt(5);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB.equals(value))
                    {
                        out.writeInt(6);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR.equals(value))
                    {
                        out.writeInt(7);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_TEXT_LCD_CONTRAST.equals(key))
                {
                    out.writeInt(4);
                    // The contrast is written as the raw Integer rather than as a code. A
                    // non-Integer value becomes -1.
                    if (value instanceof Integer)
                    {
                        out.writeInt(((Integer)value).intValue());
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_FRACTIONALMETRICS.equals(key))
                {
                    out.writeInt(5);
                    if (RenderingHints.VALUE_FRACTIONALMETRICS_OFF.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_INTERPOLATION.equals(key))
                {
                    out.writeInt(6);
                    if (RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_INTERPOLATION_BILINEAR.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_INTERPOLATION_BICUBIC.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_ALPHA_INTERPOLATION.equals(key))
                {
                    out.writeInt(7);
                    if (RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_COLOR_RENDERING.equals(key))
                {
                    out.writeInt(8);
                    if (RenderingHints.VALUE_COLOR_RENDER_SPEED.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_COLOR_RENDER_QUALITY.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_COLOR_RENDER_DEFAULT.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_STROKE_CONTROL.equals(key))
                {
                    out.writeInt(9);
                    if (RenderingHints.VALUE_STROKE_DEFAULT.equals(value))
                    {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_STROKE_NORMALIZE.equals(value))
                    {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_STROKE_PURE.equals(value))
                    {
                        out.writeInt(2);
                    } else
                    {
                        out.writeInt(-1);
                    }
                } else
                {
                    out.writeInt(-1);
                    out.writeInt(-1);
                }
            } else
            {
                out.writeInt(-1);
                out.writeInt(-1);
            }
        }
    }

    /**
     * Takes the next n entries from it, each of which must be an Integer. Too few entries throws
     * NoSuchElementException, a null entry throws NullPointerException, and a wrong type throws
     * ClassCastException.
     */
    private void writeInts(int n, DataOutput out, Iterator<Object> it)
            throws IOException {
        int i = 0;
        for (i = 0; i < n; i++)
        {
            out.writeInt(((Integer)it.next()).intValue());
        }
    }

    /**
     * getRGB packs alpha into the top byte, so opaque red is written as 0xFFFF0000.
     */
    private final void writeColor(DataOutput out, Iterator<Object> it)
            throws IOException {
        out.writeInt(((Color)it.next()).getRGB());
    }

    private final void writeTransform(DataOutput out, Iterator<Object> it)
            throws IOException {
        writeTransform(out, (AffineTransform)it.next());
    }

    /**
     * Writes only the integer key that SET_TRANSFORM carries.
     */
    private final void writeSetTransform(DataOutput out, Iterator<Object> it)
            throws IOException {
        out.writeInt(((Integer)it.next()).intValue());
    }

    /**
     * Writes the six matrix values in the order m00, m10, m01, m11, m02, m12, which is the flat
     * order that AffineTransform.getMatrix uses.
     */
    private void writeTransform(DataOutput out, AffineTransform a) throws IOException {
        out.writeDouble(a.getScaleX());
        out.writeDouble(a.getShearY());
        out.writeDouble(a.getShearX());
        out.writeDouble(a.getScaleY());
        out.writeDouble(a.getTranslateX());
        out.writeDouble(a.getTranslateY());
    }

    /**
     * Writes the font name, the style bits and the integer point size. A fractional size is not
     * carried, and neither are other font attributes.
     */
    protected void writeFont(DataOutput out, Iterator<Object> iterator) throws IOException {
        Font font = (Font)iterator.next();
        out.writeUTF(font.getName());
        out.writeInt(font.getStyle());
        out.writeInt(font.getSize());
    }

    /**
     * Layout: the winding rule, then for each segment its type followed by its float coordinates
     * (2 for move and line, 4 for quad, 6 for cubic, 0 for close), then -1. Example: moveTo(1,2),
     * lineTo(3,4), closePath writes rule, 0,1,2, 1,3,4, 4, -1.
     */
    private final void writeShape(DataOutput out, Iterator<Object> iterator) throws IOException {
        Shape s = (Shape)iterator.next();
        if (s == null)
        {
            // A null shape writes only -1 where the winding rule would go. Winding rules are 0 or
            // 1, so the marker cannot collide with them.
            out.writeInt(-1);
            return;
        }
        // A null transform yields the shape's own, untransformed coordinates.
        PathIterator pi = s.getPathIterator(null);
        out.writeInt(pi.getWindingRule());
        float x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
        int segmentType;
        // The array is refilled by each currentSegment call, and only the slots that the segment
        // type uses are written.
        float[] coords = new float[6];
        while (!pi.isDone())
        {
            segmentType = pi.currentSegment(coords);
            out.writeInt(segmentType);
            x1 = coords[0];
            y1 = coords[1];
            switch (segmentType)
            {
                case PathIterator.SEG_MOVETO :
                case PathIterator.SEG_LINETO :
                    out.writeFloat(x1);
                    out.writeFloat(y1);
                    break;
                case PathIterator.SEG_QUADTO :
                    x2 = coords[2];
                    y2 = coords[3];
                    out.writeFloat(x1);
                    out.writeFloat(y1);
                    out.writeFloat(x2);
                    out.writeFloat(y2);
                    break;
                case PathIterator.SEG_CUBICTO :
                    x2 = coords[2];
                    y2 = coords[3];
                    x3 = coords[4];
                    y3 = coords[5];
                    out.writeFloat(x1);
                    out.writeFloat(y1);
                    out.writeFloat(x2);
                    out.writeFloat(y2);
                    out.writeFloat(x3);
                    out.writeFloat(y3);
                    break;
                case PathIterator.SEG_CLOSE:
                    break;
                default :
                    throw new RuntimeException("Unknown Shape Segment type:" + segmentType);
            }
            pi.next();
        }
        // Segment types are never negative, so -1 ends the list without a count.
        out.writeInt(-1);
    }

    /**
     * A RenderableImage is first turned into a RenderedImage. The result is written as a byte
     * count followed by the bytes. An object that is neither an Image nor a RenderedImage throws
     * ClassCastException.
     */
    protected void writeImage(DataOutput out, Iterator<Object> iterator) throws IOException
    {
        Object image = iterator.next();
        if (image instanceof RenderableImage) {
            image = ((RenderableImage)image).createDefaultRendering();
        }
        // The Image test comes first, so a BufferedImage, which is both an Image and a
        // RenderedImage, takes the Image path.
        byte[] imageData = image instanceof Image ? PNGEncoder.getPNGImageData((Image)image) : PNGEncoder.getPNGImageData((RenderedImage)image);
        out.writeInt(imageData.length);
        out.write(imageData);
    }

    public int getId() {
        return graphicsID;
    }

    public MethodNames getName() {
        return name;
    }

    @Override
    public String toString() {
        // Produces "[id]NAME( p1 p2 )" for debugging, with a space after each parameter.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(graphicsID);
        sb.append("]");
        sb.append(name.name());
        sb.append("( ");

        if (params == null)
        {
            // A null list is marked explicitly, which sets it apart from an empty list that prints
            // "( )".
            sb.append("***NULL PARAMS***");
        } else
        {
            for (Object param : params)
            {
                if (param instanceof String)
                {
                    sb.append("\"" + param.toString() + "\"");
                } else if (param instanceof GeneralPath)
                {
                    // A GeneralPath is expanded segment by segment. Because the coords array is
                    // reused, a segment with fewer coordinates also prints the leftover values of
                    // an earlier one. For example, moveTo(1,2) then lineTo(3,4) prints
                    // windingRule=1 followed by two six-value arrays.
                    PathIterator pi = ((GeneralPath)param).getPathIterator(null);
                    int windingRule = pi.getWindingRule();
                    sb.append("windingRule=" + windingRule);
                    sb.append("(");
                    int segmentType;
                    float[] coords = new float[6];
                    while (!pi.isDone())
                    {
                        segmentType = pi.currentSegment(coords);
                        sb.append("type=" + segmentType + "  ");
                        sb.append(Arrays.toString(coords));
                        sb.append(",");
                        pi.next();
                    }
                    sb.append(")");
                } else if (param instanceof Number || param instanceof Double || param instanceof Paint
                        || param instanceof Shape || param instanceof AffineTransform)
                {
                    // Numbers, paints, shapes and transforms print their own toString without a
                    // class prefix.
                    sb.append(param.toString());
                } else
                {
                    // Any other parameter is printed with its simple class name in front, and null
                    // is printed as "null".
                    sb.append(param == null ? "null" : param.getClass().getSimpleName() + ":" + param.toString());
                }
                sb.append(" ");
            }
        }

        sb.append(")");

        return sb.toString();
    }
}
