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
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

/**
 * This progress prints the report via the Java printer API.
 * <p/>
 * Like all {@link Progress} this progress is executable. The progress will change between running and successful or error
 * status when the print was  successful or not.
 */
@PublicApi
public class PrinterJobProgress extends Progress implements Printable
{

    private final PrintRequestAttributeSet printAttributes;

    private final PrinterJob printJob;

    private final RenderData reportData;

    private PageFormat pageFormat;

    private int currentPage = 0;

    private PageRanges pageRanges;

    private int pageCount;

    private int lastPage;

    private int firstPageNumber;

    private ArrayList fonts = new ArrayList();

    private final PrintCallbacks callbacks = new PrintCallbacks();

    private int highestPrinted;

    private boolean needsInit = true;

    private final ReportRenderer renderer = new ReportRenderer();

    private byte[] pageData;

    private int pagesPerSheet = 1;

    /**
     * This creates a new progress that starts the print for the given report.
     *
     * @param view the report view
     * @param printJob the printer job that will be used during printing
     * @param printAttributes the print attributes
     * @param reportData the reportData that gets printed
     */
    public PrinterJobProgress( ReportView view, PrinterJob printJob, PrintRequestAttributeSet printAttributes, RenderData reportData )
    {
        super( view, 1 );

        pageRanges = (PageRanges)printAttributes.get( PageRanges.class );
        firstPageNumber = 1;
        if( pageRanges != null )
        {
            // Members are inclusive low-high pairs in ascending order, so the first gives the
            // first page and the last gives the highest. Example: 1-3,7-8 gives firstPageNumber 1,
            // pageCount 5, lastPage 8.
            int[][] members = pageRanges.getMembers();
            for( int i = 0; i < members.length; i++ )
            {
                int[] mem = members[i];
                if( i == 0 )
                {
                    firstPageNumber = mem[0];
                }
                pageCount += mem[1] - mem[0] + 1;
                lastPage = mem[1];
            }
        }

        this.printJob = printJob;
        this.printAttributes = printAttributes;
        this.reportData = reportData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName()
    {
        return "PrinterJobProgress";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // Sets the same status that run uses when the job is aborted.
        printJob.cancel();
        setStatus( 3 );
        thread.interrupt();
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        try
        {
            init();
            setTotalProgress( pageCount );
            // While pageFormat is still null, applyPageLayout only copies the report's page
            // settings into printAttributes, so rendering page 1 here fills in missing media,
            // orientation and printable area before the job starts.
            if( printAttributes.get( Media.class ) == null || printAttributes.get( OrientationRequested.class ) == null
                || printAttributes.get( MediaPrintableArea.class ) == null )
            {
                // render the first page to determine the missing page attributes
                new PageDataRenderer( renderer, callbacks, false, true ).paint( reportData.getPageData( 1 ) );
            }
            // init already removed NumberUp, so this only changes pagesPerSheet if rendering the
            // first page put a NumberUp attribute back.
            applyNumberUp();

            printJob.setPrintable( this );
            printJob.print( printAttributes );
            setStatus( 2 );
        }
        catch( Throwable t )
        {
            Throwable baseError = t;
            // Callbacks can only throw unchecked exceptions, so they wrap PrinterException in a
            // RuntimeException; unwrapping it lets an abort be recognised.
            if( baseError instanceof RuntimeException && baseError.getCause() instanceof PrinterException )
            {
                baseError = baseError.getCause();
            }
            // A cancelled job ends with the abort status instead of being reported through
            // showError.
            if( baseError instanceof PrinterAbortException )
            {
                ViewerUtils.debug( baseError.toString() );
                setStatus( 3 );
                return;
            }
            // wrap error
            ViewerException error = new ViewerException( baseError.toString(), baseError );
            showError( error );
            return;
        }
        finally
        {
            cleanUp();
        }
    }

    /**
     * Initialize page data rendering.
     */
    private void init()
    {
        // Without ranges, or with an open upper bound, the whole report is printed. init runs from
        // both run and print; the second call finds the ranges set and keeps them.
        if( pageRanges == null || lastPage <= 0 || lastPage == Integer.MAX_VALUE )
        {
            lastPage = pageCount = reportData.getPageCount();
            pageRanges = new PageRanges( firstPageNumber, lastPage );
        }
        renderer.setTransparency( printAttributes.get( Transparency.class ) != null );
        renderer.setPrinting( true );
        applyNumberUp();
    }

    /**
     * Remove the NumberUp Attribute, check the value of it and map this to a usable value.
     */
    private void applyNumberUp()
    {
        NumberUp numberUp = (NumberUp)printAttributes.get( NumberUp.class );
        if( numberUp == null )
        {
            return;
        }
        // Removing NumberUp keeps the print service from applying it; applyPageTransform does the
        // layout instead.
        printAttributes.remove( numberUp );
        pagesPerSheet = numberUp.getValue();
        // Unsupported counts are rounded down to a layout that applyPageTransform handles: 3 to 2,
        // 5-7 to 4, 10-15 to 9, above 16 to 16.
        switch( pagesPerSheet )
        {
            case 1:
            case 2:
            case 4:
            case 8:
            case 9:
            case 16:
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
        }
    }

    /**
     * When we printing multiple pages on a page, we need to map the position to the valid report page.
     *
     * @param sheetPos is the index of sheet that is checked
     * @return the index of a valid page is returned or -1 if no more pages
     */
    private int getPageForSheet( int sheetPos )
    {
        // With one page per sheet the zero-based sheet index maps straight to the one-based page
        // number.
        if( pagesPerSheet == 1 )
        {
            // ignore the pageRanges
            return sheetPos + 1;
        }
        int pos = 0;
        int sheet = 0;
        // Counts sheets while walking the range list. Once pos reaches sheetPos + 1, sheet equals
        // sheetPos, and sheet * (pagesPerSheet - 1) further pages lead to the first page of that
        // sheet. Example: range 1-10, 4 per sheet, sheetPos 2: pos 3 is reached with sheet 2, 6
        // more pages are skipped and page 9 is returned.
        while( true )
        {
            pos = pageRanges.next( pos );
            if( pos == sheetPos + 1 )
            {
                // skip the pages of the previous sheets
                int skip = sheet * (pagesPerSheet - 1);
                for( int j = 0; j < skip; j++ )
                {
                    pos = pageRanges.next( pos );
                    if( pos == -1 )
                    {
                        return -1;
                    }
                }
                return pos;
            }
            if( pos <= 0 )
            {
                return -1;
            }
            sheet++;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int print( Graphics g, PageFormat pageFormat, int pageIndex ) throws PrinterException
    {
        try
        {
            // init is also called from run; the flag limits the call here to the first page.
            if( needsInit )
            {
                needsInit = false;
                ViewerUtils.debug( "PageFormat:" + (pageFormat.getWidth() / 72d * 2.54d) + " * " + (pageFormat.getHeight() / 72d * 2.54d) );
                init();
            }

            // remember the page format for the calculation in applyPageLayout
            this.pageFormat = pageFormat;

            // The printer job counts sheets from 0; from here on pageIndex is the one-based report
            // page for the sheet's first slot.
            pageIndex = getPageForSheet( pageIndex );

            // pageIndex starts at 0 not 1 and this maps to a page in the range list of the report
            if( pageIndex > lastPage || pageIndex <= 0 )
            {
                pageData = null;
                return Printable.NO_SUCH_PAGE;
            }

            for( int i = 0; i < pagesPerSheet; i++ )
            {
                // Pages ran out within the sheet; PAGE_EXISTS keeps the slots already drawn.
                if( pageIndex > lastPage || pageIndex <= 0 )
                {
                    // all report pages are printed already
                    pageData = null;
                    return Printable.PAGE_EXISTS;
                }
                
                // page changed?
                if( currentPage != pageIndex )
                {
                    pageData = null;
                    currentPage = pageIndex;
                }

                // print page scaled and transformed in the correct position
                Graphics2D g2d = (Graphics2D)g.create();
                g2d.setClip( 0, 0, (int)pageFormat.getWidth(), (int)pageFormat.getHeight() );
                applyPageTransform( g2d, i );
                renderer.setGraphics( g2d );

                PageDataRenderer pdr = new PageDataRenderer( renderer, callbacks, false, true );
                try
                {
                    if( pageData == null )
                    {
                        pageData = reportData.getPageData( currentPage );
                        if( pageData == null )
                        {
                            // Without data on the first slot the job ends; on later slots the
                            // partly filled sheet is still printed.
                            return i == 0 ? Printable.NO_SUCH_PAGE : Printable.PAGE_EXISTS;
                        }
                    }
                    pdr.paint( pageData );
                }
                catch( Exception e )
                {
                    // Printable.print can only throw PrinterException, so other exceptions are
                    // wrapped; a PrinterException that the callbacks wrapped is rethrown
                    // unwrapped.
                    if( e instanceof RuntimeException && e.getCause() instanceof PrinterException )
                    {
                        throw (PrinterException)e.getCause();
                    }
                    PrinterException pe = new PrinterException( e.toString() );
                    pe.initCause( e );
                    throw pe;
                }
                // Progress counts each page once, even when the same page is printed again.
                if( highestPrinted < currentPage )
                {
                    highestPrinted = currentPage;
                    setProgress( getProgress() + 1 );
                }

                // next returns -1 after the last selected page, which the check at the top of the
                // loop turns into the end of the sheet.
                pageIndex = pageRanges.next( pageIndex );
            }

            return Printable.PAGE_EXISTS;
        }
        catch( PrinterException e )
        {
            ViewerUtils.printStackTrace( e );
            throw e;
        }
        catch( RuntimeException e )
        {
            ViewerUtils.printStackTrace( e );
            throw e;
        }
    }

    /**
     * Apply transformation to graphics for multiple pages on one sheet.
     *
     * @param g2dOut is the current graphics without any changes
     * @param sheetPos is the index on the current sheet
     */
    private void applyPageTransform( Graphics2D g2dOut, int sheetPos )
    {
        boolean pageIsPortrait = pageFormat.getOrientation() == PageFormat.PORTRAIT;
        double printablePageWidth;
        double printablePageHeight;
        double pageFormatWidth;
        double pageFormatHeight;
        // For landscape, width and height are swapped so the layout below is computed for an
        // upright sheet.
        if( pageIsPortrait )
        {
            printablePageWidth = getImageableWidth();
            printablePageHeight = getImageableHeight();
            pageFormatWidth = pageFormat.getWidth();
            pageFormatHeight = pageFormat.getHeight();
        }
        else
        {
            printablePageWidth = getImageableHeight();
            printablePageHeight = getImageableWidth();
            pageFormatWidth = pageFormat.getHeight();
            pageFormatHeight = pageFormat.getWidth();
        }
        // calculate scale value
        double scaleShrink;
        int currentRows;
        int currentColumn;
        // The scale makes the last column end at the printable edge. With k columns a slot starts
        // at imageableX + c * width * scale and its printable part spans imageableWidth * scale,
        // so scale = imageableWidth / ((k - 1) * width + imageableWidth). Example for 4-up: width
        // 612 and imageable width 540 give 540 / 1152 = 0.469.
        switch( pagesPerSheet )
        {
            case 2:
                scaleShrink = Math.min( printablePageWidth / printablePageHeight, printablePageHeight / (pageFormatWidth + printablePageWidth) );
                // Rotating by 90 degrees and shifting by the page width puts the origin at the
                // sheet's top-right corner, with x running down the sheet, so the rotated slots
                // stay on the paper.
                g2dOut.rotate( Math.PI / 2 );
                g2dOut.translate( 0, -pageFormat.getWidth() );
                currentColumn = sheetPos % 2;
                currentRows = sheetPos / 2;
                break;

            case 4:
                scaleShrink = Math.min( printablePageWidth / (pageFormatWidth + printablePageWidth), printablePageHeight
                                                                                                     / (pageFormatHeight + printablePageHeight) );
                currentColumn = sheetPos % 2;
                currentRows = sheetPos / 2;
                break;

            case 8:
                scaleShrink = Math.min( printablePageWidth / (pageFormatHeight + printablePageHeight), printablePageHeight
                                                                                                       / (pageFormatWidth * 3d + printablePageWidth) );
                g2dOut.rotate( Math.PI / 2 );
                g2dOut.translate( 0, -pageFormat.getWidth() );
                currentColumn = sheetPos % 4;
                currentRows = sheetPos / 4;
                break;

            case 9:
                scaleShrink = Math.min( printablePageWidth / (pageFormatWidth * 2d + printablePageWidth), printablePageHeight
                                                                                                           / (pageFormatHeight * 2d + printablePageHeight) );
                currentColumn = sheetPos % 3;
                currentRows = sheetPos / 3;
                break;

            case 16:
                scaleShrink = Math.min( printablePageWidth / (pageFormatWidth * 3d + printablePageWidth), printablePageHeight
                                                                                                           / (pageFormatHeight * 3d + printablePageHeight) );
                currentColumn = sheetPos % 4;
                currentRows = sheetPos / 4;
                break;

            default:
                return;
        }
        if( !pageIsPortrait )
        {
            int swap = currentColumn;
            currentColumn = currentRows;
            currentRows = swap;
        }
        // apply translate value
        g2dOut.translate( currentColumn * pageFormat.getWidth() * scaleShrink, currentRows * pageFormat.getHeight() * scaleShrink );
        // Shifting by imageableX * (1 - scale) makes a point at imageableX inside the slot land
        // back at imageableX after scaling in column 0.
        g2dOut.translate( getImageableX() - getImageableX() * scaleShrink, getImageableY() - getImageableY() * scaleShrink );

        // apply scale value
        g2dOut.scale( scaleShrink, scaleShrink );
    }

    /**
     * Return: true if the attribute OrientationRequested is not set or is equals to PORTRAIT, otherwise false.
     *
     * @return true if the attribute OrientationRequested is not set or is equals to PORTRAIT, otherwise false.
     */
    private boolean isPortrait()
    {
        Attribute a = printAttributes.get( OrientationRequested.class );
        return a == null || a == OrientationRequested.PORTRAIT || a == OrientationRequested.REVERSE_PORTRAIT;
    }

    /**
     * Return: The imageable width of page based on MediaPrintableArea and OrientationRequested attribute. if
     * MediaPrintableArea no attribute is set, the imageable width of pageFormat will be returned.
     *
     * @return The imageable width of page based on MediaPrintableArea and OrientationRequested attribute. if
     *         MediaPrintableArea no attribute is set, the imageable width of pageFormat will be returned.
     */
    private double getImageableWidth()
    {
        MediaPrintableArea printArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        // MediaPrintableArea is read in inches and multiplied by 72 to get points, the unit of
        // PageFormat; width and height swap for landscape requests.
        return printArea != null ? (isPortrait() ? printArea.getWidth( MediaPrintableArea.INCH ) * 72d : printArea.getHeight( MediaPrintableArea.INCH ) * 72d)
            : pageFormat.getImageableWidth();
    }

    /**
     * Return: The imageable height of page based on MediaPrintableArea and OrientationRequested attribute. if
     * MediaPrintableArea no attribute is set, the imageable height of pageFormat will be returned.
     *
     * @return The imageable height of page based on MediaPrintableArea and OrientationRequested attribute. if
     *         MediaPrintableArea no attribute is set, the imageable height of pageFormat will be returned.
     */
    private double getImageableHeight()
    {
        MediaPrintableArea printArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        return printArea != null ? (isPortrait() ? printArea.getHeight( MediaPrintableArea.INCH ) * 72d : printArea.getWidth( MediaPrintableArea.INCH )
            * 72d) : pageFormat.getImageableHeight();
    }

    /**
     * Return: The imageable x of page based on MediaPrintableArea and OrientationRequested attribute. if
     * MediaPrintableArea no attribute is set, the imageable x of pageFormat will be returned.
     *
     * @return The imageable x of page based on MediaPrintableArea and OrientationRequested attribute. if
     *         MediaPrintableArea no attribute is set, the imageable x of pageFormat will be returned.
     */
    private double getImageableX()
    {
        MediaPrintableArea printArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        return printArea != null ? (isPortrait() ? printArea.getX( MediaPrintableArea.INCH ) * 72d : printArea.getY( MediaPrintableArea.INCH ) * 72d)
            : pageFormat.getImageableX();
    }

    /**
     * Return: The imageable y of page based on MediaPrintableArea and OrientationRequested attribute. if
     * MediaPrintableArea no attribute is set, the imageable y of pageFormat will be returned.
     *
     * @return The imageable y of page based on MediaPrintableArea and OrientationRequested attribute. if
     *         MediaPrintableArea no attribute is set, the imageable y of pageFormat will be returned.
     */
    private double getImageableY()
    {
        MediaPrintableArea printArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
        return printArea != null ? (isPortrait() ? printArea.getY( MediaPrintableArea.INCH ) * 72d : printArea.getX( MediaPrintableArea.INCH ) * 72d)
            : pageFormat.getImageableY();
    }

    /**
     * Base implementation of the callbacks during the print.
     */
    private class PrintCallbacks implements ReportCallbacks
    {

        /**
         * {@inheritDoc}
         */
        public boolean checkReportPrintable( ReportTemplate template )
        {
            SwingReportView.applyTemplateAttributes( template, printAttributes );

            // Callbacks cannot throw PrinterException directly, so refusals are wrapped in
            // RuntimeException and unwrapped in run and print.
            if( template.hasNoRows )
            {
                throw new RuntimeException( new PrinterException( "Report has no rows." ) );
            }
            if( !template.printEnabled )
            {
                throw new RuntimeException( new PrinterException( "Printing is disabled for this report template." ) );
            }
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean applyPageLayout( PageInfo pi )
        {
            // pageFormat is null only during the first-page pass in run, before the printer job
            // calls print; that pass copies page settings and returns false.
            if( pageFormat == null )
            {
                SwingReportView.applyPageAttributes( pi, printAttributes );
                // With FormPrint the requested area is kept as it is.
                if( printAttributes.get( FormPrint.class ) == null )
                {
                    // limit the printable area to the area supported by the print service
                    Object printable = printJob.getPrintService().getSupportedAttributeValues( MediaPrintableArea.class,
                                                                                              DocFlavor.SERVICE_FORMATTED.PAGEABLE, printAttributes );
                    if( printable instanceof MediaPrintableArea[] && ((MediaPrintableArea[])printable).length > 0 )
                    {
                        MediaPrintableArea pa = ((MediaPrintableArea[])printable)[0];

                        MediaPrintableArea currentPrintableArea = (MediaPrintableArea)printAttributes.get( MediaPrintableArea.class );
                        float x = currentPrintableArea.getX( MediaPrintableArea.MM );
                        float y = currentPrintableArea.getY( MediaPrintableArea.MM );
                        float w = currentPrintableArea.getWidth( MediaPrintableArea.MM );
                        float h = currentPrintableArea.getHeight( MediaPrintableArea.MM );

                        float px = pa.getX( MediaPrintableArea.MM );
                        float py = pa.getY( MediaPrintableArea.MM );
                        float pw = pa.getWidth( MediaPrintableArea.MM );
                        float ph = pa.getHeight( MediaPrintableArea.MM );

                        boolean modified = false;
                        // update print area
                        if( x < px )
                        {
                            x = px;
                            modified = true;
                        }
                        if( y < py )
                        {
                            y = py;
                            modified = true;
                        }
                        // Right and bottom edges are pulled in after x and y may have moved.
                        // Example: x 5, w 200 against px 6.35, pw 196 gives x 6.35 and w 196.
                        if( x + w > px + pw )
                        {
                            w = px + pw - x;
                            modified = true;
                        }
                        if( y + h > py + ph )
                        {
                            h = py + ph - y;
                            modified = true;
                        }
                        if( modified )
                        {
                            printAttributes.add( new MediaPrintableArea( x, y, w, h, MediaPrintableArea.MM ) );
                        }
                    }
                }
                return false;
            }
            // find out the scale to make the contents fit
            double xScale = getImageableWidth() / pi.getPageWidth() * 15;
            double yScale = getImageableHeight() / pi.getPageHeight() * 15;
            // The smaller factor makes the whole page fit both ways with its aspect ratio kept.
            double scale = Math.min( xScale, yScale );
            // translate rendered output according to specified left/top margins
            renderer.getTransform().translate( getImageableX() * 15 - pi.getLeftMargin() * scale, getImageableY() * 15 - pi.getTopMargin() * scale );
            renderer.setZoomFactor( (float)scale );
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isAborted()
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public void onPrompts( PromptData[] prompts )
        {
            // ignore
        }

        /**
         * {@inheritDoc}
         */
        public Font getFontFor( int guid, int emsize )
        {
            return ViewerUtils.getFont( fonts, guid, emsize, reportData );
        }

        /**
         * {@inheritDoc}
         */
        public void onPageData( byte[] data )
        {
            // ignore
        }

        /**
         * {@inheritDoc}
         */
        public void showError( Throwable error )
        {
            PrinterJobProgress.this.showError( error );
        }

        /**
         * {@inheritDoc}
         */
        public void clearFonts()
        {
            fonts.clear();
        }

        /**
         * {@inheritDoc}
         */
        public RenderData getReportData()
        {
            return reportData;
        }

        /**
         * {@inheritDoc}
         */
        public int getCurrentPage()
        {
            return currentPage;
        }

        /**
         * {@inheritDoc}
         */
        public byte[] getPrintData()
        {
            return null;
        }
    }
}
