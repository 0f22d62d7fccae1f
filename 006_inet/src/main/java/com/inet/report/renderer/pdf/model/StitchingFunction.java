/*
 * Builds a PDF type 3 function that joins several functions over the domain 0 to 1, each covering
 * the stretch between neighbouring bounds.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public class StitchingFunction extends FunctionBase {
 
  private FunctionBase[] functions;
  private float[] bounds;

  public StitchingFunction(PdfDocument document, FunctionBase[] functions, float[] bounds) {
    super(document, 3, 0, 1f);
    // A stitching function needs one bound fewer than it has functions; for example, three
    // functions with bounds 0.3 and 0.7 cover 0..0.3, 0.3..0.7 and 0.7..1.
    if (functions.length - 1 != bounds.length)
      throw new IllegalArgumentException();

    this.functions = functions;
    this.bounds = bounds;
  }

  @Override
  protected void writeBody(MemoryStream out) {
    super.writeBody(out);

    out.writeASCII("/Bounds [");
    for (float i : bounds) {
      out.writeFloatAsString(i);
      out.write(' ');
    }
    out.writeASCII("]\n");

    out.writeASCII("/Functions [");
    for (FunctionBase func : functions) {
      func.writeTo(out);
      out.write(' ');
    }
    out.writeASCII("]\n");

    out.writeASCII("/Encode [ ");
    for (int i = 0; i < functions.length; i++) {
      out.writeASCII("0 1 ");
    }
    out.writeASCII("]\n");
  }
}
