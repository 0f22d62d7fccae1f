package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontMetricsInfo;
import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.PdfDictionary;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * Holds information about a font
 */
public class FontDescriptor extends PdfDictionary {

  private int ascent;
  private int descent;
  private int capHeight;
  private int flags;
  private int bboxLeft;
  private int bboxTop;
  private int bboxRight;
  private int bboxBottom;
  private byte[] fontNameBytes;
  private double italicAngle;
  private int stemV;
  /**
   * The constructor decides which of fontSource and fontConfig is set. loadMetrics chooses by
   * whether fontConfig is null.
   */
  private SystemTrueTypeFont fontSource;
  private FontMetricsInfo fontConfig;
  private PdfObject fontFileStream;
  private FontFileObject cidSet;

  /**
   * Create a new font descriptor with the metrics of the given font data
   * 
   * @param document Document
   * @param fontName The name of the font, without blanks
   * @param fontMetrics The font data to be used for metrics
   */
  public FontDescriptor(PdfDocument document, @Nonnull byte[] fontName, @Nonnull FontMetricsInfo fontMetrics) {
    super( document, PdfObject.WriteMode.INDIRECT_FOOT );
    this.fontNameBytes = fontName;
    this.fontConfig = fontMetrics;
  }

  /**
   * return a new font descriptor for a system font
   * 
   * @param document Document
   * @param fontNameBytes The font name in ASCII without blanks
   * @param fontSource the system true type font
   */
  public FontDescriptor(PdfDocument document, @Nonnull byte[] fontNameBytes, @Nonnull SystemTrueTypeFont fontSource) {
    super( document, PdfObject.WriteMode.INDIRECT_FOOT );
    this.fontNameBytes = fontNameBytes;
    this.fontSource = fontSource;
  }

  /**
   * Set the reference to the actual font
   * 
   * @param fontProgram the reference to the font program
   */
  public void setFontFile( PdfObject fontProgram ) {
    this.fontFileStream = fontProgram;
  }

  /**
   * Set the char indices for which font programs are provided
   * 
   * @param cidSet char indices as bit field or null
   */
  public void setCidSet( FontFileObject cidSet ) {
    this.cidSet = cidSet;

  }

  /**
   * Load the required metrics data from the current font.
   */
  private void loadMetrics() {
    // Configured metrics are taken as they are. Otherwise they are derived from the layout font.
    if( fontConfig != null ) {
      ascent = fontConfig.getAscent();
      descent = fontConfig.getDescent();
      capHeight = fontConfig.getCapHeight();
      flags = fontConfig.getFlags();
      bboxLeft = fontConfig.getBoundingBoxLeft();
      bboxTop = fontConfig.getBoundingBoxTop();
      bboxRight = fontConfig.getBoundingBoxRight();
      bboxBottom = fontConfig.getBoundingBoxBottom();
      stemV = fontConfig.getStemV();

    } else {
      // The metrics below are scaled to the 1000-unit glyph space of PDF fonts, so an ascent of 12
      // at size 15 gives 800.
      ReportFont rfont = fontSource.findLayoutFont( fontSource.getFontName(), fontSource.getFontSize() );
      int size = rfont.getSize();
      ascent = rfont.getAscent() * 1000 / size;
      // The sign is flipped so that the descent lies below the baseline.
      descent = -rfont.getDescent() * 1000 / size;
      capHeight = ascent;
      stemV = 74;
      java.awt.Font font = rfont.createFont();
      Rectangle2D bbox = font.getMaxCharBounds( AwtReportFont.getFontRenderContext() );
      // the bounds are scaled by 15 and then divided by the font size
      int dpi = 150;
      // Example: a getMaxX() of 4.0 becomes 60, which at size 60 gives a right edge of 1000.
      int minX = (int)(bbox.getMinX() * (dpi / 10D));
      int minY = (int)(bbox.getMinY() * (dpi / 10D));
      int maxX = (int)(bbox.getMaxX() * (dpi / 10D));
      int maxY = (int)(bbox.getMaxY() * (dpi / 10D));
      bboxLeft = minX * 1000 / size;
      // AWT y grows downward, so the y values are negated for the upward PDF axis.
      bboxBottom = -minY * 1000 / size;
      bboxRight = maxX * 1000 / size;
      bboxTop = -maxY * 1000 / size;
      boolean symbolicFont = fontSource.getFontName().equals( "Symbol" )
          || rfont.isFallback() || PdfFontUtils.isSymbolFont( fontSource.getFontName() );
      if( !symbolicFont ) {
        // These are PDF font descriptor flag bits: 32 nonsymbolic, 4 symbolic, 64 italic. Exactly
        // one of the first two is set.
        flags = 32; //nonsymbolic
      } else {
        flags = 4; //symbolic
      }
      if( (fontSource.getStyle() & java.awt.Font.ITALIC) != 0 ) {
        flags |= 64;
      }
    }
  }

  @Override
  protected void writeEntries( MemoryStream out ) {
    // Metrics are computed on every write rather than in the constructor.
    loadMetrics();
    super.writeEntries( out );
    out.write( FontBytes.getBytes( " /Type /FontDescriptor" ) );
    out.write( FontBytes.getBytes( " /Ascent " ) );
    out.writeIntAsString( ascent );
    out.write( FontBytes.getBytes( " /Descent " ) );
    out.writeIntAsString( descent );
    out.write( FontBytes.getBytes( " /CapHeight " ) );
    out.writeIntAsString( capHeight );
    out.write( FontBytes.getBytes( " /Flags " ) );
    out.writeIntAsString( flags );
    // Written as left, bboxTop, right, bboxBottom. With the negation above, this gives the
    // lower-left corner, then the upper-right corner.
    out.write( FontBytes.getBytes( " /FontBBox [" ) );
    out.writeIntAsString( bboxLeft );
    out.write( ' ' );
    out.writeIntAsString( bboxTop );
    out.write( ' ' );
    out.writeIntAsString( bboxRight );
    out.write( ' ' );
    out.writeIntAsString( bboxBottom );
    out.write( FontBytes.getBytes( " ]" ) );
    out.write( FontBytes.getBytes( " /FontName /" ) );
    out.write( fontNameBytes );
    if( fontSource != null ) {
      out.write( FontBytes.getBytes( " /FontFamily(" ) );
      String ffName = fontSource.getFontName();
      // The _NOT_EMB_ suffix is removed before writing, so "Arial_NOT_EMB_" becomes "Arial".
      if( ffName.endsWith( "_NOT_EMB_" ) ) {
        ffName = ffName.substring( 0, ffName.length() - "_NOT_EMB_".length() );
      }
      // Escaped because the family name goes into a literal string inside parentheses.
      out.writeASCII( escapeLiteral( ffName ) );
      out.write( ')' );
    }
    out.write( FontBytes.getBytes( " /ItalicAngle " ) );
    out.writeIntAsString( (int)italicAngle );
    out.write( FontBytes.getBytes( "\n/StemV " ) );
    out.writeIntAsString( stemV );
    if( fontFileStream != null ) {
      // FontFile2 holds a TrueType font program.
      out.write( FontBytes.getBytes( "\n/FontFile2 " ) );
      fontFileStream.writeTo( out );
    }
    if( cidSet != null ) {
      // This entry is written only when setCidSet was given a non-null object.
      out.writeASCII( "/CIDSet " );
      cidSet.writeTo( out );
    }
  }

  /**
   * Escapes the characters with special meaning inside a PDF literal string.
   *
   * @param value the string value
   * @return the escaped value
   */
  private static String escapeLiteral( String value ) {
    // value must not be null.
    StringBuilder sb = new StringBuilder( value.length() + 8 );
    for( int i = 0; i < value.length(); i++ ) {
      char c = value.charAt( i );
      if( c == '\\' || c == '(' || c == ')' ) {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }
}
