/*
 * Records Graphics2D calls as a list of RenderCommand entries, each tagged with the id of the
 * graphics context it was issued on, plus two id-keyed tables of transforms and shapes that
 * commands refer to by number. drawTo replays the list on a live Graphics2D, creating child
 * contexts on CREATE and switching contexts whenever a command's id changes. writeTo flattens the
 * list into a binary stream, adding a GRAPHICS_SWITCH marker at each context change and an
 * END_FLAG terminator. readFrom decodes such a stream one opcode at a time and calls the matching
 * methods of a BufferedGraphics2D. Both replay paths read the same transforms and shapes tables,
 * so a stream that names a transform or shape id only replays correctly on an instance whose
 * tables hold that id.
 */
package com.inet.graphics.buffered;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.inet.graphics.buffered.RenderCommand.Operation;

public class GraphicsCommandList {

    private ArrayList<RenderCommand> commands;//Liste mit allen Befehlen

    private int idCounter = 0;//id generierung

    /**
     * Maps a transform id to its matrix. addTransform hands out ids 0, 1, 2, and so on, and an
     * equal matrix reuses its earlier id. readFrom's SET_TRANSFORM reads only an id from the
     * stream and looks the matrix up here.
     */
    private HashMap<Integer, AffineTransform> transforms = new HashMap<Integer, AffineTransform>();

    /**
     * Maps a shape id to a shape. addShape assigns ids from the current size, and readFrom's
     * GET_CLIP stores clips under ids taken from the stream, so both write into the same key
     * space. SET_CLIP_WITH_SHAPE reads entries back by id.
     */
    private Map<Integer, Shape> shapes = new HashMap<Integer, Shape>();

    /**
     * a new command list
     */
    public GraphicsCommandList() {
        commands = new ArrayList<RenderCommand>();
    }

    /**
     * add a new command to the list
     */
    public void addCommand(final int id, final RenderCommand.Operation op, final ArrayList<Object> params) {
        // Commands keep insertion order, which is the order drawTo replays them and writeTo
        // serializes them. The id selects the graphics context the command runs on, with 0 meaning
        // the main context in drawTo, writeTo and readFrom.
        commands.add(new RenderCommand(id, op, params));
    }

    /**
     * get the next graphics context id
     */
    public int nextId() {
        // Pre-increments, so the first call returns 1 and 0 stays free for the main context that
        // drawTo and readFrom register under key 0.
        return ++idCounter;
    }

    /**
     * Add a transform to the list
     *
     * @param transform the transform to add
     * @return the id of the new transform or the existing id if the transform was already in the list
     */
    public Integer addTransform(final AffineTransform transform) {
        // Deduplicates by matrix equality: adding the identity, then scale(2, 2), then another
        // identity returns 0, 1 and 0. A new id is the current map size, which stays unique
        // because this class never removes entries.
        Integer id = findTransformId(transform);
        if (id == null) {
            id = transforms.size();
        }
        // For an existing id this replaces the stored object with the new, equal one, and the id
        // stays the same.
        transforms.put(id, transform);
        return id;
    }

    /**
     * Find the id of a transform in the list
     *
     * @param transform the transform to look for
     * @return the id of the transform or null if the transform was not already in the list
     */
    public Integer findTransformId(final AffineTransform transform) {
        // containsValue skips the loop when the matrix is absent. Both it and the loop compare
        // with AffineTransform.equals, so two distinct objects with the same six matrix values
        // match.
        if (transforms.containsValue(transform)) {
            for (Map.Entry<Integer, AffineTransform> entry : transforms.entrySet()) {
                if (entry.getValue().equals(transform)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Add a shape to the list
     *
     * @param shape the shape to add
     * @return the id of the new shape
     */
    public Integer addShape(final Shape shape) {
        // Unlike addTransform there is no deduplication: every call gets a fresh id equal to the
        // map size, so adding the same shape twice yields ids 0 and 1.
        final Integer id = shapes.size();
        shapes.put(id, shape);
        return id;
    }

    /**
     * Draw the list using the given Graphics2D class
     *
     * @param main the graphics 2D class to draw to
     */
    public void drawTo(final Graphics2D main) {

        // Maps context ids to live Graphics2D objects for this replay only. Key 0 is the caller's
        // context.
        Map<Integer, Graphics2D> graphics = new HashMap<Integer, Graphics2D>();

        Graphics2D g = main;
        int gId = 0;
        graphics.put(gId, g);
        int totalCommands = commands.size();

        for (int i = 0; i < totalCommands; i++) {
            RenderCommand now = commands.get(i);
            // Switches the current context only when the id changes, so a run of commands on one
            // context costs one lookup. The id must be 0 or a key added by an earlier CREATE, or
            // the lookup yields null.
            if (now.getId() != gId) {
                gId = now.getId();
                g = graphics.get(gId);

            }

            if (now.getType() == Operation.CREATE) {

                // CREATE is not passed to execute. It derives a child from the current context and
                // stores it under the next free key, so the first CREATE gets key 1, the second
                // key 2, in list order. The new context does not become current; later commands
                // reach it through their id.
                graphics.put(graphics.size(), (Graphics2D)g.create());
            } else {
                // All other operations go to the command itself, together with the shared
                // transform and shape tables it may resolve ids against.
                now.execute(g, transforms, shapes);
            }
        }
    }

    /**
     * write out the command list to the data stream
     *
     * @param dOutput the stream to write to
     * @throws IOException if writing fails
     */
    public void writeTo(final DataOutput dOutput) throws IOException {
        // Starts at 0 because the reader begins on the main context, so commands on context 0
        // before any switch need no marker.
        int gId = 0;
        for (RenderCommand cmd: commands) {
            int newGId = cmd.getId();
            if (newGId != gId) {
                // Opcodes are written as enum ordinals, so reordering or inserting Operation
                // constants changes the meaning of streams already written. Example: command ids
                // 0, 0, 2, 2, 0 produce one marker before the first id-2 command and one before
                // the last command.
                dOutput.writeInt(Operation.GRAPHICS_SWITCH.ordinal());
                dOutput.writeInt(newGId);
                gId = newGId;
            }
            cmd.writeTo(dOutput);
        }
        // The terminator lets readFrom stop without knowing the command count. Without it the
        // reader would run into the end of the stream and fail.
        dOutput.writeInt(Operation.END_FLAG.ordinal());
    }

    /**
     * read the command list from a data input stream
     *
     * @param dataInput the stream to read from
     * @param main the graphics to replay the commands on
     */
    public void readFrom(final DataInputStream dataInput, final BufferedGraphics2D main) {
        // Mirrors drawTo's context map for the length of one read. Key 0 holds the caller's
        // target.
        Map<Integer, BufferedGraphics2D> graphics = new HashMap<Integer, BufferedGraphics2D>();

        final BufferedGraphics2D target = main;
        // Here gId only counts CREATE commands to assign keys. The current context is switched
        // solely by GRAPHICS_SWITCH.
        int gId = 0;
        BufferedGraphics2D g = target;
        graphics.put(gId, g);

        try {

            boolean exit = false;

            while (!exit) {
                // Looks the opcode up by ordinal, matching writeTo. A value outside the enum range
                // throws ArrayIndexOutOfBoundsException, which the IOException handler below does
                // not catch.
                RenderCommand.Operation op = RenderCommand.Operation.values()[dataInput.readInt()];
                // Each case reads its arguments in the order they appear in the call, relying on
                // Java's left-to-right evaluation of arguments. The stream layout is therefore
                // exactly the parameter order of the Graphics2D method.
                switch (op) {
                    case ADD_RENDERING_HINTS:
                        g.addRenderingHints(readRenderingHints(dataInput));
                        break;
                    case CLEAR_RECT:
                        g.clearRect(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case CLIP:
                        g.clip(readShape(dataInput));
                        break;
                    case CLIP_RECT:
                        g.clipRect(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case COPY_AREA:
                        g.copyArea(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;

                    case CREATE:
                        // The child is stored under the next sequential key, matching drawTo's
                        // numbering, and is not made current.
                        gId++;
                        graphics.put(gId, (BufferedGraphics2D)g.create());
                        break;
                    case DISPOSE:
                        g.dispose();
                        break;
                    case DRAW:
                        g.draw(readShape(dataInput));
                        break;
                    case DRAW_ARC:
                        g.drawArc(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case DRAW_IMAGE_WITH_BG:
                        // Layout: image, x, y, then background color. The observer is always null.
                        g.drawImage(readImage(dataInput), dataInput.readInt(), dataInput.readInt(), readColor(dataInput), null);
                        break;
                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        // The decoded image is cast to BufferedImage and drawn at x, y with a null
                        // BufferedImageOp.
                        g.drawImage((BufferedImage)readImage(dataInput), null, dataInput.readInt(), dataInput.readInt());
                        break;
                    case DRAW_IMAGE_WITH_CORNER:
                        // Layout: image, then destination corners dx1, dy1, dx2, dy2 and source
                        // corners sx1, sy1, sx2, sy2, following drawImage's parameter order.
                        g.drawImage(readImage(dataInput), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), null);
                        break;
                    case DRAW_IMAGE_WITH_CORNER_AND_BG:
                        g.drawImage(readImage(dataInput), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), readColor(dataInput), null);
                        break;
                    case DRAW_IMAGE_WITH_OBS:
                        g.drawImage(readImage(dataInput), dataInput.readInt(), dataInput.readInt(), null);
                        break;
                    case DRAW_IMAGE_WITH_SIZE:
                        g.drawImage(readImage(dataInput), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), null);
                        break;
                    case DRAW_IMAGE_WITH_SIZE_AND_BG:
                        g.drawImage(readImage(dataInput), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), readColor(dataInput), null);
                        break;
                    case DRAW_IMAGE_WITH_XFORM:
                        g.drawImage(readImage(dataInput), readTransform(dataInput), null);
                        break;
                    case DRAW_LINE:
                        g.drawLine(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case DRAW_OVAL:
                        g.drawOval(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case DRAW_POLYGON:
                        // Layout: x array, y array, then the point count. Each array carries its
                        // own length prefix, and the count is read separately.
                        g.drawPolygon(readIntArray(dataInput), readIntArray(dataInput), dataInput.readInt());
                        break;
                    case DRAW_POLYLINE:
                        g.drawPolyline(readIntArray(dataInput), readIntArray(dataInput), dataInput.readInt());
                        break;
                    case DRAW_RENDERABLE_IMAGE:
                        g.drawRenderableImage((RenderableImage) readImage(dataInput), readTransform(dataInput));
                        break;
                    case DRAW_RENDERED_IMAGE:
                        g.drawRenderedImage((RenderedImage) readImage(dataInput), readTransform(dataInput));
                        break;
                    case DRAW_ROUND_RECT:
                        g.drawRoundRect(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case DRAW_STRING_WITH_INT:
                        // Text is read with readUTF, so the writer must use the modified UTF-8
                        // format of DataOutput.writeUTF, which limits one string to 65535 encoded
                        // bytes.
                        g.drawString(dataInput.readUTF(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case DRAW_STRING_WITH_FLOAT:
                        g.drawString(dataInput.readUTF(), dataInput.readFloat(), dataInput.readFloat());
                        break;
                    case END_FLAG:
                        // Ends the loop. Nothing after this opcode is consumed, so the stream may
                        // carry further data.
                        exit = true;
                        break;
                    case FILL:
                        g.fill(readShape(dataInput));
                        break;
                    case FILL_ARC:
                        g.fillArc(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case FILL_OVAL:
                        g.fillOval(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case FILL_POLYGON:
                        g.fillPolygon(readIntArray(dataInput), readIntArray(dataInput), dataInput.readInt());
                        break;
                    case FILL_RECT:
                        g.fillRect(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case FILL_ROUND_RECT:
                        g.fillRoundRect(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case GET_CLIP:
                        // Stores the current clip, which may be null, under an id taken from the
                        // stream, so a later SET_CLIP_WITH_SHAPE with its flag set can restore it.
                        shapes.put(dataInput.readInt(), g.getClip());
                        break;
                    case GET_TRANSFORM:
                        g.getTransform();
                        break;
                    case GRAPHICS_SWITCH:
                        // Selects an existing context by id. The id must be 0 or a key made by an
                        // earlier CREATE; otherwise g becomes null and the next command throws a
                        // NullPointerException that is not caught here.
                        g = graphics.get(dataInput.readInt());
                        break;
                    case HIT:
                        // Layout: the rectangle as x, y, width, height, then the shape, then the
                        // onStroke flag.
                        g.hit(new Rectangle(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt()), readShape(dataInput), dataInput.readBoolean());
                        break;
                    case ROTATE:
                        g.rotate(dataInput.readDouble());
                        break;
                    case ROTATE_WITH_COORDS:
                        g.rotate(dataInput.readDouble(), dataInput.readDouble(), dataInput.readDouble());
                        break;
                    case SCALE:
                        g.scale(dataInput.readDouble(), dataInput.readDouble());
                        break;
                    case SET_BACKGROUND:
                        g.setBackground(readColor(dataInput));
                        break;
                    case SET_CLIP:
                        g.setClip(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt());
                        break;
                    case SET_CLIP_WITH_SHAPE:
                        // The flag picks where the clip comes from. True reads an id and restores
                        // a shape stored earlier in the shapes table. False reads an inline shape,
                        // which may itself decode to null and so clear the clip.
                        boolean notNull = dataInput.readBoolean();
                        if (notNull) {
                            g.setClip(shapes.get(dataInput.readInt()));
                        } else {
                            g.setClip(readShape(dataInput));
                        }
                        break;
                    case SET_COLOR:
                        g.setColor(readColor(dataInput));
                        break;
                    case SET_COMPOSITE:
                        // Layout: the AlphaComposite rule as an int, then the alpha. getInstance
                        // rejects rules it does not know and alphas outside 0.0 to 1.0.
                        g.setComposite(AlphaComposite.getInstance(dataInput.readInt(), dataInput.readFloat()));
                        break;
                    case SETPAINT:
                        g.setPaint(readColor(dataInput));
                        break;
                    case SET_FONT:
                        g.setFont(readFont(dataInput));
                        break;
                    case SET_PAINT_CUSTOM:
                        // The Paint arrives as a length-prefixed Java serialization blob.
                        // readObject2 checks that its root class is a Paint before this cast.
                        g.setPaint((Paint) readObject2(dataInput));
                        break;
                    case SET_PAINT_MODE:
                        g.setPaintMode();
                        break;
                    case SET_RENDERING_HINT:
                        // A single hint travels as a hint map, and only the key at index 0 of the
                        // key set is applied, so the map is expected to hold exactly one entry.
                        Map hints = readRenderingHints(dataInput);
                        Object hintKeys[] = hints.keySet().toArray();
                        g.setRenderingHint((RenderingHints.Key) hintKeys[0], hints.get(hintKeys[0]));
                        break;
                    case SET_RENDERING_HINTS:
                        g.setRenderingHints(readRenderingHints(dataInput));
                        break;
                    case SET_STROKE:
                        // Layout: width, cap, join, miter limit, dash array, dash phase. A dash
                        // length of 0 or less decodes to null, which BasicStroke takes as a solid
                        // line.
                        g.setStroke(new BasicStroke(dataInput.readFloat(), dataInput.readInt(), dataInput.readInt(), dataInput.readFloat(), readFloatArray(dataInput), dataInput.readFloat()));
                        break;
                    case SET_GRADIENT_PAINT:
                        // Layout: x1, y1, color1, x2, y2, color2, cyclic flag.
                        g.setPaint(new GradientPaint(dataInput.readFloat(), dataInput.readFloat(), readColor(dataInput), dataInput.readFloat(), dataInput.readFloat(), readColor(dataInput), dataInput.readBoolean()));
                        break;
                    case SET_RADIAL_GRADIENT_PAINT:
                        // Layout: center x, center y, radius, focus x, focus y, fractions, colors,
                        // then the cycle method as an ordinal.
                        g.setPaint(new RadialGradientPaint(dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), readFloatArray(dataInput), readColors(dataInput), MultipleGradientPaint.CycleMethod.values()[dataInput.readInt()]));
                        break;
                    case SET_LINEAR_GRADIENT_PAINT:
                        // Layout: start point, end point, fractions, colors, cycle method ordinal,
                        // color space ordinal, then the gradient transform as six doubles.
                        g.setPaint(new LinearGradientPaint(new Point2D.Float(dataInput.readFloat(), dataInput.readFloat()), new Point2D.Float(dataInput.readFloat(), dataInput.readFloat()), readFloatArray(dataInput), readColors(dataInput), MultipleGradientPaint.CycleMethod.values()[dataInput.readInt()], MultipleGradientPaint.ColorSpaceType.values()[dataInput.readInt()], readTransform(dataInput)));
                        break;
                    case SET_TEXTURE_PAINT:
                        // The texture is first converted to a BufferedImage because TexturePaint
                        // needs one. The anchor rectangle follows as x, y, width, height.
                        g.setPaint(new TexturePaint(toBufferedImage(readImage(dataInput)), new Rectangle2D.Float(dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat())));
                        break;
                    case SET_TRANSFORM:
                        // Only an id travels in the stream. The matrix comes from this instance's
                        // transforms table, so an id the table does not hold yields null here.
                        g.setTransform(transforms.get(dataInput.readInt()));
                        break;
                    case SET_XOR_MODE:
                        g.setXORMode(readColor(dataInput));
                        break;
                    case SHEAR:
                        g.shear(dataInput.readDouble(), dataInput.readDouble());
                        break;
                    case TRANSFORM:
                        g.transform(readTransform(dataInput));
                        break;
                    case TRANSLATE_WITH_DOUBLE:
                        g.translate(dataInput.readDouble(), dataInput.readDouble());
                        break;
                    case TRANSLATE_WITH_INT:
                        // The int and double translate variants have separate opcodes so the
                        // reader knows whether to read two ints or two doubles.
                        g.translate(dataInput.readInt(), dataInput.readInt());
                        break;
                    default:
                        throw new IllegalStateException();
                }

            }

        } catch (IOException e) {
            // Any read failure, including a stream that ends before END_FLAG, surfaces as an
            // unchecked IllegalStateException. Commands read before the failure have already been
            // applied to the target.
            throw new IllegalStateException("Konnte nicht aus dem Stream lesen:", e);
        }
    }

    /**
     * convert an image to a buffer image
     */
    private BufferedImage toBufferedImage(final Image img) {
        // A BufferedImage is returned as is, without a copy, so later changes to it show through.
        if (img instanceof BufferedImage) {
            return (BufferedImage)img;
        }
        // Other images are drawn once into a new ARGB image of the same size. The size comes from
        // getWidth and getHeight with no observer, so it must already be known.
        BufferedImage buf = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buf.createGraphics();
        g.drawImage(img, 0, 0, null);
        return buf;
    }

    /**
     * read an object from stream
     */
    private Object readObject2(final DataInputStream dataInput) throws IOException {
        try {
            // Layout: a byte count, then that many bytes of Java serialization data. The bytes are
            // read fully so the outer stream stays aligned at the next opcode.
            int length = dataInput.readInt();
            byte[] dates = new byte[length];
            dataInput.readFully(dates);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dates)) {
                // Becomes true at the first class resolution, which is the class of the root
                // object, so only that class is tested.
                private boolean rootResolved;

                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    if (!rootResolved) {
                        rootResolved = true;
                        // The root object's class must be assignable to Paint; otherwise reading
                        // stops with InvalidClassException before the object is built. Classes
                        // resolved afterwards, such as field types, are not checked.
                        if (!Paint.class.isAssignableFrom(cls)) {
                            throw new InvalidClassException(desc.getName(), "not a " + Paint.class.getName());
                        }
                    }
                    return cls;
                }

                @Override
                protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
                    // A proxy class met before any ordinary class would be the root, so it is
                    // rejected the same way.
                    if (!rootResolved) {
                        throw new InvalidClassException("proxy", "not a " + Paint.class.getName());
                    }
                    return super.resolveProxyClass(interfaces);
                }
            };
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            // A class named in the data but absent at runtime surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Unbekannter Fehler beim lesen eines Objects:", e);
        }
    }

    /**
     * read the rendering hints
     */
    private Map readRenderingHints(final DataInputStream dataInput) throws IOException {
        // Layout: an entry count, then for each entry a hint index and a value index, each an int.
        int size = dataInput.readInt();

        Map<RenderingHints.Key, Object> map = new HashMap<RenderingHints.Key, Object>(size);
        for (int i = 0; i < size; i++) {

            RenderingHints.Key key = null;
            Object value = null;

            int hintPos = dataInput.readInt();
            int valuePos = dataInput.readInt();
            // A -1 in either slot marks an entry to skip. Both ints are still consumed, which
            // keeps the stream aligned.
            if (hintPos == -1 || valuePos == -1) {
                continue;
            }

            // Hint indexes 0 to 9 select a RenderingHints key, and the value index selects one of
            // that key's constants. For example, 3 then 3 gives KEY_TEXT_ANTIALIASING with
            // VALUE_TEXT_ANTIALIAS_GASP. A value index not listed for its key leaves value null,
            // and null is what gets stored.
            if (hintPos == 0) {
                key = RenderingHints.KEY_ANTIALIASING;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_ANTIALIAS_ON;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_ANTIALIAS_OFF;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_ANTIALIAS_DEFAULT;
                }
            } else if (hintPos == 1) {
                key = RenderingHints.KEY_RENDERING;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_RENDER_SPEED;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_RENDER_QUALITY;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_RENDER_DEFAULT;
                }
            } else if (hintPos == 2) {
                key = RenderingHints.KEY_DITHERING;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_DITHER_DISABLE;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_DITHER_ENABLE;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_DITHER_DEFAULT;
                }
            } else if (hintPos == 3) {
                key = RenderingHints.KEY_TEXT_ANTIALIASING;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
                } else if (valuePos == 3) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_GASP;
                } else if (valuePos == 4) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
                } else if (valuePos == 5) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR;
                } else if (valuePos == 6) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB;
                } else if (valuePos == 7) {
                    value = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR;
                }
            } else if (hintPos == 4) {
                key = RenderingHints.KEY_TEXT_LCD_CONTRAST;
                // LCD contrast is numeric, so the value index is used directly as the value: 140
                // becomes Integer 140.
                value = new Integer(valuePos);

            } else if (hintPos == 5) {
                key = RenderingHints.KEY_FRACTIONALMETRICS;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_FRACTIONALMETRICS_OFF;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_FRACTIONALMETRICS_ON;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT;
                }

            } else if (hintPos == 6) {
                key = RenderingHints.KEY_INTERPOLATION;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                }
            } else if (hintPos == 7) {
                key = RenderingHints.KEY_ALPHA_INTERPOLATION;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT;
                }
            } else if (hintPos == 8) {
                key = RenderingHints.KEY_COLOR_RENDERING;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_COLOR_RENDER_SPEED;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_COLOR_RENDER_QUALITY;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_COLOR_RENDER_DEFAULT;
                }
            } else if (hintPos == 9) {
                key = RenderingHints.KEY_STROKE_CONTROL;
                if (valuePos == 0) {
                    value = RenderingHints.VALUE_STROKE_DEFAULT;
                } else if (valuePos == 1) {
                    value = RenderingHints.VALUE_STROKE_NORMALIZE;
                } else if (valuePos == 2) {
                    value = RenderingHints.VALUE_STROKE_PURE;
                }
            } else {
                // unknown hint, skip it
                continue;
            }
            // Only known keys reach here. A later entry with the same key overwrites an earlier
            // one.
            map.put(key, value);
        }
        return map;
    }

    /**
     * read a float array
     */
    private float[] readFloatArray(final DataInputStream dataInput) throws IOException {
        float[] result = null;
        int length = dataInput.readInt();
        // A length of 0 or less returns null rather than an empty array, and after a negative
        // length no floats are read.
        if (length > 0) {
            result = new float[length];
            for (int i = 0; i < result.length; i++) {
                result[i] = dataInput.readFloat();
            }
        }
        return result;
    }

    /**
     * read a color
     */
    private Color readColor(final DataInputStream dataInput) throws IOException {
        // The int is packed ARGB with alpha kept: 0x80FF0000 is red at alpha 128.
        return new Color(dataInput.readInt(), true);
    }

    /**
     * read a color array
     */
    private Color[] readColors(final DataInputStream dataInput) throws IOException {
        int length = dataInput.readInt();
        // A negative length makes this allocation throw NegativeArraySizeException.
        Color[] colors = new Color[length];

        for (int i = 0; i < colors.length; i++) {
            colors[i] = readColor(dataInput);
        }

        return colors;
    }

    /**
     * read the affine transform
     */
    private AffineTransform readTransform(final DataInputStream dataInput) throws IOException {
        // Six doubles in AffineTransform's constructor order m00, m10, m01, m11, m02, m12, which
        // is the same order getMatrix fills.
        double m00 = dataInput.readDouble();
        double m10 = dataInput.readDouble();
        double m01 = dataInput.readDouble();
        double m11 = dataInput.readDouble();
        double m02 = dataInput.readDouble();
        double m12 = dataInput.readDouble();
        return new AffineTransform(m00, m10, m01, m11, m02, m12);
    }

    /**
     * read an image
     */
    protected Image readImage(final DataInputStream dataInput) throws IOException {

        // Layout: a byte count, then encoded image bytes for ImageIO to decode. ImageIO.read
        // returns null when no installed reader recognizes the format.
        int length = dataInput.readInt();

        byte[] dates = new byte[length];
        dataInput.readFully(dates, 0, length);
        ByteArrayInputStream bais = new ByteArrayInputStream(dates);
        return ImageIO.read(bais);
    }

    /**
     * read an int array
     */
    private int[] readIntArray(final DataInputStream dataInput) throws IOException {
        // Unlike readFloatArray, a length of 0 yields an empty array, not null.
        int size = dataInput.readInt();
        int[] array = new int[size];
        for (int i = 0; i < array.length; i++) {
            array[i] = dataInput.readInt();
        }
        return array;
    }

    /**
     * read an shape
     */
    private Shape readShape(final DataInputStream dataInput) throws IOException {
        GeneralPath gp;

        // This first int is passed to GeneralPath(int), which takes a winding rule, so it must be
        // PathIterator.WIND_EVEN_ODD (0) or WIND_NON_ZERO (1). The value -1 means a null shape.
        int size = dataInput.readInt();

        if (size == -1) {
            return null;
        }
        gp = new GeneralPath(size);
        int nextInt = dataInput.readInt();
        // Segments follow as a code plus coordinates until a -1 code. Codes 0 (moveTo) and 1
        // (lineTo) read two floats, 2 (quadTo) reads four, 3 (curveTo) reads six and 4 (closePath)
        // reads none, matching PathIterator's SEG_ constants.
        while (nextInt != -1) {
            switch (nextInt) {
                case 0:
                    gp.moveTo(dataInput.readFloat(), dataInput.readFloat());
                    break;
                case 1:
                    gp.lineTo(dataInput.readFloat(), dataInput.readFloat());
                    break;
                case 2:
                    gp.quadTo(dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat());
                    break;
                case 3:
                    gp.curveTo(dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat(), dataInput.readFloat());
                    break;
                case 4:
                    gp.closePath();
                    break;
                // An unknown code reads no coordinates, and the loop goes on to the next int.
                default:
                    break;
            }
            nextInt = dataInput.readInt();
        }
        return gp;
    }

    /**
     * read an font
     */
    protected Font readFont(final DataInputStream dataInput) throws IOException {
        // Layout: font name as UTF, then style bits, then point size.
        String name = dataInput.readUTF();
        return new Font(name, dataInput.readInt(), dataInput.readInt());
    }

    /**
     * Dump the command list to an output stream
     *
     * @param out the stream to dump to
     */
    public void dump(final PrintStream out) {
        // Debug listing: a header with the command count, then each command's toString on its own
        // indented line.
        out.println("=== BufferedGraphics: " + commands.size() + " commands ===");
        for (RenderCommand cmd : commands) {
            out.println("  " + cmd);
        }
    }

    /**
     * the list
     *
     * @return the list
     */
    public List<RenderCommand> getList() {
        // Returns the live list, not a copy, so changes made through it alter what drawTo, writeTo
        // and dump see.
        return commands;
    }
}
