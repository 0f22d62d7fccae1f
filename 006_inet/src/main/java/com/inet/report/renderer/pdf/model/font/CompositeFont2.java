package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.renderer.pdf.font.FontProgram;
import com.inet.report.renderer.pdf.font.PdfFontMetrics;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A Type0 composite font with a non embedded CID font as descendant.
 */
public class CompositeFont2 extends PdfFont
{
  
  private StandardCidFont descendant;
  private FontProgram cidInfo;
  

  /**
   * Creates a new composite font.
   * 
   * @param document the document for which to create the font.
   * @param id The id of the font to be created.
   * @param styleIndex The style index of the font.
   * @param fontName The name of the font
   */
  public CompositeFont2( PdfDocument document, long id, int styleIndex, String fontName )
  {
    super( document, id, styleIndex, fontName );
    // The CID font data comes from the exporter setting and is shared with the descendant, so both
    // fonts use the same name and encoding.
    cidInfo = FontProgram.create( getDocument().getExporter().getCidFont() );
    descendant = new StandardCidFont( getDocument(), getId(), getStyle(), fontName, cidInfo );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean reserveChars( String chars )
  {
    // Every character is accepted, because text is written as raw two-byte codes.
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeBody( MemoryStream data )
  {
    super.writeBody( data );
    
    // /DescendantFonts holds exactly one reference, to the CID font created in the constructor.
    data.writeASCII( "/DescendantFonts [" );
    descendant.writeReference( data );
    data.writeASCII( " ]\n" );
    data.writeASCII( "/Encoding /" );
    data.writeASCII( cidInfo.getEncoding());
    data.writeByte( '\n' );
    data.writeASCII( "/BaseFont /" );
    data.writeASCII( cidInfo.getName());
    data.writeByte( '\n' );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeSubtype( @Nonnull MemoryStream data )
  {
    data.writeASCII( "Type0" );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getType()
  {
    return 5;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractFontLayout getLayout( String fontName, int size )
  {
    // Only the bold and italic bits of the style are passed to the metrics.
    return new PdfFontMetrics( cidInfo, fontName, getStyle() &0x03, size );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void writeText( String text, MemoryStream data )
  {
    data.write( '<' );
    
    // Write each character's encoding
    for( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      
      // Tabs become spaces, and CR and LF are dropped, so they never produce a code.
      if( c == '\t' )
      {
        c = ' ';
      }
      else if( c == '\n' || c == '\r' )
      {
        // Ignore newlines and return characters
        continue;
      }
      
      // Each UTF-16 unit becomes four hex digits, high byte first, so 'A' gives 0041. A surrogate
      // pair is written as two units.
      data.writeByteAsHexString( (byte)( c >> 8 ) ); // Write high byte
      data.writeByteAsHexString( (byte)( c & 0xFF ) ); // Write low byte
    }
    
    data.write( '>' );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBold()
  {
    // Bold is always reported as false. The descendant expresses bold through the ",Bold" suffix
    // of its base font name.
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isItalic()
  {
    return ( getStyle() & 0x02 ) != 0;
  }
}
