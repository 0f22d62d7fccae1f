package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Generates repeating, dependent functions
 */
public class RepeatedFunction extends PdfFunction {

  private PdfFunction function;
  private int count;

  /**
   * Create a new function that repeats the given function count times.
   * 
   * @param document Document
   * @param function function to be repeated
   * @param count number of repetitions
   */
  public RepeatedFunction(PdfDocument document, PdfFunction function, int count) {
    // Type 3 stitching function over the domain [-count, count], one unit interval per
    // sub-function.
    super(document, 3, -count, count);
    this.count = count;
    this.function = function;
  }

  @Override
  protected void writeEntries( MemoryStream out ) {
    super.writeEntries( out );
    out.writeASCII( "/Bounds [" );
    int offset = -count;
    int length = 2 * count;
    // Bounds between the unit intervals. A count of 2 writes "-1 0 1", one fewer than the 2 *
    // count functions.
    for( int i = offset + 1; i < offset + length; i++ ) {
      out.writeIntAsString( i );
      out.write( ' ' );
    }
    out.writeASCII( "]\n" );
    out.writeASCII( "/Functions [" );
    for( int i = 0; i < length; i++ ) {
      function.writeTo( out );
      out.write( ' ' );
    }
    out.writeASCII( "]\n" );
    out.writeASCII( "/Encode [ " );
    // Each "1 0 0 1" encodes two functions, reversed then forward, so neighbouring copies mirror
    // each other.
    for( int i = 0; i < count; i++ ) {
      out.writeASCII( "1 0 0 1 " );
    }
    out.writeASCII( "]\n" );
  }
}
