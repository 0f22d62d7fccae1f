package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * A Pattern for shading
 */
public class PDFPatternShading extends PDFAbstractDictionary{

  private static final int DECIMALS_COORDINATE = 6;

  private AffineTransform matrix;

  private PDFObject shading;

  /**
   * Creates an instance of PDFPatternShading
   * @param context the document context
   * @param matrix the matrix used for positioning the pattern
   * @param shading the shading used for painting
   */
  public PDFPatternShading( PDFContext context, AffineTransform matrix, PDFObject shading ) {
    super( context, PDFObject.Type.INDIRECT );
    this.shading = shading;
    // The matrix is copied so later changes to the caller's transform do not alter the written
    // pattern.
    this.matrix = new AffineTransform( matrix );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeInternal0( MemoryStream mem ) {
    mem.writeASCII( "/Type /Pattern\n" ); // required
    mem.writeASCII( "/PatternType 2\n" ); // required, value = 2 for Shading pattern
    mem.writeASCII( "/Matrix [" );
    // The six values are in the PDF matrix order a b c d e f, which is AffineTransform's m00 m10
    // m01 m11 m02 m12.
    mem.writeDoubleAsString( matrix.getScaleX(), DECIMALS_COORDINATE );
    mem.write( ' ' );
    mem.writeDoubleAsString( matrix.getShearY(), DECIMALS_COORDINATE );
    mem.write( ' ' );
    mem.writeDoubleAsString( matrix.getShearX(), DECIMALS_COORDINATE );
    mem.write( ' ' );
    mem.writeDoubleAsString( matrix.getScaleY(), DECIMALS_COORDINATE );
    mem.write( ' ' );
    mem.writeDoubleAsString( matrix.getTranslateX(), DECIMALS_COORDINATE );
    mem.write( ' ' );
    mem.writeDoubleAsString( matrix.getTranslateY(), DECIMALS_COORDINATE );
    mem.writeASCII( "]\n" );
    mem.writeASCII( "/Shading \n" ); // required
    // The shading is written inline, not as a reference.
    shading.writeDirect( mem );
    mem.write( '\n' );
  }

}
