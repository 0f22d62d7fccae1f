/*
 * Turns Java2D drawing calls into calls on an EMF encoder taken from the layout of an RTF document
 * writer, so that one region of the RTF page is drawn as a metafile. The constructor converts the
 * region's twip origin to pixels by dividing by 15, then installs a matching translation and
 * device clip. Shapes are transformed by the current transform, shifted back by that origin and
 * streamed to the encoder as path segments. Text and rotated images instead get an encoder world
 * transform for the duration of one call. updateGS pushes changed paint and stroke to the encoder
 * before each drawing, and dispose closes the metafile only once.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.GraphicsBase;
import com.inet.report.encode.EMFEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Clase que ayuda a la generación de funcionalidades gráficas para un
 * documento RTF
 * 
 */
public class RTFGraphics extends GraphicsBase implements Cloneable {

  /**
   * Bit pattern for compute STROKE
   */
  public static final int STROKE = 0;
  /**
   * Bit pattern for compute FILL
   */
  public static final int      FILL       = 1;
  /**
   * Bit pattern for compute BOTH
   */
  public static final int      BOTH       = 2;

  static final int      GRADIENT_FILL_RECT_H = 0;
  static final int      GRADIENT_FILL_RECT_V = 1;
  static final int      GRADIENT_FILL_TRIANGLE = 2;

  /**
   * Supplies the layout and the page size used by getDefaultClip; it stays null when the
   * constructor receives no writer.
   */
  private RTFDocumentWriter writer;
  private RTFLayout         layout;
  private EMFEncoder        encoder;

  /**
   * Origin of the region in pixels; makePath, drawString and drawImage subtract it so the encoder
   * gets coordinates relative to the metafile.
   */
  private float             x_rel_pixels;
  private float             y_rel_pixels;
  /**
   * Starts true and is cleared only when a writer is given, so dispose never closes a metafile for
   * an instance built without a writer.
   */
  private boolean isDisposed = true;
  /**
   * Clip in transformed coordinates as last returned by updateClip.
   */
  private Shape clipShape;
  /**
   * Paint mode returned by the most recent encoder.refreshPaint; updateGS falls back to it when
   * the paint has not changed.
   */
  private int lastPaintMode;

  /**
   * Origin and size are in twips. With a null writer the constructor returns at once, leaving
   * writer, layout and encoder unset and the instance marked disposed.
   */
  RTFGraphics( int x, int y, int width, int height, RTFDocumentWriter writer) {
    if (writer == null) {
      return;
    }
    this.writer = writer;
    this.layout = writer.getLayout();
    this.encoder = layout.getEncoder();
    encoder.setFontSizeUnitsTwips(false);
    isDisposed = false;
    // twips to pixels
    x_rel_pixels = (x / 15);
    y_rel_pixels = (y / 15);
    // User coordinates are offset by the pixel origin here, and makePath subtracts the same origin
    // again.
    AffineTransform t = new AffineTransform();
    t.translate(x_rel_pixels, y_rel_pixels);
    super.setTransform(t);
    // Width and height use floating division, so a 1000-twip width becomes about 66.67 pixels,
    // unlike the truncated origin.
    super.setDeviceClip(new Rectangle2D.Double(x_rel_pixels, y_rel_pixels, width / 15.0, height / 15.0));
  }

  /**
   * Uses Object.clone, so the copy shares writer, layout and the current state fields. Its encoder
   * is fetched from the layout again instead of being kept from this instance. Any failure is
   * rethrown as a RuntimeException carrying only the message text.
   */
  public Graphics create() {
    try {
      RTFGraphics clone = (RTFGraphics) clone();
      clone.encoder = this.layout.getEncoder();
      return clone;
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  public void dispose() {
    // The transform is reset on every call, even when the metafile was already closed.
    super.setTransform(new AffineTransform());
    if (isDisposed) {
      return;
    }
    isDisposed = true;
    // Closes the metafile with the pixel origin of the region; isDisposed guards against a second
    // close.
    this.layout.closeMetafile(writer, x_rel_pixels, y_rel_pixels);
  }
  
  public void setClip( Shape clip ) {
    // The base class records the clip first. updateClip then sends the transformed clip path to
    // the encoder as a replacement clip.
    super.setClip( clip );
    this.clipShape = updateClip( clip, true, false );
  }
  
  public void clip (Shape s) {
    // The base class narrows its clip before updateClip reads it back through getClip and
    // intersects it with s.
    super.clip(s);
    this.clipShape = updateClip( s, false, false);
  }

  /**
   * Left empty because transforms are not forwarded here: draw, fill and the clip code apply
   * getTransform themselves, and text and images set a world transform per call.
   */
  protected void setTransformImpl( AffineTransform transform ) {
  }

  protected void transformImpl( AffineTransform transform ) {
  }

  public void drawGlyphVector(GlyphVector g, float x, float y) {
    // Glyphs are filled as vector outlines at (x, y) instead of being sent to the encoder as text.
    fill(g.getOutline(x, y));
  }

  public void drawString( String s, int x, int y) {
    drawString( s, (float) x, (float) y);
  }

  public void drawString( String s, float x, float y) {
    FontMetrics metric = getFontMetrics();
    int stringAscent = 0;
    if( metric!=null ) {
      stringAscent = metric.getAscent();
    }
    // A small horizontal adjustment taken from the ascent by integer division: an ascent of 40
    // gives 2, and any ascent below 20 gives 0.
    int oblicuidad = stringAscent/20;
    AffineTransform transform = getTransform();
    boolean isRotating = !transform.isIdentity();
    // For a non-identity transform, a shift is built from the matrix entries, the ascent and
    // oblicuidad. That shift and the region origin are prepended as a translation, and the result
    // becomes the encoder's world transform.
    if (isRotating) {
      double[] matrix = new double[6];
      transform.getMatrix( matrix );
      float dy = (float) ( matrix[0] * stringAscent + matrix[1] * oblicuidad);
      float dx = (float) ( matrix[2] * stringAscent + matrix[3] * oblicuidad);
      transform.preConcatenate(AffineTransform.getTranslateInstance(-x_rel_pixels-dx, -y_rel_pixels-dy));
      transform.getMatrix( matrix );
      encoder.setWorldTransform( matrix );
    }
    // Pushes any changed paint and stroke before the text is drawn. The font is resent only when
    // the base class reports it changed.
    updateGS( BOTH );
    if (isFontChanged()) {
      updateFont( getFont());
    }
    int xPos = 0;
    int yPos = 0;
    if (isRotating) {
      // The cast binds to x alone, so the fraction is dropped before scaling to twips: x = 10.7
      // gives 150.
      xPos = (int) x*15;
      yPos = (int) y*15;
    } else {
      // Moves from baseline to top-left and into region coordinates, then converts to twips. For
      // example, x = 100, origin 66 and oblicuidad 2 give 32 * 15 = 480.
      xPos = (int) (x-x_rel_pixels-oblicuidad)*15;
      yPos = (int) (y-y_rel_pixels-stringAscent)*15;
    }
    encoder.drawRotateString( 0, s, xPos, yPos);
  
    // Clears the world transform so later drawing is not affected by this string's rotation.
    if (!transform.isIdentity()) {
      encoder.setIdentityTransform(); // reset final transform
    }
  }

  public void drawString( AttributedCharacterIterator iterator, int x, int y) {
    drawString( iterator, (float) x, (float) y);
  }

  public void drawString( AttributedCharacterIterator ati, float x, float y) {
    // Attributed text is reported through notSupported and nothing is drawn.
    notSupported( "drawString with AttributedCharacterIterator" );
  }

  public void draw(Shape s) {
    // The shape is transformed first, so makePath receives device coordinates that still include
    // the region origin.
    Shape transformedShape = getTransShape( s);
    updateGS( STROKE);
    makePath( transformedShape);
    strokePath();
  }

  public void fill( Shape s) {
    // A Color with alpha 0 draws nothing, and no winding or paint state is touched.
    if (isColorTransparent()) {
      return;
    }
    // The winding rule is read from the untransformed shape. Nonzero winding is switched on for
    // this fill and switched off again only in the branch that fills.
    int fillRule = s.getPathIterator(null).getWindingRule();
    if (fillRule == PathIterator.WIND_NON_ZERO) {
      encoder.setWinding( true);
    }
    int paintMode = updateGS( FILL);
    // Paint modes 0, 1, 3 and 5 can be filled. 2 is rejected. When the paint did not change
    // since the last update, the mode of the last paint refresh is used.
    switch( paintMode ) {
      case 2:
        notSupported( "Gradient paint in this version" );
        break;
      case 0:
      case 1: 
      case 3: 
      case 5: 
        Shape transformedShape = getTransShape( s);
        makePath( transformedShape);
        fillPath();
        if (fillRule == PathIterator.WIND_NON_ZERO) {
          encoder.setWinding( false);
        }
        break;
      default:
        notSupported( "Paint is not supported: "+paintMode);
    }
  }

  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    notSupported( "copyArea(int x, int y, int width, int height, int dx, int dy)" );
  }

  /**
   * Combines the current transform with xform and applies it only for the duration of the draw at
   * (0, 0). A pair that cancels out, such as a rotation followed by its inverse, is treated as
   * identity and the transform is not touched. The method always returns false.
   */
  public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
    int x = 0;
    int y = 0;
    AffineTransform a = getTransform();
    AffineTransform old = null;
    boolean identity = a.isIdentity() && xform.isIdentity();
    if (!identity) {
      a.concatenate(xform);
      if (a.isIdentity()) {
        identity = true;
      } else { // only if we realy have a non-identity transform
        old = getTransform();
        setTransform(a);
      }
    }

    drawImage(img, x, y, (Color) null, obs);

    if (!identity) {
      setTransform(old);
    }

    return false;
  }

  public void drawImage( BufferedImage img, BufferedImageOp op, int i, int j) {
    if( op!=null ) {
      // The op writes into a fresh destination compatible with the source, and the filtered copy
      // is what gets drawn.
      drawImage( op.filter( img, op.createCompatibleDestImage( img, img.getColorModel() ) ) , i, j, (ImageObserver) null );
    } else {
      drawImage( img, i, j, (ImageObserver) null );
    }
  }

  public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
    return drawImage( img, x, y, (Color)null, observer);
  }

  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    // Uses the image's own size as reported for the observer; per the Image API this is -1 while
    // it is not yet known.
    return drawImage( img, x, y, img.getWidth( observer), img.getHeight( observer), bgcolor, observer);
  }

  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
    return drawImage( img, x, y, width, height, (Color) null, observer);
  }

  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    // Converts size to corner coordinates, so x = 10 with width 20 gives dx2 = 30. The source
    // corners are passed as 0, 0, -1, -1.
    return drawImage( img, x, y, x + width, y + height, 0, 0, -1, -1, bgcolor, observer);
  }

  public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {

    return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
  }

  public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
    // Reports through notSupported, then still goes on to paint the optional background and the
    // image.
    notSupported( "drawImage in this version" );
    if (bgcolor != null) {
      // The background is filled with the current paint temporarily set to bgcolor, and the
      // previous color is restored afterwards.
      Color c = getColor();
      setColor(bgcolor);
      fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
      setColor(c);
    }
    boolean isRotating = false;
    AffineTransform transform = getTransform();
    isRotating = transform!=null && !transform.isIdentity();
    // Rotated drawing passes the destination unchanged and lets the encoder world transform remove
    // the region origin. Otherwise each corner is shifted and truncated, so dx1 = 100 with origin
    // 66 gives 34.
    if( isRotating  ) {
      double[] matrix = new double[6];
      transform.getMatrix( matrix );
      transform.preConcatenate( AffineTransform.getTranslateInstance( -x_rel_pixels, -y_rel_pixels ) );
      transform.getMatrix( matrix );
      encoder.setWorldTransform( matrix );
    } else {
      dx1 = (int)(dx1-x_rel_pixels);  
      dy1 = (int)(dy1-y_rel_pixels);  
      dx2 = (int)(dx2-x_rel_pixels);  
      dy2 = (int)(dy2-y_rel_pixels);
    }
    encoder.drawImageEx( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer, false, false );
    if( isRotating ) {
      encoder.setIdentityTransform();
    }
    return false;
  }

  public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    // Takes the image's default rendering and draws it with the same transform.
    RenderedImage ri = img.createDefaultRendering();
    drawRenderedImage( ri, xform);
  }

  public void drawRenderedImage( RenderedImage img, AffineTransform xform) {
    // Copies the raster into an ARGB BufferedImage, because drawImage expects an Image.
    BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
    bi.setData(img.getData());
    drawImage( bi, xform, null);
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    updateGS( STROKE);
    draw(new Line2D.Float( x1, y1, x2, y2));
  }

  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    // A polyline needs at least two points, and both arrays must hold nPoints entries; otherwise
    // nothing is drawn.
    if( xPoints==null || yPoints==null || nPoints<2 || xPoints.length < nPoints || yPoints.length < nPoints) {
      return;
    }
    GeneralPath gp = new GeneralPath();
    gp.moveTo( xPoints[0], yPoints[0] );
    for( int i=1; i<nPoints; i++ ) {
      gp.lineTo( xPoints[i], yPoints[i] );
    }
    gp=(GeneralPath) gp.clone(); 
    draw(gp);
  }

  public void drawPolygon(Polygon p) {
    draw(p);
  }

  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    // Accepts a single point because Polygon builds a closed outline; invalid arrays are silently
    // ignored.
    if (xPoints==null || yPoints==null || nPoints<1 ||  xPoints.length < nPoints || yPoints.length < nPoints) {
      return;
    }
    drawPolygon( new Polygon(xPoints, yPoints, nPoints));
  }

  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    if (xPoints==null || yPoints==null || nPoints<1 || xPoints.length < nPoints || yPoints.length < nPoints) {
      return;
    }
    fill(new Polygon(xPoints, yPoints, nPoints));
  }

  public void fillPolygon(Polygon p) {
    fill(p);
  }

  public void drawRect(int x, int y, int width, int height) {
    draw(new Rectangle2D.Float(x, y, width, height));
  }

  public void fillRect(int x, int y, int width, int height) {
    fill(new Rectangle2D.Double(x, y, width, height));
  }

  public void fillRoundRect( float x, float y, float width, float height, float arcWidth, float arcHeight) {
    fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight));
  }

  public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight) {
    fillRoundRect( (float) x, (float) y, (float) width, (float) height, (float) arcWidth, (float) arcHeight);
  }

  public void drawRoundRect( float x, float y, float width, float height, float arcWidth, float arcHeight) {
    draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight));
  }

  public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight) {
    drawRoundRect( (float) x, (float) y, (float) width, (float) height, (float) arcWidth, (float) arcHeight);
  }

  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    // An OPEN arc draws only the curve, while fillArc uses PIE so the filled area reaches the
    // centre.
    draw(new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    fill(new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
  }

  public void drawOval(int x, int y, int width, int height) {
    draw(new Ellipse2D.Float( x, y, width, height));
  }

  public void fillOval(int x, int y, int width, int height) {
    fill(new Ellipse2D.Float( x, y, width, height));
  }

  /**
   * Walks the already transformed shape and emits each point minus the region origin between
   * beginPath and endPath.
   */
  private void makePath(Shape s) {
    PathIterator iterator = s.getPathIterator(null);
    float[] segment = new float[6];
    float ctrlX1, ctrlY1, ctrlX2, ctrlY2;
    // The -1 values stand until the first SEG_MOVETO sets the current point.
    float endX = -1, endY = -1;
    float moveX = -1, moveY = -1;
    beginPath();
    while (!iterator.isDone()) {
      switch (iterator.currentSegment(segment)) {
        case PathIterator.SEG_MOVETO:
          moveTo(segment[0] - x_rel_pixels, segment[1] - y_rel_pixels);
          endX = moveX = segment[0];
          endY = moveY = segment[1];
          break;
        case PathIterator.SEG_LINETO:
          lineTo(segment[0] - x_rel_pixels, segment[1] - y_rel_pixels);
          endX = segment[0];
          endY = segment[1];
          break;

        case PathIterator.SEG_QUADTO:
          // Raises a quadratic segment to a cubic with control points two thirds of the way toward
          // the quadratic control point. For start (0,0), control (3,3) and end (6,0) this gives
          // (2,2) and (4,2).
          ctrlX1 = (endX + segment[0] * 2f) / 3f;
          ctrlY1 = (endY + segment[1] * 2f) / 3f;
          ctrlX2 = (segment[2] + segment[0] * 2f) / 3f;
          ctrlY2 = (segment[3] + segment[1] * 2f) / 3f;

          cubicTo(ctrlX1 - x_rel_pixels, ctrlY1 - y_rel_pixels, ctrlX2 - x_rel_pixels, ctrlY2 - y_rel_pixels, segment[2] - x_rel_pixels, segment[3] - y_rel_pixels);
          endX = segment[2];
          endY = segment[3];
          break;

        case PathIterator.SEG_CUBICTO:
          cubicTo(segment[0] - x_rel_pixels, segment[1] - y_rel_pixels, segment[2] - x_rel_pixels, segment[3] - y_rel_pixels, segment[4] - x_rel_pixels, segment[5] - y_rel_pixels);
          endX = segment[4];
          endY = segment[5];
          break;

        case PathIterator.SEG_CLOSE:
          // The encoder receives no close command; a closing line back to the subpath start is
          // added only when the path does not already end there.
          if (endX != moveX || endY != moveY) {
            lineTo(moveX - x_rel_pixels, moveY - y_rel_pixels);
          }
          break;
      }
      iterator.next();
    }
    endPath();
  }

  private void beginPath() {
    encoder.beginPath();
  }

  private void moveTo(float x, float y) {
    encoder.moveTo(x, y);
  }

  private void lineTo(float x, float y) {
    encoder.lineTo(x, y);
  }

  private void cubicTo(float cX1, float cY1, float cX2, float cY2, float x, float y) {
    encoder.cubicTo( cX1, cY1, cX2, cY2, x, y);
  }

  private void endPath() {
    encoder.endPath();
  }

  private void strokePath() {
    encoder.strokePath();
  }

  private void fillPath() {
    // Checked again so a transparent paint also skips the encoder fill.
    if (isColorTransparent()) {
      return;
    }
    encoder.fillPath();
  }

  private boolean isColorTransparent() {
    Paint paint = getPaint();
    // Only a plain Color with alpha 0 counts as transparent. Other Paint types and the composite's
    // alpha are not considered.
    if (paint instanceof Color && ((Color) paint).getAlpha() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the paint mode for fill's switch. With no paint or stroke change it returns
   * lastPaintMode unchanged. A BasicStroke change sets the mode to 5 without storing it. With BOTH
   * and a paint change, the paint is refreshed a second time in the FILL step, so its mode wins
   * over 5. A FILL call never refreshes a changed stroke, and the flag stays set.
   */
  private int updateGS( int fillType) {
    int paintMode = lastPaintMode;
    Composite composite = getComposite();
    AlphaComposite ac = null;
    if (composite instanceof AlphaComposite) {
      ac = (AlphaComposite) composite;
    }
    boolean paintChanged = isPaintChanged();
    boolean strokeChanged = isStrokeChanged();

    if( paintChanged || strokeChanged ) { // one or the other has to change for an update
      Paint paint = getPaint();
      if (fillType == STROKE || fillType == BOTH) {
        if (paintChanged) {
          paintMode = encoder.refreshPaint( paint, ac );
          lastPaintMode = paintMode;
          resetPaintChanged();
        }
        if (strokeChanged) {
          Stroke stroke = getStroke();
          if( stroke instanceof BasicStroke ) {
            encoder.refreshStroke( stroke, ac );
            paintMode = 5;
            resetStrokeChanged();
          }
        }
      }
      if ((fillType == FILL || fillType == BOTH) && paintChanged) {
        paintMode = encoder.refreshPaint( paint, ac );
        lastPaintMode = paintMode;
        resetPaintChanged();
      }
    }
    return paintMode;
  }

  private Shape getTransShape( Shape s) {
    AffineTransform transform = getTransform();
    // Identity transforms return the same shape object, so no copy is made.
    if (!transform.isIdentity()) {
      s = transform.createTransformedShape(s);
    }
    return s;
  }

  /**
   * Type 3 gives equal dashes and gaps of 5 * width (width 2 gives 10 and 10). Type 4 gives dashes
   * and gaps equal to the width. Type 2 and any other value give a solid line. Every variant uses
   * butt caps and miter joins.
   */
  static Stroke getStrokeFromLineFormat( int type, int width) {
    BasicStroke stroke = null;
    switch( type ) {
      case 3:
        float[] dashes = new float[2];
        dashes[0] = 5*width;
        dashes[1] = 5*width;
        stroke = new BasicStroke( width,
            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
            dashes, 0 );
        break;

      case 4:
        dashes = new float[1];
        dashes[0] = width;
        stroke = new BasicStroke( width,
            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
            dashes, 0 );
        break;
      default:
      case 2:
        stroke = new BasicStroke( width,
            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        break;
    }
    return stroke;
  }

  /**
   * Sets the clipping area of a device context (DC) to the specified
   * clipping shape.
   * 
   * @param s
   *          the clipping shape, or null for the default clip
   * @param useClip
   *          not evaluated
   * 
   */
  public void setClip( Shape s, boolean useClip) {
    // Unlike setClip(Shape), this does not update the base-class clip; only the encoder and
    // clipShape change.
    clipShape = updateClip( s, true, useClip);
  }
  
  /**
   * A new shape replaces the clip with s, or with the default clip when s is null. Otherwise the
   * previous base-class clip, if any, is intersected with s in user space. Either way the result
   * is transformed, emitted as a path and selected on the encoder, and the clip-changed flag is
   * reset.
   */
  private Shape updateClip( Shape s, boolean newShape, boolean useClip ) {
    Shape clipping = null;
    if( newShape ) {
      if( s!=null ) {
        clipping = getTransform().createTransformedShape(s);
      } else {
        clipping = getDefaultClip();
      }
      makePath( clipping);
      encoder.selectClip( newShape );
    } else {
      Shape prevClip = getClip();
      Shape nextClip = prevClip == null ? s : intersectShapes(prevClip, s);
      clipping = getTransform().createTransformedShape( nextClip);
      if( clipping!=null ) {
        makePath( clipping);
        encoder.selectClip(true);
      }
    }
    resetClipChanged();
    return clipping;
  }
  
  /**
   * Falls back to the whole page in pixels; the integer twip division turns a 12240-twip width
   * into 816.
   */
  private Shape getDefaultClip() {
    Shape dClip = getDeviceClip();
    if (dClip == null) {
      dClip = new Rectangle2D.Float(0, 0, writer.getPageWidth() / 15, writer.getPageHeight() / 15);
    }
    return dClip;
  }

  /**
   * Builds a new Area from each shape and returns their intersection.
   */
  static Area intersectShapes(Shape s1, Shape s2) {
    Area a1 = new Area(s1);
    Area a2 = new Area(s2);
    a1.intersect(a2);
    return a1;
  }

  private void updateFont(Font currentFont) {
    encoder.setFont(currentFont);
  }
}
