/*
 * Prints report pages through java.awt.print, both as a Progress task and as the Printable handed
 * to the PrinterJob. The constructor reads the page ranges. run then prepares the shared attribute
 * set: it reads and removes the N-up setting and fills in missing media, orientation or printable
 * area by rendering page 1 once while pageFormat is still null. After that it starts the job. Each
 * print callback maps a sheet index to report pages, fetches their bytes from RenderData and draws
 * each one into a scaled cell through PageRenderer. The inner callback serves as the renderer's
 * view: it applies report options and page settings to the attributes, and once printing has begun
 * it sets the zoom and offset on the PageModel.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.print.FormPrint;
import com.inet.viewer.print.Transparency;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterResolution;

/**
 * not thread safe
 */
@PublicApi
public class PrinterJobProgress extends Progress implements Printable {
    /**
     * Requested page ranges; init replaces a missing or open-ended set with 1 to the report's page
     * count.
     */
    private PageRanges pageRanges;
    private int lastPage;
    private int firstPage;
    /**
     * Number of report pages to print, used as the progress total; for ranges 2-4 and 7-8 it is 3
     * + 2 = 5.
     */
    private int pageCount;
    /**
     * Highest report page already counted in the progress, so that repeated callbacks for the same
     * page do not count it twice.
     */
    private int lastPrintedPage;
    private final PrinterJob printerJob;
    private final RenderData reportData;
    private final PageModel renderer = new PageModel();
    private int currentPage = 0;
    private final PrintRequestAttributeSet printAttributes;
    /**
     * Null until the first print callback, so acceptBoxFormat uses it to tell the setup render
     * from real printing.
     */
    private PageFormat pageFormat;
    /**
     * Font cache passed to ViewerUtils.getFont; onPageRefreshed empties it.
     */
    private ArrayList fonts = new ArrayList();
    private final PrintCallback host = new PrintCallback();
    private boolean firstCall = true;
    /**
     * Bytes of currentPage, kept between callbacks and dropped whenever currentPage changes.
     */
    private byte[] pageData;

    /**
     * After applyNumberUp this is one of 1, 2, 4, 8, 9 or 16; applyPageTransform has a layout for
     * each value except 1.
     */
    private int pagesPerSheet = 1;

    public PrinterJobProgress(ReportView reportView, PrinterJob job, PrintRequestAttributeSet printAttributes, RenderData reportData) {
        super(reportView, Progress.TYPE_PRINT);
        pageRanges = (PageRanges)printAttributes.get(PageRanges.class);
        firstPage = 1; // parameter default start with 1
        if(pageRanges != null) {
            int[][] pr = pageRanges.getMembers();
            // The first member gives firstPage and the last member gives lastPage; for ranges 2-4
            // and 7-8 that is firstPage 2 and lastPage 8.
            for(int i = 0; i < pr.length; i++) {
                int[] prI = pr[i];
                if(i == 0) {
                    firstPage = prI[0];
                }
                pageCount += prI[1]-prI[0]+1;
                lastPage = prI[1];
            }
        }
        this.printerJob = job;
        this.printAttributes = printAttributes;
        this.reportData = reportData;
        if ( job != null ) {
            // on Java 9 set a resolution of 600 DPI if neither the request nor the service defines one
            PrintService printService = job.getPrintService();
            if ( printAttributes.get( PrinterResolution.class ) == null && printService.isAttributeCategorySupported( PrinterResolution.class )
                && printService.getDefaultAttributeValue( PrinterResolution.class ) == null ) {
                // The resolution is added only when the request has none, the service supports the
                // category but has no default, and the version string starts with "9.".
                String ver = System.getProperty( "java.version" );
                if ( ver != null && ver.startsWith( "9." ) ) {
                    printAttributes.add( new PrinterResolution(600, 600, PrinterResolution.DPI ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return "PrinterJobProgress";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void cancel() {
        // The status is set before the worker thread is interrupted, so callers blocked in
        // waitUntilFinished are woken with the canceled status already visible.
        printerJob.cancel();
        setStatus(Progress.STATUS_CANCELED);
        thread.interrupt();
    }

    /**
     * Init request attributes, use this method before you show the print dialog.
     * <br>
     * <b>NOTE:</b> this will result in a fake rendering to determine the page layout.
     */
    public void initPrintRequestAttributes() {
        init();
        // A page count of 0 makes setTotalProgress switch the status to idle.
        setTotalProgress(pageCount);
        if ( printAttributes.get( Media.class ) == null || printAttributes.get( OrientationRequested.class ) == null || printAttributes.get( MediaPrintableArea.class ) == null ) {
            // This render has pageFormat still null, so acceptBoxFormat writes page settings into
            // the attributes and returns false instead of drawing.
            new PageRenderer( renderer, host, false, true ).renderPage( reportData.getPageData( 1 ) );
        }
        // The NumberUp attribute is removed when it is read, so this second call does something
        // only if an attribute was added again in between.
        applyNumberUp();
    }

    /**
     * Run the printing
     */
    @Override
    public void run() {
        try {
            initPrintRequestAttributes();
            printerJob.setPrintable(this);
            printerJob.print(printAttributes);
            setStatus(Progress.STATUS_COMPLETED);
        } catch (Throwable ex) {
            Throwable cause = ex;
            // acceptOptions signals its refusals as a RuntimeException wrapping a
            // PrinterException, so the wrapper is removed here to report the real cause.
            if(cause instanceof RuntimeException && cause.getCause() instanceof PrinterException) {
                cause = cause.getCause();
            }
            // An abort counts as a cancellation; any other failure goes through showError, which
            // sets STATUS_ERROR.
            if (cause instanceof PrinterAbortException) {
                ViewerUtils.debug(cause.toString());
                setStatus(Progress.STATUS_CANCELED);
            } else {
                showError(new ViewerException(cause.toString(), cause));
            }
        } finally {
            // Listeners are removed only after the final status has been fired to them.
            removeAllListeners();
        }
    }

    /**
     * Init before printing
     */
    private void init() {
        // A missing range, a non-positive end or Integer.MAX_VALUE as the end all mean printing up
        // to the report's last page.
        if (pageRanges == null || lastPage <= 0 || lastPage == Integer.MAX_VALUE) {
            lastPage = pageCount = reportData.getPageCount();
            pageRanges = new PageRanges(firstPage, lastPage);
        }
        renderer.setUseAlpha(printAttributes.get(Transparency.class) != null);
        renderer.setDirectImages(true);
        applyNumberUp();
    }

    private void applyNumberUp() {
        NumberUp numberUp = (NumberUp)printAttributes.get(NumberUp.class);
        if(numberUp == null) {
            return;
        }
        // Removing the attribute keeps it out of the set passed to printerJob.print, so the N-up
        // layout is done only by applyPageTransform.
        printAttributes.remove(numberUp);
        pagesPerSheet = numberUp.getValue();
        // An unsupported count is mapped to a supported one: 3 to 2, 5 to 7 to 4, 10 to 15 to 9,
        // and any other value to 16.
        switch (pagesPerSheet) {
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
     * Turns the job's 0-based sheet index into the report page that opens that sheet, or returns
     * -1 when there is none.
     */
    private int mapToReportPage(int logicalPageNumber) {
        if(pagesPerSheet == 1) {
            return logicalPageNumber + 1;
        }
        int index = 0;
        int reportPageNumber = 0;
        // sheet index
        while(true) {
            reportPageNumber = pageRanges.next(reportPageNumber);
            if(reportPageNumber == logicalPageNumber + 1) {
                break;
            }
            if(reportPageNumber <= 0) {
                return -1;
            }
            index++;
        }
        // in sheet index
        int offset = index * (pagesPerSheet - 1);
        for(int i = 0; i < offset; i++) {
            reportPageNumber = pageRanges.next(reportPageNumber);
            if(reportPageNumber == -1) {
                return -1;
            }
        }
        return reportPageNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int print(Graphics g, PageFormat currentPageFormat, int logicalPageNumber) throws PrinterException {
        try {
            // The debug line gives the paper size in centimetres, from 72 points per inch and 2.54
            // cm per inch.
            if (firstCall) {
                firstCall = false;
                ViewerUtils.debug("PageFormat:" + (currentPageFormat.getWidth() / 72d * 2.54d) + " * "
                    + (currentPageFormat.getHeight() / 72d * 2.54d));
                init();
            }

            pageFormat = currentPageFormat;
            int pageNumber = mapToReportPage(logicalPageNumber);
            if(pageNumber > lastPage || pageNumber <= 0) {
                pageData = null;
                return NO_SUCH_PAGE;
            }
            // Each pass draws one cell, and pageRanges.next moves on to the page for the next
            // cell.
            for(int i = 0; i < pagesPerSheet; i++) {
                // A sheet whose cells run past the last page is still printed, with the remaining
                // cells left empty.
                if(pageNumber > lastPage || pageNumber <= 0) {
                    pageData = null;
                    return PAGE_EXISTS;
                }
                if (currentPage != pageNumber) {
                    pageData = null;
                    currentPage = pageNumber;
                }
                // Each cell gets its own copy of the graphics, so the transform for one cell does
                // not add onto the transform for the next.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setClip(0, 0, (int)currentPageFormat.getWidth(), (int)currentPageFormat.getHeight());
    
                applyPageTransform(g2, i);
                renderer.attach(g2);
                PageRenderer pageRenderer = new PageRenderer(renderer, host, false, true);
                try {
                    if ( pageData == null ) {
                    	pageData = reportData.getPageData(currentPage);
                        if ( pageData == null ) {
                        	// Missing data in the first cell means the sheet does not exist; in a
                        	// later cell it only ends the sheet early.
                        	if(i == 0) {
                        	    return NO_SUCH_PAGE;
                        	}
                        	return PAGE_EXISTS;
                        }
					}
                    pageRenderer.renderPage(pageData);
                } catch (Exception ex) {
                    // A PrinterException wrapped by the callback is rethrown unwrapped; any other
                    // failure is wrapped as a PrinterException with the original as its cause.
                    if (ex instanceof RuntimeException && ex.getCause() instanceof PrinterException) {
                        throw (PrinterException)ex.getCause();
                    }
                    PrinterException exp = new PrinterException(ex.toString());
                    exp.initCause(ex);
                    throw exp;
                }
                if (lastPrintedPage < currentPage) {
                    lastPrintedPage = currentPage;
                    setProgress(getProgress() + 1);
                }
                pageNumber = pageRanges.next(pageNumber);
            }
            return PAGE_EXISTS;
        }catch(PrinterException e) {
            ViewerUtils.printStackTrace(e);
            throw e;
        }catch(RuntimeException e) {
            ViewerUtils.printStackTrace(e);
            throw e;
        }
    }

    /**
     * Places cell i on the sheet by scaling the page so the grid fits the printable area and then
     * moving it to its grid cell. For a portrait A4 page of 595 x 842 points with 523 x 770
     * printable, 4 up gives scale = min(523/1118, 770/1612) ≈ 0.468. Cell 1 is then shifted by 595
     * * 0.468 ≈ 278 points.
     */
    private void applyPageTransform(Graphics2D g2, int i) {
        boolean isPortrait = pageFormat.getOrientation() == PageFormat.PORTRAIT;
        double printWidth;
        double printHeight;
        double pageWidth;
        double pageHeight;
        if(isPortrait) {
            printWidth = getPrintableWidth();
            printHeight = getPrintableHeight();
            pageWidth = pageFormat.getWidth();
            pageHeight = pageFormat.getHeight();
        }else {
            // For landscape, widths and heights are swapped so the grid formulas work in the
            // rotated page's own axes.
            printWidth = getPrintableHeight();
            printHeight = getPrintableWidth();
            pageWidth = pageFormat.getHeight();
            pageHeight = pageFormat.getWidth();
        }
        double scale;
        int sx, sy;
        switch(pagesPerSheet) {
            case 2:
                scale = Math.min(printWidth / printHeight, printHeight / (printWidth + pageWidth));
                // For 2 and 8 up, the drawing is turned a quarter turn and shifted by the sheet
                // width, so the cells run along the other axis of the sheet and stay on it.
                g2.rotate(Math.PI / 2);
                g2.translate(0, -pageFormat.getWidth());

                sx = i % 2;
                sy = i / 2;
                break;
            case 4:
                scale = Math.min(printWidth/(printWidth + pageWidth), printHeight/(printHeight + pageHeight));
                sx = i % 2;
                sy = i / 2;
                break;
            case 8:
                scale = Math.min(printWidth/(printHeight + pageHeight), printHeight/(printWidth + 3 * pageWidth));
                g2.rotate(Math.PI / 2);
                g2.translate(0, -pageFormat.getWidth());
                sx = i % 4;
                sy = i / 4;
                break;
            case 9:
                scale = Math.min(printWidth/(printWidth + 2 * pageWidth), printHeight/(printHeight + 2 * pageHeight));
                sx = i % 3;
                sy = i / 3;
                break;
            case 16:
                scale = Math.min(printWidth/(printWidth + 3 * pageWidth), printHeight/(printHeight + 3 * pageHeight));
                sx = i % 4;
                sy = i / 4;
                break;
            default:
                return;
        }
        // In landscape, swapping the column and row fills the cells in the other direction.
        if(!isPortrait) {
            int s = sx;
            sx = sy;
            sy = s;
        }
        g2.translate(sx * pageFormat.getWidth() * scale, sy * pageFormat.getHeight() * scale);
        // Shifting by X - X * scale keeps the scaled page's printable origin at the sheet's
        // printable origin; for X = 36 and scale 0.468 the extra shift is about 19.2 points.
        g2.translate(getPrintableX() - getPrintableX() * scale, getPrintableY() - getPrintableY() * scale);
        g2.scale(scale, scale);
    }

    private boolean isPortrait() {
        Attribute orientation = printAttributes.get( OrientationRequested.class );
        // A request with no orientation is treated as portrait.
        return orientation == null || orientation == OrientationRequested.PORTRAIT || orientation == OrientationRequested.REVERSE_PORTRAIT;
    }

    private double getPrintableWidth() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if ( printableArea != null ) {
            if ( isPortrait() ) {
                // The MediaPrintableArea is read in inches and multiplied by 72 to give points
                // like PageFormat. Its width and height swap for landscape, and so do its x and y
                // in the getters below. Without an area the page format's imageable values are
                // used.
                return printableArea.getWidth( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getHeight( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableWidth();
    }

    private double getPrintableHeight() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if ( printableArea != null ) {
            if ( isPortrait() ) {
                return printableArea.getHeight( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getWidth( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableHeight();
    }

    private double getPrintableX() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if ( printableArea != null ) {
            if ( isPortrait() ) {
                return printableArea.getX( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getY( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableX();
    }

    private double getPrintableY() {
        MediaPrintableArea printableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        if ( printableArea != null ) {
            if ( isPortrait() ) {
                return printableArea.getY( MediaPrintableArea.INCH ) * 72d;
            }
            return printableArea.getX( MediaPrintableArea.INCH ) * 72d;
        }
        return pageFormat.getImageableY();
    }

    /**
     * Serves as the PageView that PageRenderer calls back while rendering for the setup pass and
     * for printing.
     */
    private class PrintCallback implements PageView {
        @Override
        public void onPageData(byte[] pageData) {
            // do nothing
        }

        @Override
        public byte[] getCachedPageData() {
            // do nothing
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RenderData getReportData() {
            return reportData;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPage() {
            // Gives the renderer the report page being drawn, which print updates before each
            // cell.
            return currentPage;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean acceptOptions( PrintJobInfo printJobInfo ) {
            SwingReportView.applyPrintJobInfo( printJobInfo, printAttributes );
            if ( printJobInfo.noRows ) {
                // These exceptions are unwrapped by print and run, so they end the job as
                // PrinterExceptions.
                throw new RuntimeException( new PrinterException( "Report has no rows." ) );
            }
            if ( !printJobInfo.printingAllowed ) {
                throw new RuntimeException( new PrinterException( "Printing is disabled for this report template." ) );
            }
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean acceptBoxFormat( PageSettings boxFormat ) {
            // With no pageFormat yet, this is the setup render; the page settings go into the
            // attributes and false is returned.
            if ( pageFormat == null ) {
                SwingReportView.applyPageSettings( boxFormat, printAttributes );
                // clip the requested printable area to the area supported by the print service
                if ( printerJob != null && printAttributes.get( FormPrint.class ) == null ) {
                    Object supportedValues = printerJob.getPrintService().getSupportedAttributeValues( MediaPrintableArea.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, printAttributes );
                    if ( supportedValues instanceof MediaPrintableArea[] && ((MediaPrintableArea[])supportedValues).length > 0 ) {
                        MediaPrintableArea serviceArea = ((MediaPrintableArea[])supportedValues)[0];
                        MediaPrintableArea jobArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
                        int unit = MediaPrintableArea.MM;
                        float x1 = jobArea.getX( unit );
                        float y1 = jobArea.getY( unit );
                        float w1 = jobArea.getWidth( unit );
                        float h1 = jobArea.getHeight( unit );
                        float x2 = serviceArea.getX( unit );
                        float y2 = serviceArea.getY( unit );
                        float w2 = serviceArea.getWidth( unit );
                        float h2 = serviceArea.getHeight( unit );
                        boolean adjust = false;
                        if ( x1 < x2 ) {
                            x1 = x2;
                            adjust = true;
                        }
                        if ( y1 < y2 ) {
                            y1 = y2;
                            adjust = true;
                        }
                        if ( x1 + w1 > x2 + w2 ) {
                            // The width is computed from the already moved x1, so the right edge
                            // stays at the service's right edge.
                            w1 = x2 + w2 - x1;
                            adjust = true;
                        }
                        if ( y1 + h1 > y2 + h2 ) {
                            h1 = y2 + h2 - y1;
                            adjust = true;
                        }
                        if ( adjust ) {
                            printAttributes.add( new MediaPrintableArea( x1, y1, w1, h1, unit ) );
                        }
                    }
                }
                return false;
            }
            // While printing, the zoom is the smaller ratio so the page fits the printable area in
            // both directions. The offset puts the page's left and top margins at the printable
            // origin.
            double scale = Math.min( getPrintableWidth() / boxFormat.getPageWidth() * 15, getPrintableHeight() / boxFormat.getPageHeight() * 15 );
            renderer.getGraphics().translate( (getPrintableX() * 15) - (boxFormat.getMarginLeft() * scale),
                    (getPrintableY() * 15) - (boxFormat.getMarginTop() * scale) );
            renderer.setZoomFactor( (float)scale );
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPromptPending() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void showPrompts( PromptData[] prompts ) {
            // no prompts possible
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Font getFont(int fontIndex, int resourceIndex) {
            return ViewerUtils.getFont(fonts, fontIndex, resourceIndex, reportData );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void showError(Throwable ex) {
            PrinterJobProgress.this.showError(ex);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageRefreshed() {
            // A refreshed page makes the cached fonts out of date, so the cache is emptied.
            fonts.clear();
        }
    }
}
