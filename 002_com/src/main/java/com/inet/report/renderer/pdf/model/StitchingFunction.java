package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Generates a function that is defined as concatenation of dependent functions
 */
public class StitchingFunction extends PdfFunction {
  private PdfFunction[] functions;
  private float[] bounds;

  /**
   * Create a new function out of the given functions
   * 
   * @param document Document
   * @param functions functions to be stitched together
   * @param bounds the range of each function takes
   */
  public StitchingFunction(PdfDocument document, PdfFunction[] functions, float[] bounds) {
    // Type 3 stitching function over the domain [0, 1].
    super(document, 3, 0.0F, 1.0F);
    // Each pair of neighbouring functions needs exactly one bound between them, so three functions
    // need two bounds.
    if( functions.length - 1 != bounds.length ) {
      throw new IllegalArgumentException();
    }
    this.functions = functions;
    this.bounds = bounds;
  }

  @Override
  protected void writeEntries( MemoryStream out ) {
    super.writeEntries( out );
    out.writeASCII( "/Bounds [" );
    // Bounds are written as given, so they must lie inside (0, 1) in ascending order.
    for( float f : bounds ) {
      out.writeFloatAsString( f );
      out.write( ' ' );
    }
    out.writeASCII( "]\n" );
    out.writeASCII( "/Functions [" );
    for( PdfFunction f : functions ) {
      f.writeTo( out );
      out.write( ' ' );
    }
    out.writeASCII( "]\n" );
    out.writeASCII( "/Encode [ " );
    // Each sub-function gets the full input range 0 to 1 within its own interval.
    for( int i = 0; i < functions.length; i++ ) {
      out.writeASCII( "0 1 " );
    }
    out.writeASCII( "]\n" );
  }
}
