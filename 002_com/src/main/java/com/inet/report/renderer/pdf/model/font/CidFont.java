package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontFace;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStream;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

import java.util.Set;

/**
 * A CID font of the subtype CIDFontType2 describing an embedded TrueType font.
 */
public class CidFont extends FontResource {
  private final static byte[] cidSystemInfoBytes = FontBytes.getBytes( " /CIDSystemInfo << /Registry  " ); //$NON-NLS-1$
  private final static byte[] orderingBytes = FontBytes.getBytes( " /Ordering " ); //$NON-NLS-1$
  private final static byte[] supplementBytes = FontBytes.getBytes( " /Supplement " ); //$NON-NLS-1$
  private final static byte[] defaultWidthBytes = FontBytes.getBytes( " /DW 1000 " ); //$NON-NLS-1$

  private String baseFontName;
  private FontDescriptor fontDescriptor;
  private String registry;
  private String ordering;
  private int supplement;

  /**
   * Used to get the width for the characters in this font.
   */
  private FontFace font;

  /**
   * The CID-Font subtype used to describe TrueType Fonts.
   * 
   * @param document the document
   * @param fontId the font id
   * @param fontStyle the font style
   * @param fontName the font name
   * @param originalFont the original font
   * @param fontFile the font program of the font to embedd
   */
  public CidFont( PdfDocument document, long fontId, int fontStyle, String fontName, FontFace originalFont, PdfStream fontFile ) {
    super( document, fontId, fontStyle, fontName );
    this.baseFontName = fontName;
    this.font = originalFont;
    put( "BaseFont", new PdfName( fontName ) );
    // The name is encoded as PDF name bytes for the FontName entry of the descriptor.
    MemoryStream baos = new MemoryStream( fontName.length() + 10 );
    PdfNumberWriter.writeName( fontName, baos );
    byte[] data = baos.toByteArray();
    this.fontDescriptor = new FontDescriptor( document, data, originalFont );
    this.fontDescriptor.setFontFile( fontFile );
    // The CID set stream exists only when the settings require it. writeEntries checks the same
    // setting before writing CIDToGIDMap.
    if( document.getSettings().isCidSetRequired() ) {
      FontFileObject cidSet = new FontFileObject( document, originalFont );
      this.fontDescriptor.setCidSet( cidSet );
    }
    put( "FontDescriptor", this.fontDescriptor );
    // Fixed Adobe-Identity-0 system info.
    ordering = "Identity";
    registry = "Adobe";
    supplement = 0;
  }

  @Override
  public int getType() {
    return 0;
  }

  @Override
  protected void writeSubtype( MemoryStream out ) {
    out.write( FontBytes.getBytes( "CIDFontType2" ) ); //$NON-NLS-1$
  }

  @Override
  protected void writeEntries( MemoryStream out ) {
    super.writeEntries( out );
    // Opens the CIDSystemInfo dictionary, which dictEndBytes closes after the supplement.
    out.write( cidSystemInfoBytes );
    PdfNumberWriter.writeString(
        FontBytes.getBytes( registry ), out, getObjectNumber(), getDocument() );
    out.write( orderingBytes );
    PdfNumberWriter.writeString(
        FontBytes.getBytes( ordering ), out, getObjectNumber(), getDocument() );
    out.write( supplementBytes );
    out.writeIntAsString( supplement );
    out.write( PdfConstants.dictEndBytes );
    // DW 1000 is the default width, so writeWidths leaves out every width of 1000.
    out.write( defaultWidthBytes );
    writeWidths( out );
    if( getDocument().getSettings().isCidSetRequired() ) {
      // CID values are used as glyph indices of the font program
      out.writeASCII( "/CIDToGIDMap /Identity\n" );
    }
  }

  /**
   * Builds the W array from runs of consecutive indices. Example: 278 at 32 and 33, 34 unmapped,
   * 556 at 35 give "[32 [278 278 ]35 [556 ]]".
   */
  private void writeWidths( MemoryStream out ) {
    if( font != null ) {
      StringBuffer widths = new StringBuffer( "[" ); //$NON-NLS-1$
      // Starting at -10 makes sure index 0 cannot continue a run.
      int lastPos = -10;
      boolean firstInterval = true;
      for( int i = 0; i < font.getCharMap().length; i++ ) {
        if( font.getCharMap()[i] == (char)0xffff ) {
          continue;
        }
        char c = ( char )i;
        int width = font.getCharWidth( c );
        // we must not write 1000 widths, its default value.
        boolean diffNullToDefault = width != 1000;
        // A width of 1000 also ends the current run, because the next written index is no longer
        // lastPos + 1.
        if( diffNullToDefault ) {
          if( i == lastPos + 1 ) {
            widths.append( " " ).append( width ); //$NON-NLS-1$
          } else {
            if( !firstInterval ) {
              widths.append( " ]" ); //$NON-NLS-1$
            }
            firstInterval = false;
            widths.append( i ).append( " [" ).append( width ); //$NON-NLS-1$
          }
          lastPos = i;
        }
      }
      // When every mapped width is 1000, the W entry is omitted.
      if( widths.length() > 1 ) {
        widths.append( " ]]" ); //$NON-NLS-1$
        out.write( FontBytes.getBytes( "\n/W " ) ); //$NON-NLS-1$
        out.write( FontBytes.getBytes( widths.toString() ) );
      }
    }
  }

  @Override
  public boolean ensureFallbackGlyphs( String line ) {
    // This descendant font writes no text itself. Text goes through the Type0 font that holds it.
    return false;
  }

  @Override
  public ReportFont findLayoutFont( String text, int size ) {
    return null;
  }

  @Override
  public void writeHexText( String line, MemoryStream out ) {
  }

  @Override
  public void collectReferences( Set<PdfObject> resources ) {
    super.collectReferences( resources );
    // Adds the descriptor so that it is collected along with this font.
    collectReference( resources, fontDescriptor );
  }

  @Override
  public boolean isEmbedded() {
    return true;
  }
}
