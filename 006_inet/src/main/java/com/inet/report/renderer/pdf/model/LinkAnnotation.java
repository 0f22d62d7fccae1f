package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public class LinkAnnotation extends PdfAnnotation {

  private String url;

  private int structParent = -1;

  public LinkAnnotation(PdfDocument document, String url, double llX, double llY, double urX, double urY) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT, llX, llY, urX, urY);
    this.url = url;
  }

  @Override
  protected void writeBody(MemoryStream out) {
    super.writeBody(out);
    out.writeASCII("/Subtype /Link\n" + // Schlüssel für die Dictionary mit den Eigenschaften
        "/BS<</Type/Border /W 0>>\n" + // Hier: Border, das mit 0 die Größe 0 bekommt, also unsichtbar ist
        "/A <<\n" + // wieder Dictionary
        "  /Type /Action\n" + // type: Action, also action dictionary
        "  /S /URI\n" + // der Typ, hier wird /URI auch Schlüssel für die URI
        "  /URI (" + escapePdfString(url) + ")>>\n");  // Als letztes: URI

    // Only written when a structure parent index was set to something other than -1.
    if (structParent != -1) {
      out.writeASCII("/StructParent ");
      out.writeIntAsString(structParent);
      out.write('\n');
    }
  }
  
  /**
   * Puts a backslash before the three characters that would otherwise end or unbalance a PDF
   * literal string.
   */
  private String escapePdfString( String s ) {
    StringBuilder result = new StringBuilder();
    for( char c : s.toCharArray() ) {
      byte b = (byte)c;
      // Only the low 8 bits of each char are compared and appended.
      switch( b ) {
        case '(':
        case ')':
        case '\\':
          result.append('\\');
          break;
      }
      result.append((char)b);
    }
    return result.toString();
  }

  public void setStructParent( int structParent ) {
    this.structParent = structParent;
  }
}
