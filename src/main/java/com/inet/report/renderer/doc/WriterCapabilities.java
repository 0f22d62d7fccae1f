package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Describes the capabilities of a document writer.
 */
public interface WriterCapabilities {

  /**
   * Returns <code>true</code> if the grid line thickness should be ignored for crosstabs.
   *
   * @return true if the grid line thickness should be ignored
   */
  boolean ignoreCrosstabGridLineWidth();

  /**
   * Returns <code>true</code> if the writer has full MSO support.
   *
   * @return <code>true</code> if the writer has full MSO support.
   */
  boolean supportMSO();

  /**
   * Get the border thickness in twips.
   *
   * @param borderStyle the border style
   * @param wrap the wrap flag
   * @return the border thickness in twips
   */
  int getBorderThickness( int borderStyle, boolean wrap );

  /**
   * Returns <code>true</code> if the report should be rendered for one (virtual) page only.
   *
   * @return <code>true</code> if the report should be rendered for one (virtual) page only.
   */
  boolean isSinglePage();

  /**
   * Returns a font layout for the specified font.
   *
   * @param fontName the name of the font
   * @param style the style constant for the font
   * @param sizeTwips the size of the font in twip
   * @param encoding the character encoding
   *
   * @return the FontLayout
   * @throws ReportException if the font could not determined.
   */
  FontLayout getFontLayout( String fontName, int style, int sizeTwips, String encoding ) throws ReportException;

  /**
   * Returns <code>true</code> if the writer needs information about row heights.
   *
   * @return <code>true</code> if the writer needs information about row heights.
   */
  boolean needRowHeights();

  /**
   * Returns <code>true</code> if the writer needs information about column widths.
   *
   * @return <code>true</code> if the writer needs information about column widths.
   */
  boolean needsColumnWidths();

  /**
   * Returns <code>true</code> if the writer supports the rendering of a tree.
   *
   * @return <code>true</code> if the writer supports the rendering of a tree.
   */
  boolean isSupportsGroupTree();

  /**
   * Returns <code>true</code> if the license watermark should be written before the page.
   *
   * @return <code>true</code> if the license watermark should be written before the page.
   */
  boolean writeLicenseWaterMarkBeforePage();

  /**
   * Return <code>true</code> if the writer needs the absolute hyperlinks.
   *
   * @return <code>true</code> if the writer needs the absolute hyperlinks.
   */
  boolean needAbsoluteHyperlink();

  /**
   * Returns the pixel normalize type.
   *
   * @return the pixel normalize type.
   */
  @Nonnull
  NormalizeType getReportNormalizeType();

  /**
   * Returns if fractional metrics are used for the HTML rendering.
   *
   * @return <code>true</code> if fractional metrics are used for the HTML rendering.
   */
  boolean usesFractionalMetricsForHTML();

  /**
   * Returns <code>true</code> if the BaseUtils.isRightAlignedNumber method should be executed also after an string
   * layout or <code>false</code> if the separator definition is sufficient.
   *
   * @return <code>true</code> if the BaseUtils.isRightAlignedNumber method should be executed also after an string
   *         layout or <code>false</code> if the separator definition is sufficient.
   */
  boolean processRightAlignedFromRight();

  /**
   * Returns <code>true</code> if this writer support signature lines.
   * @return <code>true</code> if this writer support signature lines
   */
  boolean isSupportsSignature();

  /**
   * Returns <code>true</code> if this writer support form fields.
   * @return <code>true</code> if this writer support form fields
   */
  boolean isSupportsFormField();

  /**
   * Get the height of a String.
   *
   * @param columnWidth The width of a string
   * @param height the default height of the line
   * @param strings The strings
   * @param context a font context with details about the font
   * @return the calculated size.
   */
  int getHeight( int columnWidth, int height, String[] strings, FontContext context );

  /**
   * Get the TextChunkSplitter that can be used to split text chunks if necessary.
   *
   * @return the TextChunkSplitter
   */
  @Nonnull
  TextChunkSplitter createTextChunkSplitter();


  /**
   * Get the usage of glyph id instead of char code in output file format, i.e. in PDF
   *
   * @return if use GlyphId
   */
  boolean useGlyphIdAsCharCode();

  /**
   * Gets the FontMetrics for the given Font.
   *
   * @param font to get the metrics for
   * @return FontMetrics
   */
  FontMetrics getFontMetrics( Font font );
  
  /**
   * Determine whether Graphics2D rendering is supported.
   *
   * @return true if Graphics2D rendering is supported
   */
  boolean supportsGraphics2D();

  /**
   * The normalize type describes if and how the report objects should be normalized.
   */
  public enum NormalizeType {
    /**
     * No normalization.
     */
    None,
    /**
     * Pixel normalization.
     */
    Pixel,
    /**
     * Reset group indentation.
     */
    ResetGroupIntendation,
    /**
     * Text normalization.
     */
    Text,
    /**
     * The trailing semicolon ends the constant list. New constants go before it, and methods or
     * fields after it.
     */
    ;
  }
}
