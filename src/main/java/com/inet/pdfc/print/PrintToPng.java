/*
 * Renders a range of result pages into ARGB images, one image per page, and writes them as PNG to
 * the stream a subclass supplies. export() asks the painter for the page count at the configured
 * size and checks the range. For each page it then sizes the image (fixed, or taken from the
 * pages' own sizes in auto-size mode), fills the background, lets the painter draw and writes the
 * image. A single-page export produces one bare PNG, while more pages go into a zip with one entry
 * each. cancel() only sets a flag, which export checks after each page has been drawn.
 */
package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.PageImageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * export each page as image file
 */
@InternalApi
public abstract class PrintToPng extends PrintToX implements ExportFilePresenter.HasPrintRange
{

    private static final Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

    /**
     * Shared and static FontRenderContext for the image export.
     */
    @Nonnull
    public static final FontRenderContext IMAGE_CONTEXT;

    /**
     * The context comes from a throwaway 1×1 ARGB image, so page counting uses the same font
     * rendering settings as the ARGB images drawn in export.
     */
    static
    {
        Graphics2D g2 = (Graphics2D)new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).getGraphics();
        IMAGE_CONTEXT = g2.getFontRenderContext();
        g2.dispose();
    }

    /**
     * Default image size, which setSize clamps to maxWidth and maxHeight. It is the basis for the
     * page count, and it is the image size whenever auto sizing is off.
     */
    private int pageWidth = 1000;

    private int pageHeight = 1500;

    /**
     * Zero-based page indices set through setPrintRange; -1 means open-ended, as handled in
     * export.
     */
    private int fromPage = -1;

    private int toPage = -1;

    private boolean cancelled = false;

    /**
     * Upper bounds for setSize, taken in the constructor from PageImageUtil.getScaledPageSize for
     * the painter's model.
     */
    private int maxWidth = 0;

    private int maxHeight = 0;

    /**
     * <p>Constructor for PrintToPng.</p>
     *
     * @param painter a {@link PrintPainter} object.
     */
    public PrintToPng( PrintPainter painter )
    {
        super( painter );
        Pair<Integer> size = PageImageUtil.getScaledPageSize( painter.getModel() );
        maxWidth = size.get( true );
        maxHeight = size.get( false );
    }

    /** {@inheritDoc} */
    @Override
    public void export() throws IOException
    {
        cancelled = false;
        PrintPainter painter = getPainter();
        boolean autoSize = painter.isAutoSize();
        int pages = painter.calculatePages( pageWidth, pageHeight, IMAGE_CONTEXT );
        // A value of -1 means open-ended. For example, from=-1 and to=-1 exports every page, and
        // from=2 with to=-1 exports from page 2 to the last page.
        if( toPage >= pages || ( toPage != -1 && fromPage > toPage ) )
        {
            throw new IllegalStateException( "Invalid page range. From=" + fromPage + " To=" + toPage
                + " but page count is " + pages );
        }

        // Example: with 5 pages, from=1 and to=3 give currentPage 1, lastPage 4 and numPages 3, so
        // pages 1 to 3 go into a zip. From=-1 and to=-1 give pages 0 to 4 and five entries. A from
        // at or past the page count with to=-1 runs no iteration, writes nothing and still fires
        // finish.
        int currentPage = fromPage == -1 ? 0 : fromPage;
        int lastPage = pages;
        if( toPage != -1 )
        {
            lastPage = toPage + 1;
        }
        int numPages = lastPage - currentPage;
        int counter = 0;
        ZipOutputStream zos = null;
        try
        {
            // Remembered across iterations in two-sided mode, so a page pair that lacks one side
            // reuses that side's last page for sizing.
            ResultPage lastOddPage = null;
            ResultPage lastEvenPage = null;
            while( currentPage < lastPage )
            {
                int imageWidth = pageWidth;
                int imageHeight = pageHeight;
                if( autoSize )
                {
                    Pair<ResultPage> current = painter.getPages( currentPage );
                    // When the painter has no pages for this index, the image uses the fixed size
                    // and the painter's page size is left as it was for the previous page.
                    if( current != null )
                    {
                        if( painter.isOneSideExport() )
                        {
                            // Takes the size from the left page, or from the right page if the
                            // left one is absent.
                            ResultPage page = current.get( true ) != null ? current.get( true ) : current.get( false );
                            imageWidth = page.getWidth();
                            imageHeight = page.getHeight() + painter.getHeaderAndFooterSize( imageWidth );
                        }
                        else
                        {
                            ResultPage odd = current.get( true );
                            ResultPage even = current.get( false );

                            // A missing side falls back first to the last page seen on that side,
                            // then to the other side of this pair, so both sides have a size.
                            if( odd == null )
                            {
                                odd = lastOddPage != null ? lastOddPage : even;
                            }
                            if( even == null )
                            {
                                even = lastEvenPage != null ? lastEvenPage : odd;
                            }

                            imageHeight = Math.max( odd.getHeight(), even.getHeight() );
                            // Width is both pages plus 34 extra pixels, and height is the taller
                            // page plus the header/footer size plus 2. For example, pages of
                            // 600×800 and 620×780 give a width of 1254 and a height of 802 plus
                            // the header/footer size for 1254.
                            imageWidth = odd.getWidth() + even.getWidth() + 30 + 4;
                            imageHeight += painter.getHeaderAndFooterSize( imageWidth );
                            imageHeight += 2;

                            lastOddPage = odd;
                            lastEvenPage = even;
                        }
                        painter.setPageSize( imageWidth, imageHeight );
                        // Scale is reset to 1 because the image is made at the page's own size.
                        painter.setScale( 1 );
                    }
                }
                else
                {
                    painter.setPageSize( imageWidth, imageHeight );
                }

                fireNextPage( counter, numPages, currentPage, pages );
                BufferedImage bufImage = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g2 = bufImage.createGraphics();

                Color backgroundColor = painter.getBackgroundColor();
                if( backgroundColor != null )
                {
                    g2.setColor( backgroundColor );
                    g2.fillRect( 0, 0, bufImage.getWidth(), bufImage.getHeight() );
                }

                painter.print( g2, currentPage );
                // Checked after drawing, so a cancelled page is discarded: the method returns
                // without writing it or firing finish, while the finally block still closes any
                // zip opened so far.
                if( cancelled )
                {
                    return;
                }
                // A single-page export is written as a bare PNG and its stream is closed here; any
                // other count goes into one shared zip.
                if( numPages == 1 )
                {
                    OutputStream os = getOutputStream();
                    ImageIO.write( bufImage, "PNG", os );
                    os.close();
                }
                else
                {
                    zos = appendPageToZip( bufImage, counter, zos );
                }
                currentPage++;
                counter++;
            }
        }
        finally
        {
            if( zos != null )
            {
                zos.close();
            }
        }
        fireFinish();
    }

    /**
     * Opens the zip over getOutputStream() on first use and returns it, so the caller must keep
     * the returned stream for the next page. Entry names use counter, the position within this
     * export rather than the page index: the first entry is name.png, then name_1.png, name_2.png
     * and so on.
     */
    private ZipOutputStream appendPageToZip( BufferedImage bufImage, int counter, ZipOutputStream zos )
        throws IOException
    {
        if( zos == null )
        {
            zos = new ZipOutputStream( getOutputStream() );
        }
        String name = getResultDocumentName();
        if( counter > 0 )
        {
            name += "_" + counter;
        }
        name += ".png";
        zos.putNextEntry( new ZipEntry( name ) );
        ImageIO.write( bufImage, "PNG", zos );
        zos.closeEntry();
        return zos;
    }

    /**
     * get a destination to write into. All content that was written into the destination is the result.
     *
     * @return the destination
     * @throws IOException write error
     */
    protected abstract OutputStream getOutputStream() throws IOException;

    /** {@inheritDoc} */
    @Override
    public boolean cancel()
    {
        // Only sets the flag. export notices it once the page currently being drawn is finished,
        // and export clears it again at its start.
        cancelled = true;
        return true;
    }

    /**
     * <p>setSize.</p>
     *
     * @param width a int.
     * @param height a int.
     */
    public void setSize( int width, int height )
    {
        // Each dimension is clamped independently: with a maximum of 2000×3000, setSize(2500,
        // 1000) logs one warning and stores 2000×1000.
        if( width > maxWidth || height > maxHeight )
        {
            LOGGER.warn( Msg.getMsg( "Export.reachMaxSize", maxWidth, maxHeight ) );
        }
        this.pageWidth = width > maxWidth ? maxWidth : width;
        this.pageHeight = height > maxHeight ? maxHeight : height;
    }

    /** {@inheritDoc} */
    @Override
    public void setPrintRange( int from, int to )
    {
        // Stored without checks; export validates both values against the page count.
        this.fromPage = from;
        this.toPage = to;
    }
}
