package com.inet.report.renderer.pdf;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Contains all configurable parameters to create a PDF document
 */
public class PdfSettings
{
  /**
   * When set, ContentCallback skips alpha states, and PdfDocumentWriter.start adds a structure
   * root, XMP metadata and a document id.
   */
  private boolean pdfA;
  private boolean pdfX;
  private boolean taggedPdf;

  public void setPdfA(boolean pdfA)
  {
    this.pdfA = pdfA;
  }

  public boolean isPdfA()
  {
    return pdfA;
  }

  public void setPdfX(boolean pdfX) {
    this.pdfX = pdfX;
  }

  public boolean isPdfX() {
    return pdfX;
  }

  /**
   * These fixed values apply when settings are not read from the configuration.
   * ConfigurablePdfSettings overrides them.
   */
  public boolean isSignPdfEnabled()
  {
    return false;
  }

  /**
   * Returns true to replace not available chars in fonts
   * @return true to replace not available chars in fonts
   */
  public boolean isReplaceMissingChar()
  {
    return true;
  }

  public boolean isCompressedPdf()
  {
    return false;
  }

  public boolean isMapToAdobeFonts()
  {
    return true;
  }

  public int getAsianFontEncoding()
  {
    // This is the same value ConfigurablePdfSettings falls back to, so keep the two equal.
    return 932;
  }

  public boolean isTaggedPdf() {
    return taggedPdf;
  }

  /**
   * Replaces fonts, which are not PDF embedded, with well known fonts of the same type.
   * @return <code>true</code> to replace not embedded fonts.
   */
  public boolean isReplaceNotEmbeddedFonts(){
    // The configuration is read on every call, so the current value always applies.
    return Boolean.parseBoolean( ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS.getKey(), ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS.getDefault()) );
  }

  /**
   * Returns a List of font names, that should be used as a replacement of missing <b>serif</b> fonts.
   * @return List of font names
   */
  @Nullable
  public List<String> getSerifFontList() {
    String fontList = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_SERIF_FONT_LIST.getKey(), ConfigKey.PDF_SERIF_FONT_LIST.getDefault());
    // Arrays.asList returns a fixed-size list, so add and remove throw
    // UnsupportedOperationException.
    return Arrays.asList(new Json().fromJson(fontList, String[].class));
  }

  /**
   * Returns a List of font names, that should be used as a replacement of missing <b>sans-serif</b> fonts.
   * @return List of font names
   */
  @Nullable
  public List<String> getSansSerifFontList() {
    String fontList = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_SANSSERIF_FONT_LIST.getKey(), ConfigKey.PDF_SANSSERIF_FONT_LIST.getDefault());
    return Arrays.asList(new Json().fromJson(fontList, String[].class));
  }

  /**
   * Returns a List of font names, that should be used as a replacement of missing <b>monospaced</b> fonts.
   * @return List of font names
   */
  @Nullable
  public List<String> getMonospacedFontList() {
    String fontList = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_MONOSPACED_FONT_LIST.getKey(), ConfigKey.PDF_MONOSPACED_FONT_LIST.getDefault());
    return Arrays.asList(new Json().fromJson(fontList, String[].class));
  }
}
