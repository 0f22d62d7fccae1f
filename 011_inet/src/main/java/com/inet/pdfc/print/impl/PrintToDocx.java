/*
 * Exports the comparison result held by the PrintPainter as a DOCX document by passing a DOCX
 * writer and fixed metadata to the shared page loop of PrintToDocument. While the export runs,
 * export marks the current thread as exporting, and its finally block clears the flag whether or
 * not printing succeeds. A ReportException from the writer is logged and not rethrown, so the
 * caller sees a normal return, while an IOException still propagates.
 */
package com.inet.pdfc.print.impl;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.util.VersionData;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.docx.DocxDocumentWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

@InternalApi
public class PrintToDocx extends PrintToDocument implements ExportFilePresenter.HasPrintRange
{

    /**
     * Refers to the same PDFCCore.LOGGER_PRESENTER instance as PrintToDocument.LOGGER.
     */
    private static final Logger docxLogger = PDFCCore.LOGGER_PRESENTER;

    /**
     * @param painter the PrintPainter to print
     * @param password to export or <code>null</code>
     */
    public PrintToDocx(PrintPainter painter, String password)
    {
        super(painter, password);
    }

    @Override
    public void export() throws IOException
    {
        try
        {
            // Set before printImpl so code reached from the painter can detect the export through
            // isExportThread; the finally block resets it even when printing throws.
            export.set( true );
            printImpl( new DocxDocumentWriter(), new DocxMetaData() );
        }
        catch( ReportException e )
        {
            // The failure is only logged here, whereas PrintToPdf rethrows it as an IOException.
            docxLogger.error( "Export failed" );
            docxLogger.error( e );
        }
        finally
        {
            export.set( false );
        }
    }

    @Override
    protected OutputStream getOutputStream() throws IOException
    {
        return new FileOutputStream( new File( "." ) );
    }

    /**
     * Metadata handed to the DOCX writer. Title and subject both come from the outer exporter's
     * result document name, the author equals the creator string, and most other properties are
     * null or fixed values.
     */
    private class DocxMetaData implements DocumentMetaData
    {

        @Override
        public Currency getCurrency()
        {
            return null;
        }

        @Override
        public byte[] getThumbnailData()
        {
            return null;
        }

        @Override
        public String getTitle()
        {
            return getResultDocumentName();
        }

        @Override
        public Locale getResourceLocale()
        {
            return null;
        }

        @Override
        public String getAuthor()
        {
            return getCreator();
        }

        @Override
        public String getKeyWords()
        {
            return "Docx, comparsison, result";
        }

        @Override
        public String getSubject()
        {
            return getResultDocumentName();
        }

        @Override
        public String getTemplate()
        {
            return null;
        }

        @Override
        public String getComments()
        {
            return null;
        }

        @Override
        public Date getPrintTime()
        {
            // A new Date is built on every call, so the print time is the moment the writer asks
            // for it.
            return new Date();
        }

        @Override
        public int getGroupLevelsCount()
        {
            return 0;
        }

        @Override
        public CertificateInfo getCertificateInfo()
        {
            return null;
        }

        @Override
        public boolean isClipboardEnabled()
        {
            return true;
        }

        @Override
        public boolean isGroupTreeVisible()
        {
            return false;
        }

        @Override
        public boolean isPrintingEnabled()
        {
            return true;
        }

        @Override
        public String getCreator()
        {
            return VersionData.getCreatorString( true );
        }

        @Override
        public String[] getEnabledFormats()
        {
            return null;
        }

        @Override
        public String getProperty(String key)
        {
            return null;
        }

        @Override
        public URL getReportURL()
        {
            return null;
        }

        @Override
        public boolean isFormPrint()
        {
            return false;
        }
    }

}
