/*
 * Records one Graphics2D or Graphics call as an Operation plus a positional argument list, so the
 * call can later be replayed on a real Graphics2D with execute or serialized with writeTo. Both
 * methods switch on the operation and read arguments in the order of the matching AWT method's
 * parameters. execute indexes into an array copy, while writeTo and its helpers remove each
 * argument from the front of the shared list as they write it. A written command has therefore
 * consumed its list, which no longer holds what execute or another writeTo expects. The stream
 * form is the operation's ordinal followed by an operation-specific payload.
 */
package com.inet.report.renderer.doc;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.encode.PngEncoder;
import com.inet.report.util.BinaryWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.List;
import java.util.Map;

public class DrawCommand
{

  /**
   * Each constant names the AWT call it stands for, with suffixes telling overloads apart by their
   * argument shapes. writeTo emits ordinal() as the command code, so inserting, removing or
   * reordering constants changes the numbers in every written stream.
   */
  public enum Operation
  {
      /***********************************************
       * METHODEN AUS AWT GRAPHICS2D
       **********************************************/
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
      /***********************************************
       * METHODEN AUS AWT GRAPHICS
       *********************************************/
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
      SET_GRADIENT_PAINT,
      /**
       * Special command to switch to a second graphics.
       */
      GRAPHICS_SWITCH,
      END_FLAG

  }


  /**
   * Set once by the constructor, which rejects null, so the switch statements never see null here.
   */
  private Operation operation = null;
  /**
   * Held by reference: writeTo removes elements from this same list, so the caller's list shrinks
   * as the command is written. May be null, in which case execute works with a null params array.
   */
  private List<Object> arguments = null;
  private int commandId;

  /**
   * Creates a new DrawCommand object.
   *
   * @param id the id of the draw command
   * @param opCode the operation
   * @param params the arguments of the operation
   * @throws IllegalArgumentException if opCode is null
   */
  public DrawCommand(int id, Operation opCode, List<Object> params)
  {
    // A null operation would make both switches throw NullPointerException later, so it is
    // rejected up front; the message appends opCode, which is always null at this point.
    if (opCode == null)
    {
      throw new IllegalArgumentException("Keine Methode mit diesem Namen vorhanden:" + opCode);
    }
    operation = opCode;
    arguments = params;
    commandId = id;
  }

  /**
   * Ausführen des DrawCommands mit einem Graphics2D Objekt
   *
   * @param g2d Graphics2D
   */
  public void execute(Graphics2D g2d)
  {
    // A null Graphics2D makes the whole call a no-op rather than an error.
    if (g2d != null)
    {
      Object[] params = null;
      // With a null argument list params stays null, so any case that reads params throws
      // NullPointerException, which the catch clauses below do not translate.
      if (arguments != null)
      {
        params = (Object[])arguments.toArray();
      }
      try
      {
        // Each case casts params by position to the parameter types of the matching Graphics2D
        // call and unboxes wrappers, so arguments must be the exact wrapper type: Integer for int
        // parameters, Float for DRAW_STRING_WITH_FLOAT; a Double in their place raises
        // ClassCastException.
        switch (operation)
        {
          case ADD_RENDERING_HINTS:
            g2d.addRenderingHints((Map<?, ?>)params[0]);
            break;
          case CLIP:
            g2d.clip((Shape)params[0]);
            break;
          case DRAW:
            g2d.draw((Shape)params[0]);
            break;
          case DRAW_GLYPH_VECTOR:
            g2d.drawGlyphVector((GlyphVector)params[0], (Float)params[1], (Float)params[2]);
            break;
          case DRAW_IMAGE_WITH_XFORM:
            g2d.drawImage((Image)params[0], (AffineTransform)params[1], (ImageObserver)params[2]);
            break;
          case DRAW_IMAGE_WITH_BUFF_IMG:
            g2d.drawImage((BufferedImage)params[0], (BufferedImageOp)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case DRAW_RENDERABLE_IMAGE:
            g2d.drawRenderableImage((RenderableImage)params[0], (AffineTransform)params[1]);
            break;
          case DRAW_RENDERED_IMAGE:
            g2d.drawRenderedImage((RenderedImage)params[0], (AffineTransform)params[1]);
            break;
          case DRAW_STRING_WITH_INT:
            g2d.drawString((String)params[0], (Integer)params[1], (Integer)params[2]);
            break;
          case DRAW_STRING_WITH_FLOAT:
            g2d.drawString((String)params[0], ((Float)params[1]).floatValue(), ((Float)params[2]).floatValue());
            break;
          case DRAW_STRING_WITH_ACI_AND_INT:
            g2d.drawString((AttributedCharacterIterator)params[0], (Integer)params[1], (Integer)params[2]);
            break;
          case DRAW_STRING_WITH_ACI_AND_FLOAT:
            g2d.drawString((AttributedCharacterIterator)params[0], (Float)params[1], (Float)params[2]);
            break;
          case FILL:
            g2d.fill((Shape)params[0]);
            break;
          // The getter cases call the getter and discard its result, so replaying them leaves g2d
          // unchanged.
          case GET_BACKGROUND:
            g2d.getBackground();
            break;
          case GET_COMPOSITE:
            g2d.getComposite();
            break;
          case GET_DEVICE_CONFIGURATION:
            g2d.getDeviceConfiguration();
            break;
          case GET_FONT_RENDER_CONTEXT:
            g2d.getFontRenderContext();
            break;
          case GET_PAINT:
            g2d.getPaint();
            break;
          case GET_RENDERING_HINT:
            g2d.getRenderingHint((RenderingHints.Key)params[0]);
            break;
          case GET_RENDERING_HINTS:
            g2d.getRenderingHints();
            break;
          case GET_STROKE:
            g2d.getStroke();
            break;
          case GET_TRANSFORM:
            g2d.getTransform();
            break;
          case HIT:
            g2d.hit((Rectangle)params[0], (Shape)params[1], (Boolean)params[2]);
            break;
          case ROTATE:
            g2d.rotate((Double)params[0]);
            break;
          case ROTATE_WITH_COORDS:
            g2d.rotate((Double)params[0], (Double)params[1], (Double)params[2]);
            break;
          case SCALE:
            g2d.scale((Double)params[0], (Double)params[1]);
            break;
          case SET_BACKGROUND:
            g2d.setBackground((Color)params[0]);
            break;
          case SET_COMPOSITE:
            g2d.setComposite((Composite)params[0]);
            break;
          // Both paint operations replay through setPaint; they differ only in how writeTo
          // serializes the argument.
          case SET_GRADIENT_PAINT:
          case SETPAINT:
            g2d.setPaint((Paint)params[0]);
            break;
          case SET_RENDERING_HINT:
            g2d.setRenderingHint((RenderingHints.Key)params[0], params[1]);
            break;
          case SET_RENDERING_HINTS:
            g2d.setRenderingHints((Map<?, ?>)params[0]);
            break;
          case SET_STROKE:
            g2d.setStroke((Stroke)params[0]);
            break;
          case SET_TRANSFORM:
            g2d.setTransform((AffineTransform)params[0]);
            break;
          case SHEAR:
            g2d.shear((Double)params[0], (Double)params[1]);
            break;
          case TRANSFORM:
            g2d.transform((AffineTransform)params[0]);
            break;
          case TRANSLATE_WITH_INT:
            g2d.translate((Integer)params[0], (Integer)params[1]);
            break;
          case TRANSLATE_WITH_DOUBLE:
            g2d.translate((Double)params[0], (Double)params[1]);
            break;
            ///AWT
          case CLEAR_RECT:
            g2d.clearRect((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case CLIP_RECT:
            g2d.clipRect((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case COPY_AREA:
            g2d.copyArea((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5]);
            break;
          // Disposes the target graphics itself; per the Graphics contract, g2d should not be
          // drawn on by later commands after this.
          case DISPOSE:
            g2d.dispose();
            break;
          case DRAW_ARC:
            g2d.drawArc((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5]);
            break;
          case DRAW_IMAGE_WITH_OBS:
            g2d.drawImage((Image)params[0], (Integer)params[1], (Integer)params[2], (ImageObserver)params[3]);
            break;
          case DRAW_IMAGE_WITH_BG:
            g2d.drawImage((Image)params[0], (Integer)params[1], (Integer)params[2], (Color)params[3],
                (ImageObserver)params[4]);
            break;
          case DRAW_IMAGE_WITH_SIZE:
            g2d.drawImage((Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (ImageObserver)params[5]);
            break;
          case DRAW_IMAGE_WITH_SIZE_AND_BG:
            g2d.drawImage((Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Color)params[5], (ImageObserver)params[6]);
            break;
          case DRAW_IMAGE_WITH_CORNER:
            g2d.drawImage((Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5], (Integer)params[6], (Integer)params[7], (Integer)params[8],
                (ImageObserver)params[9]);
            break;
          case DRAW_IMAGE_WITH_CORNER_AND_BG:
            g2d.drawImage((Image)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5], (Integer)params[6], (Integer)params[7], (Integer)params[8],
                (Color)params[9], (ImageObserver)params[10]);
            break;
          case DRAW_LINE:
            g2d.drawLine((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case DRAW_OVAL:
            g2d.drawOval((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case DRAW_POLYGON:
            g2d.drawPolygon((int[])params[0], (int[])params[1], (Integer)params[2]);
            break;
          case DRAW_POLYLINE:
            g2d.drawPolyline((int[])params[0], (int[])params[1], (Integer)params[2]);
            break;
          case DRAW_ROUND_RECT:
            g2d.drawRoundRect((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5]);
            break;
          case FILL_ARC:
            g2d.fillArc((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5]);
            break;
          case FILL_OVAL:
            g2d.fillOval((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case FILL_POLYGON:
            g2d.fillPolygon((int[])params[0], (int[])params[1], (Integer)params[2]);
            break;
          case FILL_RECT:
            g2d.fillRect((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case FILL_ROUND_RECT:
            g2d.fillRoundRect((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3],
                (Integer)params[4], (Integer)params[5]);
            break;
          case GET_CLIP:
            g2d.getClip();
            break;
          case GET_CLIP_BOUNDS:
            g2d.getClipBounds();
            break;
          case GET_COLOR:
            g2d.getColor();
            break;
          case GET_FONT:
            g2d.getFont();
            break;
          case GET_FONT_METRICS:
            g2d.getFontMetrics((Font)params[0]);
            break;
          case SET_CLIP:
            g2d.setClip((Shape)params[0]);
            break;
          case SET_CLIP_WITH_SHAPE:
            g2d.setClip((Integer)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3]);
            break;
          case SET_COLOR:
            g2d.setColor((Color)params[0]);
            break;
          case SET_FONT:
            g2d.setFont((Font)params[0]);
            break;
          case SET_PAINT_MODE:
            g2d.setPaintMode();
            break;
          case SET_XOR_MODE:
            g2d.setXORMode((Color)params[0]);
            break;
          // Operations without a case here, such as CREATE, GRAPHICS_SWITCH and END_FLAG, land in
          // this branch.
          default:
            throw new IllegalStateException("Kein Methodenname gefunden:" + operation.toString());
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        // An argument list shorter than the call needs, e.g. FILL_RECT with only three Integers
        // failing at params[3], surfaces as this exception; the original exception is not attached
        // as its cause.
        throw new IllegalStateException("Nicht genügend Parameter übergeben");
      }
      catch (ClassCastException e)
      {
        // A wrong element type, such as a Double where an Integer is cast, ends here, also without
        // the cause.
        throw new IllegalStateException("Fasche Parameter-Typen übergeben");
      }
    }

  }

  /**
   * Schreibt das DrawCommand in einen BinaryWriter
   *
   * @param cw BinaryWriter
   */
  public void writeTo(BinaryWriter cw)
  {
    if (cw != null)
    {
      // The command code is written before any payload; what follows depends only on the
      // operation, so a reader must know each operation's field order as laid out below.
      cw.writeInt(operation.ordinal());
      switch (operation)
      {
        // Shape arguments are written as a flattened path by writePath, not as their concrete
        // shape class.
        case CLIP:
        case DRAW:
        case FILL:
        case SET_CLIP:
          writePath(cw);
          break;
        // Arguments are image, BufferedImageOp, x, y; the op is removed without being written, so
        // it has no effect on the stream.
        case DRAW_IMAGE_WITH_BUFF_IMG:
          writeImage(cw);
          arguments.remove(0); //Image op
          writeInts(2, cw);
          break;
        // These three share a payload of PNG image bytes followed by the six transform values; the
        // ImageObserver of DRAW_IMAGE_WITH_XFORM stays in the list unwritten.
        case DRAW_RENDERED_IMAGE:
        case DRAW_RENDERABLE_IMAGE:
        case DRAW_IMAGE_WITH_XFORM:
          writeImage(cw);
          writeTransform(cw);
          break;
        // Payload is the rectangle as x, y, width, height ints, then the shape's path, then the
        // onStroke flag.
        case HIT:
          Rectangle rect = (Rectangle)arguments.remove(0);
          cw.writeInt(rect.x);
          cw.writeInt(rect.y);
          cw.writeInt(rect.width);
          cw.writeInt(rect.height);
          writePath(cw);
          cw.writeBoolean((Boolean)arguments.remove(0));
          break;
        case ROTATE:
          cw.writeDouble(((Double)arguments.remove(0)));
          break;
        case ROTATE_WITH_COORDS:
          cw.writeDouble(((Double)arguments.remove(0)));
          cw.writeDouble(((Double)arguments.remove(0)));
          cw.writeDouble(((Double)arguments.remove(0)));
          break;
        // Two doubles in argument order, e.g. SCALE with 2.0 and 0.5 writes 2.0 then 0.5.
        case TRANSLATE_WITH_DOUBLE:
        case SCALE:
        case SHEAR:
          cw.writeDouble(((Double)arguments.remove(0)));
          cw.writeDouble(((Double)arguments.remove(0)));
          break;
        case TRANSLATE_WITH_INT:
          writeInts(2, cw);
          break;
        case SET_TRANSFORM:
        case TRANSFORM:
          writeTransform(cw);
          break;
        // Writes the start point as floats, the start color as packed ARGB, then the end point and
        // end color the same way, then the cyclic flag; Point2D doubles are narrowed to float, and
        // a Paint that is not a GradientPaint throws ClassCastException.
        case SET_GRADIENT_PAINT:
          GradientPaint paint = (GradientPaint)arguments.remove(0);
          Point2D point = paint.getPoint1();
          cw.writeFloat((float)point.getX());
          cw.writeFloat((float)point.getY());
          cw.writeInt(paint.getColor1().getRGB());
          point = paint.getPoint2();
          cw.writeFloat((float)point.getX());
          cw.writeFloat((float)point.getY());
          cw.writeInt(paint.getColor2().getRGB());
          cw.writeBoolean(paint.isCyclic());
          break;
        // Only a Color paint can be written: writeColor casts the argument to Color, so any other
        // Paint throws ClassCastException here even though execute would replay it.
        case SETPAINT:
          writeColor(cw);
          break;
        // Requires an AlphaComposite; its rule constant and alpha are the whole payload.
        case SET_COMPOSITE:
          AlphaComposite compAC = (AlphaComposite)arguments.remove(0);
          cw.writeInt(compAC.getRule());
          cw.writeFloat(compAC.getAlpha());
          break;

        // Requires a BasicStroke. The dash array gets a length prefix of -1 when absent, so a
        // reader can tell no dash (-1, no floats) from an empty one (0, no floats); the loop runs
        // zero times for -1. For dash {4, 2} this part reads 2, 4.0, 2.0, then the phase.
        case SET_STROKE:
          BasicStroke stroke = (BasicStroke)arguments.remove(0);
          cw.writeFloat(stroke.getLineWidth());
          cw.writeInt(stroke.getEndCap());
          cw.writeInt(stroke.getLineJoin());
          cw.writeFloat(stroke.getMiterLimit());
          float dash[] = stroke.getDashArray();
          int dashLength = -1;
          if (dash != null)
          {
            dashLength = dash.length;
          }
          cw.writeInt(dashLength);
          for (int i = 0; i < dashLength; i++)
          {
            cw.writeFloat(dash[i]);
          }
          cw.writeFloat(stroke.getDashPhase());
          break;

        /**
         * Liste von Ints
         */
        case CLEAR_RECT:
        case CLIP_RECT:
        case SET_CLIP_WITH_SHAPE:
        case DRAW_LINE:
        case DRAW_OVAL:
        case FILL_OVAL:
        case FILL_RECT:
          // Four ints in call order: x, y, width, height for the rectangle and oval calls, x1, y1,
          // x2, y2 for DRAW_LINE.
          writeInts(4, cw);
          break;
        case COPY_AREA:
        case DRAW_ROUND_RECT:
        case DRAW_ARC:
        case FILL_ARC:
        case FILL_ROUND_RECT:
          // Six ints in call order, e.g. DRAW_ARC writes x, y, width, height, startAngle,
          // arcAngle.
          writeInts(6, cw);
          break;
        // These operations write only the command code.
        case DISPOSE:
        case SET_PAINT_MODE:
        case GRAPHICS_SWITCH:
        {
          //Keine Parameter notwendig
          break;
        }
        // In every image case below, the ImageObserver argument comes last, is never written and
        // stays in the list.
        case DRAW_IMAGE_WITH_OBS:
          writeImage(cw);
          writeInts(2, cw);
          break;
        case DRAW_IMAGE_WITH_BG:
          writeImage(cw);
          writeInts(2, cw);
          writeColor(cw);
          break;
        case DRAW_IMAGE_WITH_SIZE:
          writeImage(cw);
          writeInts(4, cw);
          break;
        case DRAW_IMAGE_WITH_SIZE_AND_BG:
          writeImage(cw);
          writeInts(4, cw);
          writeColor(cw);
          break;
        case DRAW_IMAGE_WITH_CORNER:
          writeImage(cw);
          writeInts(8, cw);
          break;
        case DRAW_IMAGE_WITH_CORNER_AND_BG:
          writeImage(cw);
          writeInts(8, cw);
          writeColor(cw);
          break;
        // XOR mode and the current color share the same single ARGB int payload.
        case SET_COLOR:
        case SET_XOR_MODE:
          writeColor(cw);
          break;
        case SET_BACKGROUND:
          writeColor(cw);
          break;
        case DRAW_POLYGON:
        case DRAW_POLYLINE:
        case FILL_POLYGON:
          // Writes the x array then the y array, each preceded by its length, then nPoints;
          // nothing checks nPoints against the array lengths. For xs {0, 10}, ys {0, 5} and n 2
          // the payload is 2, 0, 10, 2, 0, 5, 2.
          for (int i = 0; i < 2; i++)
          {
            int[] coords = (int[])arguments.remove(0);
            cw.writeInt(coords.length);
            for (int nextPoint : coords)
            {
              cw.writeInt(nextPoint);
            }
          }
          cw.writeInt((Integer)arguments.remove(0));
          break;
        case SET_FONT:
          writeFont(cw);
          break;
        case DRAW_STRING_WITH_INT:
          cw.writeUTF((String)arguments.remove(0));
          writeInts(2, cw);
          break;
        case DRAW_STRING_WITH_FLOAT:
          cw.writeUTF((String)arguments.remove(0));
          cw.writeFloat(((Float)arguments.remove(0)).floatValue());
          cw.writeFloat(((Float)arguments.remove(0)).floatValue());
          break;
        // Operations with no payload layout above, including ADD_RENDERING_HINTS,
        // DRAW_GLYPH_VECTOR, the iterator drawString variants, the getters and the rendering-hint
        // setters, cannot be written and throw here.
        default:
          throw new IllegalStateException("Kein Methodenname gefunden:" + operation.toString());

      }
    }

  }

  /**
   * Removes and writes count Integer arguments from the front of the list; too few elements throws
   * IndexOutOfBoundsException and a non-Integer throws ClassCastException, neither caught here.
   */
  private void writeInts(int count, BinaryWriter cw)
  {
    for (int i = 0; i < count; i++)
    {
      cw.writeInt(((Integer)arguments.remove(0)).intValue());
    }
  }

  /**
   * Writes the front argument as one int from Color.getRGB, which packs alpha, red, green and
   * blue, e.g. opaque red becomes 0xFFFF0000.
   */
  private final void writeColor(BinaryWriter cw)
  {
    cw.writeInt(((Color)arguments.remove(0)).getRGB());
  }

  /**
   * Writes the six matrix entries in AffineTransform.getMatrix order: m00, m10, m01, m11, m02,
   * m12. A pure translation by (5, 7) gives 1, 0, 0, 1, 5, 7.
   */
  private final void writeTransform(BinaryWriter cw)
  {
    AffineTransform af = (AffineTransform)arguments.remove(0);
    cw.writeDouble(af.getScaleX());
    cw.writeDouble(af.getShearY());
    cw.writeDouble(af.getShearX());
    cw.writeDouble(af.getScaleY());
    cw.writeDouble(af.getTranslateX());
    cw.writeDouble(af.getTranslateY());
  }

  /**
   * Only name, style bits and integer point size are written; other font attributes and any
   * fractional part of the size are not carried.
   */
  private final void writeFont(BinaryWriter cw)
  {
    Font font = (Font)arguments.remove(0);
    cw.writeUTF(font.getName());
    cw.writeInt(font.getStyle());
    cw.writeInt(font.getSize());
  }

  /**
   * Flattens any Shape into its winding rule followed by one record per segment: the segment type,
   * then the floats that type uses, 2 for move or line, 4 for quadratic, 6 for cubic, none for
   * close. A null transform keeps coordinates in the shape's own space, and -1 ends the list. A
   * line from (0,0) to (10,5) gives rule, 0, 0, 0, 1, 10, 5, -1.
   */
  private final void writePath(BinaryWriter cw)
  {
    Shape shape = (Shape)arguments.remove(0);
    PathIterator pathIterator = shape.getPathIterator(null);
    cw.writeInt(pathIterator.getWindingRule());
    float[] coords = new float[6];
    while (!pathIterator.isDone())
    {
      int segment = pathIterator.currentSegment(coords);
      cw.writeInt(segment);
      switch (segment)
      {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
        {
          cw.writeFloat(coords[0]);
          cw.writeFloat(coords[1]);
          break;
        }

        case PathIterator.SEG_QUADTO:
        {
          cw.writeFloat(coords[0]);
          cw.writeFloat(coords[1]);
          cw.writeFloat(coords[2]);
          cw.writeFloat(coords[3]);
          break;
        }

        case PathIterator.SEG_CUBICTO:
        {
          cw.writeFloat(coords[0]);
          cw.writeFloat(coords[1]);
          cw.writeFloat(coords[2]);
          cw.writeFloat(coords[3]);
          cw.writeFloat(coords[4]);
          cw.writeFloat(coords[5]);
          break;
        }

        case PathIterator.SEG_CLOSE:
        {
          break;
        }
        default:
        {
          throw new RuntimeException("Unknown Shape Segment type:" + segment);
        }
      }
      pathIterator.next();
    }
    // -1 is not a valid segment type, so it marks the end of the segment list for a reader.
    cw.writeInt(-1);
  }

  /**
   * Removes the front argument and writes it as a length-prefixed PNG byte array.
   */
  final void writeImage(BinaryWriter writer)
  {
    Object image = arguments.remove(0);
    // A RenderableImage is first rendered at its default size so it can take the RenderedImage
    // branch below.
    if (image instanceof RenderableImage)
    {
      image = ((RenderableImage)image).createDefaultRendering();
    }
    // AWT Images, including BufferedImage, which is also a RenderedImage, go to PngEncoder;
    // everything else is cast to RenderedImage, so an argument of neither type throws
    // ClassCastException.
    byte[] imageAsPNG = image instanceof Image ? PngEncoder.encodePng((Image)image) : PNGEncoder.getPNGImageData((RenderedImage)image);
    // The byte count comes first so a reader knows where the image ends and the next field starts.
    writer.writeInt(imageAsPNG.length);
    writer.write(imageAsPNG);
  }

  /**
   * Returns the actual id of the draw command.
   *
   * @return the id of the draw command.
   */
  public int getId()
  {
    return commandId;
  }

  /**
   * @return the operation
   */
  public Operation getOperation()
  {
    return operation;
  }

}
