/*
 * Writes a supported PNG into a PDF image without recompressing it. The joined IDAT data is
 * written with FlateDecode and DecodeParms that describe the PNG row layout. writeImage writes the
 * header, then the color space and DecodeParms, then the filter key, and finally the data stream,
 * all through the same output.
 */
package com.inet.report.renderer.pdf.writers;

import com.inet.report.PdfStream;
import com.inet.report.PdfImageWriter;
import com.inet.report.util.BinaryWriter;

/**
 * Write PNG image in the PDF document.
 */
public class PngWriter {

  private PdfImageWriter imageWriter;

  private PngInfo pngInfo;

  private BinaryWriter output;

  private PdfStream stream;

  public PngWriter(PdfImageWriter imageWriter, PdfStream stream, PngInfo pngInfo, BinaryWriter output) {
    this.imageWriter = imageWriter;
    this.pngInfo = pngInfo;
    this.output = output;
    this.stream = stream;
  }

  public void writeImage() {
    imageWriter.writeImageHeader( output, pngInfo.getWidth(), pngInfo.getHeight(), pngInfo.getBitDepth() );
    writeColorSpace( pngInfo );
    writeFlateFilter( output );
    imageWriter.writeImageStream( stream, pngInfo.getBytes(), false );
  }

  private void writeColorSpace(PngInfo pngInfo) {
    // Color types other than 0, 2 and 3 write neither a color space nor DecodeParms.
    switch (pngInfo.getColorType()) {
      case 0 /* grayscale */: {
        int transparentGray = pngInfo.getTransparentGray();
        if (transparentGray != -1) {
          writeSingleColorMask( transparentGray, output );
        }
        output.writeString("/ColorSpace/DeviceGray");
        output.writeString(" /DecodeParms<</Columns ");
        output.writeNumber(pngInfo.getWidth());
        // Predictor 15 tells the PDF reader that each row starts with a PNG filter type byte.
        output.writeString(" /Predictor 15");
        // Colors is the number of samples per pixel: 1 for gray, 3 for RGB and 1 for palette
        // indexes.
        output.writeString(" /Colors 1");
        output.writeString(" /BitsPerComponent ");
        output.writeNumber(pngInfo.getBitDepth());
        output.writeString(">>");
        break;
      }

      case 2 /* true color */: {
        int[] mask = pngInfo.getTransparentColor();
        if (mask != null) {
          writeColorMask( mask, output );
        }
        output.writeString("/ColorSpace/DeviceRGB");
        output.writeString(" /DecodeParms<</Columns ");
        output.writeNumber(pngInfo.getWidth());
        output.writeString(" /Predictor 15");
        output.writeString(" /Colors 3");
        output.writeString(" /BitsPerComponent ");
        output.writeNumber(pngInfo.getBitDepth());
        output.writeString(">>");
        break;
      }

      case 3 /* indexed */: {
        byte[] palette = pngInfo.getPalette();
        if (pngInfo.getTransparencyMask() != null) {
          // the transparency mask is not written
        }
        output.writeString("/ColorSpace[/Indexed/DeviceRGB ");
        // The highest valid palette index; for example, a 768-byte palette gives 255.
        output.writeNumber(palette.length / 3 - 1);
        imageWriter.writeLookupTable( palette, stream );
        output.write(']');
        output.writeString(" /DecodeParms<</Columns ");
        output.writeNumber(pngInfo.getWidth());
        output.writeString(" /Predictor 15");
        output.writeString(" /Colors 1");
        output.writeString(" /BitsPerComponent ");
        output.writeNumber(pngInfo.getBitDepth());
        output.writeString(">>");
        break;
      }
    }
  }

  /**
   * Writes a color key mask whose minimum and maximum are both the transparent gray, so only that
   * exact value is masked.
   */
  private void writeSingleColorMask(int transparentGray, BinaryWriter output) {
    output.writeString("/Mask [");
    output.writeNumber(transparentGray);
    output.write(' ');
    output.writeNumber(transparentGray);
    output.write(']');
  }

  /**
   * Writes a minimum and a maximum for each component. Red 255, green 0 and blue 0 give [255 255 0
   * 0 0 0 ] with a trailing space.
   */
  private void writeColorMask(int[] mask, BinaryWriter output) {
    output.writeString("/Mask [");
    for (int i = 0; i < mask.length; i++) {
      output.writeNumber(mask[i]);
      output.write(' ');
      output.writeNumber(mask[i]);
      output.write(' ');
    }
    output.write(']');
  }

  private void writeFlateFilter(BinaryWriter output) {
    output.writeString("/Filter/FlateDecode");
  }

}
