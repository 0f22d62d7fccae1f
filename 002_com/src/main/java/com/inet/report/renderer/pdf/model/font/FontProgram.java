package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontFace;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStream;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Holds the font program (TrueType font file) in an embedded font.
 */
public class FontProgram extends PdfStream {

  private final FontFace font;

  /**
   * Create a font program object containing the given font
   *
   * @param document the document
   * @param font the font with the program data
   */
  public FontProgram( PdfDocument document, @Nonnull FontFace font ) {
    super( document, PdfObject.WriteMode.INDIRECT_FOOT );
    this.font = font;
  }

  @Override
  protected byte[] getData() {
    try {
      // The bytes are taken when the stream is written, not at construction.
      return font.toByteArray();
    } catch( IOException e ) {
      // The IOException is wrapped in an unchecked exception so getData keeps its signature. The
      // file name identifies the failing font.
      throw new IllegalStateException( "Cannot access font file:" + font.getFontSource().getFileName(), e );
    }
  }

  @Override
  protected boolean isCompressed() {
    return true;
  }
}
