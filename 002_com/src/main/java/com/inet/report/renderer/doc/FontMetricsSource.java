package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * This interface is used to get the font metrics and the capabilities of a PageRenderer.
 */
public interface FontMetricsSource  {

  /**
   * Flags if this renderer supports rendering of bookmarks.
   *
   * @return true if bookmarks are supported.
   */
  public boolean supportsBookmarks();

  /**
   * Flags if this renderer supports clipping of the text when rendering.
   *
   * @return true if text clipping is supported.
   */
  public boolean supportsClipping();

  /**
   * Flags if this renderer supports embedding of fonts in the document.
   *
   * @return true if fonts are supported.
   */
  public boolean supportsEmbeddedFonts();

  /**
   * Flags if this renderer supports page breaks.
   *
   * @return true if page breaks are supported.
   */
  public boolean supportsPageBreaks();

  /**
   * Checks if this renderer supports grouptrees.
   *
   * @return true if group tree is supported.
   */
  public boolean supportsGroupTree();

  /**
   * Flags if this renderer supports hyperlinks.
   *
   * @return true if hyperlinks are supported.
   */
  public boolean supportsHyperlinks();

  /**
   * Flags if this renderer supports rendering images.
   */
  public boolean supportsImages();

  /**
   * Flags if this renderer supports export capabilities of the document.
   */
  public boolean supportsExport();

  /**
   * The mode of indentation
   */
  public enum IndentationMode {
    /**
     * These three are the only values getIndentationMode may return. It is declared non-null, so
     * an implementation must always pick one of them.
     */
    None, Pixel, ResetGroupIntendation;
  }

  /**
   * the indentation mode defines how the writeText method has to interpret the given indentation.
   *
   * @return a non null mode
   */
  @Nonnull
  public IndentationMode getIndentationMode();

  /**
   * @return true if this renderer supports table rendering.
   */
  public boolean supportsTables();

  /**
   * This defines if objects with rotation are supported.
   *
   * @return true if rotations are supported.
   */
  public boolean supportsRotation();

  public FontMetrics getFontMetrics(Font font);

  public int getLineSpacing(final int height, final boolean doubleLineSpacing);

  public boolean supportsPageLayout();

  public ReportFont createTextLayout(final String text,
                                     final int fontSize,
                                     final int flags,
                                     final String hyperlink) throws ReportException;

  public int measureTextWidth(int index, int length, String[] formattedText, TextAttributes textAttributes);

  public boolean supportsBorders();

  public boolean supportsCertificates();

  /**
   * Supplies the target that writeText draws onto, given the text, its attributes and a font size.
   */
  public TextOutput getTextOutput();

  /**
   * Supplies the formatter for numbers, SQL dates, times, date-times and booleans.
   */
  public ValueFormatter getValueFormatter();

}
