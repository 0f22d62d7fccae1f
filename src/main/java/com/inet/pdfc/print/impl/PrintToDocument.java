/*
 * Drives page-by-page rendering of a comparison result into a DocumentWriter; subclasses choose
 * the writer, the metadata and the target stream. printImpl prepares fonts and cache, opens the
 * stream, writes the disclaimer pages and then loops over the selected page range. In that loop
 * the PrintPainter draws each page onto graphics obtained from the writer. Page size, margins and
 * range must be set beforehand through setPagelayout and setPrintRange. In auto size mode the page
 * size fields are overwritten for each page, and cancel sets a flag that the loop checks before
 * each page.
 */
package com.inet.pdfc.print.impl;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.font.cache.FontCacheLocator;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.print.DisclaimerPrinter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.reporting.ExportFontCacheLocator;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.Pair;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.list.DocumentOutputPagesList;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.DocumentOutputStream;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.pdf.GraphicsPDF;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Render the current comparison result to a printable document.
 * 
 */
public abstract class PrintToDocument extends PrintToX 
{
    protected static final Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

    /**
     * Set by cancel and checked before each page and after the loop; once set, it stays set for
     * this instance.
     */
    private boolean cancelled;

    /**
     * Per-thread flag read by isExportThread. A thread that never set it reads false through
     * initialValue, which delegates to defaultExportFlag.
     */
    protected static ThreadLocal<Boolean> export = new ThreadLocal() {

        protected Boolean defaultExportFlag()
        {
            return false;
        }

        @Override
        protected Object initialValue()
        {
            return defaultExportFlag();
        }
    };

    /**
     * Page size and margins in pixels, converted to twips for the writer in printImpl; the
     * defaults give calculatePages a content area of 772 x 1101 pixels.
     */
    private int pageWidth = 792;
    private int pageHeight = 1121;
    private int marginLeft = 10;
    private int marginTop = 10;
    private int marginRight = 10;
    private int marginBottom = 10;
    /**
     * Zero-based inclusive range; -1 at either end means the first or last page of the document.
     */
    private int pageRangeFrom = -1;
    private int pageRangeTo = -1;
    protected String password; 
    
    /**
     * Get the thread local export flag.
     * 
     * @return <code>true</code> If the current thread is the export thread otherwise <code>false</code>
     */
    public static boolean isExportThread()
    {
        return export.get();
    }

    /**
     * @param painter the PrintPainter to print
     * @param password to export or <code>null</code>
     */
    public PrintToDocument( @Nonnull PrintPainter painter, @Nullable String password )
    {
        super( painter );
        this.password = password;
    }

    protected void printImpl( @Nonnull DocumentWriter dw, @Nonnull DocumentMetaData metaData ) throws ReportException, IOException
    {
        FontCacheLocator fontCacheLocator = FontCacheLocator.get();

        // The current locator is wrapped in an ExportFontCacheLocator only once; the instanceof
        // check keeps repeated exports from wrapping it again.
        if( !( fontCacheLocator instanceof ExportFontCacheLocator ) )
        {
            fontCacheLocator = new ExportFontCacheLocator( fontCacheLocator );
            FontCacheLocator.setFontCacheLocator( fontCacheLocator );
        }

        // set the cache type before the cache is requested
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CACHE_TYPE.getKey(), "2" );
        Cache.getCache();

        // The stream is closed when this block ends, including on cancel and on exceptions.
        // fireFinish runs only when the block completes normally.
        try(OutputStream fos = getOutputStream())
        {
            DocumentOutput out = new DocumentOutputStream( fos, false );

            dw.setOutput( new DocumentOutputPagesList( out ) );
            PrintPainter pp = getPainter();
            boolean autoSize = pp.isAutoSize();
            int localPageWidth = UnitUtils.pixelToTwips( pageWidth );
            int localPageHeight = UnitUtils.pixelToTwips( pageHeight );
            int localMarginLeft = UnitUtils.pixelToTwips( marginLeft );
            int localMarginTop = UnitUtils.pixelToTwips( marginTop );
            int localMarginRight = UnitUtils.pixelToTwips( marginRight );
            int localMarginBottom = UnitUtils.pixelToTwips( marginBottom );
            Properties userProps = new Properties();
            // A null or empty password leaves the user properties empty; otherwise it is passed as
            // the upass property.
            if( password != null && !password.isEmpty() ) 
                userProps.setProperty( "upass", password );
            dw.setUserProperties( userProps );
            dw.setMetaData( metaData );

            dw.startDocument();

            FontRenderContext dummyContext = new FontRenderContext( new AffineTransform(), true, true );

            // The page count is based on the content area inside the margins, measured with an
            // identity-transform render context that has antialiasing and fractional metrics
            // enabled.
            int docPageCount = pp.calculatePages( pageWidth - marginLeft - marginRight, pageHeight - marginTop - marginBottom,
                                                  dummyContext );

            // Rejects an end past the last page or a start after the end. Example with 10 pages:
            // To=10 fails, From=5 To=3 fails, and From=5 To=-1 passes and prints pages 5 to 9.
            if( pageRangeTo >= docPageCount || ( pageRangeTo != -1 && pageRangeFrom > pageRangeTo ) )
            {
                throw new IllegalStateException( "Invalid page range. From=" + pageRangeFrom + " To=" + pageRangeTo
                        + " but page count is " + docPageCount );
            }
            int pageIdx = 0;

            if( pageRangeFrom != -1 )
            {
                pageIdx = pageRangeFrom;
            }

            // count of skipped model pages without content
            int pageOffset = 0;

            // Exclusive end of the loop. Example: From=2, To=4 gives pageIdx 2, pageRangeToTmp 5
            // and pageCount 3; with both at -1 the whole document is printed.
            int pageRangeToTmp = docPageCount;

            if( pageRangeTo != -1 )
            {
                pageRangeToTmp = pageRangeTo + 1;
            }
            int pageCount = pageRangeToTmp - pageIdx;

            ResultPage rp1old = null;
            ResultPage rp2old = null;
            DisclaimerPrinter disclaimerPrinter = new DisclaimerPrinter();

            // Disclaimer pages come before the result pages. Each has its own size and no margins,
            // and is landscape when wider than tall; a null size ends them.
            while( disclaimerPrinter.next() )
            {

                Dimension2D pageSize = disclaimerPrinter.getPageSize();
                if( pageSize == null )
                {
                    break;
                }

                dw.setPageLayout( UnitUtils.pixelToTwips( pageSize.getWidth() ), UnitUtils.pixelToTwips( pageSize.getHeight() ),
                                  pageSize.getWidth() > pageSize.getHeight(), 0, 0, 0, 0 );
                dw.startPage();
                Graphics2D g = dw.getLayout()
                                 .createGraphics( 0, 0, UnitUtils.pixelToTwips( pageSize.getWidth() ),
                                                  UnitUtils.pixelToTwips( pageSize.getHeight() ), new Adornment( 0xFFFFFF ), null, null );

                if( g != null )
                {
                    disclaimerPrinter.printPage( g );

                    g.dispose();
                }
                dw.endPage();
            }

            // Restores the configured layout after the disclaimer pages changed it.
            dw.setPageLayout( localPageWidth, localPageHeight, pageWidth > pageHeight, localMarginLeft, localMarginTop, 0, 0 );

            int maxPageCount = Math.max( pp.getModel().getPageCount( true ), pp.getModel().getPageCount( false ) );
            int progressPageIdx = 0;

            while( pageIdx < pageRangeToTmp )
            {
                if( cancelled )
                {
                    // Returns inside the try block, so the stream is closed but endDocument and
                    // fireFinish are not called.
                    return;
                }
                if( autoSize )
                {
                    // Model pages without result pages are skipped by raising pageOffset, up to
                    // the last model page of the longer side. Example: pageIdx 3 with model pages
                    // 3 and 4 empty gives pageOffset 2 and prints model page 5; the offset carries
                    // over to all following pages.
                    Pair<ResultPage> rps = pp.getPages( pageIdx + pageOffset );
                    while( rps == null && pageIdx + pageOffset + 1 < maxPageCount )
                    {
                        pageOffset++;
                        rps = pp.getPages( pageIdx + pageOffset );
                    }
                    if( rps != null )
                    {
                        if( pp.isOneSideExport() )
                        {
                            // One-sided pages take their size from whichever side exists, scaled
                            // by the same factor later passed to setScale, and all margins are
                            // dropped. Example: a 610 x 790 page gives 814 x 1054 pixels plus the
                            // header and footer height.
                            ResultPage rp1 = rps.get( true ) != null ? rps.get( true ) : rps.get( false );
                            pageWidth = (int)Math.ceil( rp1.getWidth() * 1.3333333333333333 );

                            pageHeight = (int)Math.ceil( rp1.getHeight() * 1.3333333333333333 );
                            int headerAndFooterSize = pp.getHeaderAndFooterSize( pageWidth );

                            pageHeight += headerAndFooterSize;

                            localMarginLeft = 0;
                            localMarginTop = 0;
                            localMarginBottom = 0;
                            localMarginRight = 0;
                        }
                        else
                        {
                            ResultPage rp1 = rps.get( true );
                            ResultPage rp2 = rps.get( false );
                            // A missing side reuses that side's page from the previous loop pass,
                            // or the other side's page when there is none yet.
                            if( rp1 == null )
                            {
                                rp1 = rp1old != null ? rp1old : rp2;
                            }
                            if( rp2 == null )
                            {
                                rp2 = rp2old != null ? rp2old : rp1;
                            }

                            // Two-sided pages are as tall as the taller side and as wide as both
                            // sides plus a gap of 30, all scaled. Example: two 610 x 790 pages
                            // give 1667 x 1054 before the header and footer height is added.
                            pageHeight = (int)Math.ceil( Math.max( rp1.getHeight(), rp2.getHeight() ) * 1.3333333333333333 );

                            pageWidth = (int)Math.ceil( ( rp1.getWidth() + rp2.getWidth() + 30 ) * 1.3333333333333333 );

                            int headerAndFooterSize = pp.getHeaderAndFooterSize( pageWidth );

                            pageHeight += headerAndFooterSize;
                            rp1old = rp1;
                            rp2old = rp2;
                        }

                        // Margins are added outside the scaled size, so the drawable area equals
                        // the twips of pageWidth and pageHeight.
                        localPageWidth = UnitUtils.pixelToTwips( pageWidth ) + localMarginLeft + localMarginRight;
                        localPageHeight = UnitUtils.pixelToTwips( pageHeight ) + localMarginTop + localMarginBottom;

                        dw.setPageLayout( localPageWidth, localPageHeight, pageWidth > pageHeight, localMarginLeft, localMarginTop, 0,
                                          0 );
                        // The painter receives the same pixel size and scale as the writer's page.
                        // These values also remain in the fields for later exports by this object.
                        pp.setPageSize( pageWidth, pageHeight );
                        pp.setScale( 1.3333333333333333 );
                    }
                }
                // Listeners receive the position within the range, the range size, the document
                // page index (without pageOffset) and the document page count.
                fireNextPage( progressPageIdx, pageCount, pageIdx, docPageCount );
                dw.startPage();
                Graphics2D gr = dw.getLayout()
                                  .createGraphics( 0, 0, localPageWidth - localMarginLeft - localMarginRight,
                                                   localPageHeight - localMarginTop - localMarginBottom, new Adornment( 0xFFFFFF ), null,
                                                   null );

                Graphics2D graphics = null;

                // PDF graphics get a dedicated PdfGraphicsAdapter; graphics from other writers go
                // through PdfGraphicsAdapter.wrap.
                if( gr instanceof GraphicsPDF )
                {
                    graphics = new PdfGraphicsAdapter( (GraphicsPDF)gr );
                }
                else
                {
                    graphics = PdfGraphicsAdapter.wrap( gr );
                }

                // The model index includes pageOffset, so skipped empty pages are never drawn.
                pp.print( graphics, pageIdx + pageOffset );
                graphics.dispose();
                dw.endPage();
                pageIdx++;
                progressPageIdx++;
            }

            if( cancelled )
            {
                return;
            }

            dw.endDocument();
            disclaimerPrinter.cleanUp();
            byte[] groupInfo = new byte[0];
            out.setGroupTree( groupInfo );
        }
        fireFinish();
    }

    @Override
    public boolean cancel()
    {
        // Only sets the flag; the export stops at the next page boundary, and this method always
        // reports success.
        this.cancelled = true;
        return true;
    }

    /**
     * Specify the size of the output document and the page margins.
     * 
     * @param width of the page in pixel
     * @param height of the page in Pixel
     * @param left margin in Pixel
     * @param top margin in Pixel
     * @param right margin in Pixel
     * @param bottom margin in Pixel
     */
    public void setPagelayout( int width, int height, int left, int top, int right, int bottom )
    {
        this.pageWidth = width;
        this.pageHeight = height;
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    /**
     * Set the page range that should be printed
     * 
     * @param pageRangeFrom the index of the first page, or -1 to start with the first page
     * @param pageRangeTo the index of the last page (inclusive), or -1 to end with the last page
     */
    public void setPrintRange( int pageRangeFrom, int pageRangeTo )
    {
        this.pageRangeFrom = pageRangeFrom;
        this.pageRangeTo = pageRangeTo;
    }

    /**
     * The stream where the document will be stored
     * 
     * @return the stream
     * @throws IOException on stream errors
     */
    protected abstract OutputStream getOutputStream() throws IOException;

}
