/*
 * Wraps a TrueTypeFontBuilder as a PDF stream object whose content is produced only when takeData
 * is called, not at construction.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfStreamObject;

/**
 * Describes a TrueType file stream as PDF value.
 * 
 */
public class FontFileStream extends PdfStreamObject {

  private TrueTypeFontBuilder font;

  public FontFileStream(PdfDocument document, TrueTypeFontBuilder font) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT);
    this.font = font;
  }

  /**
   * Returns the builder's glyph bitmap, converted with toByteArray at the time of the call.
   */
  @Override
  protected byte[] takeData() {
    return font.getGlyphBitmap().toByteArray();
  }

}
