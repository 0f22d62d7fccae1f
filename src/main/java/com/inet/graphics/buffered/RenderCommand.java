package com.inet.graphics.buffered;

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
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Ein einzelnes Zeichenkommando, das auf ein Graphics2D angewendet oder serialisiert werden kann.
 *
 */
public class RenderCommand
{
  /**
   * Liste aller Operationen, die serialisiert oder im Graphics2D angewendet werden koennen.
   * Beim Serialisieren wird die Ordinalzahl der Operation geschrieben.
   */
  public static enum Operation
  {
    /**
     * Addiert mehrere RenderingHints zu den bestehenden. Der Parameter ist eine Map<RenderingHint.Key,Object>.
     * Entspricht Graphics2D.addRenderingHint(Map<RenderingHint.Key,Object>)
     */
    ADD_RENDERING_HINTS, // 0x00
    /**
     * Fügt eine Schnittfläche hinzu.
     * Entspricht Graphics2D.clip(Shape)
     */
    CLIP, // 0x01
    /**
     * Zeichnet einen Rand (Umriss).
     * Entspricht Graphics2D.draw(Shape)
     */
    DRAW, // 0x02
    /**
     * Zeichnet einen GlyphVector -> einen Text.
     * Entspricht Graphics2D.drawGlyphVector(GlyphVector,float,float)
     */
    DRAW_GLYPH_VECTOR, // 0x03
    /**
     * Entspricht Graphics2D.drawImage(Image,AffineTransform,ImageObserver)
     */
    DRAW_IMAGE_WITH_XFORM, // 0x04
    /**
     * Entspricht Graphics2D.drawImage(BufferedImage,BufferedImageOp,int,int)
     */
    DRAW_IMAGE_WITH_BUFF_IMG, // 0x05
    /**
     * Entspricht Graphics2D.drawRenderableImage(RenderableImage,AffineTransform)
     */
    DRAW_RENDERABLE_IMAGE, // 0x06
    /**
     * Entspricht Graphics2D.drawRenderedImage(RenderedImage,AffineTransform)
     */
    DRAW_RENDERED_IMAGE, // 0x07
    /**
     * Entspricht Graphics2D.drawString(String,int,int)
     */
    DRAW_STRING_WITH_INT, // 0x08
    /**
     * Entspricht Graphics2D.drawString(String,float,float)
     */
    DRAW_STRING_WITH_FLOAT, // 0x09
    /**
     * Entspricht Graphics2D.drawString(AttributedCharacterIterator,int,int)
     */
    DRAW_STRING_WITH_ACI_AND_INT, // 0x0a
    /**
     * Entspricht Graphics2D.drawString(AttributedCharacterIterator,float,float)
     */
    DRAW_STRING_WITH_ACI_AND_FLOAT, // 0x0b
    /**
     * Füllt das Innere einer Form.
     * Entspricht Graphics2D.fill(Shape)
     */
    FILL, // 0x0c
    /**
     * Gibt die Hintergrundfarbe aus dem Zeichenkontext zurück.
     * Entspricht Graphics2D.getBackground()
     */
    GET_BACKGROUND, // 0x0d
    /**
     * Entspricht Graphics2D.getComposite()
     */
    GET_COMPOSITE, // 0x0e
    /**
     * Entspricht Graphics2D.getDeviceConfiguration()
     */
    GET_DEVICE_CONFIGURATION, // 0x0f
    /**
     * Entspricht Graphics2D.getFontRenderContext()
     */
    GET_FONT_RENDER_CONTEXT, // 0x10
    /**
     * Entspricht Graphics2D.getPaint()
     */
    GET_PAINT, // 0x11
    /**
     * Gibt den Wert eines RenderingHint aus dem zeichenkontext zurück.
     * Entspricht Graphics2D.getRenderingHint(RenderingHint.Key)
     */
    GET_RENDERING_HINT, // 0x12
    /**
     * Gibt alle RenderingHints aus dem zeichenkontext zurück.
     * Entspricht Graphics2D.getRenderingHints()
     */
    GET_RENDERING_HINTS, // 0x13
    /**
     * Gibt den aktuellen Strich für stifte im zeichenkontext zurück.
     * Entspricht Graphics2D.getStroke()
     */
    GET_STROKE, // 0x14
    /**
     * Gibt die aktuelle Transformation im zeichenkontext zurück.
     * Entspricht Graphics2D.getTransform()
     */
    GET_TRANSFORM, // 0x15
    /**
     * prüft auf Trefferpunkt in Kontext Rechteck.
     * Entspricht Graphics2D.hit(Rectangle,Shape,boolean)
     */
    HIT, // 0x16
    /**
     * Entspricht Graphics2D.rotate(double)
     */
    ROTATE, // 0x17
    /**
     * Entspricht Graphics2D.rotate(double,double,double)
     */
    ROTATE_WITH_COORDS, // 0x18
    /**
     * Entspricht Graphics2D.scale(double,double)
     */
    SCALE, // 0x19
    /**
     * setzt Hintergrundfarbe im zeichenkontext.
     * Entspricht Graphics2D.setBackground(Color)
     */
    SET_BACKGROUND, // 0x1a
    /**
     * legt zusammensetzungen/kombination für spätere zeichen operationen fest.
     * Entspricht Graphics2D.setComposite(Composite)
     */
    SET_COMPOSITE, // 0x1b
    /**
     * Informiert den Zeichenkontext darüber, dass das
     * folgende "DRAW" oder "FILL"-Kommando mit der übergebenen
     * Farbe ausgeführt werden soll.
     */
    SETPAINT, // 0x1c
    /**
     * Setzt einen RenderingHint im Zeichenkontext.
     * Entspricht Graphics2D.setRenderingHint(RenderingHint.Key,Object)
     */
    SET_RENDERING_HINT, // 0x1d
    /**
     * Setzt mehrere RenderingHints im Zeichenkontext.
     * Entspricht Graphics2D.setRenderingHints(Map<?,?>)
     */
    SET_RENDERING_HINTS, // 0x1e
    /**
     * Setzt den Strich für stifte im zeichenkontext.
     * Entspricht Graphics2D.setStroke(Stroke)
     */
    SET_STROKE, // 0x1f
    /**
     * Setzt die Transformation im zeichenkontext.
     * Entspricht Graphics2D.setTransform(AffineTransform)
     */
    SET_TRANSFORM, // 0x20
    /**
     * Entspricht Graphics2D.shear(double,double)
     */
    SHEAR, // 0x21
    /**
     * führt Transformationsoperationen im Zeichenkontext durch.
     * Entspricht Graphics2D.transform(AffineTransform)
     */
    TRANSFORM, // 0x22
    /**
     * Entspricht Graphics2D.translate(int,int)
     */
    TRANSLATE_WITH_INT, // 0x23
    /**
     * Entspricht Graphics2D.translate(double,double)
     */
    TRANSLATE_WITH_DOUBLE, // 0x24
    /**
     * Löscht einen Teil des Hintergrunds des Zeichenbereichs.
     * Dokumentation von Graphics.clearRect
     */
    CLEAR_RECT, // 0x25
    /**
     * Schneidet den aktuellen Clip mit dem angegebenen Rechteck.
     * Dokumentation von Graphics.clipRect
     */
    CLIP_RECT, // 0x26
    /**
     * Kopiert die Grafik des aktuellen Bereichs.
     * Dokumentation von Graphics.copyArea
     */
    COPY_AREA, // 0x27
    /**
     * Dokumentation von Graphics.create
     */
    CREATE, // 0x28
    /**
     * Dispose
     */
    DISPOSE, // 0x29
    /**
     * Zeichnet ein Bogen in den angegebenen Bereich, begrenzt durch einen Anfangswinkel + Winkelweite.
     * Dokumentation von Graphics.drawArc
     */
    DRAW_ARC, // 0x2a
    /**
     * Dokumentation von Graphics.drawImage
     */
    DRAW_IMAGE_WITH_OBS, // 0x2b
    /**
     * Zeichnet ein Bild mit einer Hintergrundfarbe.
     * Dokumentation von Graphics.drawImage
     */
    DRAW_IMAGE_WITH_BG, // 0x2c
    /**
     * Dokumentation von Graphics.drawImage
     */
    DRAW_IMAGE_WITH_SIZE, // 0x2d
    /**
     * Dokumentation von Graphics.drawImage
     */
    DRAW_IMAGE_WITH_SIZE_AND_BG, // 0x2e
    /**
     * Dokumentation von Graphics.drawImage
     */
    DRAW_IMAGE_WITH_CORNER, // 0x2f
    /**
     * Dokumentation von Graphics.drawImage
     */
    DRAW_IMAGE_WITH_CORNER_AND_BG, // 0x30
    /**
     * Zeichnet eine Linie vom Punkt(x1, y1) zum Punkt(x2, y2).
     * Dokumentation von Graphics.drawLine
     */
    DRAW_LINE, // 0x31
    /**
     * Zeichnet eine Ellipse inerhalb des angegebenen Bereichs.
     * Dokumentation von Graphics.drawOval
     */
    DRAW_OVAL, // 0x32
    /**
     * Dokumentation von Graphics.drawPolygon(int[], int[], int)
     */
    DRAW_POLYGON, // 0x33
    /**
     * Zeichnet eine Folge verbundener Linien durch die angegebenen Punkte.
     * Dokumentation von Graphics.drawPolyline
     */
    DRAW_POLYLINE, // 0x34
    /**
     * Zeichnet ein gerundetes rechteck im angegebenen bereich.
     * Dokumentation von Graphics.drawRoundRect
     */
    DRAW_ROUND_RECT, // 0x35
    /**
     * Füllt ein Bogen mit der aktuellen Farbe, begrenzt durch einen Anfangswinkel + Winkelweite.
     * Dokumentation von Graphics.fillArc
     */
    FILL_ARC, // 0x36
    /**
     * Füllt eine Ellipse innerhalb des angegebenen bereichs.
     * Dokumentation von Graphics.fillOval
     */
    FILL_OVAL, // 0x37
    /**
     * Füllt ein Polygon, das durch die angegebenen x- und y-Koordinaten beschrieben wird.
     * Dokumentation von Graphics.fillPolygon(int[], int[], int)
     */
    FILL_POLYGON, // 0x38
    /**
     * Füllt das angegebene Rechteck.
     * Dokumentation von Graphics.fillRect
     */
    FILL_RECT, // 0x39
    /**
     * Füllt ein gerundetes Rechteck im angegebenen bereich.
     * Dokumentation von Graphics.fillRoundRect
     */
    FILL_ROUND_RECT, // 0x3a
    /**
     * Shape getClip()
     */
    GET_CLIP, // 0x3b
    /**
     * Rectangle getClipBounds()
     */
    GET_CLIP_BOUNDS, // 0x3c
    /**
     * Color getColor()
     */
    GET_COLOR, // 0x3d
    /**
     * Font getFont()
     */
    GET_FONT, // 0x3e
    /**
     * FontMetrics getFontMetrics(Font)
     */
    GET_FONT_METRICS, // 0x3f
    /**
     * Setzt den Clip auf das angegebene Rechteck.
     * Dokumentation von Graphics.setClip
     */
    SET_CLIP, // 0x40
    /**
     * Set Shape Clip
     */
    SET_CLIP_WITH_SHAPE, // 0x41
    /**
     * Aktuellen Zeichnungs-/Renderfarbe festlegt.
     * Dokumentation von Graphics.setColor
     */
    SET_COLOR, // 0x42
    /**
     * Setzt die Schriftart im Zeichenkontext für nachfolgende Textausgaben.
     * Dokumentation von Graphics.setFont
     */
    SET_FONT, // 0x43
    /**
     * Legt den Modus für das Zeichnen zu paintMode.
     * Dokumentation von Graphics.setPaintMode
     */
    SET_PAINT_MODE, // 0x44
    /**
     * Wechselt der modus auf Überschreiben, so dass beim zeichnen mit einer Farbe auf eine bestehende werden diese mit einer
     * Exklusionsmischung gemischt.
     * Dokumentation von Graphics.setXORMode
     */
    SET_XOR_MODE, // 0x45
    /** SETPAINT mit einem GradientPaint. */
    SET_GRADIENT_PAINT, // 0x46

    /**
     * Wire ordinal 0x47. execute has no case for it and writeTo has no case for it, so both reach
     * their default branch and throw IllegalStateException.
     */
    GRAPHICS_SWITCH, // 0x47
    
    /**
     * Wire ordinal 0x48. Like GRAPHICS_SWITCH, it has no case in execute or writeTo, so passing it
     * to either one throws.
     */
    END_FLAG,      // 0x48
    
    /** SETPAINT mit einem RadialGradientPaint. */
    SET_RADIAL_GRADIENT_PAINT, // 0x49
    /** SETPAINT mit einem LinearGradientPaint. */
    SET_LINEAR_GRADIENT_PAINT, // 0x4a
    /**
     * SETPAINT mit einem beliebigen Paint, das per Java-Serialisierung geschrieben wird.
     */
    SET_PAINT_CUSTOM, // 0x4b
    /** SETPAINT mit einem TexturePaint. */
    SET_TEXTURE_PAINT; // 0x4c
  }

  /** Typ des Kommandos */
  private Operation type = null;

  /** Liste von Parametern. **/
  private List<Object> params = null;

  /** Id des Kommandos */
  private int commandId;

  /**
   * Konstruktor.
   * 
   * @param commandId Id des Kommandos.
   * @param type Typ des kommandos.
   * @param params Parameter des Kommandos.
   */
  public RenderCommand(int commandId, Operation type, List<Object> params) {
    // A null type is rejected right away, so execute, writeTo and toString can use type without
    // checking it. setType can still set it to null later.
    if( type != null) {
      this.type = type;
      this.params = params;
      this.commandId = commandId;
    } else {
      throw new IllegalArgumentException("Keine Methode mit diesem Namen vorhanden:" + type);
    }
  }

  /**
   * Führt ein Kommando aus.
   * 
   * @param g2d Graphics für die Darstellung. 
   * @param transforms gemerkte Transformationen nach ihrer Id.
   * @param shapes gemerkte Clip-Formen nach ihrer Id.
   */
  public void execute(Graphics2D g2d, Map<Integer, AffineTransform> transforms, Map<Integer, Shape> shapes)  {

    // If g2d is null, the command is skipped and no exception is thrown.
    if( g2d != null) {
      // The parameters are copied to an array once so that each case can index them. If params is
      // null and the operation needs parameters, the access causes a NullPointerException, which
      // the catch blocks below do not convert.
      Object[] p = params == null ? null : params.toArray();
      try {
        // The casts use wrapper types such as Integer, Float and Double. A parameter stored as a
        // different Number subtype, or as null where a primitive is expected, fails at this point.
        // That becomes a ClassCastException or a NullPointerException.
        switch( type ) {
          case ADD_RENDERING_HINTS:
            g2d.addRenderingHints((Map<?, ?>)p[0]);
            break;
          case CLIP:
            g2d.clip((Shape)p[0]);
            break;
          case DRAW:
            g2d.draw((Shape)p[0]);
            break;
          case DRAW_GLYPH_VECTOR:
            g2d.drawGlyphVector((GlyphVector)p[0], (Float)p[1], (Float)p[2]);
            break;
          case DRAW_IMAGE_WITH_XFORM:
            g2d.drawImage((Image)p[0], (AffineTransform)p[1], (ImageObserver)p[2]);
            break;
          case DRAW_IMAGE_WITH_BUFF_IMG:
            g2d.drawImage((BufferedImage)p[0], (BufferedImageOp)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case DRAW_RENDERABLE_IMAGE:
            g2d.drawRenderableImage((RenderableImage)p[0], (AffineTransform)p[1]);
            break;
          case DRAW_RENDERED_IMAGE:
            g2d.drawRenderedImage((RenderedImage)p[0], (AffineTransform)p[1]);
            break;
          case DRAW_STRING_WITH_INT:
            g2d.drawString((String)p[0], (Integer)p[1], (Integer)p[2]);
            break;
          case DRAW_STRING_WITH_FLOAT:
            g2d.drawString((String)p[0], (Float)p[1], (Float)p[2]);
            break;
          case DRAW_STRING_WITH_ACI_AND_INT:
            g2d.drawString((AttributedCharacterIterator)p[0], (Integer)p[1], (Integer)p[2]);
            break;
          case DRAW_STRING_WITH_ACI_AND_FLOAT:
            g2d.drawString((AttributedCharacterIterator)p[0], (Float)p[1], (Float)p[2]);
            break;
          case FILL:
            g2d.fill((Shape)p[0]);
            break;
          case GET_BACKGROUND:
            // The getter cases only query the context and throw the result away. They have no
            // effect on drawing.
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
            g2d.getRenderingHint((RenderingHints.Key)p[0]);
            break;
          case GET_RENDERING_HINTS:
            g2d.getRenderingHints();
            break;
          case GET_STROKE:
            g2d.getStroke();
            break;
          case GET_TRANSFORM:
            // The current transform is saved under the id in p[0] so that a later SET_TRANSFORM
            // with the same id can restore it. The transforms map must not be null for this case
            // or for SET_TRANSFORM.
            transforms.put((Integer)p[0], g2d.getTransform());
            break;
          case HIT:
            g2d.hit((Rectangle)p[0], (Shape)p[1], (Boolean)p[2]);
            break;
          case ROTATE:
            g2d.rotate((Double)p[0]);
            break;
          case ROTATE_WITH_COORDS:
            g2d.rotate((Double)p[0], (Double)p[1], (Double)p[2]);
            break;
          case SCALE:
            g2d.scale((Double)p[0], (Double)p[1]);
            break;
          case SET_BACKGROUND:
            g2d.setBackground((Color)p[0]);
            break;
          case SET_COMPOSITE:
            g2d.setComposite((Composite)p[0]);
            break;
          case SETPAINT:
          case SET_GRADIENT_PAINT:
          case SET_LINEAR_GRADIENT_PAINT:
          case SET_RADIAL_GRADIENT_PAINT:
          case SET_TEXTURE_PAINT:
            g2d.setPaint((Paint)p[0]);
            break;
          case SET_PAINT_CUSTOM:
            g2d.setPaint((Paint)p[0]);
            break;
          case SET_RENDERING_HINT:
            g2d.setRenderingHint((RenderingHints.Key)p[0], p[1]);
            break;
          case SET_RENDERING_HINTS:
            g2d.setRenderingHints((Map<?, ?>)p[0]);
            break;
          case SET_STROKE:
            g2d.setStroke((Stroke)p[0]);
            break;
          case SET_TRANSFORM:
            // If no transform was saved under this id, the map returns null. That null is then
            // passed directly to setTransform.
            g2d.setTransform(transforms.get(p[0]));
            break;
          case SHEAR:
            g2d.shear((Double)p[0], (Double)p[1]);
            break;
          case TRANSFORM:
            g2d.transform((AffineTransform)p[0]);
            break;
          case TRANSLATE_WITH_DOUBLE:
            g2d.translate((Double)p[0], (Double)p[1]);
            break;
          case TRANSLATE_WITH_INT:
            g2d.translate((Integer)p[0], (Integer)p[1]);
            break;
          case CLEAR_RECT:
            g2d.clearRect((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case CLIP_RECT:
            g2d.clipRect((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case COPY_AREA:
            g2d.copyArea((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5]);
            break;
          case DISPOSE:
            g2d.dispose();
            break;
          case DRAW_ARC:
            g2d.drawArc((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5]);
            break;
          case DRAW_IMAGE_WITH_OBS:
            g2d.drawImage((Image)p[0], (Integer)p[1], (Integer)p[2], (ImageObserver)p[3]);
            break;
          case DRAW_IMAGE_WITH_BG:
            g2d.drawImage((Image)p[0], (Integer)p[1], (Integer)p[2], (Color)p[3], (ImageObserver)p[4]);
            break;
          case DRAW_IMAGE_WITH_SIZE:
            g2d.drawImage((Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (ImageObserver)p[5]);
            break;
          case DRAW_IMAGE_WITH_SIZE_AND_BG:
            g2d.drawImage((Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Color)p[5], (ImageObserver)p[6]);
            break;
          case DRAW_IMAGE_WITH_CORNER:
            g2d.drawImage((Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5], (Integer)p[6], (Integer)p[7], (Integer)p[8], (ImageObserver)p[9]);
            break;
          case DRAW_IMAGE_WITH_CORNER_AND_BG:
            g2d.drawImage((Image)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5], (Integer)p[6], (Integer)p[7], (Integer)p[8], (Color)p[9], (ImageObserver)p[10]);
            break;
          case DRAW_LINE:
            g2d.drawLine((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case DRAW_OVAL:
            g2d.drawOval((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case DRAW_POLYGON:
            g2d.drawPolygon((int[])p[0], (int[])p[1], (Integer)p[2]);
            break;
          case DRAW_POLYLINE:
            g2d.drawPolyline((int[])p[0], (int[])p[1], (Integer)p[2]);
            break;
          case DRAW_ROUND_RECT:
            g2d.drawRoundRect((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5]);
            break;
          case FILL_ARC:
            g2d.fillArc((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5]);
            break;
          case FILL_OVAL:
            g2d.fillOval((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case FILL_POLYGON:
            g2d.fillPolygon((int[])p[0], (int[])p[1], (Integer)p[2]);
            break;
          case FILL_RECT:
            g2d.fillRect((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case FILL_ROUND_RECT:
            g2d.fillRoundRect((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3], (Integer)p[4], (Integer)p[5]);
            break;
          case GET_CLIP:
            // The current clip is saved by id for a later SET_CLIP_WITH_SHAPE whose flag is true.
            // The shapes map must not be null for this case.
            shapes.put((Integer)p[0], g2d.getClip());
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
            g2d.getFontMetrics((Font)p[0]);
            break;
          case SET_CLIP_WITH_SHAPE:
            boolean clip = (Boolean)p[0];
            if( clip) {
              // If no shape was saved under this id, the lookup gives null, and setClip(null)
              // removes the clip.
              g2d.setClip(shapes.get(p[1]));
            } else {
              g2d.setClip((Shape)p[1]);
            }
            break;
          case SET_CLIP:
            g2d.setClip((Integer)p[0], (Integer)p[1], (Integer)p[2], (Integer)p[3]);
            break;
          case SET_COLOR:
            g2d.setColor((Color)p[0]);
            break;
          case SET_FONT:
            g2d.setFont((Font)p[0]);
            break;
          case SET_PAINT_MODE:
            g2d.setPaintMode();
            break;
          case SET_XOR_MODE:
            g2d.setXORMode((Color)p[0]);
            break;
          default:
            throw new IllegalStateException("Kein Methodenname gefunden:" + type.toString());
        }
      } catch( ArrayIndexOutOfBoundsException s1) {
        throw new IllegalStateException("Nicht genügend Parameter übergeben", s1);
      } catch( ClassCastException pc) {
        throw new IllegalStateException("Fasche Parameter-Typen übergeben", pc);
      }
    }
  }

  /** Serialisiert ein Kommando.
   * 
   * @param w Zielort für die Ausgabe. 
   * @throws IOException
   */
  public void writeTo(DataOutput w)  throws IOException {
    // If the output is null, nothing is written, not even the operation id.
    if( w != null) {
      // The ordinal is written first, so the position of every enum constant is part of the wire
      // format. If a constant is inserted, removed or reordered, every later id moves and any
      // reader that maps ids back to operations breaks. New constants must be appended after
      // SET_TEXTURE_PAINT.
      w.writeInt(type.ordinal());
      Iterator<Object> i;
      switch( type ) {
        case ADD_RENDERING_HINTS:
          writeRenderingHints(w, (Map<?, ?>)params.get(0));
          break;
        case CLIP:
        case DRAW:
        case FILL:
          i = params.iterator();
          writeShape(w, i);
          break;
        case DRAW_IMAGE_WITH_BUFF_IMG:
          i = params.iterator();
          writeImage(w, i);
          // The BufferedImageOp in the second parameter is skipped and not written. Only the image
          // and the two int coordinates reach the stream, so the filter is lost on the wire.
          i.next();// ignore
          writeInts(2, w, i);
          break;
        case DRAW_IMAGE_WITH_XFORM:
        case DRAW_RENDERABLE_IMAGE:
        case DRAW_RENDERED_IMAGE:
          i = params.iterator();
          writeImage(w, i);
          writeTransform(w, i);
          break;
        case DRAW_STRING_WITH_INT:
          i = params.iterator();
          w.writeUTF((String)i.next());
          writeInts(2, w, i);
          break;
        case DRAW_STRING_WITH_FLOAT:
          // DRAW_STRING_WITH_FLOAT reads its parameters by index, while DRAW_STRING_WITH_INT uses
          // an iterator. Either way, the string is written first and the two coordinates follow.
          w.writeUTF((String)params.get(0));
          w.writeFloat((Float)params.get(1));
          w.writeFloat((Float)params.get(2));
          break;
        case SET_GRADIENT_PAINT:
          GradientPaint gp = (GradientPaint)params.get(0);
          Point2D point = gp.getPoint1();
          w.writeFloat((float)point.getX());
          w.writeFloat((float)point.getY());
          w.writeInt(gp.getColor1().getRGB());
          point = gp.getPoint2();
          w.writeFloat((float)point.getX());
          w.writeFloat((float)point.getY());
          w.writeInt(gp.getColor2().getRGB());
          // The layout is point 1, color 1, point 2, color 2 and then the cyclic flag. The points
          // are written as floats, so any double precision in the coordinates is lost.
          w.writeBoolean(gp.isCyclic());
          break;
        case SET_LINEAR_GRADIENT_PAINT:
          LinearGradientPaint lgp = (LinearGradientPaint)params.get(0);
          point = lgp.getStartPoint();
          w.writeFloat((float)point.getX());
          w.writeFloat((float)point.getY());
          point = lgp.getEndPoint();
          w.writeFloat((float)point.getX());
          w.writeFloat((float)point.getY());
          writeFloats(w, lgp.getFractions());
          writeColors(w, lgp.getColors());
          // CycleMethod and ColorSpaceType are written by their ordinal values, which depend on
          // the order of those JDK enums.
          w.writeInt(lgp.getCycleMethod().ordinal());
          w.writeInt(lgp.getColorSpace().ordinal());
          writeAffineTransform(w, lgp.getTransform());
          break;
        case SET_RADIAL_GRADIENT_PAINT:
          RadialGradientPaint rgp1 = (RadialGradientPaint)params.get(0);
          point = rgp1.getCenterPoint();
          w.writeFloat((float)point.getX());
          w.writeFloat((float)point.getY());
          w.writeFloat(rgp1.getRadius());
          point = rgp1.getFocusPoint();
          w.writeFloat((float)point.getX());
          w.writeFloat((float)point.getY());
          writeFloats(w, rgp1.getFractions());
          writeColors(w, rgp1.getColors());
          // A radial gradient is written without a color space and without a transform. Unlike the
          // linear gradient, those properties are not kept on the wire.
          w.writeInt(rgp1.getCycleMethod().ordinal());
          break;          
          
        case SET_TEXTURE_PAINT:
          TexturePaint tp = (TexturePaint)params.get(0);          
          // writeImage reads its image from an iterator, so the texture image is wrapped in a
          // single-element iterator to reuse the same PNG encoding with its length prefix.
          writeImage(w, Collections.<Object>singleton(tp.getImage()).iterator());
          Rectangle2D rect = tp.getAnchorRect();
          w.writeFloat((float)rect.getX());
          w.writeFloat((float)rect.getY());
          w.writeFloat((float)rect.getWidth());
          w.writeFloat((float)rect.getHeight());
          break;
          
        case SETPAINT:
          // SETPAINT must carry a Color on this path, because the cast fails for any other Paint.
          // Gradients, textures and other Paints use their own operations, which execute handles
          // with the same setPaint call.
          w.writeInt(((Color)params.get(0)).getRGB());
          break;
        case SET_PAINT_CUSTOM:
          writeSerialized(w, params.get(0));
          break;
        case SET_RENDERING_HINT:
          writeRenderingHint(w);
          break;
        case SET_RENDERING_HINTS:
          writeRenderingHints(w, (Map<?, ?>)params.get(0));
          break;
        case SET_STROKE:
          BasicStroke s = (BasicStroke)params.get(0);
          w.writeFloat(s.getLineWidth());
          w.writeInt(s.getEndCap());
          w.writeInt(s.getLineJoin());
          w.writeFloat(s.getMiterLimit());
          float[] a = s.getDashArray();
          // A length of -1 marks a null dash array, which is a solid line. A length of 0 marks an
          // empty array. The reader has to tell these two cases apart.
          int l = a == null ? -1 : a.length;
          w.writeInt(l);
          for( int j = 0; j < l; j++ ) {
            w.writeFloat(a[j]);
          }
          w.writeFloat(s.getDashPhase());
          break;
        case TRANSFORM:
          writeTransform(w, params.iterator());
          break;
        case DRAW_IMAGE_WITH_OBS:
          i = params.iterator();
          writeImage(w, i);
          writeInts(2, w, i);
          break;
        case DRAW_IMAGE_WITH_BG:
          i = params.iterator();
          writeImage(w, i);
          writeInts(2, w, i);
          writeColor(w, i);
          break;
        case DRAW_IMAGE_WITH_SIZE:
          i = params.iterator();
          writeImage(w, i);
          writeInts(4, w, i);
          break;
        case DRAW_IMAGE_WITH_SIZE_AND_BG:
          i = params.iterator();
          writeImage(w, i);
          writeInts(4, w, i);
          writeColor(w, i);
          break;
        case DRAW_IMAGE_WITH_CORNER:
          i = params.iterator();
          writeImage(w, i);
          writeInts(8, w, i);
          break;
        case DRAW_IMAGE_WITH_CORNER_AND_BG:
          i = params.iterator();
          writeImage(w, i);
          writeInts(8, w, i);
          writeColor(w, i);
          break;
        case DRAW_POLYLINE:
        case FILL_POLYGON:
        case DRAW_POLYGON:
          i = params.iterator();
          // The x array is written first and then the y array, each with its own length prefix.
          // The point count is written after both, so it can differ from the array lengths.
          for( int count = 0; count < 2; count++ ) {
            int[] data = (int[])i.next();
            w.writeInt(data.length);
            for( int d : data ) {
              w.writeInt(d);
            }
          }
          w.writeInt((Integer)i.next());
          break;
        case GET_CLIP:
          w.writeInt((Integer)params.get(0));
          break;
        case SET_CLIP_WITH_SHAPE:
          i = params.iterator();
          // The flag chooses the payload. When it is true, only the id of a clip saved earlier by
          // GET_CLIP is written. When it is false, the shape itself is written. execute uses the
          // same flag to look in the shapes map or to use p[1] directly.
          boolean b = (Boolean)i.next();
          w.writeBoolean(b);
          if( b) {
            w.writeInt((Integer)i.next());
          } else {
            writeShape(w, i);
          }
          break;
        case SET_CLIP:
        case CLEAR_RECT:
        case CLIP_RECT:
        case DRAW_OVAL:
        case FILL_OVAL:
        case FILL_RECT:
          writeInts(4, w, params.iterator());
          break;
        case SET_COLOR:
        case SET_BACKGROUND:
        case SET_XOR_MODE:
          writeColor(w, params.iterator());
          break;
        case SET_FONT:
          writeFont(w, params.iterator());
          break;
        case SHEAR:
        case TRANSLATE_WITH_DOUBLE:
        case SCALE:
          // SHEAR, TRANSLATE_WITH_DOUBLE and SCALE all write their two Double parameters in order
          // as two doubles. The operation id alone tells what the two values mean.
          w.writeDouble((Double)params.get(0));
          w.writeDouble((Double)params.get(1));
          break;
        case SET_TRANSFORM:
          // Only the id is written, not the matrix. On replay, SET_TRANSFORM looks the transform
          // up by this id in the map that an earlier GET_TRANSFORM filled.
          writeInt(w, params.iterator());
          break;
        case TRANSLATE_WITH_INT:
          writeInts(2, w, params.iterator());
          break;
        case ROTATE:
          w.writeDouble((Double)params.get(0));
          break;
        case ROTATE_WITH_COORDS:
          w.writeDouble((Double)params.get(0));
          w.writeDouble((Double)params.get(1));
          w.writeDouble((Double)params.get(2));
          break;
        case DRAW_LINE:
          writeInts(4, w, params.iterator());
          break;
        case DRAW_ROUND_RECT:
        case FILL_ROUND_RECT:
        case DRAW_ARC:
        case FILL_ARC:
        case COPY_AREA:
          writeInts(6, w, params.iterator());
          break;
        case SET_COMPOSITE:
          // Only an AlphaComposite can be serialized this way. Any other Composite causes a
          // ClassCastException here, even though execute accepts it.
          AlphaComposite ac = (AlphaComposite)params.get(0);
          w.writeInt(ac.getRule());
          w.writeFloat(ac.getAlpha());
          break;
        case HIT:
          i = params.iterator();
          Rectangle r = (Rectangle)i.next();
          w.writeInt(r.x);
          w.writeInt(r.y);
          w.writeInt(r.width);
          w.writeInt(r.height);
          writeShape(w, i);
          b = (Boolean)i.next();
          w.writeBoolean(b);
          break;
        case GET_TRANSFORM:
        // GET_TRANSFORM is written with no parameters. On the wire it loses the id that execute
        // uses to store the transform.
        case DISPOSE:
        case SET_PAINT_MODE:
        // CREATE has no case in execute, so running a CREATE command directly throws through the
        // default branch. Only serialization handles it.
        case CREATE:
          break;
        default:
          throw new IllegalStateException("Kein Methodenname gefunden:" + type.toString());
      }
    }
  }

  /**
   * Schreibt ein Objekt per Java-Serialisierung mit vorangestellter Länge.
   * 
   * @param w Serialisierungsobjekt.
   * @param o zu serialisierendes Objekt.
   */
  private void writeSerialized(DataOutput w, Object o) {
    // The object is serialized into memory first so that its byte length can be written before the
    // bytes themselves. This lets a reader skip the block or read it fully. An object that is not
    // Serializable fails here with an IOException, which is rethrown as an
    // IllegalArgumentException.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(o);
      oos.close();
      byte[] b = baos.toByteArray();
      w.writeInt(b.length);
      w.write(b);
    } catch( IOException ioex) {
      throw new IllegalArgumentException("Kann nicht serialisieren:" + o.getClass().getName(), ioex);
    }
  }

  /**
   * Schreibt ein float-Array mit vorangestellter Länge.
   * 
   * @param w Serialisierungsobjekt.
   * @param floats die Werte.
   * @throws IOException
   */
  private void writeFloats(DataOutput w, float[] floats) throws IOException {
    w.writeInt(floats.length);
    for( int i = 0; i < floats.length; i++ ) {
      w.writeFloat(floats[i]);
    }
  }

  /**
   * Schreibt die RGB-Werte der Farben mit vorangestellter Anzahl.
   * 
   * @param w Serialisierungsobjekt.
   * @param colors die Farben.
   * @throws IOException
   */
  private void writeColors(DataOutput w, Color[] colors) throws IOException {
    w.writeInt(colors.length);
    for( int i = 0; i < colors.length; i++ ) {
      w.writeInt(colors[i].getRGB());
    }
  }

  /**
   * Schreibt den einzelnen RenderingHint aus den ersten beiden Parametern.
   * 
   * @param w Serialisierungsobjekt.
   * @throws IOException
   */
  private void writeRenderingHint(DataOutput w) throws IOException {
    // The single hint is written as a one-entry map, so the reader sees the same count-prefixed
    // format as for SET_RENDERING_HINTS and ADD_RENDERING_HINTS.
    Map<RenderingHints.Key, Object> map = Collections.singletonMap((RenderingHints.Key)params.get(0), params.get(1));
    writeRenderingHints(w, map);
  }

  /**
   * Schreibt RenderingHints als Paare aus Schlüssel- und Wertnummer, -1 für unbekannte Werte.
   * 
   * @param w Serialisierungsobjekt.
   * @param map die RenderingHints.
   * @throws IOException
   */
  private void writeRenderingHints(DataOutput w, Map<?, ?> map) throws IOException {
    Set<?> keys = map.keySet();
    // The count is the size of the whole map. A RenderingHints.Key that matches none of the
    // branches below, like any non-Key entry, is written as the pair -1/-1.
    w.writeInt(keys.size());
    for( Object k : keys ) {
      Object v = map.get(k);
      if( k instanceof RenderingHints.Key) {
        if( RenderingHints.KEY_ANTIALIASING.equals(k)) {
          w.writeInt(0); // 0
          if( RenderingHints.VALUE_ANTIALIAS_ON.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_ANTIALIAS_OFF.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_ANTIALIAS_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_RENDERING.equals(k)) {
          w.writeInt(1); // 1
          if( RenderingHints.VALUE_RENDER_SPEED.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_RENDER_QUALITY.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_RENDER_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_DITHERING.equals(k)) {
          w.writeInt(2); // 2
          if( RenderingHints.VALUE_DITHER_DISABLE.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_DITHER_ENABLE.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_DITHER_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_TEXT_ANTIALIASING.equals(k)) {
          w.writeInt(3); // 3
          if( RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_OFF.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_GASP.equals(v)) {
            w.writeInt(3);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB.equals(v)) {
            w.writeInt(4);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR.equals(v)) {
            w.writeInt(5);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB.equals(v)) {
            w.writeInt(6);
          } else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR.equals(v)) {
            w.writeInt(7);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_TEXT_LCD_CONTRAST.equals(k)) {
          w.writeInt(4); // 4
          // The LCD contrast is written as its raw int value instead of an index. A value that is
          // not an Integer is written as -1.
          if( v instanceof Integer) {
            w.writeInt(((Integer)v).intValue());
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_FRACTIONALMETRICS.equals(k)) {
          w.writeInt(5); // 5
          if( RenderingHints.VALUE_FRACTIONALMETRICS_OFF.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_INTERPOLATION.equals(k)) {
          w.writeInt(6); // 6
          if( RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_INTERPOLATION_BILINEAR.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_INTERPOLATION_BICUBIC.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_ALPHA_INTERPOLATION.equals(k)) {
          w.writeInt(7); // 7
          if( RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_COLOR_RENDERING.equals(k)) {
          w.writeInt(8); // 8
          if( RenderingHints.VALUE_COLOR_RENDER_SPEED.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_COLOR_RENDER_QUALITY.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_COLOR_RENDER_DEFAULT.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else if( RenderingHints.KEY_STROKE_CONTROL.equals(k)) {
          w.writeInt(9); // 9
          if( RenderingHints.VALUE_STROKE_DEFAULT.equals(v)) {
            w.writeInt(0);
          } else if( RenderingHints.VALUE_STROKE_NORMALIZE.equals(v)) {
            w.writeInt(1);
          } else if( RenderingHints.VALUE_STROKE_PURE.equals(v)) {
            w.writeInt(2);
          } else {
            w.writeInt(-1);
          }
        } else {
          w.writeInt(-1);
          w.writeInt(-1);
        }
      } else {
        w.writeInt(-1);
        w.writeInt(-1);
      }
    }
  }

  /**
   * Schreibt die nächsten Parameter als int-Werte.
   * 
   * @param count Anzahl der Werte.
   * @param w Serialisierungsobjekt.
   * @param i Iterator der Parameter.
   * @throws IOException
   */
  private void writeInts(int count, DataOutput w, Iterator<Object> i) throws IOException {
    for( int c = 0; c < count; c++ ) {
      // Each of the next count parameters has to be an Integer. If the list runs out early, a
      // NoSuchElementException is thrown.
      w.writeInt((Integer)i.next());
    }
  }

  /**
   * Speichert eine Farbe für Zurückspielen des Puffers ab.
   * 
   * @param w Serialisierungsobjekt.
   * @param i Iterator der Parameter.
   * @throws IOException
   */
  private final void writeColor(DataOutput w, Iterator<Object> i) throws IOException {
    Color c = (Color)i.next();
    w.writeInt(c.getRGB());
  }

  /**
   * Schreibt den nächsten Parameter als AffineTransform.
   * 
   * @param w Serialisierungsobjekt.
   * @param i Iterator der Parameter.
   * @throws IOException
   */
  private final void writeTransform(DataOutput w, Iterator<Object> i) throws IOException {
    AffineTransform at = (AffineTransform)i.next();
    writeAffineTransform(w, at);
  }

  /**
   * Schreibt den nächsten Parameter als int-Wert.
   * 
   * @param w Serialisierungsobjekt.
   * @param i Iterator der Parameter.
   * @throws IOException
   */
  private final void writeInt(DataOutput w, Iterator<Object> i) throws IOException {
    Integer id = (Integer)i.next();
    w.writeInt(id);
  }

  /**
   * Schreibt die sechs Matrixwerte einer Transformation.
   * 
   * @param w Serialisierungsobjekt.
   * @param affineTransform die Transformation.
   * @throws IOException
   */
  private void writeAffineTransform(DataOutput w, AffineTransform affineTransform) throws IOException {
    // The six values follow the order of AffineTransform.getMatrix: m00, m10, m01, m11, m02, m12.
    // For example, a pure translation by (5,7) is written as 1,0,0,1,5,7.
    w.writeDouble(affineTransform.getScaleX());
    w.writeDouble(affineTransform.getShearY());
    w.writeDouble(affineTransform.getShearX());
    w.writeDouble(affineTransform.getScaleY());
    w.writeDouble(affineTransform.getTranslateX());
    w.writeDouble(affineTransform.getTranslateY());
  }

  /**
   * Speichert die Schriftart für Zurückspielen des Puffers ab.
   * 
   * @param w Serialisierungsobjekt.
   * @param i Iterator auf die Parameter.
   * @throws IOException
   */
  protected void writeFont(DataOutput w, Iterator<Object> i) throws IOException {
    Font f = (Font)i.next();
    // Only the name, style and point size are written. Font attributes such as fractional sizes or
    // transforms are not kept.
    w.writeUTF(f.getName());
    w.writeInt(f.getStyle());
    w.writeInt(f.getSize());
  }

  /**
   * Speichert eine Form ab für Zurückspielen des Puffers ab.
   * 
   * @param w Serialisierungsobjekt.
   * @param i Iterator auf die Parameter.
   * @throws IOException
   */
  private final void writeShape(DataOutput w, Iterator<Object> i) throws IOException {
    Shape shape = (Shape)i.next();
    // A null shape is written as -1 with no segments. A shape that is present is written as its
    // winding rule, followed by the segments and a final -1. The reader can tell the two cases
    // apart because winding rules are never negative.
    if( shape == null) {
      w.writeInt( -1);
    } else {
      PathIterator pathIterator = shape.getPathIterator(null);
      w.writeInt(pathIterator.getWindingRule());
      // Six floats are enough for the largest segment, SEG_CUBICTO, which has three points.
      float[] coords = new float[6];
      while( !pathIterator.isDone()) {
        int type = pathIterator.currentSegment(coords);
        // The segment type is written before its coordinates. MOVETO and LINETO have 2 floats,
        // QUADTO has 4, CUBICTO has 6 and CLOSE has none.
        w.writeInt(type);
        switch( type ) {
          case PathIterator.SEG_MOVETO:
          case PathIterator.SEG_LINETO:
            w.writeFloat(coords[0]);
            w.writeFloat(coords[1]);
            break;
          case PathIterator.SEG_QUADTO:
            w.writeFloat(coords[0]);
            w.writeFloat(coords[1]);
            w.writeFloat(coords[2]);
            w.writeFloat(coords[3]);
            break;
          case PathIterator.SEG_CUBICTO:
            w.writeFloat(coords[0]);
            w.writeFloat(coords[1]);
            w.writeFloat(coords[2]);
            w.writeFloat(coords[3]);
            w.writeFloat(coords[4]);
            w.writeFloat(coords[5]);
            break;
          case PathIterator.SEG_CLOSE:
            break;
          default:
            throw new RuntimeException("Unknown Shape Segment type:" + type);
        }
        pathIterator.next();
      }
      w.writeInt( -1);
    }
  }

  /**
   * Speichert Daten eines bilds ab für Zurückspielen des Puffers ab.
   * 
   * @param w Serialisierungsobjekt.
   * @param i Iterator auf Parameter.
   * @throws IOException
   */
  protected void writeImage(DataOutput w, Iterator<Object> i) throws IOException {
    // Every kind of image is written as PNG bytes with a length prefix, so the reader first reads
    // an int n and then exactly n bytes.
    byte[] data = PNGEncoder.getPNGImageData((Image)i.next());
    w.writeInt(data.length);
    w.write(data);
  }

  /** 
   * ID des Kommandos (zur übersicht)
   * 
   * @return Id des Kommandos.
   */
  public int getId() {
    return commandId;
  }

  /**
   * Gibt den Methodentyp der Operation zurück.
   * 
   * @return der Methodentyp der Operation.
   */
  public Operation getType() {
    return type;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("["); //$NON-NLS-1$
    sb.append(commandId);
    sb.append("]"); //$NON-NLS-1$
    sb.append(type.name());
    sb.append("( ");
    if( params == null) {
      sb.append("***NULL PARAMS***");
    } else {
      for( Object param : params ) {
        if( param instanceof String) {
          sb.append("\"" + param.toString() + "\"");
        } else if( param instanceof GeneralPath) {
          // Only GeneralPath parameters have their segments listed. Other shapes use their own
          // toString.
          PathIterator pi = ((GeneralPath)param).getPathIterator(null);
          int windingRule = pi.getWindingRule();
          sb.append("windingRule=" + windingRule);
          sb.append("(");
          float[] coord = new float[6];
          while( !pi.isDone()) {
            int segment = pi.currentSegment(coord);
            sb.append("type=" + segment + "  ");
            // All six coordinate slots are printed for every segment. Slots that the segment does
            // not use still hold values left over from an earlier segment.
            sb.append(Arrays.toString(coord));
            sb.append(",");
            pi.next();
          }
          sb.append(")");
        } else if( param instanceof Number || param instanceof Double || param instanceof Paint || param instanceof Shape || param instanceof AffineTransform) {
          sb.append(param.toString());
        } else {
          sb.append( param == null ? "null" : param.getClass().getSimpleName() + ":" + param.toString());
        }
        sb.append(" ");
      }
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * This can change the operation after construction, with no check against the parameters already
   * stored or against null.
   */
  public void setType(Operation name) {
    this.type = name;
  }

  public void setParam(int i, Object obj) {
    // This replaces the parameter at an existing index. params must be non-null and i must be
    // within its bounds.
    this.params.set(i, obj);
  }
}
