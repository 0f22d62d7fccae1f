/*
 * Wraps a Java ICC profile as an indirect stream object whose data are the profile's bytes. Its
 * dictionary adds /N 3, which declares three color components.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.color.ICC_Profile;

public class PDFColorProfile extends PDFAbstractStream {

  private ICC_Profile profile;

  public PDFColorProfile( PDFContext context, ICC_Profile profile ) {
    super( context, Type.INDIRECT );
    this.profile = profile;
  }

  @Override
  protected void writeDictionary( MemoryStream ms ) {
    super.writeDictionary( ms );
    ms.writeASCII( "/N 3" );
  }

  @Override
  protected byte[] getData() {
    return profile.getData();
  }
}
