/*
 * Embeds already encoded JPEG bytes as a PDF image. create reads the header through JpegReader and
 * returns null when no info is found. The bytes are stored unchanged, and the dictionary marks
 * them for DCT decoding with a color space chosen by component count.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.JpegInfo;
import com.inet.report.renderer.pdf.writers.JpegReader;
import com.inet.shared.utils.MemoryStream;

public class JpegImage extends ImageXObject {

  private JpegInfo jpegWriter;
  
  private JpegImage(PdfDocument document, byte[] rawData, int width, int height, JpegInfo writer) {
    super(document, rawData, width, height);
    this.jpegWriter = writer;
  }

  @Override
  protected void writeImageBody(MemoryStream out) {
    super.writeImageBody(out);
    out.writeASCII("/Filter /DCTDecode\n"); // bei JPEG muss ein DCTDecode in data kommen
  }
  
  @Override
  protected boolean isSoftMaskAllowed(){
    return false; // jpegs don't need soft masks!
  }

  @Override
  protected String colorSpaceName() {
    // the color space depends on the number of components of the JPEG
    if (jpegWriter != null && jpegWriter.getComponents() == 1) {
      return "/DeviceGray";
    }
    if (jpegWriter != null && jpegWriter.getComponents() == 4) {
      return "/DeviceCMYK";
    }
    return "/DeviceRGB";
  }

  /**
   * Callers must check for null, which is returned when the JPEG info cannot be read.
   */
  public static JpegImage create( PdfDocument document, byte[] rawData, int width, int height ) {
    JpegInfo writer = new JpegReader(rawData, width, height).readInfo();
    if( writer != null ) {
      return new JpegImage( document, rawData, width, height, writer );
    }
    return null;
  }
}
