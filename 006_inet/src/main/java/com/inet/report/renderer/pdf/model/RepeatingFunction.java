/*
 * Builds a PDF type 3 stitching function that tiles copies of one function over the domain -count
 * to count, one copy per unit interval, each entry written through writeTo of the same function
 * object.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public class RepeatingFunction extends FunctionBase {
 
  private FunctionBase function;
  private int count;

  public RepeatingFunction(PdfDocument document, FunctionBase f, int count) {
    super(document, 3, -count, count);
    this.count = count;
    this.function = f;

  }

  @Override
  protected void writeBody(MemoryStream out) {
    super.writeBody(out);
    out.writeASCII("/Bounds [");
    // Writes only the inner boundaries; for count 2 this gives -1 0 1, splitting [-2 2] into four
    // unit intervals.
    for (int i = -count + 1; i < count; i++) {
      out.writeIntAsString(i);
      out.write(' ');
    }
    out.writeASCII("]\n");

    out.writeASCII("/Functions [");
    for (int i = -count; i < count; i++) {
      function.writeTo(out);
      out.write(' ');
    }
    out.writeASCII("]\n");

    out.writeASCII("/Encode [ ");
    for (int i = 0; i < count; i++) {
      out.writeASCII("1 0 0 1 ");
    }
    out.writeASCII("]\n");
  }
}
