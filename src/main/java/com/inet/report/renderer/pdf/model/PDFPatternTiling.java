package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * A Pattern for tiling
 *
 */
public class PDFPatternTiling extends PDFStream {

  private static final int DECIMAL_COUNT = 6;

  private double xstep;

  private double ystep;

  private PDFImage image;

  private double width;

  private double height;

  private AffineTransform matrix;

  /**
   * Creates an instance of PDFPatternTiling
   * 
   * @param context the document context
   * @param image the image to repeate
   * @param xstep the horizontal spacing of pattern cells in default coordinates.
   * @param ystep the vertical spacing of pattern cells in default coordinates
   * @param matrix the matrix used for positioning the image
   */
  public PDFPatternTiling( PDFContext context, PDFImage image, double xstep, double ystep, AffineTransform matrix ) {
    super( context, PDFObject.Type.INDIRECT );
    this.image = image;
    this.xstep = xstep;
    this.ystep = ystep;
    // One cell is exactly one step in size, so tiles meet edge to edge with no gap or overlap.
    this.width = xstep;
    this.height = ystep;
    this.matrix = matrix;
    // The content stream is built once here, scaling the unit image to fill one cell. It is
    // wrapped in q/Q so the scale does not leak.
    writePushGraphicsState();
    writeMatrix( width, 0, 0, height, 0, 0 );
    writeXObject( image.getKey() );
    writePopGraphicsState();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeDictionary( MemoryStream mem ) {
    mem.writeASCII( "/Type /Pattern\n" ); // required
    mem.writeASCII( "/PatternType 1\n" ); // required, value = 1 for tiling pattern
    mem.writeASCII( "/PaintType 1\n" ); // required
    mem.writeASCII( "/TilingType 1\n" ); // required
    mem.write( '\n' );
    // The box must be in PDF coordinates (y in page means bottom to top), so draw the tiling image at 0, 0
    mem.writeASCII( "/BBox [" );
    mem.writeDoubleAsString( 0, DECIMAL_COUNT );
    mem.write( ' ' );
    mem.writeDoubleAsString( 0, DECIMAL_COUNT );
    mem.write( ' ' );
    mem.writeDoubleAsString( width, DECIMAL_COUNT );
    mem.write( ' ' );
    mem.writeDoubleAsString( height, DECIMAL_COUNT );
    mem.writeASCII( "]\n" ); // required
    mem.writeASCII( "/XStep " ); // required
    mem.writeDoubleAsString( xstep, DECIMAL_COUNT );
    mem.write( '\n' );
    mem.writeASCII( "/YStep " ); // required
    mem.writeDoubleAsString( ystep, DECIMAL_COUNT );
    mem.write( '\n' );
    // With no matrix the pattern space defaults to the default coordinate space.
    if( matrix != null ) {
      mem.writeASCII( "/Matrix [" );
      // Eight decimals are used here instead of DECIMAL_COUNT, so small scale factors keep their
      // precision.
      mem.writeDoubleAsString( matrix.getScaleX(), 8, false );
      mem.write( ' ' );
      mem.writeDoubleAsString( matrix.getShearY(), 8, false );
      mem.write( ' ' );
      mem.writeDoubleAsString( matrix.getShearX(), 8, false );
      mem.write( ' ' );
      mem.writeDoubleAsString( matrix.getScaleY(), 8, false );
      mem.write( ' ' );
      mem.writeDoubleAsString( matrix.getTranslateX(), 8, false );
      mem.write( ' ' );
      mem.writeDoubleAsString( matrix.getTranslateY(), 8, false );
      mem.writeASCII( "]\n" );
    }
    // The image is registered under its own key so the name used in the content stream resolves to
    // it.
    mem.writeASCII( "/Resources << /XObject << /" + image.getKey() + " " );
    image.writeDirect( mem );
    mem.writeASCII( "  >> >>\n" );
  }
}
