/*
 * Renders report pages into encoded images in the ImageIO format given at construction.
 * initRenderer turns the report's paper size and margins, optionally scaled by user properties,
 * into a pixel page format, chooses the background and whether an alpha channel is needed, and
 * wraps the current page store in ImagePageCollector. Each page given to the collector through
 * setPageData2 is kept as raw data in a new PageList, drawn by a PrinterJobProgress that reads
 * that list through ImageRenderData, encoded, and stored in the wrapped store. Rendering reads
 * pageFormat, background, transparent and renderData, which only initRenderer sets.
 */
package com.inet.report.renderer.image;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportProperties;
import com.inet.report.RenderContext;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.PageList;
import com.inet.report.list.PageStore;
import com.inet.report.util.MemoryStream;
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
 * Rendert den Bericht in ein Bild. Jede Seite wird in ein neues Bild gesetzt.
 */
public class PageImageRenderer extends RenderContext
{

    /**
     * Erstellt die Bilder.
     */
    private transient ImageRenderData renderData;

    /**
     * Das Format aller Bilder
     */
    private final String imageFormat;

    /**
     * Das PageFormat für alle Seiten
     */
    private transient PageFormat pageFormat;

    /**
     * Der Hintergrund für alle Bilder
     */
    private transient Color background;

    /**
     * Legt fest, ob die Bilder einen Transparenzkanal benötigen
     */
    private transient boolean transparent;

    /**
     * Erzeugt einen neuen PageImageRenderer
     * 
     * @param engine Die Klasse Engine
     * @param imageFormat Das Format für die generierten Bilder
     */
    public PageImageRenderer( Engine engine, String imageFormat )
    {
        super( engine );
        this.imageFormat = imageFormat;
    }

    /**
     * interner nutzung für copy
     * 
     * @param other das ursprungs PageImageRenderer
     */
    private PageImageRenderer( PageImageRenderer other )
    {
        super( other );
        // Only imageFormat is carried over; pageFormat, background, transparent and renderData
        // stay at their defaults in the copy until its own initRenderer sets them.
        imageFormat = other.imageFormat;

    }

    @Override
    protected ReportContext createCopy()
    {
        return new PageImageRenderer( this );
    }

    /**
     * Wandelt den gerenderten Seiten in Grafiken um
     * 
     * @see com.inet.report.RenderContext#initRenderer()
     */
    @Override
    protected void initRenderer() throws ReportException
    {
        // The setup below runs only when isInitRequired says so; the superclass initRenderer at
        // the end runs either way.
        if( isInitRequired() )
        {
            // The new PageList keeps the incoming raw page data, and the store in place so far
            // becomes the collector's target for the encoded images; renderData reads from the new
            // list so the print job can fetch pages back.
            PageStore image = new PageList();
            setPageStore( new ImagePageCollector( getPageStore(), image ) );
            renderData = new ImageRenderData( image );

            pageFormat = getPageFormat();
            // Each side is rounded to the nearest whole pixel by adding 0.5 before the cast, e.g.
            // 792.6 becomes 793; renderPage repeats this so the image matches the size checked
            // here.
            int width = (int)( pageFormat.getWidth() + 0.5 );
            int height = (int)( pageFormat.getHeight() + 0.5 );
            // The product is taken in long so large sides cannot overflow int before the compare;
            // the limit is 4194304 pixels, so 2048 x 2048 passes and 2049 x 2048 fails.
            if( (long)width * (long)height > 4194304L )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.ImgToLarge, String.valueOf( 4194304 ),
                        String.valueOf( ( (long)width * (long)height ) ) );
            }
            // A zero or negative side passes the area check, because its product is not above the
            // limit, so it is caught here instead.
            if( width <= 0 || height <= 0 )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.ImgIsZero );
            }

            // Parsing errors in the background property are not caught, so a value that doesn't
            // parse makes initRenderer throw NumberFormatException.
            Properties props = getEngine().getUserProperties();
            if( props != null )
            {
                String param = props.getProperty( "background" );
                if( param != null )
                {
                    // Lower-casing lets an upper-case 0X prefix be recognised; a prefixed value is
                    // parsed in base 16, e.g. "0xFF0000" gives 16711680, while "255" is read as
                    // decimal.
                    param = param.toLowerCase();
                    int c;
                    if( param.startsWith( "0x" ) )
                    {
                        c = Integer.parseInt( param.substring( 2 ), 16 );
                    }
                    else
                    {
                        c = Integer.parseInt( param );
                    }
                    background = ColorUtils.toJavaColor( c );
                }
            }
            // The compare is exact and case-sensitive, so only these four lower-case names get an
            // opaque image with white as the default background; "JPG" would take the other
            // branch.
            if( imageFormat.equals( "jpg" ) || imageFormat.equals( "jpeg" ) || imageFormat.equals( "bmp" )
                || imageFormat.equals( "gif" ) )
            {
                if( background == null )
                {
                    background = Color.WHITE;
                }
                transparent = false;
            }
            else
            {
                // Other formats get an alpha channel unless a background with an alpha of
                // 255 was given.
                transparent = background == null || background.getAlpha() != 255;
            }
        }
        super.initRenderer();
    }

    /**
     * Builds the page geometry: paper size and margins are divided by 15 with integer truncation,
     * e.g. 9000 becomes 600, then optionally scaled by a zoom factor and, for orientation 2,
     * rotated.
     */
    private PageFormat getPageFormat() throws ReportException
    {
        PageFormat pf = new PageFormat();
        ReportProperties prop = getReportProperties();
        Paper paper = new Paper();

        int pw = prop.getPaperWidth() / 15;
        int ph = prop.getPaperHeight() / 15;
        int ml = prop.getMarginLeft() / 15;
        int mt = prop.getMarginTop() / 15;
        int mr = prop.getMarginRight() / 15;
        int mb = prop.getMarginBottom() / 15;
        // Zoom comes from the first of the zoom, width or height user properties that is set; with
        // none of them it stays 1 and nothing is scaled.
        Properties props = getEngine().getUserProperties();
        if( props != null )
        {
            try
            {
                double zoom = 1;
                String param = props.getProperty( "zoom" );
                if( param != null )
                {
                    try
                    {
                        // The default-locale percent parser takes text such as "150%" as 1.5; if
                        // it fails, e.g. on "1.5" without a percent sign, the text is read as a
                        // plain factor, so "150" would mean 150 times.
                        zoom = NumberFormat.getPercentInstance().parse( param.trim() ).doubleValue();
                    }
                    catch( Exception e )
                    {
                        zoom = Double.parseDouble( param );
                    }
                }
                else
                {
                    param = props.getProperty( "width" );
                    if( param != null )
                    {
                        // A target pixel width sets the factor against the truncated paper width,
                        // e.g. width 1200 on pw 600 gives 2.0; this uses the width from before the
                        // landscape swap below.
                        zoom = Integer.parseInt( param ) / (double)pw;
                    }
                    else
                    {
                        param = props.getProperty( "height" );
                        if( param != null )
                        {
                            zoom = Integer.parseInt( param ) / (double)ph;
                        }
                    }
                }
                if( zoom != 1 )
                {
                    // Compound assignment casts back to int, truncating each scaled value, e.g.
                    // 793 * 1.5 becomes 1189.
                    pw *= zoom;
                    ph *= zoom;
                    ml *= zoom;
                    mt *= zoom;
                    mr *= zoom;
                    mb *= zoom;
                }
            }
            catch( Throwable e )
            {
                // A failure while parsing the properties, such as a NumberFormatException, is only
                // logged; since scaling comes after all parsing, the unscaled sizes are then used.
                BaseUtils.printStackTrace( e );
            }
        }

        // 2 = Querformat
        if( prop.getPaperOrient() == 2 )
        {
            // Orientation 2 swaps paper width and height and rotates the margins: left takes top,
            // top takes right, right takes bottom, and bottom takes the old left.
            pf.setOrientation( PageFormat.LANDSCAPE );
            int h = pw;
            pw = ph;
            ph = h;
            h = ml;
            ml = mt;
            mt = mr;
            mr = mb;
            mb = h;
        }
        paper.setSize( pw, ph );
        // The imageable area is the paper minus its margins, e.g. 600 wide with margins 20 and 30
        // leaves 550.
        paper.setImageableArea( ml, mt, pw - ml - mr, ph - mt - mb );
        pf.setPaper( paper );
        return pf;
    }

    /**
     * Sammelt die Seiten und wandelt sie in Bilder um.
     */
    private class ImagePageCollector
        implements PageStore
    {

        /**
         * Hier werden die Bilder gespeichert.
         */
        private final PageStore imageList;

        /**
         * Hier werden die Seiten gespeichert.
         */
        private final PageStore pageList;

        /**
         * Erzeugt einen neuen PageCollector.
         * 
         * @param imageList Hier werden die Bilder gespeichert.
         * @param pageList Hier werden die Seiten gespeichert.
         */
        ImagePageCollector( PageStore imageList, PageStore pageList )
        {
            // imageList receives the encoded images and several write calls, while pageList keeps
            // the raw page and font data that the print job reads back.
            this.imageList = imageList;
            this.pageList = pageList;
        }

        /**
         * Rendert die Seite in ein Bild. Bei Problem wird eine Exception geworfen.
         * 
         * @param pageNo Die zu generierende Seite. (Die Zählung beginnt bei 0)
         * @return Das Bild als binärer Array
         * @throws ReportException Ist etwas schief gelaufen, wird diese Exception geworfen.
         */
        private byte[] renderPage( int pageNo ) throws ReportException
        {
            try
            {
                int width = (int)( pageFormat.getWidth() + 0.5 );
                int height = (int)( pageFormat.getHeight() + 0.5 );

                int imageType;
                // ARGB is used only when initRenderer decided an alpha channel is needed;
                // otherwise the image is RGB.
                if( transparent )
                {
                    imageType = BufferedImage.TYPE_INT_ARGB;
                }
                else
                {
                    imageType = BufferedImage.TYPE_INT_RGB;
                }

                BufferedImage bi = new BufferedImage( width, height, imageType );
                Graphics g = bi.getGraphics();

                // With no background the ARGB image starts fully transparent; the four opaque
                // formats always have a background here because initRenderer defaults it to white.
                if( background != null )
                {
                    g.setColor( background );
                    g.fillRect( 0, 0, width, height );
                }

                // The Transparency attribute is handed to the print job together with renderData
                // as its page source; errors it reports through showError are only logged.
                HashPrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
                set.add( new Transparency() );
                PrinterJobProgress job = new PrinterJobProgress( null, null, set, renderData )
                {
                    @Override
                    public void showError( Throwable exception )
                    {
                        BaseUtils.printStackTrace( exception );
                    }
                };
                // The page is drawn into the image's Graphics, which are disposed before the
                // result is checked; any result other than PAGE_EXISTS becomes an exception.
                int result = job.print( g, pageFormat, pageNo );
                g.dispose();
                if( result != Printable.PAGE_EXISTS )
                {
                    throw new IllegalStateException( "Page was not print to image." );
                }
                MemoryStream out = new MemoryStream();
                // ImageIO.write returns false when no writer exists for imageFormat, which is
                // reported as ImgWrtNotFound.
                if( !ImageIO.write( bi, imageFormat, out ) )
                {
                    throw ReportExceptionFactory
                            .createReportException( ErrorCode.ImgWrtNotFound, imageFormat );
                }
                return out.toByteArray();
            }
            catch( Throwable e )
            {
                // Every Throwable, including the ReportException and IllegalStateException raised
                // above, is passed to createReportExceptionWithCause.
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }

        /**
         * @see com.inet.report.list.PageStore#setGroupTree2(byte[])
         *      {@inheritDoc}
         */
        @Override
        public void setGroupTree2( byte[] data ) throws IllegalStateException
        {
            try
            {
                // The group tree goes to pageList, then the page at index pageCount - 1 is
                // rendered and its image bytes are stored in imageList as the group tree; with 3
                // pages, page index 2 is rendered.
                pageList.setGroupTree2( data );
                imageList.setGroupTree2( renderPage( pageList.getPageCount() - 1 ) );
            }
            catch( ReportException e )
            {
                // ReportException is wrapped because the store methods declare only
                // IllegalStateException.
                throw new IllegalStateException( e );
            }
        }

        /**
         * @see com.inet.report.list.PageStore#setPageData2(byte[], int)
         *      {@inheritDoc}
         */
        @Override
        public void setPageData2( byte[] data, int index ) throws IllegalStateException
        {
            try
            {
                // Raw data must be stored first because renderPage fetches it back from pageList
                // through renderData; the image is then stored under the same index but rendered
                // from index - 1, so index 1 renders page 0.
                pageList.setPageData2( data, index );
                imageList.setPageData2( renderPage( index - 1 ), index );
            }
            catch( ReportException e )
            {
                throw new IllegalStateException( e );
            }
        }

        /**
         * @see com.inet.report.list.PageStore#getPageData(int)
         *      {@inheritDoc}
         */
        @Override
        public byte[] getPageData( int index )
        {
            // Page and font reads and font writes go to pageList, the raw store the print job
            // reads.
            return pageList.getPageData( index );
        }

        /**
         * @see com.inet.report.list.PageStore#getPageCount()
         *      {@inheritDoc}
         */
        @Override
        public int getPageCount()
        {
            return pageList.getPageCount();
        }

        /**
         * @see com.inet.report.list.PageStore#appendFontData(byte[])
         *      {@inheritDoc}
         */
        @Override
        public void appendFontData( byte[] data ) throws IllegalStateException
        {
            // Font data lands in pageList, where ImageRenderData.getFontData looks it up during
            // rendering.
            pageList.appendFontData( data );
        }

        /**
         * @see com.inet.report.list.PageStore#clear()
         *      {@inheritDoc}
         */
        @Override
        public void clear()
        {
            // Both stores are emptied so raw pages and images start over together.
            pageList.clear();
            imageList.clear();
        }

        /**
         * @see com.inet.report.list.PageStore#getFontCount()
         *      {@inheritDoc}
         */
        @Override
        public int getFontCount()
        {
            return pageList.getFontCount();
        }

        /**
         * @see com.inet.report.list.PageStore#getFontData(int)
         *      {@inheritDoc}
         */
        @Override
        public byte[] getFontData( int i )
        {
            return pageList.getFontData( i );
        }

        /**
         * @see com.inet.report.list.PageStore#setFontData2(byte[], int)
         *      {@inheritDoc}
         */
        @Override
        public void setFontData2( byte[] data, int index ) throws IllegalStateException
        {
            pageList.setFontData2( data, index );
        }

        /**
         * @see com.inet.report.list.PageStore#getGroupTree()
         *      {@inheritDoc}
         */
        @Override
        public byte[] getGroupTree()
        {
            // The group tree is read from imageList, where setGroupTree2 put the rendered image
            // bytes.
            return imageList.getGroupTree();
        }

        /**
         * @see com.inet.report.list.PageStore#addPage2(byte[])
         *      {@inheritDoc}
         */
        @Override
        public void addPage2( byte[] data ) throws IllegalStateException
        {
            // Pages and fonts added this way go straight to imageList without being rendered.
            imageList.addPage2( data );
        }

        /**
         * @see com.inet.report.list.PageStore#addFont(byte[])
         *      {@inheritDoc}
         */
        @Override
        public void addFont( byte[] data ) throws IllegalStateException
        {
            imageList.addFont( data );
        }

        /**
         * @see com.inet.report.list.PageStore#stop()
         *      {@inheritDoc}
         */
        @Override
        public void stop()
        {
            // stop, releaseResources, isPageLimitExceeded and finishLoading act on imageList only;
            // pageList is reached from these calls only through clear.
            imageList.stop();
        }

        /**
         * @see com.inet.report.list.PageStore#releaseResources()
         *      {@inheritDoc}
         */
        @Override
        public void releaseResources()
        {
            imageList.releaseResources();
        }

        /**
         * @see com.inet.report.list.PageStore#isPageLimitExceeded()
         *      {@inheritDoc}
         */
        @Override
        public boolean isPageLimitExceeded()
        {
            return imageList.isPageLimitExceeded();
        }

        /**
         * @see com.inet.report.list.PageStore#finishLoading()
         *      {@inheritDoc}
         */
        @Override
        public void finishLoading()
        {
            imageList.finishLoading();
        }
    }

    /**
     * RenderData die das interne Format liefert
     */
    private static class ImageRenderData
        implements RenderData
    {
        /**
         * Hier werden die Seiten gespeichert.
         */
        private final PageStore pageSource;
        /**
         * 
         * @param source Hier werden die Seiten gespeichert.
         */
        ImageRenderData( PageStore source )
        {
            // pageSource is the collector's pageList, the raw store filled by setPageData2 and
            // setFontData2.
            pageSource = source;
        }

        /**
         * @see com.inet.viewer.RenderData#getCopy()
         *      {@inheritDoc}
         */
        @Override
        public RenderData getCopy()
        {
            // Only page data, font data, page count and page-limit queries are served; every other
            // method here throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getExportChunkCount(java.util.Properties)
         *      {@inheritDoc}
         */
        @Override
        public int getExportChunkCount( Properties arg0 ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getFontData(int)
         *      {@inheritDoc}
         */
        @Override
        public byte[] getFontData( int fontId )
        {
            // Font ids are one-based here while the store is zero-based, so id 1 reads entry 0.
            return pageSource.getFontData( fontId - 1 );
        }

        /**
         * @see com.inet.viewer.RenderData#getGroupTree()
         *      {@inheritDoc}
         */
        @Override
        public byte[] getGroupTree() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getNextExportChunk()
         *      {@inheritDoc}
         */
        @Override
        public byte[] getNextExportChunk() throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getPageCount()
         *      {@inheritDoc}
         */
        @Override
        public int getPageCount() throws ViewerException
        {
            // The reported count is Integer.MAX_VALUE whatever number of pages pageSource actually
            // holds.
            return Integer.MAX_VALUE;
        }

        /**
         * @see com.inet.viewer.RenderData#getPageData(int)
         *      {@inheritDoc}
         */
        @Override
        public byte[] getPageData( int pageIndex ) throws ViewerException
        {
            // The index is passed to pageSource unchanged, unlike font ids, which are shifted by
            // one.
            return pageSource.getPageData( pageIndex );
        }

        /**
         * @see com.inet.viewer.RenderData#getProperties()
         *      {@inheritDoc}
         */
        @Override
        public Properties getProperties()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getReportLocation()
         *      {@inheritDoc}
         */
        @Override
        public String getReportLocation()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getReportProperty(java.lang.String)
         *      {@inheritDoc}
         */
        @Override
        public String getReportProperty( String arg0 )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#getReportTitle()
         *      {@inheritDoc}
         */
        @Override
        public String getReportTitle()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#isPageLimitExceeded()
         *      {@inheritDoc}
         */
        @Override
        public boolean isPageLimitExceeded()
        {
            return pageSource.isPageLimitExceeded();
        }

        /**
         * @see com.inet.viewer.RenderData#isPromptOnRefresh()
         *      {@inheritDoc}
         */
        @Override
        public boolean isPromptOnRefresh()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#refreshPageData(int)
         *      {@inheritDoc}
         */
        @Override
        public byte[] refreshPageData( int arg0 ) throws ViewerException
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#resetServerCacheTimeout()
         *      {@inheritDoc}
         */
        @Override
        public void resetServerCacheTimeout()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#search(java.lang.String, int, int)
         *      {@inheritDoc}
         */
        @Override
        public byte[] search( String arg0, int arg1, int arg2 )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#setPromptOnRefresh(boolean)
         *      {@inheritDoc}
         */
        @Override
        public void setPromptOnRefresh( boolean arg0 )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#setReportLocation(java.lang.String)
         *      {@inheritDoc}
         */
        @Override
        public void setReportLocation( String arg0 )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#setReportProperty(java.lang.String, java.lang.String)
         *      {@inheritDoc}
         */
        @Override
        public void setReportProperty( String arg0, String arg1 )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#setReportTitle(java.lang.String)
         *      {@inheritDoc}
         */
        @Override
        public void setReportTitle( String arg0 )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see com.inet.viewer.RenderData#stop()
         *      {@inheritDoc}
         */
        @Override
        public void stop()
        {
            // Stopping is not supported on this source; the collector's own stop acts on its image
            // store instead.
            throw new UnsupportedOperationException();
        }

    }

}
