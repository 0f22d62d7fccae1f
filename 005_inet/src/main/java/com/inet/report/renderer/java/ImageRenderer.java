/*
 * Renders each report page into a raster image in the requested ImageIO format. The inherited
 * endPage writes the page's viewer data into a private buffered output. This class then wraps that
 * buffer as print data and prints the page through PrinterJobProgress onto a BufferedImage. It
 * encodes the image and adds the bytes to the real document output. setUserProperties must come
 * before startDocument and setPageFormat so that the background and size settings apply, and
 * setPageFormat must come before the first endPage.
 */
package com.inet.report.renderer.java;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.BufferedDocumentOutput;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.DocumentType;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.print.Transparency;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Class which converts the metafile to an image. Can create several graphic formats.
 */
public class ImageRenderer extends JavaRenderer
{
    /**
     * Print data wrapper
     */
    private static class DocumentRenderData implements RenderData
    {
        /**
         * Exposes the buffered page data to the print path. Only font data, the page count, the
         * page limit flag and page data are supported.
         */
        private final DocumentOutput output;

        DocumentRenderData( DocumentOutput output )
        {
            this.output = output;
        }

        @Override
        public byte[] getFontData( int fontID )
        {
            // Shifts the ID down by one before the lookup, so font ID 1 reads entry 0 of the
            // output.
            return output.getFontData( fontID - 1 );
        }

        @Override
        public int getPageCount() throws ViewerException
        {
            // Reports no upper bound, so the page count never stops the requested page index from
            // being printed.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isPageLimitExceeded()
        {
            return output.isPageLimitExceeded();
        }

        @Override
        public byte[] getPageData( int pageNo ) throws ViewerException
        {
            return output.getPageData( pageNo );
        }

        /**
         * This method and every one below throw UnsupportedOperationException, because printing a
         * single page needs none of them.
         */
        @Override
        public RenderData getCopy()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportProperty( String key )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getExportChunkCount( Properties exportProperties ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getNextExportChunk() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stop()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getGroupTree() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] search( String text, int startPage, int searchFlags )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] refreshPageData( int pageNumber ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportTitle()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportProperty( String key, String value )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportLocation()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportTitle( String title )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPromptOnRefresh()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportLocation( String reportURL )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPromptOnRefresh( boolean val )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resetServerCacheTimeout()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Internal buffer that receives the viewer page data from the inherited endPage; the finished
     * images go to getDocumentOutput() instead.
     */
    private BufferedDocumentOutput documentOutput = new BufferedDocumentOutput();

    private PageFormat pageFormat;

    private boolean useAlpha;

    private String format;

    private Color background;

    /**
     * Index passed to print; it is incremented once per endPage, so it follows the order in which
     * pages were added to the buffer.
     */
    private int pageIndex = 0;

    private Properties properties;

    /**
     * Stores a report to an image file.
     * 
     * @param format The format of image file.
     */
    public ImageRenderer( String format )
    {
        // Makes the inherited renderer run in Image render mode.
        super( new FontRenderSource()
        {
            @Override
            public DocumentType.RenderMode getRenderMode()
            {
                return DocumentType.RenderMode.Image;
            }
        } );
        this.format = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DocumentOutput getOutput()
    {
        return documentOutput;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();

        if( properties != null )
        {
            String bg = properties.getProperty( "background" );
            if( bg != null && !bg.isEmpty() )
            {
                if( bg.startsWith( "#" ) )
                {
                    // The "#RRGGBB" form is parsed as hex and passed to Color(int), which ignores
                    // alpha bits, so the result is always opaque; for example "#FF0000" gives red.
                    // Eight hex digits above 7FFFFFFF make parseInt throw NumberFormatException.
                    background = new Color( Integer.parseInt( bg.substring( 1 ), 16 ) );
                }
                else
                {
                    if( bg.toLowerCase().startsWith( "0x" ) )
                    {
                        // The "0x" prefix is matched case-insensitively, and the hex value is
                        // converted by ColorUtils instead of Color(int).
                        background = ColorUtils.toJavaColor( Integer.parseInt( bg.substring( 2 ), 16 ) );
                    }
                    else
                    {
                        // Any other value is read as a decimal integer; a malformed value throws
                        // NumberFormatException out of startDocument.
                        background = ColorUtils.toJavaColor( Integer.parseInt( bg ) );
                    }
                }
            }
        }
        // These formats are given an opaque white background when none was set, and are drawn
        // without an alpha channel.
        if( format.equals( "jpg" ) || format.equals( "jpeg" ) || format.equals( "bmp" ) || format.equals( "gif" ) )
        {
            // do not support alpha channel
            if( background == null )
            {
                background = Color.WHITE;
            }
            useAlpha = false;
        }
        else
        {
            // ARGB is used when no background is set or the background alpha is below 255.
            useAlpha = background == null || background.getAlpha() != 255;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        try
        {
            // Adding 0.5 before the int cast rounds the page size to the nearest pixel.
            int width = (int)(pageFormat.getWidth() + 0.5);
            int height = (int)(pageFormat.getHeight() + 0.5);
            int imgType = useAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
            BufferedImage image = new BufferedImage( width, height, imgType );
            Graphics graphics = image.getGraphics();
            // Without a background an ARGB image stays fully transparent where nothing is printed.
            if( background != null )
            {
                graphics.setColor( background );
                graphics.fillRect( 0, 0, width, height );
            }
            HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
            attributes.add( new Transparency() );
            DocumentRenderData reportDocument = new DocumentRenderData( documentOutput );
            // Prints the next buffered page onto the image graphics; errors reported by the print
            // job are only logged.
            int res = new PrinterJobProgress( null, null, attributes, reportDocument )
            {
                @Override
                public void showError( Throwable t )
                {
                    BaseUtils.printStackTrace( t );
                }
            }.print( graphics, pageFormat, pageIndex++ );
            graphics.dispose();
            // Any result other than PAGE_EXISTS means the page was not drawn, and this is treated
            // as a failure.
            if( res != Printable.PAGE_EXISTS )
            {
                throw new IllegalStateException( "Page was not printed to image." );
            }
            MemoryStream memoryStream = new MemoryStream();
            // ImageIO.write returns false when no writer exists for the format name, which is
            // reported as ImgWrtNotFound with that name.
            if( ImageIO.write( image, format, memoryStream ) == false )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.ImgWrtNotFound, format );
            }
            getDocumentOutput().addPage( memoryStream.toByteArray() );
        }
        catch( Throwable e )
        {
            // Every failure in the block, including the exceptions thrown above, is converted into
            // a ReportException by the factory.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties properties )
    {
        super.setUserProperties( properties );
        // Kept for startDocument (background) and setPageFormat (zoom, width, height).
        this.properties = properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageFormat( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
        throws ReportException
    {
        super.setPageFormat( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );

        this.pageFormat = new PageFormat();
        Paper paper = new Paper();
        // Each page dimension is divided by 15 with integer division; for example, a width of
        // 12240 becomes 816.
        int width = pageWidth / 15;
        int height = pageHeight / 15;
        int left = leftMargin / 15;
        int top = topMargin / 15;
        int right = rightMargin / 15;
        int bottom = bottomMargin / 15;
        if( properties != null )
        {
            // Zoom is taken from "zoom", otherwise from "width", otherwise from "height"; only the
            // first property present is used.
            double zoom = 1;
            try
            {
                String zooml = properties.getProperty( "zoom" );
                if( zooml != null )
                {
                    zooml = zooml.trim();
                    int zi = 1;
                    // "150%" gives 1.5, and a plain "1.5" gives the same value.
                    if( zooml.endsWith( "%" ) )
                    {
                        zi = 100;
                        zooml = zooml.substring( 0, zooml.length() - 1 ).trim();
                    }
                    zoom = Double.parseDouble( zooml ) / zi;
                }
                else
                {
                    zooml = properties.getProperty( "width" );
                    if( zooml != null )
                    {
                        int w = Integer.parseInt( zooml );
                        // Derives the scale from the wanted pixel width; for example, a width of
                        // 408 on an 816-pixel page gives 0.5. The "height" branch below works the
                        // same way with the page height.
                        zoom = (double)w / width;
                    }
                    else
                    {
                        zooml = properties.getProperty( "height" );
                        if( zooml != null )
                        {
                            int h = Integer.parseInt( zooml );
                            zoom = (double)h / height;
                        }
                    }
                }
            }
            catch( Throwable th )
            {
                // A parse error is only logged; zoom stays 1 because it is assigned only after a
                // successful parse.
                BaseUtils.printStackTrace( th );
            }
            if( zoom != 1 )
            {
                // A zero or negative zoom is rejected; other values scale the size and every
                // margin, truncating each result.
                if( zoom <= 0 )
                {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "zoom", String.valueOf( zoom ) );
                }
                width = (int)(width * zoom);
                height = (int)(height * zoom);
                left = (int)(left * zoom);
                top = (int)(top * zoom);
                right = (int)(right * zoom);
                bottom = (int)(bottom * zoom);
            }
        }
        if( width <= 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "width", String.valueOf( width ) );
        }
        if( height <= 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "height", String.valueOf( height ) );
        }
        // Pixel count is computed in long to avoid int overflow and capped at 16777216. For
        // example, 816 x 1056 is 861696 and passes, but a zoom of 5 gives 4080 x 5280 = 21542400
        // and is rejected.
        long bytes = width * (long)height;
        if( bytes > 16 * 1024 * 1024 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.ImgToLarge, String.valueOf( 16 * 1024 * 1024 ),
                String.valueOf( bytes ) );
        }

        // Landscape swaps width and height and rotates the margins: left takes top, top takes
        // right, right takes bottom, and bottom takes the old left.
        if( landscape )
        {
            pageFormat.setOrientation( PageFormat.LANDSCAPE );
            int h = height;
            height = width;
            width = h;
            h = left;
            left = top;
            top = right;
            right = bottom;
            bottom = h;
        }

        paper.setSize( width, height );
        // The imageable area is the paper minus the four margins.
        paper.setImageableArea( left, top, width - left - right, height - top - bottom );
        pageFormat.setPaper( paper );
    }

}
