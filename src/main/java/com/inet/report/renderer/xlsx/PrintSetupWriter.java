/*
 * Writes the print options, page margins and page setup of a worksheet into whatever part the
 * given writer has open; the constructor writes at once, so creating the object is the whole call.
 * All values come from the document's page settings.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;
import com.inet.report.ReportProperties;

class PrintSetupWriter
{
    private SheetXmlWriter writer;
    private XlsxDocumentWriter pageSettings;

    PrintSetupWriter( SheetXmlWriter writer ) throws ReportException
    {
        this.writer = writer;
        this.pageSettings = writer.getDocument();
        writePrintSetup();
    }

    private void writePrintSetup() throws ReportException
    {
        writer.writeEmptyElement( "printOptions" );
        writer.writeAttribute("verticalCentered", "false" );
        writer.writeAttribute("horizontalCentered", "false" );
        writer.writeAttribute("gridLinesSet", "true" );
        writer.writeAttribute("gridLines", "false" );
        writer.writeAttribute("headings", "false" );

        writer.writeEmptyElement( "pageMargins" );
        writer.writeAttribute("footer", "0" );
        writer.writeAttribute("header", "0" );
        // Margins are divided by 1440 for the inch values pageMargins takes, e.g. 720 gives 0.5.
        writer.writeAttribute("bottom", String.valueOf( pageSettings.getBottomMargin() / 1440.0 ) );
        writer.writeAttribute("top", String.valueOf( pageSettings.getTopMargin() / 1440.0 ) );
        writer.writeAttribute("right", String.valueOf( pageSettings.getRightMargin() / 1440.0 ) );
        writer.writeAttribute("left", String.valueOf( pageSettings.getLeftMargin() / 1440.0 ) );

        writer.writeEmptyElement( "pageSetup" );
        writer.writeAttribute("r:id", "rId1" );
        writer.writeAttribute("orientation", pageSettings.isLandscape() ? "landscape" : "portrait" );
        // With fitToPage set in the sheet properties, fitToWidth 1 and fitToHeight 0 fit the sheet
        // to one page wide and any number of pages tall.
        writer.writeAttribute("fitToWidth", "1" );
        writer.writeAttribute("fitToHeight", "0" );
        writer.writeAttribute("scale", "100" );
        int paperFormat = ReportProperties.findPaperFormat( pageSettings.getPageWidth(), pageSettings.getPageHeight(), pageSettings.isLandscape() );
        writer.writeAttribute("paperSize", String.valueOf(paperFormat) );
    }
}
