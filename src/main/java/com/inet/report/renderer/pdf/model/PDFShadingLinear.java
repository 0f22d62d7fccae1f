package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * A Shading for linear functions
 * 
 * Represents an axial shading in PDF.
 */
public class PDFShadingLinear extends PDFAbstractDictionary {

  /**
   * In general the domain is [0.0, 1.0], but we can set different domains. For example the gradient goes from red to
   * blue to red then the domain is: [0.0, 0.5]. For the second half the domain is [0.5, 1.0].
   */
  private double d0 = 0.0;

  /**
   * the upper value of domain
   */
  private double d1 = 1.0;

  // the coordinates x0 and y0
  private double x0;

  private double y0;

  // the coordinates x1 and y1
  private double x1;

  private double y1;

  private PDFFunction function;

  /**
   * @param context
   * @param x0
   * @param y0
   * @param x1
   * @param y1
   * @param function the function used for this shading with an output of 3 (with r, g and b value)
   */
  public PDFShadingLinear( PDFContext context, double x0, double y0, double x1, double y1, PDFFunction function ) {
    super( context, PDFObject.Type.DIRECT );
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
    this.function = function;
  }

  /**
   * Set the upper and lower values of the domain
   * 
   * @param d0
   * @param d1
   */
  public void setDomain( double d0, double d1 ) {
    this.d0 = d0;
    this.d1 = d1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeInternal0( MemoryStream mem ) {
    // Type 2 is axial shading. Colours run along the line from (x0,y0) to (x1,y1).
    mem.writeASCII( "  /ShadingType 2\n" ); //[int] required (1-7)
    mem.writeASCII( "  /ColorSpace /DeviceRGB\n" ); // required [name or array]
    mem.writeASCII( "  /Coords [ " ); // required [array]
    mem.writeDoubleAsString( x0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( y0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( x1, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( y1, 6 );
    mem.write( ' ' );
    mem.writeASCII( " ]\n" );
    // The function is evaluated over d0..d1. With domain [0.5, 1.0] the start point maps to t=0.5.
    mem.writeASCII( "  /Domain [" ); // required [array]
    mem.writeDoubleAsString( d0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( d1, 6 );
    mem.write( ' ' );
    mem.writeASCII( "] \n" );
    // Both ends are extended, so the area beyond each end point takes the end colour instead of
    // staying unpainted.
    mem.writeASCII( "  /Extend [ true true ]\n" );
    mem.writeASCII( "  /Function " );
    // The function must give three outputs to match DeviceRGB.
    function.writeDirect( mem );
  }

}
