/*
 * Renders each page of a report to one encoded image, such as PNG or JPEG, so that every page
 * stored by the engine ends up as the bytes of a picture. At init the engine's page store is
 * wrapped by an ImagePagesList. Raw page data goes into an in-memory store, and the encoded image
 * goes on to the wrapped store. The in-memory store is shared with a PagesListRenderData, which
 * feeds the viewer's printing code when a page is drawn onto a BufferedImage. Page size, zoom,
 * margins and background all come from report and user properties and are fixed once in init,
 * before super.init() runs.
 */
package com.inet.report.renderer.image;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ErrorResponse;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportProperties;
import com.inet.report.list.ByteChunkStore;
import com.inet.report.list.MemoryChunkStore;
import com.inet.report.util.PdfBuffer;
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
import java.text.NumberFormat;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * This renderer creates images for a report, one image per page in the given output format.
 */
public class ImageRenderer extends ErrorResponse {

    /**
     * Reads from the same in-memory chunk store that ImagePagesList writes raw pages into, so a
     * page can be printed right after it is stored.
     */
    private transient PagesListRenderData renderData;

    private final String format;

    /**
     * Size of every page image in pixels, after zoom and orientation; all pages share it.
     */
    private transient PageFormat pageFormat;

    private transient Color background;

    /**
     * Chooses TYPE_INT_ARGB (true) or TYPE_INT_RGB (false) for each page image.
     */
    private transient boolean transparent;

    /**
     * Create a new renderer.
     * 
     * @param engine the {@link Engine} with the data.
     * @param format the output format.
     */
    public ImageRenderer( Engine engine, String format ) {
        super( engine );
        this.format = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init() throws ReportException {
        // The raw store must exist before both the wrapper and the render data, because both of
        // them hold it.
        MemoryChunkStore pageList = new MemoryChunkStore();
        setPagesList( new ImagePagesList( getPagesList(), pageList ) );
        renderData = new PagesListRenderData( pageList );
        pageFormat = createPageFormat();
        // Rounds the pixel size to the nearest integer, e.g. 793.4 becomes 793 and 793.5 becomes
        // 794.
        int width = (int)(pageFormat.getWidth() + 0.5);
        int height = (int)(pageFormat.getHeight() + 0.5);
        // The product is taken in long so that large sides cannot overflow int; 2048 x 2048 =
        // 4194304 pixels is still accepted, while 2049 x 2048 is rejected.
        if( ((long)width) * height > 4194304L ) {
            throw ReportExceptions.createExceptionForMessage( "ImgToLarge" );
        }
        if( width <= 0 && height <= 0 ) {
            throw ReportExceptions.createExceptionForMessage( "ImgIsZero" );
        }
        Properties properties = getEngine().getUserProperties();
        if( properties != null ) {
            // background color
            String property = properties.getProperty( "background" );
            if( property != null ) {
                int argb;
                // "0xFF0000" is read as hex and "16711680" as decimal; text that is not a number,
                // or a hex value above 0x7FFFFFFF, makes parseInt throw NumberFormatException out
                // of init.
                if( property.toLowerCase().startsWith( "0x" ) ) {
                    argb = Integer.parseInt( property.substring( 2 ), 16 );
                } else {
                    argb = Integer.parseInt( property );
                }
                background = RDC.toJavaColor( argb );
            }
        }
        // if background is null and the format support transparent images show report in transparent/unchanged colors
        if( format.equals( "jpg" ) || format.equals( "jpeg" ) || format.equals( "bmp" ) || format.equals( "gif" ) ) {
            if( background == null ) {
                background = Color.WHITE;
            }
            transparent = false;
        } else {
            // An ARGB image is used when there is no background or a translucent one; an opaque
            // background gives an RGB image.
            transparent = background == null || background.getAlpha() != 255;
        }
        // Runs only after the page store, render data, page format and colours are all set.
        super.init();
    }

    /**
     * Report sizes are in twips and are divided by 15 to get pixels; e.g. a width of 11906 twips
     * gives 793 px, since the integer division drops the remainder.
     */
    private PageFormat createPageFormat() throws ReportException {
        // create PageFormat, the report sizes are in twips (15 twips per pixel)
        PageFormat pageFormat = new PageFormat();
        ReportProperties reportProperties = getReportProperties();
        Paper paper = new Paper();
        int paperWidth = reportProperties.getPaperWidth() / 15;
        int paperHeight = reportProperties.getPaperHeight() / 15;
        int leftMargin = reportProperties.getMarginLeft() / 15;
        int topMargin = reportProperties.getMarginTop() / 15;
        int rightMargin = reportProperties.getMarginRight() / 15;
        int bottomMargin = reportProperties.getMarginBottom() / 15;
        // apply zoom property
        Properties properties = getEngine().getUserProperties();
        if( properties != null ) {
            try {
                double zoom = 1;
                String value = properties.getProperty( "zoom" );
                if( value != null ) {
                    try {
                        // The percent parse depends on the locale; "150%" gives 1.5, and when it
                        // fails a plain number such as "1.5" is parsed instead.
                        zoom = NumberFormat.getPercentInstance().parse( value.trim() ).doubleValue();
                    } catch( Exception e ) {
                        zoom = Double.parseDouble( value );
                    }
                } else {
                    value = properties.getProperty( "width" );
                    if( value != null ) {
                        // Scales the page to the requested pixel width; e.g. width "1000" with a
                        // paper width of 793 gives a zoom of about 1.261. The "height" property is
                        // read only when neither "zoom" nor "width" is set.
                        zoom = (double)Integer.parseInt( value ) / paperWidth;
                    } else {
                        value = properties.getProperty( "height" );
                        if( value != null ) {
                            zoom = (double)Integer.parseInt( value ) / paperHeight;
                        }
                    }
                }
                // Compound assignment on int truncates, e.g. 793 * 1.261 = 999.97 becomes 999.
                if( zoom != 1 ) {
                    paperWidth *= zoom;
                    paperHeight *= zoom;
                    leftMargin *= zoom;
                    topMargin *= zoom;
                    rightMargin *= zoom;
                    bottomMargin *= zoom;
                }
            } catch( Throwable e ) {
                BaseUtils.error( e );
            }
        }
        // landscape
        if( reportProperties.getPaperOrient() == 2 ) {
            pageFormat.setOrientation( PageFormat.LANDSCAPE );
            int temp = paperWidth;
            paperWidth = paperHeight;
            paperHeight = temp;
            temp = leftMargin;
            leftMargin = topMargin;
            topMargin = rightMargin;
            rightMargin = bottomMargin;
            bottomMargin = temp;
        }
        paper.setSize( paperWidth, paperHeight );
        // The printable area is the paper minus all four margins, all measured after zoom and
        // rotation.
        paper.setImageableArea( leftMargin, topMargin, paperWidth - leftMargin - rightMargin, paperHeight
            - topMargin
            - bottomMargin );
        pageFormat.setPaper( paper );
        return pageFormat;
    }

    /**
     * internal class for caching the rendering pages.
     */
    private class ImagePagesList implements ByteChunkStore {

        private final ByteChunkStore delegate;

        /**
         * Holds the raw page data and answers the reads; the delegate gets the encoded images and
         * the final output.
         */
        private final ByteChunkStore pageList;

        ImagePagesList( ByteChunkStore delegate, ByteChunkStore pageList ) {
            this.delegate = delegate;
            this.pageList = pageList;
        }

        /**
         * Draws one page into a fresh image, filling it with the background first when one is set.
         * It then prints the page through a PrinterJobProgress with a Transparency attribute, and
         * encodes the result in the configured format.
         */
        private byte[] renderPage( int index ) throws ReportException {
            try {
                int width = (int)(pageFormat.getWidth() + 0.5);
                int height = (int)(pageFormat.getHeight() + 0.5);
                int type = transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

                BufferedImage image = new BufferedImage( width, height, type );
                Graphics g = image.getGraphics();
                if( background != null ) {
                    g.setColor( background );
                    g.fillRect( 0, 0, width, height );
                }
                HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
                // Errors reported by the print job are only logged through showError; the page
                // result code is still checked below.
                attrs.add( new Transparency() );
                PrinterJobProgress printerJob = new PrinterJobProgress( null, null, attrs, renderData ) {

                    @Override
                    public void showError( Throwable e ) {
                        BaseUtils.error( e );
                    }
                };
                int result = printerJob.print( g, pageFormat, index );
                g.dispose();
                // Any result other than PAGE_EXISTS, such as NO_SUCH_PAGE, becomes a
                // ReportException instead of an empty image.
                if( result != Printable.PAGE_EXISTS ) {
                    throw ReportExceptions.createExceptionForMessage( "Page was not print to image." );
                }
                PdfBuffer buffer = new PdfBuffer();
                // ImageIO.write returns false when no writer is registered for the format name,
                // e.g. an unknown extension.
                if( !ImageIO.write( image, format, buffer ) ) {
                    throw ReportExceptions.createExceptionWithArgNoContext( "ImgWrtNotFound", format );
                }
                return buffer.toByteArray();
            } catch( Throwable th ) {
                // Every Throwable, including the ReportExceptions thrown above, is wrapped so that
                // callers see one exception type.
                throw ReportExceptions.wrapExceptionNoContext( th );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setData( byte[] data ) throws IllegalStateException {
            try {
                pageList.setData( data );
                // The raw data is stored first, because renderPage reads it back through
                // renderData; getWriteIndex() - 1 is the index of the chunk just written.
                delegate.setData( renderPage( pageList.getWriteIndex() - 1 ) );
            } catch( ReportException re ) {
                throw new IllegalStateException( re );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setDataAt( byte[] data, int index ) throws IllegalStateException {
            try {
                pageList.setDataAt( data, index );
                // The stored raw chunk and the rendered image keep the same index; a failure is
                // turned into an IllegalStateException, as the interface signature requires.
                delegate.setDataAt( renderPage( index - 1 ), index );
            } catch( ReportException re ) {
                throw new IllegalStateException( re );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getChunk( int index ) {
            // Reads, counts and header go to the raw store, while output, footer and flush go to
            // the delegate.
            return pageList.getChunk( index );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getWriteIndex() {
            return pageList.getWriteIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getReadIndex() {
            return pageList.getReadIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setHeader( byte[] data ) throws IllegalStateException {
            pageList.setHeader( data );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void reset() {
            // Both stores are cleared so that raw pages and images stay in step.
            pageList.reset();
            delegate.reset();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return pageList.getCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getChunkCopy( int index ) {
            return pageList.getChunkCopy( index );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertData( byte[] data, int index ) throws IllegalStateException {
            pageList.insertData( data, index );

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] toBytes() {
            // The output bytes are the encoded images gathered in the delegate, not the raw page
            // data.
            return delegate.toBytes();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void appendData( byte[] data ) throws IllegalStateException {
            delegate.appendData( data );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFooter( byte[] data ) throws IllegalStateException {
            delegate.setFooter( data );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void flush() {
            delegate.flush();
        }

    }

    /**
     * internal helper class for printing the report.
     */
    private static class PagesListRenderData implements RenderData {

        private final ByteChunkStore pages;

        PagesListRenderData( ByteChunkStore pages ) {
            this.pages = pages;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getFontData( int fontId ) {
            // Font ids map to chunk indices shifted by one, e.g. font id 1 is read from chunk 0.
            return pages.getChunkCopy( fontId - 1 );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPageCount() throws ViewerException {
            // Reports an unbounded page count, so whether a page exists depends only on what the
            // chunk store returns for that index.
            return Integer.MAX_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getPageData( int index ) throws ViewerException {
            return pages.getChunk( index );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RenderData getCopy() {
            // Only font and page data are served; every other member throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getExportChunkCount( Properties exportProperties ) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getGroupTree() throws ViewerException {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getNextExportChunk() throws ViewerException {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Properties getProperties() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getReportLocation() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getReportProperty( String name ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getReportTitle() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPromptOnRefresh() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] refreshPageData( int page ) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resetServerCacheTimeout() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] search( String textToFind, int offset, int page ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setPromptOnRefresh( boolean isPromptOnRefresh ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setReportLocation( String location ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setReportProperty( String name, String value ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setReportTitle( String title ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void stop() {
            throw new UnsupportedOperationException();
        }

    }

}
