/*
 * Emits the PDF image dictionary entries for a JPEG, followed by its unchanged bytes, so that the
 * viewer decodes the data with DCTDecode.
 */
package com.inet.report.renderer.pdf.writers;

import com.inet.report.PdfStream;
import com.inet.report.PdfConstants;
import com.inet.report.PdfImageWriter;
import com.inet.report.util.BinaryWriter;

/**
 * Write information for JPEG image.
 */
public class JpegWriter {

  private PdfImageWriter imageWriter;

  private JpegInfo jpegInfo;

  private BinaryWriter output;

  private PdfStream stream;

  public JpegWriter(PdfImageWriter imageWriter, PdfStream stream,JpegInfo jpegInfo, BinaryWriter output) {
    this.imageWriter = imageWriter;
    this.jpegInfo = jpegInfo;
    this.output = output;
    this.stream = stream;
  }

  /**
   * The order matters: the header, color space and filter keys go to output before the stream of
   * jpegInfo's bytes is written. The method returns false and writes nothing only when the
   * component count is -1.
   */
  public boolean writeImage() {
    int components = jpegInfo.getComponents();
    int bitDepth = jpegInfo.getBitDepth();
    if (components != -1){
      imageWriter.writeImageHeader( output, jpegInfo.getWidth(), jpegInfo.getHeight(), bitDepth );
      writeColorTransform( components );
      writeDctFilter();
      imageWriter.writeImageStream( stream, jpegInfo.getBytes(), false );
      return true;
    }
    return false;
  }

  /**
   * One component maps to DeviceGray. Any other count, including three, maps to DeviceRGB.
   */
  private void writeColorTransform(int components) {
    output.write( PdfConstants.COLORSPACE_KEY );
    if (components == 1){
      output.write( PdfConstants.DEVICE_GRAY );
    }else{
      output.write( PdfConstants.DEVICE_RGB);
    }
  }

  private void writeDctFilter() {
    output.writeString( " /Filter/DCTDecode" );
  }

}
