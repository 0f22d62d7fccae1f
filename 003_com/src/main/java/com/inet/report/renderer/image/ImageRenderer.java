/*
 * Renders each report page to an image through ImageIO. On the main renderer, onRenderStart
 * computes a PageFormat from the report and user properties, picks a background colour and image
 * type, and wraps the current page store in an ImageDataWriter. The wrapper keeps the raw page and
 * font data in a PageDataStore and, as each page arrives, prints it onto a BufferedImage. It does
 * this through a PrinterJobProgress fed by a RenderDataAdapter over that same store, then passes
 * the encoded bytes to the original store. renderPage reads the fields set in onRenderStart, so
 * onRenderStart must run before any page data is written.
 */
package com.inet.report.renderer.image;

import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ErrorResponses;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportProperties;
import com.inet.report.ReportRenderer;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.PageDataStore;
import com.inet.report.list.ReportPageStore;
import com.inet.report.util.BinaryWriter;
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
 * Der {@link ImageRenderer} erstelle per {@link ImageIO} Bilder der Pages.
 */
public class ImageRenderer extends ErrorResponses {

    /**
     * Reads back page and font data from the same PageDataStore that ImageDataWriter fills, so the
     * print job can rebuild a page that was just stored.
     */
    private transient RenderDataAdapter renderData;

    /**
     * ImageIO format name; it is passed unchanged to ImageIO.write and compared with lowercase
     * literals in onRenderStart, so "JPG" would not get the white-background handling.
     */
    private final String format;

    /**
     * Set once in onRenderStart; its rounded width and height give the pixel size of every image
     * in renderPage.
     */
    private transient PageFormat pageFormat;

    /**
     * Stays null when the user gives no "background" property and the format is not one of the
     * four listed; renderPage then skips the fill.
     */
    private transient Color background;

    /**
     * When true, renderPage creates TYPE_INT_ARGB images with an alpha channel; when false,
     * TYPE_INT_RGB.
     */
    private transient boolean opaque;

    /**
     * @param parent current engine
     * @param format image type eg: gif, jpeg, png.<br>
     */
    public ImageRenderer( Engine parent, String format ) {
        super(parent);
        this.format = format;
    }

    /**
     * Only format is carried over; the page-format and colour fields stay unset in a sub-renderer
     * because onRenderStart fills them only on the main renderer.
     */
    private ImageRenderer( ImageRenderer parentRend ) {
        super(parentRend);
        this.format = parentRend.format;
    }

    @Override
    protected ReportRenderer createSubRenderer() {
        return new ImageRenderer(this);
    }

    @Override
    protected void onRenderStart() throws ReportException {
        // Sub-renderers skip this block and leave their page store untouched.
        if( isMainRenderer() ) {
            PageDataStore store = new PageDataStore();
            // The current store becomes the image target and the new PageDataStore keeps the raw
            // data; the adapter is built on that same new store so rendering sees what the wrapper
            // stored.
            setPages(new ImageDataWriter(getPages(), store));
            renderData = new RenderDataAdapter(store);
            pageFormat = getPageFormat();
            // Adding 0.5 before the int cast rounds to the nearest pixel for positive sizes: 595.4
            // gives 595, 595.5 gives 596.
            int width = (int)(pageFormat.getWidth() + 0.5);
            int height = (int)(pageFormat.getHeight() + 0.5);
            // The long cast keeps the product from overflowing int; the limit is 4,194,304 pixels,
            // so 3000 by 1500 (4,500,000) is rejected while 2048 by 2048 passes.
            if( (long)width * height > 2048 * 2048 ) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ImgToLarge);
            }
            // Rejected only when both sides are zero or negative; one zero side alone passes this
            // check.
            if( width <= 0 && height <= 0 ) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ImgIsZero);
            }
            Properties properties = getEngine().getUserProperties();
            if( properties != null ) {
                String colorString = properties.getProperty("background");
                if( colorString != null ) {
                    int rgb;
                    // A prefix of "0x" or "0X" selects hexadecimal, so "0xFF0000" parses to
                    // 16711680; anything else is parsed as decimal. Unparsable text throws
                    // NumberFormatException out of onRenderStart.
                    if( colorString.toLowerCase().startsWith("0x") ) {
                        rgb = Integer.parseInt(colorString.substring(2), 16);
                    } else {
                        rgb = Integer.parseInt(colorString);
                    }
                    background = RDC.toJavaColor(rgb);
                }
            }
            // These formats get an RGB image without alpha and default to a white fill. Other
            // formats use alpha when there is no background or the background is not fully opaque.
            if( format.equals("jpg") || format.equals("jpeg") || format.equals("bmp") || format.equals("gif") ) {
                opaque = false;
                if( background == null ) {
                    background = Color.WHITE;
                }
            } else {
                opaque = background == null || background.getAlpha() != 255;
            }
        }
        // Called last, after the page store has been wrapped and the format and colours are fixed.
        super.onRenderStart();
    }

    /**
     * get the PageFormat from the report, but overwrite setting from report with user setting (zoom, width or height).
     * 
     * @return the PageFomat
     * @throws ReportException something went wrong
     */
    private PageFormat getPageFormat() throws ReportException {
        PageFormat pageFormat = new PageFormat();
        ReportProperties reportProperties = getReportProperties();
        Paper paper = new Paper();
        // Report sizes and margins are integer-divided by 15, so 9000 becomes 600 and any
        // remainder is dropped.
        int paperWidth = reportProperties.getPaperWidth() / 15;
        int paperHeight = reportProperties.getPaperHeight() / 15;
        int imageLeft = reportProperties.getMarginLeft() / 15;
        int imageTop = reportProperties.getMarginTop() / 15;
        int imageRight = reportProperties.getMarginRight() / 15;
        int imageBottom = reportProperties.getMarginBottom() / 15;
        // Only one scaling property applies, in order of precedence: "zoom", then "width", then
        // "height".
        Properties properties = getEngine().getUserProperties();
        if( properties != null ) {
            try {
                double zoom = 1;
                String uZoom = properties.getProperty("zoom");
                if( uZoom != null ) {
                    try {
                        // The percent parser uses the default locale and turns "150%" into 1.5;
                        // text it cannot parse, such as "1.5", falls through to
                        // Double.parseDouble, which gives 1.5 as well.
                        NumberFormat numberInstance = NumberFormat.getPercentInstance();
                        zoom = numberInstance.parse(uZoom.trim()).doubleValue();
                    } catch (Exception ex) {
                        zoom = Double.parseDouble(uZoom);
                    }
                } else {
                    uZoom = properties.getProperty("width");
                    if( uZoom != null ) {
                        // The zoom makes the paper width match the requested pixel width, e.g.
                        // width "1200" on 600 units gives 2.0; "height" works the same way against
                        // paperHeight.
                        zoom = (double)Integer.parseInt(uZoom) / paperWidth;
                    } else {
                        uZoom = properties.getProperty("height");
                        if( uZoom != null ) {
                            zoom = (double)Integer.parseInt(uZoom) / paperHeight;
                        }
                    }
                }
                if( zoom != 1 ) {
                    // Compound assignment casts back to int, truncating: 793 * 1.5 = 1189.5
                    // becomes 1189.
                    paperWidth *= zoom;
                    paperHeight *= zoom;
                    imageLeft *= zoom;
                    imageTop *= zoom;
                    imageRight *= zoom;
                    imageBottom *= zoom;
                }
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            }
        }
        // orientation 2 means landscape: swap the sizes and rotate the margins
        if( reportProperties.getPaperOrient() == 2 ) {
            // With LANDSCAPE, PageFormat.getWidth() and getHeight() return the paper height and
            // width, so the image keeps the report's unswapped width and height after the swap
            // below.
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
            int dummy = paperWidth;
            paperWidth = paperHeight;
            paperHeight = dummy;
            dummy = imageLeft;
            imageLeft = imageTop;
            imageTop = imageRight;
            imageRight = imageBottom;
            imageBottom = dummy;
        }
        paper.setSize(paperWidth, paperHeight);
        // The printable area is the paper minus the margins, e.g. width 600 with left 50 and right
        // 40 gives 510.
        paper.setImageableArea(imageLeft, imageTop, paperWidth - imageLeft - imageRight, paperHeight - imageTop
                - imageBottom);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    /**
     * write image per page to the {@link ReportPageStore imageStore} using the {@link ImageIO} API.
     * also set the page data in the {@link ReportPageStore pageStore}.
     */
    private class ImageDataWriter implements ReportPageStore {

        private final ReportPageStore imageStore;

        private final ReportPageStore pageStore;

        ImageDataWriter( ReportPageStore imageStore, ReportPageStore pageStore ) {
            this.imageStore = imageStore;
            this.pageStore = pageStore;
        }

        /**
         * Produces the encoded image bytes of one page. The page number is passed straight to the
         * print call; callers derive it by subtracting one from the store index.
         */
        private byte[] renderPage( int page ) throws ReportException {
            try {
                int width = (int)(pageFormat.getWidth() + 0.5);
                int height = (int)(pageFormat.getHeight() + 0.5);
                int type = opaque ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
                BufferedImage bufferedImage = new BufferedImage(width, height, type);
                Graphics graphics = bufferedImage.getGraphics();
                // Without this fill an ARGB image stays fully transparent and an RGB image starts
                // black.
                if( background != null ) {
                    graphics.setColor(background);
                    graphics.fillRect(0, 0, width, height);
                }
                HashPrintRequestAttributeSet attrSet = new HashPrintRequestAttributeSet();
                attrSet.add(new Transparency());

                // Errors reported by the print job are only logged, so a failed page is detected
                // by the returned state instead.
                PrinterJobProgress printJobProgress = new PrinterJobProgress(null, null, attrSet, renderData) {

                    @Override
                    public void showError( Throwable t ) {
                        BaseUtils.printStackTrace(t);
                    }
                };
                int state;
                state = printJobProgress.print(graphics, pageFormat, page);
                graphics.dispose();
                // Any result other than PAGE_EXISTS aborts; the catch below turns this into a
                // ReportException.
                if( state != Printable.PAGE_EXISTS ) {
                    throw new IllegalStateException("Page was not print to image.");
                }
                BinaryWriter bos = new BinaryWriter();
                // ImageIO.write returns false when no writer is registered for the format name.
                if( !ImageIO.write(bufferedImage, format, bos) ) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.ImgWrtNotFound, format);
                }
                byte[] data = bos.toByteArray();
                return data;
            } catch (Throwable t) {
                // Every throwable, including the ReportException thrown just above, is rewrapped
                // through the factory.
                throw ReportExceptionFactory.createReportExceptionWithCause(t);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setGroupTree2( byte[] data ) throws IllegalStateException {
            try {
                // Stores the group tree first. The image store then gets the last page's image in
                // place of tree data: with 5 pages, renderPage(4) is stored.
                pageStore.setGroupTree2(data);
                imageStore.setGroupTree2(renderPage(pageStore.getPageCount() - 1));
            } catch (ReportException e) {
                // ReportException is checked, but this interface method only allows the unchecked
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setPageData2( byte[] pageByte, int pageIndex ) throws IllegalStateException {
            try {
                // The raw data must be stored first, because renderPage reads it back through
                // renderData from this same store; reversing the order would render a page that is
                // not there yet.
                pageStore.setPageData2(pageByte, pageIndex);
                // The image is stored under the caller's index, e.g. pageIndex 3 renders page 2
                // and stores its bytes at index 3.
                imageStore.setPageData2(renderPage(pageIndex - 1), pageIndex);
            } catch (ReportException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getPageData( int pageIndex ) {
            // Page reads, counts and font data come from the raw store, not from the encoded
            // images.
            return pageStore.getPageData(pageIndex);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPageCount() {
            return pageStore.getPageCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Deprecated
        public int size() {
            return pageStore.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFontIndex( byte[] fontIndex ) throws IllegalStateException {
            // Fonts stay in the raw store so RenderDataAdapter.getFontData can supply them while
            // pages are printed.
            pageStore.setFontIndex(fontIndex);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clear() {
            // Both stores are cleared, keeping raw data and images consistent.
            pageStore.clear();
            imageStore.clear();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getFontCount() {
            return pageStore.getFontCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getFontData( int index ) {
            return pageStore.getFontData(index);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFontData2( byte[] fontTable, int number ) throws IllegalStateException {
            pageStore.setFontData2(fontTable, number);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getGroupTree() {
            // The group tree is read from the image store, which holds the last page's image set
            // in setGroupTree2.
            return imageStore.getGroupTree();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setDocumentInfo( byte[] documentInfo ) throws IllegalStateException {
            // Document info, the font list and the lifecycle calls below go only to the image
            // store; the raw store never sees them.
            imageStore.setDocumentInfo(documentInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFontList( byte[] fontList ) throws IllegalStateException {
            imageStore.setFontList(fontList);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void stop() {
            imageStore.stop();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void prepare() {
            imageStore.prepare();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPageLimitExceeded() {
            return imageStore.isPageLimitExceeded();
        }
    }

    /**
     * Only the calls needed to print stored pages are supported: page data, font data, page count
     * and the page-limit flag. Every other method throws UnsupportedOperationException.
     */
    private static class RenderDataAdapter implements RenderData {

        private final ReportPageStore delegate;

        RenderDataAdapter( ReportPageStore pageStore ) {
            delegate = pageStore;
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
        public void setPromptOnRefresh( boolean prompt ) {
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
        public byte[] getPageData( int page ) throws ViewerException {
            return delegate.getPageData(page);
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
        public int getPageCount() throws ViewerException {
            // Returns Integer.MAX_VALUE instead of the store's count, so no page index is ruled
            // out by a count here.
            return Integer.MAX_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getFontData( int id ) {
            // Font ids are shifted down by one for the store: id 1 reads index 0.
            return delegate.getFontData(id - 1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getExportChunkCount( Properties properties ) throws ViewerException {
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
        public void stop() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] search( String search, int startPage, int limit ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getReportProperty( String key ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPageLimitExceeded() {
            return delegate.isPageLimitExceeded();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setReportLocation( String path ) {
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
        public void setReportProperty( String key, String value ) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RenderData getCopy() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] refreshPageData( int pageNr ) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resetServerCacheTimeout() {
            throw new UnsupportedOperationException();
        }
    }
}
