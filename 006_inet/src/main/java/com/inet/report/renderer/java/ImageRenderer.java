/*
 * Renders a report page by page into images encoded in the given ImageIO format. The inherited
 * StreamRenderer.endPage first writes each page as viewer stream data into a private in-memory
 * output. endPage then replays that page through a PrinterJobProgress onto a BufferedImage and
 * adds the encoded bytes to getOutput(). User properties drive the background color and zoom, so
 * setUserProperties has to come before startDocument and setPageLayout for them to apply.
 * setPageLayout has to come before endPage, because it creates the PageFormat that sizes the
 * image.
 */
package com.inet.report.renderer.java;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.MemoryDocumentOutput;
import com.inet.report.renderer.doc.DocCapabilities;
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
 * A Renderer that renders each page of a document into an image.
 */
public class ImageRenderer extends StreamRenderer {

    /**
     * Receives the stream-format pages and fonts written by the superclass; the print job reads
     * pages back from here by index, while the finished images go to getOutput().
     */
    private MemoryDocumentOutput output = new MemoryDocumentOutput();
    private PageFormat pageFormat;
    /**
     * True when the image gets an alpha channel (TYPE_INT_ARGB), false for plain RGB.
     */
    private boolean opaque;
    private String format;
    private Color background;

    /**
     * Zero-based index of the next page to print from output; advanced once per endPage call, even
     * when printing then fails.
     */
    private int printedPages = 0;

    private Properties userProperties;

    /**
     * @param format the type of image to generate, see {@link ImageIO} for details. e.g. "jpg" or "png"
     */
    public ImageRenderer( String format )
    {
        // The Image render mode goes to the superclass, which passes these capabilities on to its
        // font writer.
        super(new RenderCapabilities()
        {
            @Override
            public DocCapabilities.RenderMode getRenderMode()
            {
                return DocCapabilities.RenderMode.Image;
            }

        });
        this.format = format;
    }

    @Override
    protected DocumentOutput getDocumentOutput() {
        // Makes the superclass write its page and font data into the in-memory output instead of
        // the final one.
        return output;
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();

        if( userProperties != null )
        {
            String backgroundColorCode = userProperties.getProperty( "background" );
            if( backgroundColorCode != null && !backgroundColorCode.isEmpty() )
            {
                // With '#', the hex digits go to Color(int), which ignores alpha bits, so the
                // color is fully opaque; e.g. '#FF0000' gives red. A malformed number throws
                // NumberFormatException out of this method.
                if( backgroundColorCode.startsWith( "#" ) )
                {
                    int rgba = Integer.parseInt( backgroundColorCode.substring( 1 ), 16 );
                    background = new Color( rgba );
                }
                else
                {
                    // hex value with "0x" prefix or decimal value
                    if( backgroundColorCode.toLowerCase().startsWith( "0x" ) )
                    {
                        // The '0x' and plain decimal forms both end in ColorUtils.toJavaColor and
                        // differ only in radix, so '0xFF' and '255' produce the same color.
                        backgroundColorCode = backgroundColorCode.substring( 2 );
                        int rgba = Integer.parseInt( backgroundColorCode, 16 );
                        background = ColorUtils.toJavaColor( rgba );
                    }
                    else
                    {
                        int rgb = Integer.parseInt( backgroundColorCode );
                        background = ColorUtils.toJavaColor( rgb );
                    }
                }
            }

        }
        // a image format with transparency?
        if( !format.equals( "jpg" ) && !format.equals( "jpeg" ) && !format.equals( "bmp" ) && !format.equals( "gif" ) )
        {
            //use an alpha channel if no background color is set or if it is not fully opaque.
            opaque = background == null || background.getAlpha() != 255;
        }
        else
        {
            //default to white if no background was given
            if (background == null)
            {
                // The format names above are matched exactly, so only lower-case names hit this
                // branch. These formats get no alpha channel, so white fills in for a missing
                // background. Other formats, such as png, keep transparency when the color is
                // absent or not fully opaque.
                background = Color.WHITE;
            }
            //no alpha channel for this format
            opaque = false;
        }
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
        try
        {
            // Rounds the page size in points to whole pixels, one pixel per point. In landscape,
            // PageFormat reports the rotated size, so the image width is the w that setPageLayout
            // computed before its swap.
            int width = (int) (pageFormat.getWidth() + 0.5);
            int height = (int) (pageFormat.getHeight() + 0.5);

            // Construct the BufferedImage
            int imageType = opaque ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

            // A new ARGB image starts fully transparent, so without a background the unpainted
            // areas stay transparent.
            BufferedImage bi = new BufferedImage( width, height, imageType );
            Graphics g = bi.getGraphics();

            // Fill the background
            if( background != null )
            {
                g.setColor( background );
                g.fillRect( 0, 0, width, height );
            }

            HashPrintRequestAttributeSet settings = new HashPrintRequestAttributeSet();
            settings.add( new Transparency() );

            // Lets the print job read the page that super.endPage just wrote, and its fonts, from
            // the in-memory output.
            final OutputRenderData outputRenderData = new OutputRenderData( output );

            // Errors reported through showError are only printed here; the page check below relies
            // on the return code of print.
            PrinterJobProgress printerJobProgress = new PrinterJobProgress( null, null, settings, outputRenderData )
            {
                @Override
                public void showError( Throwable throwable )
                {
                    BaseUtils.printStackTrace( throwable );
                }
            };
            // Prints page printedPages onto the image graphics; the post-increment moves to the
            // next page before the result is checked.
            int n = printerJobProgress.print( g, pageFormat, printedPages++ );

            // The graphics is released before encoding; the drawn pixels stay in bi.
            g.dispose();

            if( n == Printable.PAGE_EXISTS )
            {

                MemoryStream target = new MemoryStream();
                // ImageIO.write returns false when no writer exists for the format name, which
                // becomes an ImgWrtNotFound report error.
                if( ImageIO.write( bi, format, target ) )
                {
                    getOutput().addPage(target.toByteArray());
                }
                else
                {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.ImgWrtNotFound, format );
                }
            }
            else
            {
                throw new IllegalStateException( "Page was not printed to image." );
            }

        }
        catch( Throwable e )
        {
            // Every throwable from the steps above, including the report exceptions raised there,
            // is passed to createReportExceptionWithCause.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

    }

    @Override
    public void setUserProperties( Properties userProperties ) {
        super.setUserProperties( userProperties );
        // Kept for startDocument (background) and setPageLayout (zoom, width, height).
        this.userProperties = userProperties;
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin,
                               int rightMargin ) throws ReportException {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.pageFormat = new PageFormat();
        Paper paper = new Paper();

        // Values in twips, slice by 15 to convert into point (pixel on 72dpi screen).
        int w = width / 15;
        // Like w, this is truncated toward zero; e.g. a page 11906 twips wide and 16838 high gives
        // w 793 and h 1122.
        int h = height / 15;
        int mleft = leftMargin / 15;
        int mtop = topMargin / 15;
        int mright = rightMargin / 15;
        int mbottom = bottomMargin / 15;


        // detect zoom to calculate new dimensions
        if( userProperties != null  )
        {
            // Only one source sets the zoom, checked in the order zoom, width, height. E.g. '150%'
            // gives 1.5 and '2' gives 2.0; a width property of 1586 with w 793 gives 2.0.
            double zoom = 1.0;
            try {

                String zoomString = userProperties.getProperty( "zoom" );
                if( zoomString != null )
                {
                    zoomString = zoomString.trim();
                    int scaler = 1;
                    if( zoomString.endsWith( "%" ) )
                    {
                        scaler = 100;
                        zoomString = zoomString.substring( 0, zoomString.length() - 1 ).trim();
                    }
                    double zoomFactor = Double.parseDouble( zoomString );

                    zoom = zoomFactor / scaler;
                }
                else if( userProperties.getProperty( "width" ) != null )
                {
                    int properWidth = Integer.parseInt( userProperties.getProperty( "width" ) );
                    zoom = properWidth / (double) w;

                }
                else if( userProperties.getProperty( "height" ) != null )
                {
                    int properHeight = Integer.parseInt( userProperties.getProperty( "height" ) );
                    zoom = properHeight / (double) h;
                }
            }
            catch( Throwable e ) {
                // Each branch parses before it assigns, so any parse error is printed and leaves
                // zoom at 1.0 and the page unscaled.
                BaseUtils.printStackTrace( e );
            }
            if( zoom != 1 )
            {
                // Rejects a zero or negative zoom, e.g. '-50%' or a width property of 0.
                if( zoom <= 0 )
                {
                    ReportException rException = ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "zoom", String.valueOf( zoom ) );
                    throw rException;
                }

                // The compound assignment casts back to int and truncates: 793 * 1.5 = 1189.5
                // becomes 1189. The margins are scaled by the same factor.
                w *= zoom;
                h *= zoom;
                mleft *= zoom;
                mtop *= zoom;
                mright *= zoom;
                mbottom *= zoom;
            }
        }

        // These checks run with or without user properties; without zoom, a page under 15 twips in
        // either direction ends up as 0 and is rejected.
        if( w <= 0 )
        {
            ReportException rException = ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "width", String.valueOf( w ) );
            throw rException;
        }
        if( h <= 0 )
        {
            ReportException rException = ReportExceptionFactory.createReportException( ReportErrorCode.negativeParam, "height", String.valueOf( h ) );
            throw rException;
        }

        // The product is taken as long so that big sizes cannot overflow int; the limit is
        // 16,777,216 pixels. E.g. 793 x 1122 at zoom 4 gives 3172 x 4488 = 14,235,936 and passes,
        // while zoom 5 gives 3965 x 5610 = 22,243,650 and fails.
        final long maxPixel = 4096 * 4096;
        final long size = ((long)w) * h;
        if( size > maxPixel )
        {
            ReportException rException = ReportExceptionFactory.createReportException( ReportErrorCode.ImgToLarge, String.valueOf( maxPixel ),
                                                                                      String.valueOf( size ) );
            throw rException;
        }

        if( landscape )
        {
            // Paper is described unrotated, so the size and margins are turned. E.g. left 10, top
            // 20, right 30 and bottom 40 become paper left 20, top 30, right 40 and bottom 10.
            pageFormat.setOrientation( PageFormat.LANDSCAPE );

            int t = w;
            w = h;
            h = t;

            t = mleft;
            mleft = mtop;
            mtop = mright;
            mright = mbottom;
            mbottom = t;
        }
        paper.setSize( w, h );
        // The imageable area is the paper minus its margins, in points.
        paper.setImageableArea( mleft, mtop, w - mleft - mright, h - mtop - mbottom );

        pageFormat.setPaper( paper );
    }

    /**
     * Minimal RenderData over a DocumentOutput for the print job. It serves only font data, page
     * data, the page count and the page limit flag; every other method throws
     * UnsupportedOperationException.
     */
    private static class OutputRenderData implements RenderData {

        private final DocumentOutput output;

        OutputRenderData( DocumentOutput output )
        {
            this.output = output;
        }

        @Override
        public RenderData getCopy()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getFontData( int index )
        {
            // Font indexes are shifted down by one before the output is asked, so index 1 reads
            // output font 0.
            return output.getFontData( index - 1 );
        }

        @Override
        public int getPageCount() throws ViewerException
        {
            // Reports the largest int so that no page index is refused by a count check; the page
            // itself comes from getPageData.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isPageLimitExceeded()
        {
            return output.isPageLimitExceeded();
        }

        @Override
        public byte[] getPageData( int index ) throws ViewerException
        {
            // Page indexes are passed on unchanged; endPage supplies them from printedPages,
            // starting at 0.
            return output.getPageData( index );
        }

        @Override
        public String getReportTitle()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stop()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getExportChunkCount( Properties arg0 ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getNextExportChunk() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportProperty( String arg0 )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getGroupTree() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportLocation()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPromptOnRefresh()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] refreshPageData( int arg0 ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resetServerCacheTimeout()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] search( String arg0, int arg1, int arg2 )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPromptOnRefresh( boolean arg0 )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportLocation( String arg0 )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportProperty( String arg0, String arg1 )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportTitle( String arg0 )
        {
            throw new UnsupportedOperationException();
        }
    }

}
