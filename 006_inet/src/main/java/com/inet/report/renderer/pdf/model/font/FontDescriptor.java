/*
 * Writes a PDF font descriptor dictionary whose metrics come from one of two sources: a
 * FontMetricsSource, whose values are copied, or a PdfTrueTypeFont, whose metrics are measured
 * from an AWT layout and scaled to 1000 units per em. The metrics are computed inside writeBody,
 * so they reflect the source as it is at write time. The optional font file and CID set objects
 * are set beforehand through their setters and are written as entries after the metrics.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontMetricsSource;
import com.inet.font.FontUtils;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.AwtFontLayout;
import com.inet.report.renderer.pdf.font.FontNames;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.ResourceDictionary;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * The Font Descriptor of a font.
 * 
 */
public class FontDescriptor extends ResourceDictionary {

  private int ascent;
  private int descent;
  private int capHeight;
  private int flags;
  private int bboxLeft;
  private int bboxRight;
  private int bboxBottom;
  private int bboxTop;
  private byte[] fontName;
  private double italicAngle;
  private int stemV;
  private PdfTrueTypeFont fontSource;
  private FontMetricsSource fontHandle;
  private PdfAnnotationKind fontFile;
  private FontFileStream cidSet;

  /**
   * Takes metrics from a FontMetricsSource; fontSource stays null, so no /FontFamily entry is
   * written.
   */
  public FontDescriptor(PdfDocument document, @Nonnull byte[] baseFont, @Nonnull FontMetricsSource fontHandle) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT);
    this.fontName = baseFont;
    this.fontHandle = fontHandle;
  }

  /**
   * Takes metrics from a layout of the given font; fontHandle stays null, so a font file is always
   * written as /FontFile2.
   */
  public FontDescriptor(PdfDocument document, @Nonnull byte[] baseFont, @Nonnull PdfTrueTypeFont font) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT_FOOT);
    this.fontName = baseFont;
    this.fontSource = font;
  }

  public void setFontFile(PdfAnnotationKind fontFile) {
    this.fontFile = fontFile;
  }

  public void setCidSet(FontFileStream cidSet) {
    this.cidSet = cidSet;
  }

  /**
   * Retrieve information from the hold font.
   */
  private void computeMetrics() {
    if (fontHandle != null) {
      ascent = fontHandle.getAscent();
      descent = fontHandle.getDescent();
      capHeight = fontHandle.getXHeight();
      flags = fontHandle.getCapHeight();
      bboxLeft = fontHandle.getStrikeoutSize();
      bboxTop = fontHandle.getStrikeoutPosition();
      bboxRight = fontHandle.getUnderlineSize();
      bboxBottom = fontHandle.getUnderlinePosition();
      stemV = fontHandle.getAvgCharWidth();
    } else {
      // Values are scaled to 1000 units per em; for example, ascent 11 at size 12 gives 11 * 1000
      // / 12 = 916 with integer division.
      AbstractFontLayout font = fontSource.createLayout(fontSource.getFontName(), fontSource.getSize());
      int fs = font.getSize();
      ascent = font.getAscent() * 1000 / fs;
      // Negated so that a positive layout descent becomes a value below the baseline.
      descent = -font.getDescent() * 1000 / fs;
      capHeight = ascent;
      stemV = 74;
      Rectangle2D bbox = font.toAwtFont().getMaxCharBounds(AwtFontLayout.getFontRenderContext());
      // AWT y grows downward, so negating maxY gives the lower edge and negating minY gives the
      // upper edge; bboxTop therefore holds the lower y and is written second, and bboxBottom
      // holds the upper y and is written last.
      int left = (int) (bbox.getMinX() * 15);
      int bottom = (int) (bbox.getMinY() * 15);
      int right = (int) (bbox.getMaxX() * 15);
      int top = (int) (bbox.getMaxY() * 15);
      bboxLeft = left * 1000 / fs;
      bboxBottom = -bottom * 1000 / fs;
      bboxRight = right * 1000 / fs;
      bboxTop = - top* 1000 / fs;
      
      // A name other than Symbol that is neither a barcode font nor symbolic in its layout gets
      // 32, the Nonsymbolic flag; Symbol, barcode and symbolic fonts get 4, the Symbolic flag.
      boolean symbolic = fontSource.getFontName().equals("Symbol") || (!font.isSymbolic() && !FontNames.isBarcodeFont(fontSource.getFontName()));
      if (!fontSource.getFontName().equals("Symbol") && symbolic) {
        flags = 1 << 5;
      } else {
        flags = 1 << 2;
      }

      // 64 is the Italic flag, added to whichever of the two flags above was chosen.
      if ((fontSource.getStyle() & Font.ITALIC) != 0) {
        flags |= 1 << 6;
      }
    }
  }

  @Override
  protected void writeBody(MemoryStream out) {
    computeMetrics();
    super.writeBody(out);
    out.write(FontUtils.getBytes(" /Type /FontDescriptor"));
    out.write(FontUtils.getBytes(" /Ascent "));
    out.writeIntAsString(ascent);
    out.write(FontUtils.getBytes(" /Descent "));
    out.writeIntAsString(descent);
    out.write(FontUtils.getBytes(" /CapHeight "));
    out.writeIntAsString(capHeight);
    out.write(FontUtils.getBytes(" /Flags "));
    out.writeIntAsString(flags);
    out.write(FontUtils.getBytes(" /FontBBox ["));
    out.writeIntAsString(bboxLeft);
    out.write(32);
    out.writeIntAsString(bboxTop);
    out.write(32);
    out.writeIntAsString(bboxRight);
    out.write(32);
    out.writeIntAsString(bboxBottom);
    out.write(FontUtils.getBytes(" ]"));
    out.write(FontUtils.getBytes(" /FontName /")); 
    out.write(fontName);
    if (fontSource != null) {
      out.write(FontUtils.getBytes(" /FontFamily("));
      String fName = fontSource.getFontName();
      // Strips the marker suffix, so Foo_NOT_EMB_ is written as Foo; 41 then closes the string
      // with a right parenthesis.
      if (fName.endsWith("_NOT_EMB_")) {
        fName = fName.substring(0, fName.length() - "_NOT_EMB_".length());
      }
      out.writeASCII(fName);
      out.write(41);
    }
    out.write(FontUtils.getBytes(" /ItalicAngle "));
    out.writeIntAsString((int) italicAngle);
    out.write(FontUtils.getBytes("\n/StemV "));
    out.writeIntAsString(stemV);
    //if truetype add 2 otherwise add 3
    if( fontFile != null ) {
      // Only a TrueTypeFont handle whose font format is Type1 selects /FontFile3.
      boolean t1 = false;
      if( fontHandle instanceof com.inet.font.truetype.TrueTypeFont ) {
        if( ( (com.inet.font.truetype.TrueTypeFont)fontHandle ).getFont().getFormat().isType1() ) {
          t1 = true;
        }
      }
      if( t1 ) {
        out.write( FontUtils.getBytes( "\n/FontFile3 " ) );
      } else {
        out.write( FontUtils.getBytes( "\n/FontFile2 " ) );
      }
      fontFile.writeTo( out );
    }
    if (cidSet != null) {
      out.writeASCII("/CIDSet ");
      cidSet.writeTo(out);
    }
  }

}
