/*
 * Builds a DOCX printer. It stamps the report engine's creator string, then creates a PrintToDocx
 * tied to the painter and password, and applies the page size and margins before returning it.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.print.impl.PrintToDocx;
import com.inet.pdfc.util.VersionData;
import com.inet.report.Engine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The implementation of the Factory, to create instances for the Docx printer.
 */
public class PrintToDocxFactoryImpl implements PrintToPDFFactory {

  /**
   * {@inheritDoc}
   */
  @Override
  public PrintToX createPrinter( int pWidth, int pHeight, int pLeft, int pTop, int pRight, int pBottom,
                                 PrintPainter pPainter, final OutputStreamProvider pOSProvider, String pPassword,
                                 boolean embedSystemfonts ) {
    Engine.setCreator( VersionData.getCreatorString( true ) );

    // The anonymous subclass hands stream lookup to the provider, so the printer gets whatever
    // stream the provider returns each time it calls getOutputStream, rather than a stream fixed
    // when the printer is created.
    PrintToDocx printToDocx = new PrintToDocx( pPainter, pPassword ) {
      @Override
      protected OutputStream getOutputStream() throws IOException {
        return pOSProvider.getExportStream();
      }
    };
    printToDocx.setPagelayout( pWidth, pHeight, pLeft, pTop, pRight, pBottom );
    return printToDocx;
  }

}
