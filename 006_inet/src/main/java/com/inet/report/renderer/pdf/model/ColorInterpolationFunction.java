/*
 * Defines a PDF type 2 function over the domain 0 to 1 that blends from one color to another; the
 * base class writes the type and domain, and this class adds the exponent and both end colors.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;

public class ColorInterpolationFunction extends FunctionBase {
 
  private Color[] colors;

  public ColorInterpolationFunction(PdfDocument document, Color cFrom, Color cTo) {
    super(document, 2, 0f, 1f);
    colors = new Color[] {cFrom, cTo};
  }

  @Override
  protected void writeBody(MemoryStream out) {
    super.writeBody(out);
    out.writeASCII("/N 1\n");
    for (int i = 0; i < colors.length; i++) {
      out.writeASCII(" /C" + i + " [");
      // Each channel is scaled from 0..255 to 0..1; for example, red 128 becomes 128 / 255, about
      // 0.502.
      out.writeFloatAsString(colors[i].getRed() / 255f);
      out.write(' ');
      out.writeFloatAsString(colors[i].getGreen() / 255f);
      out.write(' ');
      out.writeFloatAsString(colors[i].getBlue() / 255f);
      out.write(']');
      out.write('\n');

    }
  }
}
