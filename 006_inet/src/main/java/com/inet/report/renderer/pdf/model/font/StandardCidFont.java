package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.renderer.pdf.font.FontProgram;
import com.inet.report.renderer.pdf.PdfName;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The subtype of a Type 0 font. for a composite font with a builtin non embedded font, /CIDFontType0
 * subtype Dictionary
 */
public class StandardCidFont extends PdfFont
{
  private FontDescriptor fontDescriptor;
  private FontProgram cidInfo;
  
  /**
   * Create a new font.
   * 
   * @param document the document for which to create the font.
   * @param id The id of the font to be created.
   * @param styleIndex The style index of the font. If the bold bit is set, ",Bold" is appended to the base font name.
   * @param fontName The name of the font
   */
  StandardCidFont( PdfDocument document, long id, int styleIndex, String fontName, FontProgram cidInfo )
  {
    super( document, id, styleIndex, fontName );
    this.cidInfo = cidInfo;
    // The descriptor and /BaseFont both use the name from the CID font data. Style bit 0x01
    // appends ",Bold", so name X with style 1 becomes X,Bold.
    this.fontDescriptor = new FontDescriptor( getDocument(), FontUtils.getBytes( cidInfo.getName() ), cidInfo );
    putEntry( "FontDescriptor", fontDescriptor );
    putEntry( "BaseFont",
      new PdfName( cidInfo.getName() + ( ( ( getStyle() & 0x01 ) != 0 ) ? ",Bold" : "" ) ) );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean reserveChars( String chars )
  {
    // All characters are accepted. The composite parent writes the codes, so this font writes no
    // text itself.
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractFontLayout getLayout( @Nonnull String text, int size )
  {
    return null;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getType()
  {
    return 5;
  }
  
  @Override
  public void writeText( String text, MemoryStream data )
  {
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeSubtype( @Nonnull MemoryStream data )
  {
    data.writeASCII( "CIDFontType0" );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeBody( MemoryStream data )
  {
    super.writeBody( data );
    data.writeASCII( " /W " );
    // The /W array comes preformatted from the CID font data. In CIDSystemInfo only the ordering
    // and supplement vary, while the registry is fixed.
    data.writeASCII( cidInfo.getWidths());
    data.writeASCII( " /DW 1000 /CIDSystemInfo << /Registry  (Adobe) /Ordering  (" );
    data.writeASCII( cidInfo.getOrdering());
    data.writeASCII( ") /Supplement " );
    data.writeIntAsString( cidInfo.getSupplement());
    data.writeASCII( " >> " );
  }
}
