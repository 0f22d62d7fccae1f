/*
 * Replaces the PdfSettings defaults with configuration values: each getter calls get() on a static
 * ConfigValue bound to one configuration key. The three font-list getters return null unless
 * replacing fonts that are not embedded is enabled. The Asian font encoding falls back to code
 * page 932 when its value is missing or cannot be parsed.
 */
package com.inet.report.renderer.pdf;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF settings read from the configuration
 */
public class ConfigurablePdfSettings extends PdfSettings
{
  /**
   * Static wrappers, one per key, shared by all instances.
   */
  private static final ConfigValue<Boolean> signPdfEnabled = new ConfigValue<>(ConfigKey.SIGN_PDF_ENABLED);
  private static final ConfigValue<Boolean> replaceMissingChar = new ConfigValue<>(ConfigKey.PDF_REPLACE_MISSING_CHAR);
  private static final ConfigValue<Boolean> compressedPdf = new ConfigValue<>(ConfigKey.COMPRESSED_PDF);
  private static final ConfigValue<Boolean> mapToAdobeFonts = new ConfigValue<>(ConfigKey.MAP_TO_ADOBE_FONTS);
  private static final ConfigValue<Integer> asianFontEncoding = new ConfigValue<>(ConfigKey.PDF_ASIAN_FONT_ENCODING);
  private static final ConfigValue<Boolean> taggedPdfFlag = new ConfigValue<>(ConfigKey.TAGGED_PDF);
  private static final ConfigValue<Boolean> replaceNotEmbeddedFonts = new ConfigValue<>(ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS);
  private static final ConfigValue<ArrayList<String>> sansSerifFontList = new ConfigValue<>(ConfigKey.PDF_SANSSERIF_FONT_LIST);
  private static final ConfigValue<ArrayList<String>> serifFontList = new ConfigValue<>(ConfigKey.PDF_SERIF_FONT_LIST);
  private static final ConfigValue<ArrayList<String>> monospacedFontList = new ConfigValue<>(ConfigKey.PDF_MONOSPACED_FONT_LIST);

  @Override
  public boolean isSignPdfEnabled()
  {
    return signPdfEnabled.get();
  }

  @Override
  public boolean isReplaceMissingChar()
  {
    return replaceMissingChar.get();
  }

  @Override
  public boolean isCompressedPdf()
  {
    return compressedPdf.get();
  }

  @Override
  public boolean isMapToAdobeFonts()
  {
    return mapToAdobeFonts.get();
  }

  @Override
  public int getAsianFontEncoding()
  {
    final int defaultEncoding = 932; // Shift-JIS
    int resultEncoding = defaultEncoding;
    // A value that cannot be parsed or is absent is logged and the default kept; any other
    // exception propagates.
    try
    {
      resultEncoding = asianFontEncoding.get();
    }
    catch( NumberFormatException nfe )
    {
      BaseUtils.error( "Cannot parse PdfAsianFontEncoding property as integer." + resultEncoding + " will be used as a default" );
    }
    catch( NullPointerException npe )
    {
      // An unset value appears as NullPointerException when the Integer is unboxed, and is logged
      // only at info level.
      BaseUtils.info( "PdfAsianFontEncoding has not been set in the Acorn Ledger configuration; " + resultEncoding + " will be used as a default" );
    }
    return resultEncoding;
  }

  @Override
  public boolean isTaggedPdf()
  {
    return taggedPdfFlag.get();
  }

  @Override
  public boolean isReplaceNotEmbeddedFonts()
  {
    return replaceNotEmbeddedFonts.get();
  }

  @Override
  public List<String> getSansSerifFontList()
  {
    // Returns null when replacement is off, so callers must check; the list is looked up only when
    // it is on.
    return isReplaceNotEmbeddedFonts() ? sansSerifFontList.get() : null;
  }

  @Override
  public List<String> getSerifFontList()
  {
    return isReplaceNotEmbeddedFonts() ? serifFontList.get() : null;
  }

  @Override
  public List<String> getMonospacedFontList()
  {
    return isReplaceNotEmbeddedFonts() ? monospacedFontList.get() : null;
  }
}
