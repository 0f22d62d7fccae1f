/*
 * Exports the comparison result as a PDF by configuring a PDFDocumentWriter and fixed metadata and
 * passing both to the shared page loop of PrintToDocument. The current thread is marked as
 * exporting for the run, and the mark is cleared in every case. A ReportException is logged and
 * turned into an IOException. Font replacement follows replaceSystemFonts, which must be set
 * before export because the config reads the field whenever the writer asks.
 */
package com.inet.pdfc.print.impl;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.util.VersionData;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PDFDocumentWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Render the current comparison result to a PDF.
 * 
 */
@InternalApi
public class PrintToPdf extends PrintToDocument implements ExportFilePresenter.HasPrintRange
{
    /**
     * Read on demand by the PDFConfig built in export; it controls both Adobe font mapping and the
     * replacement of fonts that are not embedded.
     */
    private boolean replaceSystemFonts;

    /**
     * @param painter the PrintPainter to print
     * @param password to export or <code>null</code>
     */
    public PrintToPdf( @Nonnull PrintPainter painter, @Nonnull String password )
    {
        super( painter, password );
    }

    @Override
    public void export() throws IOException
    {
        try
        {
            export.set( true );
            // Compression is always on. The anonymous config reads replaceSystemFonts through the
            // outer instance on every query instead of copying it.
            PDFConfig pdfConfig = new PDFConfig()
            {
                @Override
                public boolean isCompression()
                {
                    return true;
                }

                @Override
                public boolean isMapAdobeFonts()
                {
                    return replaceSystemFonts;
                }

                public boolean isReplaceNotEmbeddedFonts()
                {
                    return replaceSystemFonts;
                }
            };
            // Enables the linear option on the config before the writer is built from it.
            pdfConfig.setLinear( true );
            printImpl( new PDFDocumentWriter( pdfConfig ), new PdfMetaData() );
        }
        catch( ReportException e )
        {
            // A ReportException is logged and passed on as an IOException, so the caller learns
            // that the export failed.
            LOGGER.error( "Export failed" );
            LOGGER.error( e );
            throw new IOException( "Export failed", e );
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
     * Metadata for the PDF writer. Title and subject both use the result document name, author and
     * creator use the creator string, and the creation and current dates delegate to getPrintTime.
     */
    private class PdfMetaData implements DocumentMetaData
    {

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
            return "Adobe PDF, PDFC, comparsison, result";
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
            // Builds a new Date on each call, so the print, creation and current dates are each
            // taken when the writer asks and can differ slightly.
            return new Date();
        }

        @Override
        public Locale getClientLocale()
        {
            return null;
        }

        @Override
        public int[] getColumnWidths()
        {
            return null;
        }

        @Override
        public Date getCreationTime()
        {
            return getPrintTime();
        }

        @Override
        public Date getCurrentDate()
        {
            return getPrintTime();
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
            // Clipboard use and printing are allowed and the group tree is hidden, which fits the
            // empty group tree that printImpl writes.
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

        public String getProperty(String key)
        {
            return null;
        }

        public URL getReportURL()
        {
            return null;
        }

        public boolean isFormPrint()
        {
            return false;
        }
    }

    /**
     * Takes effect only for exports started after this call; both font options of the PDF config
     * return this value.
     */
    public void setReplaceSystemFonts(boolean replaceSystemFonts)
    {
        this.replaceSystemFonts = replaceSystemFonts;
    }
}
