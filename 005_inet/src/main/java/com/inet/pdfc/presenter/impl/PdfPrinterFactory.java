/*
 * Creates a PDF printer for the given page size, margins and painter, after setting the report
 * engine's creator string to include the product version.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.print.impl.PrintToPdf;
import com.inet.report.Engine;

import java.io.IOException;
import java.io.OutputStream;

public class PdfPrinterFactory implements PrintToPDFFactory {

  @Override
  public PrintToX createPrinter(int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom, final PrintPainter painter, final OutputStreamProvider provider) {
    Engine.setCreator( "Acme Compare " + PDFC.getVersion(true, false) );
    // Output goes to whatever stream the provider returns each time PrintToPdf calls
    // openOutputStream.
    PrintToX printer = new PrintToPdf( painter ) {
      @Override
      protected OutputStream openOutputStream() throws IOException {
        return provider.getExportStream();
      }
    };
    ((PrintToPdf) printer).setPagelayout( pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom );
    return printer;
  }
}
