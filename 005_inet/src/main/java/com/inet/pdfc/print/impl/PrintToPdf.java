/*
 * Renders the pages of a PrintPainter into a PDF written to the stream returned by
 * openOutputStream(). Callers set the layout and optional page range, then call export(), which
 * sizes the page, asks the painter for its page count, checks the range and gives the painter one
 * wrapped Graphics2D per page. cancel() sets a flag that is polled before each page. A per-thread
 * flag marks threads inside export(), so the ExportFontCacheLocator installed there gives them
 * their own font cache.
 */
package com.inet.pdfc.print.impl;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.font.cache.FontCacheLocator;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.print.ClippedGraphics;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.reporting.ExportFontCacheLocator;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.doc.c;
import com.inet.report.renderer.doc.j;
import com.inet.report.renderer.doc.r;
import com.inet.report.renderer.pdf.b;
import com.inet.report.renderer.pdf.e;
import com.inet.report.renderer.pdf.h;
import com.inet.report.util.s;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 *  Implementation to export a printable object to a pdf object.
 */
@InternalApi
public class PrintToPdf extends PrintToX implements ExportFilePresenter.HasPrintRange
{

    private final static Logger   logger = PDFCCorePlugin.LOGGER_PRESENTER;

    /**
     * Read before each page and after the loop; nothing here clears it, so after one cancel every
     * later export() on this instance stops before drawing a page.
     */
    private boolean               cancelled;

    /**
     * initialValue yields FALSE, so threads that never ran export() report false; export() sets
     * TRUE on entry and resets it in its finally block.
     */
    private static ThreadLocal<Boolean> exporting = new ThreadLocal<Boolean>() 
    {
		protected Boolean initialFalse() 
		{
			return Boolean.FALSE;
		}
		protected Boolean initialValue() 
		{
			return initialFalse();
		}
	};
    
    /**
     * Passed unchanged to the painter; export() subtracts both margins on each axis, so the
     * defaults leave a 772 by 1101 printable area.
     */
    private int                   pageWidth;
    private int                   pageHeight;
    private int                   marginLeft;
    private int                   marginTop;
    private int                   marginRight;
    private int                   marginBottom;

    /**
     * Zero-based inclusive range; -1 leaves that end open, so -1/-1 prints every page.
     */
    private int                   fromPage;
    private int                   toPage;

    /**
     * Without setPagelayout or setPrintRange, the whole document is printed at the default size
     * with 10 on every margin.
     */
    public PrintToPdf( PrintPainter painter )
    {
        super( painter );
        pageWidth = 792;  // A4
        pageHeight = 1121; // A4
        marginLeft = marginTop = marginRight = marginBottom = 10;
        fromPage = -1;
        toPage = -1;
    }

    /**
     * @inheritDoc
     */
    @Override
	public void export() throws IOException
    {
        // set a font cache locator that uses a separate font cache for export threads
        FontCacheLocator locator = FontCacheLocator.get();
        // The wrapper is installed only once, so repeated exports do not stack wrappers; it stays
        // installed and sends non-export threads to the locator it wraps.
        if( !(locator instanceof ExportFontCacheLocator) )
        {
            FontCacheLocator.setFontCacheLocator( new ExportFontCacheLocator( locator ) );
        }
        try
        {
        	// Set before any rendering, so font lookups during export see it; the finally block
        	// clears it even when an exception escapes.
        	exporting.set(Boolean.TRUE);
            h renderer = new h( new e()
            {
                @Override
                public boolean ar()
                {
                    return true;
                }
            } );
            // Written into the shared configuration before Cache.getCache(), so the forced cache
            // creation sees it; it is not restored afterwards.
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CACHE_TYPE.getKey(), "2" );
            // force cache creation
            Cache.getCache();
            try (OutputStream outputStream = openOutputStream();)
            {
                DocumentOutput output = new DocumentOutputStream( outputStream, false );
                renderer.a( output );

                int pw = s.z( pageWidth );
                int ph = s.z( pageHeight );
                int ml = s.z( marginLeft );
                int mt = s.z( marginTop );

                // Only the left and top margins are converted here; the third argument is true
                // only when the layout is wider than tall, so false for the defaults.
                renderer.a( pw, ph, pageWidth > pageHeight, ml, mt, 0, 0 );

                renderer.setUserProperties( new Properties() );
                renderer.a( new DocumentInfo() );

                int pages = getPainter().calculatePages( pageWidth - marginLeft - marginRight, pageHeight - marginTop
                                                                                               - marginBottom );

                // toPage is inclusive and 0-based, so toPage == pages is out of range. A range
                // where only fromPage is set is open at the end.
                if( toPage >= pages || ( toPage != -1 && fromPage > toPage ) )
                {
                    // This is not a ReportException, so it passes the catch below unwrapped while
                    // the finally block still clears the thread flag.
                    throw new IllegalStateException("Invalid page range. From=" + fromPage  + " To=" + toPage + " but page count is " + pages );
                }
                r pageRenderer = (r)renderer.An();
                renderer.zu();
                int start = fromPage == -1 ? 0 : fromPage;
                int end = toPage == -1 ? pages : toPage + 1;
                int todo = end - start;
                int done = 0;
                for( int page = start; page < end; page++ )
                {
                	if(cancelled)
                	{
                		return;
                	}
                    // Progress counts within the range but passes the absolute index, so range 2/3
                    // of 5 reports (0,2,2,5), then (1,2,3,5).
                    fireNextPage( done , todo , page , pages );
                    // zv() precedes the page graphics and zw() follows their dispose(); this
                    // pairing repeats for every page.
                    renderer.zv();
                    // newGraphics is no I/O stream
                    Graphics2D newGraphics = pageRenderer.a( 0, 0, pw - ml, ph - mt, new c( 0xFFFFFF ),
                            null, null );
                    // Both branches wrap the graphics, so the painter always draws through
                    // ClippedGraphics or, for a b instance, ClippedPdfGraphics.
                    if( newGraphics instanceof b )
                    {
                        newGraphics = new ClippedPdfGraphics( (b)newGraphics );
                    }
                    else
                    {
                        newGraphics = new ClippedGraphics( newGraphics );
                    }
                    getPainter().print( newGraphics, page );
                    newGraphics.dispose();

                    renderer.zw();
                    done++;
                }
                // When cancelled, zx(), setGroupTree and fireFinish() are skipped, but
                // try-with-resources still closes the stream.
                if(cancelled)
                {
                	return;
                }
                else
                {
	                renderer.zx();
	                output.setGroupTree( null );
                }
            }
            fireFinish();
        }
        catch( ReportException re )
        {
            // Logged, then rethrown as IOException with the original as its cause.
            logger.error("Export failed");
            logger.error(re);
            throw new IOException( "Export failed", re );
        }
        finally
        {
        	exporting.set(Boolean.FALSE);
        }
    }
    
    /**
     * Open the output stream to which the PDF is printed.
     *
     * @return the output stream
     * @throws IOException if the stream can not be opened
     */
    protected OutputStream openOutputStream() throws IOException
    {
    	// export() calls this inside try-with-resources, so the stream is closed on every exit,
    	// including cancel and failure.
    	return new FileOutputStream(new File("."));
    }
    
    /**
     * Title and subject both use getResultDocumentName(), the author repeats the creator string,
     * and each date method returns the time of its own call.
     */
    private class DocumentInfo implements j
    {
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
        public Locale as()
        {
            return null;
        }

        @Override
        public Currency at()
        {
            return null;
        }

        @Override
        public String getAuthor()
        {
            return getCreator();
        }

        @Override
        public String au()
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
        public Date av()
        {
            return new Date();
        }

        @Override
        public Date aw()
        {
            return new Date();
        }

        @Override
        public CertificateInfo ax()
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
        public Date ay()
        {
            return new Date();
        }

        @Override
        public String getCreator()
        {
            return "Example PDFC " + PDFC.getVersion( true, false );
        }

        @Override

        public String[] getEnabledFormats()
        {
            return null;
        }

        @Override
        public URL az()
        {
            return null;
        }

        @Override
        public boolean isFormPrint()
        {
            return false;
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean cancel()
    {
        // Only sets the flag, so the page being drawn finishes first; the result is always true.
        cancelled = true;
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setPagelayout( int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom )
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setPrintRange( int from, int to )
    {
        // Stored unchecked; a to at or beyond the page count, or a from after to, makes export()
        // throw.
        this.fromPage = from;
        this.toPage = to;
    }

	public static boolean isExportThread() 
	{
		// Read by ExportFontCacheLocator on each lookup; true only while this thread is inside
		// export().
		return exporting.get().booleanValue();
	}
    
}
