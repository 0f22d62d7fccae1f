/*
 * Builds a PDF printer. It stamps the report engine's creator string, then creates a PrintToPdf
 * bound to the painter and password, whose output stream comes from the given provider. It applies
 * the page size, margins and the system-font replacement flag before returning the printer.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.print.impl.PrintToPdf;
import com.inet.pdfc.util.VersionData;
import com.inet.report.Engine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The implementation of the Factory, to create instances for the PDFPrinter.
 */
public class PrintToPDFFactoryImpl implements PrintToPDFFactory {

  /**
   * {@inheritDoc}
   */
  @Override
  public PrintToX createPrinter( int pageWidth, int pageHeight, int margineLeft, int margineTop, int margineRight,
                                 int margineBottom, PrintPainter pPainter, final OutputStreamProvider pOSProvider, String pPassword,
                                 boolean embedSystemfonts ) {
    Engine.setCreator( VersionData.getCreatorString( true ) );

    // Overriding getOutputStream defers the stream to the provider, so nothing is opened here; the
    // provider is asked only when the printer requests its output.
    PrintToPdf printToPdf = new PrintToPdf( pPainter, pPassword ) {
      @Override
      protected OutputStream getOutputStream() throws IOException {
        return pOSProvider.getExportStream();
      }
    };
    printToPdf.setPagelayout( pageWidth, pageHeight, margineLeft, margineTop, margineRight, margineBottom );
    // The embedSystemfonts argument is forwarded unchanged as the printer's replace-system-fonts
    // setting.
    printToPdf.setReplaceSystemFonts( embedSystemfonts );
    return printToPdf;
  }

}
