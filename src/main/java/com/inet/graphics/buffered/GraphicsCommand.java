/*
 * Records one Graphics2D-style call as a command type plus a parameter list, so it can be replayed
 * later on a LayerGraphics2D through execute or written as a binary record through writeTo.
 * execute casts each stored parameter to the type the target method needs, and uses two
 * caller-owned maps to save and later restore transforms and clips across commands. When the
 * lower-image rendering hint is 1, some image draws are shrunk first and the transform is put back
 * afterwards. writeTo writes the type's ordinal and then a layout specific to the type, built from
 * small helpers for shapes, colors, images, fonts, hints and composites. The parameter list is
 * kept as given, and setParam and setType can change it after construction.
 */
package com.inet.graphics.buffered;

import com.inet.cache.image.RenderingHintLowerImage;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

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

import javax.annotation.Nonnull;

/**
 * Als Graphics2D-Methodenaufruf: Ein Graphics2D-Methodenname plus beliebig vorhandene Parameter
 */
public class GraphicsCommand
{

  /**
   * Alle Methoden aus Graphics2D um einen Aufruf puffern zu können
   */
  public static enum CommandType
  {
    /**
     * The ordinal of each constant is the type id that writeTo writes first, so reordering,
     * inserting or removing constants changes the binary record format that a reader must decode.
     */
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
     * The paint variants all replay through setPaint in execute and differ only in how writeTo
     * encodes their Paint. GRAPHICS_SWITCH and END_FLAG have no case in execute or writeTo, so
     * both reach the default branch and throw IllegalStateException.
     */
    SET_GRADIENT_PAINT,
    GRAPHICS_SWITCH,
    END_FLAG,
    SET_RADIAL_GRADIENT_PAINT,
    SET_LINEAR_GRADIENT_PAINT,
    SET_PAINT_CUSTOM,
    SET_TEXTURE_PAINT,

    /**
     * These three map to LayerGraphics2D-specific calls (addLayer, setInitialInformation,
     * paintLastLayer) rather than to plain Graphics2D methods.
     */
    ADDLAYER,
    INITIALIZE,
    DRAWLAYER
  }

  //Methodenname aus Graphics2D
  private CommandType type = null;

  //Parameter der Methode
  private List<Object> params = null;

  /**
   * Caller-supplied number that is only reported through getId and toString; writeTo does not
   * write it.
   */
  private int id;

  /**
   * Erstelle einen neuen Aufruf
   */
  public GraphicsCommand( int id, CommandType methodName, List<Object> params )
  {
    // A null type is rejected here because both execute and writeTo switch on type, and a switch
    // on a null enum throws NullPointerException. A null parameter list is accepted; getParams
    // then yields null.
    if( methodName == null )
      throw new IllegalArgumentException( "Keine Methode mit diesem Namen vorhanden:" + methodName );
    this.type = methodName;
    this.params = params;
    this.id = id;
  }

  /**
   * Führe die Methode auf graphics aus
   */
  public void execute( LayerGraphics2D graphics, Map<ResourceId, AffineTransform> transforms, Map<Integer, Shape> storedClips )
  {
    // Set from the lower-image hint below; only an Integer value of exactly 1 turns on image
    // shrinking, any other value leaves it off.
    boolean scaleImage = false;
    AffineTransform currentTransform = null;

    // With no target graphics the command is silently skipped, so none of the shared maps are
    // touched either.
    if( graphics != null )
    {
      // Saved before the command runs so the image cases can restore it after a shrink step has
      // replaced the transform.
      currentTransform = graphics.getTransform();
      // The hint value is cast to int, so it must be an Integer whenever it is set.
      if( graphics.getRenderingHint( RenderingHintLowerImage.KEY ) != null )
        scaleImage = (int)graphics.getRenderingHint( RenderingHintLowerImage.KEY ) == 1;
    }
    else
    {
      return;
    }

    // Params are copied to an array once so every case can index them; a short list or wrong type
    // surfaces as an IllegalStateException below.
    Object[] params = getParams();
    int counter = 0;
    try
    {
      // Each case unboxes parameters with casts such as (int) and (float), which need exactly an
      // Integer or Float; a Long or Double in an int slot throws ClassCastException and is
      // rethrown below as IllegalStateException.
      switch( type )
      {
        case ADD_RENDERING_HINTS:
          graphics.addRenderingHints( (Map<RenderingHints.Key, ?>)params[0] );
          break;
        case CLIP:
          graphics.clip( (Shape)params[0] );
          break;
        case DRAW:
          graphics.draw( (Shape)params[0] );
          break;
        case DRAW_GLYPH_VECTOR:
          // The two coordinates must be boxed Floats; an Integer here fails the cast even though
          // the value would fit.
          graphics.drawGlyphVector( (GlyphVector)params[0], (float)params[1], (float)params[2] );
          break;

        // All six paint commands replay the same way because setPaint takes any Paint; only
        // writeTo distinguishes them.
        case SET_GRADIENT_PAINT:
        case SET_RADIAL_GRADIENT_PAINT:
        case SET_LINEAR_GRADIENT_PAINT:
        case SET_TEXTURE_PAINT:
        case SETPAINT:
        case SET_PAINT_CUSTOM:
          graphics.setPaint( (Paint)params[0] );
          break;

        case ADDLAYER:
          // The third parameter must be a BlendComposite; the two booleans are passed unchanged to
          // addLayer.
          graphics.addLayer( (boolean)params[0], (boolean)params[1], (BlendComposite)params[2] );
          break;

        case INITIALIZE:
          // The bounds and transform are handed to the layer graphics as its starting information.
          graphics.setInitialInformation( (Rectangle2D)params[0], (AffineTransform)params[1] );
          break;

        case DRAWLAYER:
          graphics.paintLastLayer();
          break;

        // Unlike the fixed-size image cases, this one does not check for SunGraphics2D before
        // shrinking; it only needs the hint and a saved transform.
        case DRAW_IMAGE_WITH_XFORM:
          Image img = (Image)params[0];
          // The image is only shrunk when the lower-image hint is set to 1; scaling changes the
          // transform, so it is restored after the draw.
          if( scaleImage && currentTransform != null )
          {
            // The returned image may be smaller, and scaleImageForTransform may have set a doubled
            // transform on graphics so that the smaller image covers the same device area.
            img = scaleImageForTransform( graphics, currentTransform, img);
          }

          // The stored AffineTransform parameter is applied on top of whatever transform graphics
          // now holds, including any doubling from the shrink step.
          graphics.drawImage( img, (AffineTransform)params[1], (ImageObserver)params[2] );

          if( scaleImage && currentTransform != null )
            graphics.setTransform( currentTransform );

          break;
        case DRAW_IMAGE_WITH_BUFF_IMG:
          // The BufferedImageOp is passed through as stored, so a null op in the list reaches
          // drawImage as null.
          graphics.drawImage( (BufferedImage)params[0], (BufferedImageOp)params[1], (int)params[2], (int)params[3] );
          break;
        case DRAW_RENDERABLE_IMAGE:
          graphics.drawRenderableImage( (RenderableImage)params[0], (AffineTransform)params[1] );
          break;
        case DRAW_RENDERED_IMAGE:
          graphics.drawRenderedImage( (RenderedImage)params[0], (AffineTransform)params[1] );
          break;
        case DRAW_STRING_WITH_INT:
          graphics.drawString( (String)params[0], (int)params[1], (int)params[2] );
          break;
        case DRAW_STRING_WITH_FLOAT:
          graphics.drawString( (String)params[0], (float)params[1], (float)params[2] );
          break;
        case DRAW_STRING_WITH_ACI_AND_INT:
          graphics.drawString( (AttributedCharacterIterator)params[0], (int)params[1], (int)params[2] );
          break;
        case DRAW_STRING_WITH_ACI_AND_FLOAT:
          graphics.drawString( (AttributedCharacterIterator)params[0], (float)params[1], (float)params[2] );
          break;
        case FILL:
          graphics.fill( (Shape)params[0] );
          break;
        // Getter commands are replayed for completeness; their results are discarded.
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
          // The hint key must be a RenderingHints.Key; the value returned is not kept.
          graphics.getRenderingHint( (RenderingHints.Key)params[0] );
          break;
        case GET_RENDERING_HINTS:
          graphics.getRenderingHints();
          break;
        case GET_STROKE:
          graphics.getStroke();
          break;
        case GET_TRANSFORM:
          // Records the current transform under its resource id so a later SET_TRANSFORM with the
          // same id can restore it.
          transforms.put( (ResourceId)params[0], graphics.getTransform() );
          break;
        case HIT:
          // The third parameter is cast to Boolean and auto-unboxed, so a null there throws
          // NullPointerException, which is not converted below.
          graphics.hit( (Rectangle)params[0], (Shape)params[1], (Boolean)params[2] );
          break;
        case ROTATE:
          // Angles are in radians and must be boxed Doubles, like every double parameter in the
          // following cases.
          graphics.rotate( (double)params[0] );
          break;
        case ROTATE_WITH_COORDS:
          graphics.rotate( (double)params[0], (double)params[1], (double)params[2] );
          break;
        case SCALE:
          graphics.scale( (double)params[0], (double)params[1] );
          break;
        case SET_BACKGROUND:
          graphics.setBackground( (Color)params[0] );
          break;
        case SET_COMPOSITE:
          graphics.setComposite( (Composite)params[0] );
          break;
        case SET_RENDERING_HINT:
          // The hint value is passed through uncast, so any object the key accepts is allowed
          // here.
          graphics.setRenderingHint( (RenderingHints.Key)params[0], params[1] );
          break;
        case SET_RENDERING_HINTS:
          graphics.setRenderingHints( (Map<RenderingHints.Key, ?>)params[0] );
          break;
        case SET_STROKE:
          graphics.setStroke( (Stroke)params[0] );
          break;
        case SET_TRANSFORM:
          // A missing id yields null here, passed straight to setTransform.
          graphics.setTransform( transforms.get( params[0] ) );
          break;
        case SHEAR:
          graphics.shear( (double)params[0], (double)params[1] );
          break;
        case TRANSFORM:
          graphics.transform( (AffineTransform)params[0] );
          break;
        case TRANSLATE_WITH_INT:
          graphics.translate( (int)params[0], (int)params[1] );
          break;
        case TRANSLATE_WITH_DOUBLE:
          graphics.translate( (double)params[0], (double)params[1] );
          break;
        case CLEAR_RECT:
          graphics.clearRect( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case CLIP_RECT:
          graphics.clipRect( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case COPY_AREA:
          // Six ints in order x, y, width, height, dx, dy as Graphics.copyArea expects.
          graphics.copyArea( (int)params[0], (int)params[1], (int)params[2], (int)params[3], (int)params[4], (int)params[5] );
          break;
        case DISPOSE:
          graphics.dispose();
          break;
        case DRAW_ARC:
          graphics.drawArc( (int)params[0], (int)params[1], (int)params[2], (int)params[3], (int)params[4], (int)params[5] );
          break;
        case DRAW_IMAGE_WITH_OBS:
          // Same shrink-and-restore pattern as the transform case, but shrinking additionally
          // requires the root graphics to be SunGraphics2D.
          Image img2 = (Image)params[0];
          boolean isSunGraphics = isSunGraphics( graphics );
          // Shrinking is only done when the root graphics is the JDK's own SunGraphics2D.
          if( scaleImage && currentTransform != null && isSunGraphics )
            img2 = scaleImageForTransform( graphics, currentTransform, img2);

          // x and y are stored at indexes 1 and 2, after the image; the observer is the fourth
          // parameter.
          graphics.drawImage( img2, (int)params[1], (int)params[2], (ImageObserver)params[3] );
          if( scaleImage && currentTransform != null && isSunGraphics )
            graphics.setTransform( currentTransform );

          break;
        case DRAW_IMAGE_WITH_BG:
          Image img3 = (Image)params[0];
          boolean isSunGraphics2 = isSunGraphics( graphics );
          if( scaleImage && currentTransform != null && isSunGraphics2 )
            img3 = scaleImageForTransform( graphics, currentTransform, img3);

          graphics.drawImage( img3, (int)params[1], (int)params[2], (Color)params[3], (ImageObserver)params[4] );
          if( scaleImage && currentTransform != null && isSunGraphics2 )
            graphics.setTransform( currentTransform );

          break;
        case DRAW_IMAGE_WITH_SIZE:
          Image img4 = (Image)params[0];
          // The target width and height are in user space; because drawImage stretches to them, a
          // smaller image needs no transform change, unlike the cases above.
          int width = (int)params[3];
          int height = (int)params[4];
          boolean isSunGraphics3 = isSunGraphics( graphics );

          // No saved transform is needed here since scaleImageToFit leaves graphics untouched and
          // only the pixel count changes.
          if( scaleImage && isSunGraphics3 )
            img4 = scaleImageToFit( width, height , img4);

          graphics.drawImage( img4, (int)params[1], (int)params[2], width, height, (ImageObserver)params[5] );
          break;
        case DRAW_IMAGE_WITH_SIZE_AND_BG:
          Image img5 = (Image)params[0];
          int width2 = (int)params[3];
          int height2 = (int)params[4];
          boolean isSunGraphics4 =  isSunGraphics( graphics );

          if( scaleImage && isSunGraphics4 )
            img5 = scaleImageToFit( width2, height2 , img5);

          // The background color sits at index 5 and the observer at index 6, after the four
          // geometry ints.
          graphics.drawImage( img5, (int)params[1], (int)params[2], width2, height2, (Color)params[5], (ImageObserver)params[6] );
          break;
        case DRAW_IMAGE_WITH_CORNER:
          Image img6 = (Image)params[0];
          int zx1 = (int)params[1];
          int zy1 = (int)params[2];
          int ox1 = (int)params[3];
          int oy1 = (int)params[4];
          int sx1 = (int)params[5];
          int sy1 = (int)params[6];
          int sx2 = (int)params[7];
          int sy2 = (int)params[8];
          // Destination size, independent of corner order; for corners (10,10) and (110,60) this
          // gives 100 by 50.
          int outWidth = Math.abs( zx1 - ox1 );
          int outHeight = Math.abs( zy1 - oy1 );
          // The sign records whether the source rectangle was flipped on that axis, so the rebuilt
          // source corner flips the same way.
          int xSign = sx1 < sx2 ? 1 : -1;
          // Equal source coordinates count as flipped and get -1.
          int ySign = sy1 < sy2 ? 1 : -1;
          boolean isSunGraphics5 =  isSunGraphics( graphics );

          if( scaleImage && isSunGraphics5 )
          {
            // For an 800x400 image into 100x50 the loop halves to 400x200 and then 200x100 and
            // stops; with sx1 and sy1 at 0 the source corner becomes (200,100).
            img6 = scaleImageToFit( outWidth, outHeight, img6);
            // The shrunken image has other pixel sizes, so the source corner is moved to cover the
            // whole smaller image while keeping the original mirroring direction.
            sx2 = sx1 + (xSign * img6.getWidth( null ));
            sy2 = sy1 + (ySign * img6.getHeight( null ));
          }
          graphics.drawImage( img6, zx1, zy1, ox1, oy1, sx1, sy1, sx2, sy2, (ImageObserver)params[9] );
          break;
        case DRAW_IMAGE_WITH_CORNER_AND_BG:
          Image img7 = (Image)params[0];
          int zx2 = (int)params[1];
          int zy2 = (int)params[2];
          int ox2 = (int)params[3];
          int oy2 = (int)params[4];
          int sx3 = (int)params[5];
          int sy3 = (int)params[6];
          int sx4 = (int)params[7];
          int sy4 = (int)params[8];
          // Same corner arithmetic as the previous case; only the background color at index 9 and
          // observer at index 10 differ.
          int outWidth2 = Math.abs( zx2 - ox2 );
          int outHeight2 = Math.abs( zy2 - oy2 );
          int xSign2 = sx3 < sx4 ? 1 : -1;
          int ySign2 = sy3 < sy4 ? 1 : -1;
          boolean isSunGraphics6 =  isSunGraphics( graphics );

          if( scaleImage && isSunGraphics6 )
          {
            img7 = scaleImageToFit( outWidth2, outHeight2, img7);
            sx4 = sx3 + (xSign2 * img7.getWidth( null ));
            sy4 = sy3 + (ySign2 * img7.getHeight( null ));
          }
          graphics.drawImage( img7, zx2, zy2, ox2, oy2, sx3, sy3, sx4, sy4, (Color)params[9], (ImageObserver)params[10] );
          break;
        case DRAW_LINE:
          graphics.drawLine( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case DRAW_OVAL:
          graphics.drawOval( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case DRAW_POLYGON:
          // Two int arrays followed by a point count; the count may be smaller than the arrays.
          graphics.drawPolygon( (int[])params[0], (int[])params[1], (int)params[2] );
          break;
        case DRAW_POLYLINE:
          graphics.drawPolyline( (int[])params[0], (int[])params[1], (int)params[2] );
          break;
        case DRAW_ROUND_RECT:
          graphics.drawRoundRect( (int)params[0], (int)params[1], (int)params[2], (int)params[3], (int)params[4], (int)params[5] );
          break;
        case FILL_ARC:
          graphics.fillArc( (int)params[0], (int)params[1], (int)params[2], (int)params[3], (int)params[4], (int)params[5] );
          break;
        case FILL_OVAL:
          graphics.fillOval( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case FILL_POLYGON:
          graphics.fillPolygon( (int[])params[0], (int[])params[1], (int)params[2] );
          break;
        case FILL_RECT:
          graphics.fillRect( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case FILL_ROUND_RECT:
          graphics.fillRoundRect( (int)params[0], (int)params[1], (int)params[2], (int)params[3], (int)params[4], (int)params[5] );
          break;
        case GET_CLIP:
          // getClip returns null when no clip is set; that null is stored too, so a later restore
          // clears the clip.
          Shape clip = graphics.getClip();
          // Stores the clip under an integer key for later reuse by SET_CLIP_WITH_SHAPE.
          storedClips.put( (Integer)params[0], clip );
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
          graphics.getFontMetrics( (Font)params[0] );
          break;
        case SET_CLIP_WITH_SHAPE:
          // Check if the shape was used before and is stored then setClipShape( clipShape ) otherwise setClip();
          if( (Boolean)params[0] )
            graphics.setClip( storedClips.get( params[1] ) );
          else
            graphics.setClip( (Shape)params[1] );
          break;
        case SET_CLIP:
          graphics.setClip( (int)params[0], (int)params[1], (int)params[2], (int)params[3] );
          break;
        case SET_COLOR:
          graphics.setColor( (Color)params[0] );
          break;
        case SET_FONT:
          graphics.setFont( (Font)params[0] );
          break;
        case SET_PAINT_MODE:
          graphics.setPaintMode();
          break;
        case SET_XOR_MODE:
          graphics.setXORMode( (Color)params[0] );
          break;
        default:
          // CREATE, GRAPHICS_SWITCH and END_FLAG have no case above and end here.
          throw new IllegalStateException( "Kein Methodenname gefunden:" + type.toString() );
      }
    }
    catch( ArrayIndexOutOfBoundsException ex )
    {
      // Too few parameters for the chosen type surface as this exception, with the original as
      // cause.
      throw new IllegalStateException( "Nicht genügend Parameter übergeben", ex );
    }
    catch( ClassCastException ex )
    {
      throw new IllegalStateException( "Falsche Parameter-Typen übergeben für " + type, ex );
    }
  }

  /**
   * The scale factors are the lengths of the transform's column vectors, so rotation does not hide
   * shrinking; a 90-degree rotation at scale 0.3 has scaleX 0 and shearY 0.3, giving hypot 0.3.
   */
  protected Image scaleImageForTransform( Graphics2D graphics, AffineTransform currentTransform, Image img )
  {
    // Only shrinking by more than half is handled here; at 0.5 or above the image is returned as
    // is and the graphics transform is left untouched.
    double scaleX = Math.hypot( currentTransform.getScaleX(), currentTransform.getShearY() );
    double scaleY = Math.hypot( currentTransform.getShearX(), currentTransform.getScaleY() );
    if( scaleX < 0.5 || scaleY < 0.5 )
    {
      // Working on a copy keeps currentTransform unchanged, so the caller can still restore the
      // original after drawing.
      AffineTransform newTransform = new AffineTransform( currentTransform );
      // Halves the image and doubles the working transform's scale per pass until both scale
      // factors reach at least 0.5 or a side is down to one pixel; 1000x800 under scale 0.2
      // becomes 500x400 at 0.4, then 250x200 at 0.8.
      while( (scaleX < 0.5 || scaleY < 0.5) && img.getWidth( null ) > 1 && img.getHeight( null ) > 1 )
      {
        BufferedImage smallerImage;
        try
        {
          int imgType = (img instanceof BufferedImage) ? ((BufferedImage)img).getType() : BufferedImage.TYPE_INT_ARGB;
          // Packed and indexed types, and custom type 0, are replaced by an RGB type because the
          // smaller copy needs an ordinary pixel layout for bilinear drawing.
          if( imgType == BufferedImage.TYPE_CUSTOM || imgType >= BufferedImage.TYPE_BYTE_BINARY )
            imgType = BufferedImage.TYPE_INT_RGB;
          // Integer halving rounds down, so 3 pixels become 1; the loop requires both sides above
          // 1, which keeps each new image at least 1 by 1, since a zero size would make the
          // constructor throw.
          smallerImage = new BufferedImage( img.getWidth( null ) / 2, img.getHeight( null ) / 2, imgType );
          Graphics2D g2d = (Graphics2D)smallerImage.getGraphics();
          g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
          // The whole source is drawn into the half-size buffer, so each pass averages
          // neighbouring pixels with bilinear filtering.
          g2d.drawImage( img, 0, 0, smallerImage.getWidth(), smallerImage.getHeight(), null );
          img = smallerImage;
        }
        catch( OutOfMemoryError err )
        {
          // On memory failure it falls back to the lazily scaled AWT image, which avoids
          // allocating a full buffer here.
          img = img.getScaledInstance(img.getWidth(null) / 2, img.getHeight(null) / 2, java.awt.Image.SCALE_SMOOTH);
        }
        // Scaling the working transform by 2 doubles user-space units, so the halved image still
        // covers the same device area.
        newTransform.scale( 2, 2 );
        scaleX *= 2;
        scaleY *= 2;
      }
      // The caller must restore its saved transform after drawing, since this leaves the doubled
      // transform set on graphics.
      graphics.setTransform( newTransform );
      return img;
    }

    return img;
  }

  /**
   * Unlike scaleImageForTransform this never touches the graphics transform; it only reduces pixel
   * count toward the target size. A target of 0 keeps halving until a side reaches one pixel.
   */
  protected Image scaleImageToFit(Integer maxWidth, Integer maxHeight, Image img)
  {
    // Halves until the image is at most twice the target size in each dimension or a side is down
    // to one pixel; 1000x1000 into 200x200 becomes 500x500, then 250x250, and stops.
    while ( (img.getWidth(null) > maxWidth*2|| img.getHeight(null) > maxHeight*2) && img.getWidth(null) > 1 && img.getHeight(null) > 1)
    {
      BufferedImage smallerImage;
      try {
        int imgType = img instanceof BufferedImage? ((BufferedImage) img).getType() : BufferedImage.TYPE_INT_ARGB;
        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources get an ARGB copy;
        // other types, including packed and indexed ones, are kept here.
        if( imgType == BufferedImage.TYPE_CUSTOM )
          imgType = BufferedImage.TYPE_INT_ARGB;
        smallerImage = new BufferedImage(img.getWidth(null) / 2, img.getHeight(null) / 2, imgType);// create buffered image

        Graphics2D g2d = (Graphics2D) smallerImage.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(img, 0, 0, smallerImage.getWidth(), smallerImage.getHeight(), null);
        img = smallerImage;
      }
      catch( OutOfMemoryError err )
      {
        // The lazily scaled result is not a BufferedImage, so a following pass treats it as
        // TYPE_INT_ARGB.
        img = img.getScaledInstance(img.getWidth(null) / 2, img.getHeight(null) / 2, java.awt.Image.SCALE_SMOOTH);
      }
    }
    return img;
  }

  /**
   * Method used for serialize command to {@link DataOutput}.
   *
   * @param out {@link DataOutput}
   * @throws IOException if writing fails
   */
  public void writeTo( DataOutput out ) throws IOException
  {
    // A null output writes nothing and returns without error.
    if( out == null )
    {
      return;
    }
    // This first switch only filters; it has a single case and no break is needed because it is
    // the last one.
    switch( type )
    {
      // A SET_TRANSFORM whose resource id is not marked used writes nothing at all, not even the
      // type id.
      case SET_TRANSFORM:
        if( !((ResourceId)params.get( 0 )).isUsed() )
        {
          // this transform is not used and will not be tracked
          return;
        }
    }
    // first write type id
    out.writeInt( type.ordinal() );
    // next write parameters
    Iterator<Object> it;
    // Each case writes exactly the fields a reader must expect for that type, in list order;
    // ImageObserver parameters are never written because the iterator stops before them.
    switch( type )
    {
      case ADD_RENDERING_HINTS:
        writeRenderingHints( out, (Map<?, ?>)params.get( 0 ) );
        break;
      case CLIP:
      case DRAW:
      case FILL:
        writeShape( out, params.iterator() );
        break;
      case DRAW_STRING_WITH_INT:
        it = params.iterator();
        // writeUTF encodes modified UTF-8 with a two-byte length, so a string over 65535 encoded
        // bytes throws UTFDataFormatException.
        out.writeUTF( (String)it.next() );
        writeIntArgs( 2, out, it );
        break;
      case DRAW_STRING_WITH_FLOAT:
        out.writeUTF( (String)params.get( 0 ) );
        // Both coordinates must be boxed Floats here, matching the casts execute uses.
        out.writeFloat( (Float)params.get( 1 ) );
        out.writeFloat( (Float)params.get( 2 ) );
        break;
      case SET_GRADIENT_PAINT:
        // Points are narrowed from double to float and colors written as packed ARGB ints, so
        // alpha is kept.
        GradientPaint gPaint = (GradientPaint)params.get( 0 );
        Point2D p1 = gPaint.getPoint1();
        out.writeFloat( (float)p1.getX() );
        out.writeFloat( (float)p1.getY() );
        out.writeInt( gPaint.getColor1().getRGB() );
        Point2D p2 = gPaint.getPoint2();
        out.writeFloat( (float)p2.getX() );
        out.writeFloat( (float)p2.getY() );
        out.writeInt( gPaint.getColor2().getRGB() );
        out.writeBoolean( gPaint.isCyclic() );
        break;
      case SET_LINEAR_GRADIENT_PAINT:
        // Fractions and colors are each written with a length prefix, then cycle method and color
        // space as enum ordinals, then the gradient transform as six doubles.
        LinearGradientPaint lgPaint = (LinearGradientPaint)params.get( 0 );
        Point2D lgp1 = lgPaint.getStartPoint();
        out.writeFloat( (float)lgp1.getX() );
        out.writeFloat( (float)lgp1.getY() );
        Point2D lgp2 = lgPaint.getEndPoint();
        out.writeFloat( (float)lgp2.getX() );
        out.writeFloat( (float)lgp2.getY() );
        writeFloatArray( out, lgPaint.getFractions() );
        writeColorArray( out, lgPaint.getColors() );
        out.writeInt( lgPaint.getCycleMethod().ordinal() );
        out.writeInt( lgPaint.getColorSpace().ordinal() );
        writeAffineTransform( out, lgPaint.getTransform() );
        break;
      case SET_RADIAL_GRADIENT_PAINT:
        // The radial layout has no color space or transform, unlike the linear one above.
        RadialGradientPaint rgPaint = (RadialGradientPaint)params.get( 0 );
        Point2D center = rgPaint.getCenterPoint();
        out.writeFloat( (float)center.getX() );
        out.writeFloat( (float)center.getY() );
        out.writeFloat( rgPaint.getRadius() );
        Point2D focus = rgPaint.getFocusPoint();
        out.writeFloat( (float)focus.getX() );
        out.writeFloat( (float)focus.getY() );
        writeFloatArray( out, rgPaint.getFractions() );
        writeColorArray( out, rgPaint.getColors() );
        out.writeInt( rgPaint.getCycleMethod().ordinal() );
        break;
      case SET_PAINT_CUSTOM:
        // Arbitrary paints fall back to Java serialization, so the paint must be Serializable.
        writeSerialized( out, params.get( 0 ) );
        break;
      case SET_TEXTURE_PAINT:
        TexturePaint tPaint = (TexturePaint)params.get( 0 );
        // write image
        it = Collections.singleton( (Object)tPaint.getImage() ).iterator();
        writeImage( out, it );
        Rectangle2D rect = tPaint.getAnchorRect();
        out.writeFloat( (float)rect.getX() );
        out.writeFloat( (float)rect.getY() );
        out.writeFloat( (float)rect.getWidth() );
        out.writeFloat( (float)rect.getHeight() );
        break;
      case SETPAINT:
        // Plain SETPAINT is written as an RGB int, so its paint must be a Color.
        out.writeInt( ((Color)params.get( 0 )).getRGB() );
        break;
      // These types write only the type id; for GET_TRANSFORM the resource id parameter is not
      // written.
      case GET_TRANSFORM:
      case DISPOSE:
      case SET_PAINT_MODE:
      case DRAWLAYER:
      case CREATE:
        // no parameters
        break;
      case HIT:
        it = params.iterator();
        // The rectangle is written as four ints, then the shape and the on-stroke flag, consuming
        // the iterator in order.
        Rectangle r = (Rectangle)it.next();
        out.writeInt( r.x );
        out.writeInt( r.y );
        out.writeInt( r.width );
        out.writeInt( r.height );
        writeShape( out, it );
        out.writeBoolean( (Boolean)it.next() );
        break;
      case ROTATE:
        out.writeDouble( (double)params.get( 0 ) );
        break;
      case ROTATE_WITH_COORDS:
        out.writeDouble( (double)params.get( 0 ) );
        out.writeDouble( (double)params.get( 1 ) );
        out.writeDouble( (double)params.get( 2 ) );
        break;
      case SCALE:
      case SHEAR:
      case TRANSLATE_WITH_DOUBLE:
        out.writeDouble( (double)params.get( 0 ) );
        out.writeDouble( (double)params.get( 1 ) );
        break;
      case SET_BACKGROUND:
      case SET_COLOR:
      case SET_XOR_MODE:
        // The single color parameter is written as one packed ARGB int.
        writeColor( out, params.iterator() );
        break;
      case SET_COMPOSITE:
        writeComposite( out, (Composite)params.get( 0 ));
        break;
      case SET_RENDERING_HINT:
        // A single hint is written in the same count-prefixed format as a hint map, with a count
        // of 1.
        writeRenderingHint( out );
        break;
      case SET_RENDERING_HINTS:
        writeRenderingHints( out, (Map<?, ?>)params.get( 0 ) );
        break;
      case SET_STROKE:
        // Only BasicStroke is supported; any other stroke fails with a ClassCastException.
        BasicStroke stroke = (BasicStroke)params.get( 0 );
        // Fields are written as width, cap, join, miter limit, dash array and dash phase, in that
        // order.
        out.writeFloat( stroke.getLineWidth() );
        out.writeInt( stroke.getEndCap() );
        out.writeInt( stroke.getLineJoin() );
        out.writeFloat( stroke.getMiterLimit() );
        float[] dashArray = stroke.getDashArray();
        // A length of -1 marks a stroke with no dash array, distinct from an empty one.
        int length = dashArray == null ? -1 : dashArray.length;
        out.writeInt( length );
        for( int d = 0; d < length; d++ )
        {
          out.writeFloat( dashArray[d] );
        }
        out.writeFloat( stroke.getDashPhase() );
        break;
      case SET_TRANSFORM:
        // Only the resource id's int value is written; the transform itself is not.
        out.writeInt( ((ResourceId)params.get( 0 )).intValue() );
        break;
      case TRANSFORM:
        writeTransform( out, params.iterator() );
        break;
      case TRANSLATE_WITH_INT:
        writeIntArgs( 2, out, params.iterator() );
        break;
      case CLEAR_RECT:
      case CLIP_RECT:
      case DRAW_LINE:
      case DRAW_OVAL:
      case FILL_OVAL:
      case FILL_RECT:
      case SET_CLIP:
        // These seven types all take exactly four int parameters.
        writeIntArgs( 4, out, params.iterator() );
        break;
      case DRAW_IMAGE_WITH_SIZE_AND_BG:
        it = params.iterator();
        // The image is written first, then x, y, width, height and the background color; the
        // observer is skipped.
        writeImage( out, it );
        writeIntArgs( 4, out, it );
        writeColor( out, it );
        break;
      case COPY_AREA:
      case DRAW_ARC:
      case DRAW_ROUND_RECT:
      case FILL_ARC:
      case FILL_ROUND_RECT:
        writeIntArgs( 6, out, params.iterator() );
        break;
      case DRAW_IMAGE_WITH_CORNER_AND_BG:
        it = params.iterator();
        writeImage( out, it );
        writeIntArgs( 8, out, it );
        writeColor( out, it );
        break;
      case DRAW_IMAGE_WITH_CORNER:
        it = params.iterator();
        writeImage( out, it );
        writeIntArgs( 8, out, it );
        break;
      case DRAW_IMAGE_WITH_OBS:
        it = params.iterator();
        writeImage( out, it );
        // Image, then x and y only.
        writeIntArgs( 2, out, it );
        break;
      case DRAW_IMAGE_WITH_BG:
        it = params.iterator();
        writeImage( out, it );
        writeIntArgs( 2, out, it );
        writeColor( out, it );
        break;
      case DRAW_IMAGE_WITH_SIZE:
        it = params.iterator();
        writeImage( out, it );
        writeIntArgs( 4, out, it );
        break;
      case DRAW_IMAGE_WITH_XFORM:
      case DRAW_RENDERABLE_IMAGE:
      case DRAW_RENDERED_IMAGE:
        it = params.iterator();
        writeImage( out, it );
        // For DRAW_RENDERABLE_IMAGE, writeImage first renders the image to a RenderedImage before
        // encoding it.
        writeTransform( out, it );
        break;
      case DRAW_IMAGE_WITH_BUFF_IMG:
        it = params.iterator();
        writeImage( out, it );
        // The BufferedImageOp parameter is skipped and not written.
        it.next();
        writeIntArgs( 2, out, it );
        break;
      case DRAW_POLYGON:
      case DRAW_POLYLINE:
      case FILL_POLYGON:
        it = params.iterator();
        // Writes the x array and then the y array, each prefixed by its length, followed by the
        // point count.
        for( int i = 0; i < 2; i++ )
        {
          // The same variable holds the x array on the first pass and the y array on the second.
          int[] xPoints = (int[])it.next();
          out.writeInt( xPoints.length );
          for( int x : xPoints )
          {
            out.writeInt( x );
          }
        }
        // The point count is written separately and may be smaller than the array lengths written
        // above.
        out.writeInt( (Integer)it.next() );
        break;
      case GET_CLIP:
        // Only the integer key is written; the clip shape stays in the replaying side's map.
        out.writeInt( (Integer)params.get( 0 ) );
        break;
      case SET_CLIP_WITH_SHAPE:
        it = params.iterator();
        boolean hasNumber = (Boolean)it.next();
        out.writeBoolean( hasNumber );
        // The flag tells whether a stored clip key follows or an inline shape.
        if( hasNumber )
        {
          out.writeInt( (Integer)it.next() );
        }
        else
        {
          writeShape( out, it );
        }
        break;
      case SET_FONT:
        writeFont( out, params.iterator() );
        break;
      case ADDLAYER:
        // The composite parameter here is the BlendComposite at index 2, so writeComposite takes
        // its blend branch.
        out.writeBoolean( (boolean)params.get( 0 ) );
        out.writeBoolean( (boolean)params.get( 1 ) );
        writeComposite( out, (Composite)params.get( 2 ) );
        break;
      case INITIALIZE:
        // Bounds are written as full doubles, unlike the float coordinates used for paints and
        // shapes.
        Rectangle2D r2d = (Rectangle2D)params.get( 0 );
        AffineTransform af = (AffineTransform)params.get( 1 );
        out.writeDouble( r2d.getX() );
        out.writeDouble( r2d.getY() );
        out.writeDouble( r2d.getWidth() );
        out.writeDouble( r2d.getHeight() );
        writeAffineTransform( out, af );
        break;
      default:
        // Types not listed above, such as DRAW_GLYPH_VECTOR or the getter commands, have no
        // encoding and throw here.
        throw new IllegalStateException( "Kein Methodenname gefunden:" + type.toString() );
    }
  }

  /**
   * The object is serialized into memory first so its length is known before any bytes reach out.
   */
  private void writeSerialized( DataOutput out, Object object )
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream ot = new ObjectOutputStream( bos );
      ot.writeObject( object );
      ot.close();
      // The serialized length precedes the bytes so a reader can frame the object.
      out.writeInt( bos.size() );
      out.write( bos.toByteArray() );
    }
    catch( IOException e )
    {
      // Serialisieren ist nicht möglich
      throw new IllegalArgumentException( "Kann nicht serialisieren:" + object.getClass().getName(), e );
    }
  }

  /**
   * Composites other than AlphaComposite and BlendComposite write nothing at all, not even the
   * type byte.
   */
  protected void writeComposite( DataOutput out, Composite composite ) throws IOException
  {
    if( composite instanceof AlphaComposite )
    {
      // The alpha composite is read from the first parameter rather than from the argument, which
      // matters when called from the ADDLAYER case.
      AlphaComposite targetComposite = (AlphaComposite)params.get( 0 );
      // The leading byte tells the reader which composite layout follows: 0 for alpha, 1 for
      // blend.
      out.writeByte( 0 ); // composite type
      out.writeInt( targetComposite.getRule() );
      out.writeFloat( targetComposite.getAlpha() );
    }
    else if( composite instanceof BlendComposite )
    {
      BlendComposite targetComposite = (BlendComposite)composite;
      out.writeByte( 1 ); // composite type
      // The placeholder rule keeps the blend layout's leading fields the same shape as the alpha
      // layout: byte, int, float.
      out.writeInt( 0 ); // rule
      out.writeFloat( targetComposite.getAlpha() );
      // The blend mode is written as its id in a single byte, followed by a flag for the optional
      // mask image.
      out.writeByte( targetComposite.getMode().getId() );
      boolean hasMask = targetComposite.getMask() != null;
      out.writeBoolean( hasMask );
      if( hasMask )
      {
        Iterator<Object> it = Collections.singleton( (Object)targetComposite.getMask() ).iterator();
        writeImage( out, it );
      }
    }
  }

  /**
   * The length prefix lets a reader allocate the array before reading its values.
   */
  private void writeFloatArray( DataOutput out, float[] data ) throws IOException
  {
    out.writeInt( data.length );
    for( int i = 0; i < data.length; i++ )
    {
      out.writeFloat( data[i] );
    }
  }

  private void writeColorArray( DataOutput out, Color[] data ) throws IOException
  {
    out.writeInt( data.length );
    for( int i = 0; i < data.length; i++ )
    {
      // Each color is written as a packed ARGB int.
      out.writeInt( data[i].getRGB() );
    }
  }

  private void writeRenderingHint( DataOutput out ) throws IOException
  {
    // Wrapping the single key and value in a map reuses the map writer, giving a count of 1
    // followed by one code pair.
    writeRenderingHints( out, Collections.singletonMap( (RenderingHints.Key)params.get( 0 ), params.get( 1 ) ) );
  }

  /**
   * Each entry is written as a key code and a value code; values outside the known constants are
   * written as -1, and non-key entries as two -1s.
   */
  private void writeRenderingHints( DataOutput out, Map<?, ?> hints ) throws IOException
  {
    // The entry count comes first, then one key code and value code per entry, in map iteration
    // order; {ANTIALIASING: ON, INTERPOLATION: BICUBIC} writes 2, 0, 0, 6, 2.
    Set<?> keys = hints.keySet();
    out.writeInt( keys.size() );
    for( Object key : keys )
    {
      Object value = hints.get( key );
      if( key instanceof RenderingHints.Key )
      {
        // Key codes run from 0 to 10 in the order of these branches; value codes follow the order
        // of the checks inside each branch.
        if( RenderingHints.KEY_ANTIALIASING.equals( key ) )
        {
          out.writeInt( 0 );
          if( RenderingHints.VALUE_ANTIALIAS_ON.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_ANTIALIAS_OFF.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_ANTIALIAS_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_RENDERING.equals( key ) )
        {
          out.writeInt( 1 );
          if( RenderingHints.VALUE_RENDER_SPEED.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_RENDER_QUALITY.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_RENDER_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_DITHERING.equals( key ) )
        {
          out.writeInt( 2 );
          if( RenderingHints.VALUE_DITHER_DISABLE.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_DITHER_ENABLE.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_DITHER_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_TEXT_ANTIALIASING.equals( key ) )
        {
          out.writeInt( 3 );
          if( RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_OFF.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_GASP.equals( value ) )
          {
            out.writeInt( 3 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB.equals( value ) )
          {
            out.writeInt( 4 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR.equals( value ) )
          {
            out.writeInt( 5 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB.equals( value ) )
          {
            out.writeInt( 6 );
          }
          else if( RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR.equals( value ) )
          {
            out.writeInt( 7 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_TEXT_LCD_CONTRAST.equals( key ) )
        {
          out.writeInt( 4 );
          // The contrast is written as its raw integer rather than a code.
          if( value instanceof Integer )
          {
            out.writeInt( (Integer)value );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_FRACTIONALMETRICS.equals( key ) )
        {
          out.writeInt( 5 );
          if( RenderingHints.VALUE_FRACTIONALMETRICS_OFF.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_INTERPOLATION.equals( key ) )
        {
          out.writeInt( 6 );
          if( RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_INTERPOLATION_BILINEAR.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_INTERPOLATION_BICUBIC.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_ALPHA_INTERPOLATION.equals( key ) )
        {
          out.writeInt( 7 );
          if( RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_COLOR_RENDERING.equals( key ) )
        {
          out.writeInt( 8 );
          if( RenderingHints.VALUE_COLOR_RENDER_SPEED.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_COLOR_RENDER_QUALITY.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_COLOR_RENDER_DEFAULT.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHints.KEY_STROKE_CONTROL.equals( key ) )
        {
          out.writeInt( 9 );
          if( RenderingHints.VALUE_STROKE_DEFAULT.equals( value ) )
          {
            out.writeInt( 0 );
          }
          else if( RenderingHints.VALUE_STROKE_NORMALIZE.equals( value ) )
          {
            out.writeInt( 1 );
          }
          else if( RenderingHints.VALUE_STROKE_PURE.equals( value ) )
          {
            out.writeInt( 2 );
          }
          else
          {
            out.writeInt( -1 );
          }
        }
        else if( RenderingHintLowerImage.KEY.equals( key ) )
        {
          // The value must be an Integer, the same rule execute relies on when it casts this hint.
          out.writeInt( 10 );
          out.writeInt( (Integer)value );
        }
        else
        {
          // Unknown keys still take two ints, so the record keeps its fixed pair length and the
          // count stays correct.
          out.writeInt( -1 );
          out.writeInt( -1 );
        }
      }
      else
      {
        out.writeInt( -1 );
        out.writeInt( -1 );
      }
    }
  }

  /**
   * Reads exactly length items from the shared iterator and leaves it just past them, so callers
   * can chain further writers; a short list throws NoSuchElementException.
   */
  private void writeIntArgs( int length, DataOutput out, Iterator<Object> it ) throws IOException
  {
    for( int i = 0; i < length; i++ )
    {
      out.writeInt( (Integer)it.next() );
    }
  }

  final private void writeColor( DataOutput out, Iterator<Object> it ) throws IOException
  {
    // The color is written as one packed ARGB int from getRGB.
    out.writeInt( ((Color)it.next()).getRGB() );
  }

  final private void writeTransform( DataOutput out, Iterator<Object> it ) throws IOException
  {
    writeAffineTransform( out, (AffineTransform)it.next() );
  }

  private void writeAffineTransform( DataOutput out, AffineTransform transform ) throws IOException
  {
    // Order is m00, m10, m01, m11, m02, m12, matching the AffineTransform flat-matrix order.
    out.writeDouble( transform.getScaleX() );
    out.writeDouble( transform.getShearY() );
    out.writeDouble( transform.getShearX() );
    out.writeDouble( transform.getScaleY() );
    out.writeDouble( transform.getTranslateX() );
    out.writeDouble( transform.getTranslateY() );
  }

  protected void writeFont( DataOutput out, Iterator<Object> it ) throws IOException
  {
    Font font = (Font)it.next();
    // Only name, style and integer size are written, so fractional sizes and other font attributes
    // are lost.
    out.writeUTF( font.getName() );
    out.writeInt( font.getStyle() );
    // Point sizes such as 10.5 are written as 10.
    out.writeInt( font.getSize() );
  }

  final private void writeShape( DataOutput out, Iterator<Object> it ) throws IOException
  {
    Shape shape = (Shape)it.next();
    // A null shape is written as a single -1 in place of the winding rule.
    if( shape == null )
    {
      out.writeInt( -1 );
      return;
    }
    // Format: winding rule, then per segment its type and only the coordinates that type uses,
    // ended by -1.
    PathIterator pit = shape.getPathIterator( null );
    // write winding rule first
    out.writeInt( pit.getWindingRule() );

    // Six floats hold the largest segment, a cubic with three points.
    float[] coords = new float[6];
    int segmentType;
    while( !pit.isDone() )
    {
      segmentType = pit.currentSegment( coords );
      // write segment type
      out.writeInt( segmentType );
      switch( segmentType )
      {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
          out.writeFloat( coords[0] );
          out.writeFloat( coords[1] );
          break;
        case PathIterator.SEG_QUADTO:
          out.writeFloat( coords[0] );
          out.writeFloat( coords[1] );
          out.writeFloat( coords[2] );
          out.writeFloat( coords[3] );
          break;
        case PathIterator.SEG_CUBICTO:
          out.writeFloat( coords[0] );
          out.writeFloat( coords[1] );
          out.writeFloat( coords[2] );
          out.writeFloat( coords[3] );
          out.writeFloat( coords[4] );
          out.writeFloat( coords[5] );
          break;
        // A close segment writes only its type, with no coordinates.
        case PathIterator.SEG_CLOSE:// end of shape
          break;
        default:
          // cannot store
          throw new RuntimeException( "Unknown Shape Segment type:" + segmentType );
      }
      // The iterator is advanced only after the current segment is fully written.
      pit.next();
    }
    // mark end of shape
    out.writeInt( -1 );
  }

  protected void writeImage( DataOutput out, Iterator<Object> it ) throws IOException
  {
    // Images are sent as length-prefixed PNG bytes.
    Object image = it.next();
    // A RenderableImage is turned into its default rendering so the encoder receives a
    // RenderedImage.
    if( image instanceof RenderableImage ) {
      image = ((RenderableImage)image).createDefaultRendering();
    }
    // A BufferedImage is both an Image and a RenderedImage and takes the Image branch; any object
    // that is neither fails the cast.
    byte[] data = image instanceof Image ? PNGEncoder.getPNGImageData( (Image)image ) : PNGEncoder.getPNGImageData( (RenderedImage)image );
    out.writeInt( data.length );
    out.write( data );
  }

  /**
   * @return the id
   */
  public int getId()
  {
    return id;
  }

  /**
   * @return the type
   */
  public CommandType getType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    // Produces text such as [3]FILL_RECT( 0 1 10 20 ), with the id in brackets and each parameter
    // followed by a space.
    StringBuilder sb = new StringBuilder();
    sb.append( "[" );
    sb.append( id );
    sb.append( "]" );
    sb.append( type.name() );
    sb.append( "( " );
    if( params == null )
    {
      sb.append( "***NULL PARAMS***" );
    }
    else
    {
      for( Object p : params )
      {
        if( p instanceof String )
        {
          sb.append( "\"" + p.toString() + "\"" );
        }
        else if( p instanceof GeneralPath )
        {
          // All six coordinate slots are printed per segment, so slots a shorter segment does not
          // set still show values from an earlier one.
          PathIterator pi = ((GeneralPath)p).getPathIterator( null );
          int wr = pi.getWindingRule();
          sb.append( "windingRule=" + wr );
          sb.append( "(" );
          float[] coordsB = new float[6];
          while( !pi.isDone() )
          {
            int segmentType = pi.currentSegment( coordsB );
            sb.append( "type=" + segmentType + "  " );
            sb.append( Arrays.toString( coordsB ) );
            sb.append( "," );
            pi.next();
          }
          sb.append( ")" );
        }
        else if( p instanceof Number || p instanceof Double || p instanceof Paint || p instanceof Shape
                || p instanceof AffineTransform )
        {
          // Numbers, paints, shapes and transforms are printed with their own toString, without a
          // class prefix.
          sb.append( p.toString() );
        }
        else
        {
          // p instanceof Object und sonstiges
          if( p == null )
          {
            sb.append( "null" );
          }
          else
          {
            sb.append( p.getClass().getSimpleName() + ":" + p.toString() );
          }
        }
        sb.append( " " );
      }
    }
    sb.append( ")" );
    return sb.toString();
  }

  /**
   * Ändere den Typ des Commands.
   *
   * @param type
   *          Die neue MethodenType
   */
  public void setType( CommandType type )
  {
    // Changes how both execute and writeTo read the existing parameter list, so the list must
    // already match the new type's layout.
    this.type = type;
  }

  /**
   * Ändere den Parameter dieses Commands.
   *
   * @param indexInParams
   *          Index in Parameterliste der geändert werden soll
   * @param param
   *          Der neue Wert
   */
  public void setParam( int indexInParams, Object param )
  {
    // Writes into the list given to the constructor, so the caller's list changes too; a list that
    // cannot be modified throws here.
    params.set( indexInParams, param );
  }

  public Object[] getParams()
  {
    // Returns a fresh array copy, or null when no parameter list was given.
    return params == null ? null : params.toArray();
  }

  private static boolean isSunGraphics( @Nonnull LayerGraphics2D target )
  {
    // Without a root graphics the result is false, which disables shrinking in the fixed-position
    // and fixed-size image cases.
    if (target.getRootGraphics() == null)
      return false;
    // Compared by class name to avoid a compile-time dependency on the internal JDK class.
    return target.getRootGraphics().getClass().getName().equals( "sun.java2d.SunGraphics2D" );
  }
}
