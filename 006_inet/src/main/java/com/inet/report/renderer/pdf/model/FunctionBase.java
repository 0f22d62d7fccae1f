/*
 * Holds the function type and domain shared by the PDF function objects and writes them as the
 * opening dictionary entries; subclasses call the base writeBody first and then append their own
 * keys.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public abstract class FunctionBase extends PdfContentObject {
 
  private int functionType;
  private float domainEnd;
  private float domainStart;

  protected FunctionBase(PdfDocument document, int functionType, float domainStart, float domainEnd) {
    super(document, PdfAnnotationKind.ObjectType.INDIRECT);
    this.functionType = functionType;
    this.domainStart = domainStart;
    this.domainEnd = domainEnd;
  }

  @Override
  protected void writeBody(MemoryStream out) {
    out.writeASCII("/FunctionType ");
    out.writeIntAsString(functionType);
    out.writeASCII(" /Domain [");
    out.writeFloatAsString(domainStart);
    out.write(' ');
    out.writeFloatAsString(domainEnd);
    out.writeASCII("]\n");
  }

}
