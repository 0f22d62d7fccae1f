package com.inet.report.renderer.pdf.model.font;

import com.inet.report.config.font.FontFace;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStream;

/**
 * Holds the CID set data of an embedded font
 */
public class FontFileObject extends PdfStream {

  private FontFace fontFile;

  /**
   * The CID set of a font file.
   *
   * @param document the document
   * @param fontFile the embedded font
   */
  public FontFileObject( PdfDocument document, FontFace fontFile ) {
    super( document, PdfObject.WriteMode.INDIRECT_FOOT );
    this.fontFile = fontFile;
  }

  @Override
  protected byte[] getData() {
    // The CID set is read when the stream is written, not at construction, so it reflects the font
    // state at write time.
    return fontFile.getCidSet().toByteArray();
  }
}
