/*
 * Lets a Java Bean paint into a report renderer through the standard java.awt.Graphics interface.
 * Each drawing call adds the current origin to the bean's coordinates, multiplies positions and
 * sizes by 15 and passes them to the Canvas2 renderer. The origin starts at the bean's position
 * divided by 15 and moves with translate. Color and font go straight to the renderer, with the
 * font size multiplied by 16, while the clip is only stored and returned. Calls the renderer
 * cannot map log an error and draw nothing.
 */
package com.inet.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

import com.inet.report.pool.FontMetricsPool;

/**
 * A Graphics implementation that forwards the drawing of a Java Bean to a renderer. Coordinates and sizes are
 * multiplied by 15 before they are passed on.
 */
public final class JavaBeanGraphics extends java.awt.Graphics implements Cloneable {
  /**
   * Receives every scaled drawing call and holds the current color and font.
   */
  private Canvas2 renderer;

  /**
   * Kept in the bean's unscaled units; no drawing method here reads it.
   */
  private Rectangle clip;

  /**
   * Offset in unscaled units; it is added before the factor 15 is applied.
   */
  int originX = 0, originY = 0;

  /**
   * Stays null until setFont gets a font; scaledFont is what the renderer actually uses.
   */
  private Font baseFont, scaledFont;

  /**
   * Creates a new instance of a graphics context that uses the given renderer for the actual rendering.
   * 
   * @param renderer the renderer to use for rendering
   */
  JavaBeanGraphics(Canvas2 renderer, Rectangle clipRect, JavaBean src) {
    this.renderer = renderer;
    this.clip = clipRect;
    // Integer division drops the remainder: a bean at x 100 gets origin 6, which maps back to 90.
    originX = src.getX() / 15;
    originY = src.getY() / 15;
  }

  /**
   * {@inheritDoc}
   */
  public final void dispose() {
    // Flushes the renderer shared with any copies made by create.
    renderer.flush();
  }

  /**
   * {@inheritDoc}
   */
  public final void setPaintMode() {
    reportUnsupported("JavaBean: Cannot map setPaintMode() to Renderer."); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final void translate(int x, int y) {
    // Translations add up and stay unscaled, like the origin.
    this.originX += x;
    this.originY += y;
  }

  /**
   * {@inheritDoc}
   */
  public final void clearRect(int x, int y, int width, int height) {
    // Fills with the current color, since the renderer is given no separate background color.
    fillRect(x, y, width, height);
  }

  /**
   * {@inheritDoc}
   */
  public final void clipRect(int x, int y, int width, int height) {
    reportUnsupported("JavaBean: Cannot map clipRect(int x, int y, int width, int height) to Renderer."); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final void drawLine(int x1, int y1, int x2, int y2) {
    // With origin 2 and x1 3, the line starts at (2 + 3) * 15 = 75.
    renderer.drawLine((originX + x1) * 15, (originY + y1) * 15, (originX + x2) * 15, (originY + y2) * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final void drawOval(int x, int y, int width, int height) {
    renderer.drawOval((originX + x) * 15, (originY + y) * 15, width * 15, height * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final void fillOval(int x, int y, int width, int height) {
    renderer.fillOval((originX + x) * 15, (originY + y) * 15, width * 15, height * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final void fillRect(int x, int y, int width, int height) {
    renderer.fillRect((originX + x) * 15, (originY + y) * 15, width * 15, height * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final void setClip(int x, int y, int width, int height) {
    // Stores the rectangle as given, without origin or scaling.
    this.clip = new Rectangle(x, y, width, height);
  }

  /**
   * {@inheritDoc}
   */
  public final void copyArea(int x, int y, int width, int height, int dx, int dy) {
    reportUnsupported("JavaBean: Unsupported Graphics function: copyArea(int x, int y, int width, int height, int dx, int dy)"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    // Only positions and sizes are scaled; the angles are passed unchanged.
    renderer.drawArc((originX + x) * 15, (originY + y) * 15, width * 15, height * 15, startAngle, arcAngle);
  }

  /**
   * {@inheritDoc}
   */
  public final void drawRect(int x, int y, int width, int height) {
    renderer.drawRect((originX + x) * 15, (originY + y) * 15, width * 15, height * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    reportUnsupported("JavaBean: Unsupported Graphics function: drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    renderer.fillArc((originX + x) * 15, (originY + y) * 15, width * 15, height * 15, startAngle, arcAngle);
  }

  /**
   * {@inheritDoc}
   */
  public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    reportUnsupported("JavaBean: Unsupported Graphics function: fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final void drawPolygon(int xPoints[], int[] yPoints, int nPoints) {
    renderer.drawPolyline(scaleCoords(xPoints, originX), scaleCoords(yPoints, originY), nPoints);
  }

  // returns a copy of the coordinates moved by origin and multiplied by 15, the given array stays unchanged
  private static int[] scaleCoords(int[] coords, int origin) {
    int[] scaled = new int[coords.length];
    for (int i = 0; i < coords.length; i++) {
      scaled[i] = (origin + coords[i]) * 15;
    }
    return scaled;
  }

  /**
   * {@inheritDoc}
   */
  public final void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
    // Both arrays must hold at least nPoints entries; otherwise nothing is drawn.
    boolean sanityCheck = (xPoints.length >= nPoints) && (yPoints.length >= nPoints);
    if (!sanityCheck) {
      // the array length does not match the number of points
      return;
    }

    // connect each point to the next one
    for (int i = 0; i < nPoints; i++) {
      int sp = originX + xPoints[i];
      int ep = originY + yPoints[i];
      sp *= 15;
      ep *= 15;
      // The last point has no successor, so n points give n - 1 segments, and fewer than two
      // points draw nothing.
      if (i < nPoints - 1) {
        int sp2 = originX + xPoints[i + 1];
        int ep2 = originY + yPoints[i + 1];
        sp2 *= 15;
        ep2 *= 15;
        renderer.drawLine(sp, ep, sp2, ep2);
      }

    }
  }

  /**
   * {@inheritDoc}
   */
  public final void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    renderer.fillPolygonPoints(scaleCoords(xPoints, originX), scaleCoords(yPoints, originY), nPoints);
  }

  /**
   * {@inheritDoc}
   */
  public final Color getColor() {
    return renderer.getColor();
  }

  /**
   * {@inheritDoc}
   */
  public final void setColor(Color c) {
    renderer.setColor(c);
  }

  /**
   * {@inheritDoc}
   */
  public final void setXORMode(Color c1) {
    reportUnsupported("JavaBean: Unsupported Graphics function: setXORMode(Color c1)"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final Font getFont() {
    return baseFont;
  }

  /**
   * {@inheritDoc}
   */
  public final void setFont(Font font) {
    // A null font is ignored and the previous font stays in effect.
    if (font == null) {
      return;
    }
    this.baseFont = font;
    // A 10 point font reaches the renderer at 160, while getFont still returns the unscaled 10
    // point font.
    this.scaledFont = font.deriveFont(font.getSize2D() * 16);
    renderer.setFont(scaledFont);
  }

  /**
   * {@inheritDoc}
   */
  public final Graphics create() {
    try {
      // Object.clone makes a shallow copy: the copy has its own origin, so translate on it does
      // not move the original, but it shares the renderer, so color and font changes reach both.
      JavaBeanGraphics copy = (JavaBeanGraphics)clone();
      return copy;
    } catch (Exception e) { 
      // Only the message of the failure is kept in the RuntimeException.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public final Rectangle getClipBounds() {
    // Rectangle.getBounds returns a new rectangle, so callers cannot change the stored clip; a
    // clip that was never set throws NullPointerException.
    return clip.getBounds();
  }

  /**
   * {@inheritDoc}
   */
  public final Shape getClip() {
    return clip.getBounds();
  }

  /**
   * {@inheritDoc}
   */
  public final void setClip(Shape clip) {
    // Only the bounding box of the shape is kept, so any non-rectangular outline is lost.
    this.clip = clip.getBounds();
  }

  /**
   * {@inheritDoc}
   */
  public final void drawString(String str, int x, int y) {
    renderer.drawString(str, (originX + x) * 15, (originY + y) * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final void drawString(AttributedCharacterIterator iterator, int x, int y) {
    reportUnsupported("JavaBean: Unsupported Graphics function: drawString(AttributedCharacterIterator iterator, int x, int y)"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public final FontMetrics getFontMetrics(Font font) {
    // Metrics come from a pooled font with the given name, style and integer size, not from the
    // scaled font sent to the renderer.
    return FontMetricsPool.getFontMetrics2(FontMetricsPool.getFont(font.getName(), font.getStyle(), font.getSize()));
  }

  /**
   * {@inheritDoc}
   */
  public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
      java.awt.image.ImageObserver observer) {
    // crop the source area of the image
    Image clippedImage = ReportLogger.cropImage(img, sx1, sy1, img.getWidth(observer) - sx2, img.getHeight(observer)
        - sy2);
    // Destination size comes from the corner difference: dx1 10 and dx2 30 give 20 units, or 300
    // after scaling.
    return renderer.drawImageScaled(clippedImage, (originX + dx1) * 15, (originY + dy1) * 15, (dx2 - dx1) * 15, (dy2 - dy1)
        * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean drawImage(Image img, int x, int y, int width, int height, java.awt.image.ImageObserver observer) {
    return renderer.drawImageScaled(img, (originX + x) * 15, (originY + y) * 15, width * 15, height * 15);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean drawImage(Image img, int x, int y, java.awt.image.ImageObserver observer) {
    // Unlike the sized variant, this call hands the observer to the renderer.
    return renderer.drawImage(img, (originX + x) * 15, (originY + y) * 15, observer);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
      Color bgcolor, java.awt.image.ImageObserver observer) {
    // The background is filled with bgcolor first and the image is drawn on top. The previous
    // color is then restored, so later calls draw as before.
    Color oldc = getColor();
    setColor(bgcolor);
    fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
    boolean result = drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    setColor(oldc);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public final boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
      java.awt.image.ImageObserver observer) {
    Color oldc = getColor();
    setColor(bgcolor);
    fillRect(x, y, width, height);
    boolean result = drawImage(img, x, y, width, height, observer);
    setColor(oldc);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public final boolean drawImage(Image img, int x, int y, Color bgcolor, java.awt.image.ImageObserver observer) {
    Color oldc = getColor();
    setColor(bgcolor);
    // Image.getWidth and getHeight return -1 while the size is not yet known, which changes the
    // size of the background fill.
    fillRect(x, y, img.getWidth(observer), img.getHeight(observer));
    boolean result = drawImage(img, x, y, observer);
    setColor(oldc);
    return result;

  }

  /**
   * Logs a message if the Java Bean makes use of a graphics routine that is not supported.
   * 
   * @param message the message to log
   */
  private static void reportUnsupported(String message) {
    // Only logs the error; no exception is thrown, so the bean goes on painting.
    ReportLogger.logError(message);
  }
}
