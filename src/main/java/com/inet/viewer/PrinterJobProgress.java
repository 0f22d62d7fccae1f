package com.inet.viewer;

import com.inet.viewer.print.Transparency;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

/**
 * Prints the pages of a report from its viewer stream data: each call of {@link #print(Graphics, PageFormat, int)}
 * paints the page (or with {@link NumberUp} several pages) of a sheet onto the given graphics. The job can be run with
 * a {@link PrinterJob} or used as a plain {@link Printable}, for example to paint pages into images.
 * <br>
 * not thread safe
 */
public class PrinterJobProgress extends Progress implements Printable {

    /**
     * Requested page ranges, set by init() to the whole report when none or an open-ended range was requested.
     */
    private PageRanges                     pageRanges;

    private int                            lastPage;

    private int                            firstPage;

    private final Component                owner;

    private final PrinterJob               printerJob;

    private final RenderData               reportData;

    private final PageModel                renderer = new PageModel();

    private int                            currentPage;

    private final PrintRequestAttributeSet printAttributes;

    private PageFormat                     pageFormat;

    private final ArrayList                fonts    = new ArrayList();

    private final PrintCallback            host     = new PrintCallback();

    private boolean                        firstCall = true;

    /**
     * Bytes of currentPage, kept between print() calls so repeated calls for the same page do not fetch them again.
     */
    private byte[]                         pageData;

    /**
     * Report pages drawn on one sheet; applyNumberUp() limits it to 1, 2, 4, 8, 9 or 16.
     */
    private int                            pagesPerSheet = 1;

    /**
     * Create a print job for the report data. Ranges 2-4 and 7-8 give firstPage 2 and lastPage 8.
     *
     * @param owner the component over which errors are shown, can be null
     * @param job the printer job for {@link #run()}, can be null if only {@link #print(Graphics, PageFormat, int)} is
     *            used
     * @param printAttributes the print request attributes, e.g. {@link PageRanges}, {@link NumberUp} and
     *            {@link Transparency}
     * @param reportData the report data with the pages and the embedded fonts
     */
    public PrinterJobProgress( Component owner, PrinterJob job, PrintRequestAttributeSet printAttributes, RenderData reportData ) {
        super( owner, null, TYPE_PRINT );
        this.owner = owner;
        pageRanges = (PageRanges)printAttributes.get( PageRanges.class );
        firstPage = 1; // parameter default start with 1
        if( pageRanges != null ) {
            int[][] pr = pageRanges.getMembers();
            if( pr.length > 0 ) {
                firstPage = pr[0][0];
                lastPage = pr[pr.length - 1][1];
            }
        }
        this.printerJob = job;
        this.printAttributes = printAttributes;
        this.reportData = reportData;
    }

    /**
     * Print the report with the printer job of this object. Errors are passed to {@link #showError(Throwable)}.
     */
    @Override
    public void run() {
        try {
            printerJob.setPrintable( this );
            printerJob.print( printAttributes );
            if( !isCanceled() ) {
                setStatus( STATUS_COMPLETED );
            }
        } catch( Throwable ex ) {
            if( isCanceled() ) {
                // the abort of a canceled job is no error
                return;
            }
            // refusals of acceptOptions are a RuntimeException wrapping a PrinterException
            Throwable cause = ex;
            if( cause instanceof RuntimeException && cause.getCause() instanceof PrinterException ) {
                cause = cause.getCause();
            }
            setErrorMessage( cause.toString() );
            setStatus( STATUS_ERROR );
            showError( new ViewerException( cause.toString(), cause ) );
        }
    }

    /**
     * The name of the printing thread.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return "Print " + ( printerJob == null ? "" : printerJob.getJobName() );
    }

    /**
     * Cancels the printer job if it has not finished; the job stops before its next page.
     */
    @Override
    public void cancel() {
        if( isFinished() ) {
            return;
        }
        setStatus( STATUS_CANCELED );
        if( printerJob != null ) {
            printerJob.cancel();
        }
    }

    /**
     * Show an error of the print job. Logs the error and shows it over the owner component if there is one.
     *
     * @param ex the error
     */
    @Override
    public void showError( Throwable ex ) {
        ViewerUtils.printStackTrace( ex );
        if( owner != null ) {
            JErrorDialog.showError( owner, ex );
        }
    }

    /**
     * Sets up the page ranges and the print request attributes before a print dialog or the print job reads them.
     */
    public void initPrintRequestAttributes() {
        init();
    }

    /**
     * Init before printing
     */
    private void init() {
        // once lastPage holds a real page the ranges are left as they are
        if( pageRanges == null || lastPage <= 0 || lastPage == Integer.MAX_VALUE ) {
            lastPage = reportData.getPageCount();
            pageRanges = new PageRanges( firstPage, lastPage );
        }
        // Alpha is only used when the request carries the Transparency attribute.
        renderer.setUseAlpha( printAttributes.get( Transparency.class ) != null );
        renderer.setDirectImages( true );
        applyNumberUp();
        setTotalProgress( Math.max( 1, lastPage - firstPage + 1 ) );
    }

    /**
     * Reads the requested pages per sheet and removes the attribute, so printAttributes handed to the job no longer
     * carries it.
     */
    private void applyNumberUp() {
        NumberUp numberUp = (NumberUp)printAttributes.get( NumberUp.class );
        if( numberUp == null ) {
            return;
        }
        printAttributes.remove( numberUp );
        pagesPerSheet = numberUp.getValue();
        // Unsupported counts go down to the next supported layout (3 to 2, 5-7 to 4, 10-15 to 9);
        // anything above 16 becomes 16.
        switch( pagesPerSheet ) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 9:
            case 16:
                // supported
                break;
            case 3:
                pagesPerSheet = 2;
                break;
            case 5:
            case 6:
            case 7:
                pagesPerSheet = 4;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                pagesPerSheet = 9;
                break;
            default:
                pagesPerSheet = 16;
                break;
        }
    }

    /**
     * Returns the report page drawn first on sheet logicalPageNumber (zero-based), or -1 if the ranges run out.
     */
    private int mapToReportPage( int logicalPageNumber ) {
        // With one page per sheet the sheet index is the zero-based report page.
        if( pagesPerSheet == 1 ) {
            return logicalPageNumber + 1;
        }
        int index = 0;
        int reportPageNumber = 0;
        // sheet index
        while( true ) {
            reportPageNumber = pageRanges.next( reportPageNumber );
            if( reportPageNumber == logicalPageNumber + 1 ) {
                break;
            }
            if( reportPageNumber <= 0 ) {
                return -1;
            }
            index++;
        }
        // in sheet index
        int offset = index * (pagesPerSheet - 1);
        for( int i = 0; i < offset; i++ ) {
            reportPageNumber = pageRanges.next( reportPageNumber );
            if( reportPageNumber == -1 ) {
                return -1;
            }
        }
        return reportPageNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int print( Graphics g, PageFormat currentPageFormat, int logicalPageNumber ) throws PrinterException {
        try {
            if( firstCall ) {
                firstCall = false;
                // Logs the sheet size in centimetres; 595 points give 595 / 72 * 2.54 = 20.99.
                ViewerUtils.debug( "PageFormat:" + (currentPageFormat.getWidth() / 72d * 2.54d) + " * "
                    + (currentPageFormat.getHeight() / 72d * 2.54d) );
                init();
            }

            // Must be set before drawing: applyPageTransform and acceptBoxFormat read it.
            pageFormat = currentPageFormat;
            int pageNumber = mapToReportPage( logicalPageNumber );
            // A sheet whose first page lies outside the ranges ends the job.
            if( pageNumber > lastPage || pageNumber <= 0 ) {
                pageData = null;
                return NO_SUCH_PAGE;
            }
            for( int i = 0; i < pagesPerSheet; i++ ) {
                // Running out of pages within a sheet still prints the partly filled sheet.
                if( pageNumber > lastPage || pageNumber <= 0 ) {
                    pageData = null;
                    return PAGE_EXISTS;
                }
                // The same page may be requested several times; the stored bytes are kept while the page does not change.
                if( currentPage != pageNumber ) {
                    pageData = null;
                    currentPage = pageNumber;
                    setProgress( pageNumber - firstPage + 1 );
                }
                // Each slot draws on its own copy, so the transform of one slot does not carry into the next.
                Graphics2D g2 = (Graphics2D)g.create();
                try {
                    g2.setClip( 0, 0, (int)currentPageFormat.getWidth(), (int)currentPageFormat.getHeight() );

                    applyPageTransform( g2, i );
                    renderer.attach( g2 );
                    PageRenderer pageRenderer = new PageRenderer( renderer, host, false, true );
                    try {
                        if( pageData == null ) {
                            pageData = reportData.getPageData( currentPage );
                            if( pageData == null ) {
                                // Missing data for the first slot ends the job; for a later slot the sheet is printed as
                                // drawn so far.
                                return i == 0 ? NO_SUCH_PAGE : PAGE_EXISTS;
                            }
                        }
                        pageRenderer.renderPage( pageData );
                    } catch( Exception ex ) {
                        // Refusals from acceptOptions reach here wrapped and are passed on as the PrinterException itself.
                        if( ex instanceof RuntimeException && ex.getCause() instanceof PrinterException ) {
                            throw (PrinterException)ex.getCause();
                        }
                        PrinterException exp = new PrinterException( ex.toString() );
                        exp.initCause( ex );
                        throw exp;
                    }
                } finally {
                    // the next page starts again without zoom, acceptBoxFormat sets the zoom of each page
                    renderer.releaseGraphics();
                    renderer.setZoomFactor( 1f );
                    g2.dispose();
                }
                // Returns -1 after the last range member, which ends the sheet at the check above.
                pageNumber = pageRanges.next( pageNumber );
            }
            return PAGE_EXISTS;
        } catch( PrinterException | RuntimeException e ) {
            ViewerUtils.printStackTrace( e );
            throw e;
        }
    }

    /**
     * Places slot i of the sheet; with one page per sheet g2 stays untouched.
     */
    private void applyPageTransform( Graphics2D g2, int i ) {
        boolean isPortrait = pageFormat.getOrientation() == PageFormat.PORTRAIT;
        double printWidth;
        double printHeight;
        double pageWidth;
        double pageHeight;
        // Landscape swaps width and height so the cell sizes are computed in portrait terms.
        if( isPortrait ) {
            printWidth = getPrintableWidth();
            printHeight = getPrintableHeight();
            pageWidth = pageFormat.getWidth();
            pageHeight = pageFormat.getHeight();
        } else {
            printWidth = getPrintableHeight();
            printHeight = getPrintableWidth();
            pageWidth = pageFormat.getHeight();
            pageHeight = pageFormat.getWidth();
        }
        double scale;
        int sx, sy;
        switch( pagesPerSheet ) {
            case 2:
                // two pages side by side on a rotated sheet
                scale = Math.min( printWidth / printHeight, printHeight / (printWidth + pageWidth) );
                g2.rotate( Math.PI / 2 );
                g2.translate( 0, -pageFormat.getWidth() );
                sx = i % 2;
                sy = i / 2;
                break;
            case 4:
                scale = Math.min( printWidth / (printWidth + pageWidth), printHeight / (printHeight + pageHeight) );
                sx = i % 2;
                sy = i / 2;
                break;
            case 8:
                scale = Math.min( printWidth / (printHeight + pageHeight), printHeight / (printWidth + 3 * pageWidth) );
                g2.rotate( Math.PI / 2 );
                g2.translate( 0, -pageFormat.getWidth() );
                sx = i % 4;
                sy = i / 4;
                break;
            case 9:
                scale = Math.min( printWidth / (printWidth + 2 * pageWidth), printHeight / (printHeight + 2 * pageHeight) );
                sx = i % 3;
                sy = i / 3;
                break;
            case 16:
                scale = Math.min( printWidth / (printWidth + 3 * pageWidth), printHeight / (printHeight + 3 * pageHeight) );
                sx = i % 4;
                sy = i / 4;
                break;
            default:
                return;
        }
        // In landscape rows and columns trade places, matching the swapped sizes above.
        if( !isPortrait ) {
            int s = sx;
            sx = sy;
            sy = s;
        }
        g2.translate( sx * pageFormat.getWidth() * scale, sy * pageFormat.getHeight() * scale );
        // Scaling happens around the printable origin, so the margin stays unscaled.
        g2.translate( getPrintableX() - getPrintableX() * scale, getPrintableY() - getPrintableY() * scale );
        g2.scale( scale, scale );
    }

    /**
     * Follows the requested orientation attribute and counts a missing one as portrait.
     */
    private boolean isPortrait() {
        Attribute orientation = printAttributes.get( OrientationRequested.class );
        return orientation == null || orientation == OrientationRequested.PORTRAIT || orientation == OrientationRequested.REVERSE_PORTRAIT;
    }

    /**
     * MediaPrintableArea is given for portrait media, so landscape requests read the other axis; inches times 72 give
     * points.
     */
    private double getPrintableWidth() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if( printableArea != null ) {
            if( isPortrait() ) {
                return printableArea.getWidth( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getHeight( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableWidth();
    }

    private double getPrintableHeight() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if( printableArea != null ) {
            if( isPortrait() ) {
                return printableArea.getHeight( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getWidth( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableHeight();
    }

    private double getPrintableX() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if( printableArea != null ) {
            if( isPortrait() ) {
                return printableArea.getX( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getY( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableX();
    }

    private double getPrintableY() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if( printableArea != null ) {
            if( isPortrait() ) {
                return printableArea.getY( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getX( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableY();
    }

    /**
     * Connects the PageRenderer to this job: supplies report data and the current page, and receives the report
     * options and the page layout.
     */
    private class PrintCallback implements PageView {

        @Override
        public void onPageData( byte[] data ) {
            // do nothing
        }

        @Override
        public byte[] getCachedPageData() {
            return pageData;
        }

        @Override
        public RenderData getReportData() {
            return reportData;
        }

        @Override
        public int getPage() {
            return currentPage;
        }

        /**
         * Refusals are wrapped so they pass through the renderer and are unwrapped in print() or run().
         */
        @Override
        public boolean acceptOptions( PrintJobInfo printJobInfo ) {
            if( printJobInfo.noRows ) {
                throw new RuntimeException( new PrinterException( "Report has no rows." ) );
            }
            if( !printJobInfo.printingAllowed ) {
                throw new RuntimeException( new PrinterException( "Printing is disabled for this report template." ) );
            }
            return true;
        }

        /**
         * Scales the page into the printable area. The page info of the stream holds the printable page width in
         * getBorderTop(), its height in getBorderRight(), the left margin in getBorderBottom() and the top margin in
         * getPaddingLeft(), all in twips.
         */
        @Override
        public boolean acceptBoxFormat( PageInfo boxFormat ) {
            int pageWidth = boxFormat.getBorderTop();
            int pageHeight = boxFormat.getBorderRight();
            int marginLeft = boxFormat.getBorderBottom();
            int marginTop = boxFormat.getPaddingLeft();
            if( pageWidth <= 0 || pageHeight <= 0 ) {
                return true;
            }
            // The smaller ratio fits the page into the printable area without distortion; the
            // translation moves the margins onto the printable origin.
            double scale = Math.min( getPrintableWidth() / pageWidth * 15, getPrintableHeight() / pageHeight * 15 );
            renderer.getGraphics().translate( (getPrintableX() * 15) - (marginLeft * scale), (getPrintableY() * 15) - (marginTop * scale) );
            renderer.setZoomFactor( (float)scale );
            return true;
        }

        @Override
        public boolean isPromptPending() {
            return false;
        }

        @Override
        public void showPrompts( PromptData[] prompts ) {
            // no prompts possible
        }

        @Override
        public Font getFont( int fontId, int charCount ) {
            return ViewerUtils.getFont( fonts, fontId, charCount, reportData );
        }

        @Override
        public void showError( Throwable ex ) {
            PrinterJobProgress.this.showError( ex );
        }

        @Override
        public void onPageRefreshed() {
            // Fonts are looked up again after the page was refreshed.
            fonts.clear();
        }
    }
}
