/*
 * Holds one opacity value and writes it into a graphics state dictionary twice: as fill alpha /ca
 * and as stroke alpha /CA. Filled and stroked drawing therefore get the same transparency.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Graphics state entries for the fill and stroke alpha value.
 */
public class PDFAlphaValue extends PDFAbstractDictionary {

  private float value;

  public PDFAlphaValue( PDFContext context, float value ) {
    super( context, Type.DIRECT );
    this.value = value;
  }

  @Override
  protected void writeInternal0( MemoryStream os ) {
    os.writeASCII( "/ca " );
    os.writeFloatAsString( value );
    os.write( ' ' );
    os.writeASCII( "/CA " );
    os.writeFloatAsString( value );
  }
}
