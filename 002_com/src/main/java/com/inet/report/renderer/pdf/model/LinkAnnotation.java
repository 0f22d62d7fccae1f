package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * A URL link
 */
public class LinkAnnotation extends PdfAnnotation2 {
  private String url;
  private int structParent = -1;

  /**
   * A link annotation that opens the given URL.
   *
   * @param document the document
   * @param url the target url
   * @param left left x position
   * @param top upper y position
   * @param right right x position
   * @param bottom lower y position
   */
  public LinkAnnotation( PdfDocument document, String url, double left, double top, double right, double bottom ) {
    super( document, PdfObject.WriteMode.INDIRECT, left, top, right, bottom );
    this.url = url;
  }

  @Override
  protected void writeEntries( MemoryStream out ) {
    super.writeEntries( out );
    // A border width of 0 keeps the link area invisible on the page.
    out.writeASCII( "/Subtype /Link\n"
        + "/BS<</Type/Border /W 0>>\n"
        + "/A <<\n"
        + "  /Type /Action\n"
        + "  /S /URI\n"
        + "  /URI (" + escapeLiteral( url )
        + ")>>\n" );
    // The entry is left out while the index is -1.
    if( structParent != -1 ) {
      out.writeASCII( "/StructParent " );
      out.writeIntAsString( structParent );
      out.write( '\n' );
    }
  }

  /**
   * Set the index of this link in the StructParent array
   *
   * @param structParent the index of this link.
   */
  public void setStructParent( int structParent ) {
    this.structParent = structParent;
  }

  /**
   * Escapes the characters with special meaning inside a PDF literal string.
   *
   * @param value the string value
   * @return the escaped value
   */
  private static String escapeLiteral( String value ) {
    // A null URL yields an empty URI rather than an exception.
    if( value == null ) {
      return "";
    }
    StringBuilder sb = new StringBuilder( value.length() + 8 );
    for( int i = 0; i < value.length(); i++ ) {
      char c = value.charAt( i );
      // Backslash and both parentheses get a leading backslash, so "a(b)" becomes "a\(b\)". An
      // unbalanced parenthesis therefore cannot end the literal early.
      if( c == '\\' || c == '(' || c == ')' ) {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }
}
