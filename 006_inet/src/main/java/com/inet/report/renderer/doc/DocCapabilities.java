package com.inet.report.renderer.doc;

import com.inet.font.layout.TextStyle;
import com.inet.graphics.buffered.FontMetricsProvider;
import com.inet.report.ReportException;

import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides information about formating and rendering details of a renderer.
 */
public interface DocCapabilities extends FontMetricsProvider
{
  /**
   * Get the RenderMode. RenderMode.None means no pixel information needed, Pixel need only viewport information,
   * RenderMode.Text means no graphics needed.
   *
   * @return the RenderModes
   */
  @Nonnull
  public RenderMode getRenderMode();

  /**
   * Return true if this Renderer can draw text directly via drawString.
   *
   * @see com.inet.report.renderer.doc.Document2#drawWithFallback
   * @return true if drawing is supported
   */
  public boolean canDrawText();

  /**
   * Return true if this Renderer can directly draw images.
   *
   * @return true if canDrawImages is supported
   */
  public boolean canDrawImages();

  /**
   * Return the scaled size for this layout, this must be a deterministic latent to all calls to the same renderer.
   *
   * @param size the size, need to be positive
   * @param horizontal defines if this is a horizontal or vertical size
   * @return the converted value
   */
  public int getScaledSize( int size, boolean horizontal );

  /**
   * Returns true if clipping always available, or false if calling {@code beginClip()} might have no effect.
   *
   * @return true if clipping is available
   */
  public boolean canClip();

  /**
   * get a font that can be used in this renderer.
   *
   * @param fontName name of font (not always the final name)
   * @param style flags for bold, italic encoding
   * @param size asked size of font
   * @param encoding font encoding alias
   * @return wrapped font layout
   * @throws ReportException if exception occurs
   */
  public TextFont getFont( String fontName, int style, int size, String encoding ) throws ReportException;

  /**
   * Return true if the renderer can draw rotated text.
   *
   * @return true if the renderer can draw rotated calls to drawString.
   */
  public boolean canRotate();

  /**
   * @return true if this document is rendered for printing
   */
  public boolean isPrinting();

  /**
   * Return true if the renderer can draw all line styles.
   *
   * @return true if all line styles are supported
   */
  public boolean canDrawLines();

  /**
   * Returns true if this document can draw shapes (fillRect, fillRoundRect, fillPolygon).
   *
   * @return true if shapes are supported
   */
  public boolean canDrawShapes();

  /**
   * Returns true if the document is paginated (can support header, footer etc.).
   *
   * @return true if this document can handle headers and footers and other paging specialties.
   */
  public boolean isPaginated();

  /**
   * The RenderMode defines the capabilities of a renderer and defines how the report engine should optimize the
   * internal processes.
   */
  public enum RenderMode
  {
  /**
   * Renderer supports no pixel based drawing (The world is rendered with a position based system without image
   * rendering).
   */
  None,

  /**
   * Renderer supports drawing images.
   */
  Pixel,

  /**
   * Renderer needs a group base position calculation instead of an absolute position.
   */
  ResetGroupIndentation,

  /**
   * Renderer supports no pixel based text drawing.
   */
  Text,

  /**
   * Renderer uses a rendering system based on images.
   */

  Image;
  }

  /**
   * Returns an approximation of the number of lines needed for the text.
   *
   * @param width Width of the drawing element
   * @param height Height of the drawing element
   * @param lines String array to distribute the lines to.
   * @param style the text style to use
   * @return The number of decoded lines.
   */
  public int getLineCount( int width, int height, String[] lines, TextStyle style );

  /**
   * Return the text renderer which draws text with font fallback.
   *
   * @return the text renderer
   */
  @Nonnull
  public Document2 getTextRenderer();

  /**
   * return true if font embedding is supported.
   *
   * @return true if font embedding is supported.
   */
  public boolean isFontEmbedded();

  /**
   * return true if transparency is supported.
   *
   * @return true if it is supported
   */
  public boolean supportsTransparency();

  /**
   * Gets the supported paints.
   *
   * @return Set of supported Paints, null if all are supported.
   */
  @Nullable
  public Set<Class<? extends Paint>> getSupportedPaints();

  /**
   * Simple getter.
   *
   * @return true: renderer supports HTML links
   */
  public boolean supportsLinks();

  /**
   * Simple getter.
   *
   * @return true: renderer supports bookmarks
   */
  public boolean supportsBookmarks();
}
