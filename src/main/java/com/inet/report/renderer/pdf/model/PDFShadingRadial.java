package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * A Shading for Radial Functions
 * 
 * Represents a radial shading in PDF.
 *
 */
public class PDFShadingRadial extends PDFAbstractDictionary {

  /**
   * In general the domain is [0.0, 1.0], but we can set different domains. For example the gradient goes from red to
   * blue to red then the domain is: [0.0, 0.5]. For the second half the domain is [0.5, 1.0].
   */
  private double d0 = 0.0;

  /**
   * the upper value of domain
   */
  private double d1 = 1.0;

  private double x0;

  private double y0;

  private double x1;

  private double y1;

  private PDFFunction function;

  /**
   * The radius of the first and the last circle
   */
  private double r0, r1;

  /**
   * The coordinates for the first circle with the radius r0 and the last circle with the radius r1
   * 
   * @param x0
   * @param y0
   * @param r0
   * @param x1
   * @param y1
   * @param r1
   * @param function the function used for this shading with an output of 3 (with r, g and b value)
   */
  public PDFShadingRadial( PDFContext context, double x0, double y0, double r0, double x1, double y1, double r1,
      PDFFunction function ) {
    super( context, PDFObject.Type.DIRECT );
    this.x0 = x0;
    this.y0 = y0;
    this.r0 = r0;
    this.x1 = x1;
    this.y1 = y1;
    this.r1 = r1;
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
    // Type 3 is radial shading between two circles, given as centre and radius each.
    mem.writeASCII( "  /ShadingType 3\n" ); //[int] required (1-7)
    mem.writeASCII( "  /ColorSpace /DeviceRGB\n" ); // required [name or array]
    // The order must be x0 y0 r0 x1 y1 r1, which differs from the constructor's parameter grouping
    // only in naming.
    mem.writeASCII( "  /Coords [ " ); // required [array]
    mem.writeDoubleAsString( x0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( y0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( r0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( x1, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( y1, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( r1, 6 );
    mem.write( ' ' );
    mem.writeASCII( " ]\n" );
    // The domain maps t across the circles, so splitting a gradient into halves uses [0,0.5] and
    // [0.5,1].
    mem.writeASCII( "  /Domain [" ); // required [array]
    mem.writeDoubleAsString( d0, 6 );
    mem.write( ' ' );
    mem.writeDoubleAsString( d1, 6 );
    mem.write( ' ' );
    mem.writeASCII( "] \n" );
    // Both ends are extended, so the area inside the first circle and outside the last is painted
    // with the end colours.
    mem.writeASCII( "  /Extend [ true true ]\n" );
    mem.writeASCII( "  /Function " );
    function.writeDirect( mem );
  }

}
