/*
 * Turns each rendered report page into encoded image bytes. For the main renderer, rendererInit
 * wraps the page list in an ImagePagesList. Every page the Java2 renderer adds is first stored in
 * an internal ByteArrayPagesList. It is then printed into a BufferedImage by a PrinterJobProgress
 * that reads that internal list through PagesListRenderData, encoded with ImageIO and added to the
 * original, public list. rendererInit must set the wrapper, data, pageFormat, background and
 * transparency before super.rendererInit runs and before any page arrives, because convertToImage
 * reads all of them.
 */
package com.inet.report.renderer.image;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.RendererBase;
import com.inet.report.RendererJava2;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportProperties;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.ByteArrayPagesList;
import com.inet.report.list.PagesList;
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
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Renderer for creating images (PNG-JPG-BMP-GIF).
 * Based on the {@link RendererJava2}, this Render creates image data, by using a {@link PrinterJobProgress}.
 *
 */
public class RendererImage extends RendererJava2 {

    /** maximum count of image pixels */
    private static final int MAX_PIXEL = 4194304;

    /**
     * Class for converting the rendered pages of a {@link PagesList} into Image Data.
     */
    private class ImagePagesList implements PagesList {

        /**
         * Receives the encoded image bytes and also owns the group tree, error data, stop and
         * page-limit state, all of which are passed straight through to it.
         */
        private final PagesList publicPages;

        /**
         * Holds the raw page and font data from the renderer; page count, page data and fonts are
         * answered from here so the print job reads the original data, not images.
         */
        private final PagesList internalPages;

        /**
         * @param publicPages The {@link PagesList} at the end
         * @param internalPages  The {@link PagesList} with the rendered page data.
         */
        ImagePagesList(PagesList publicPages, PagesList internalPages) {
            this.publicPages = publicPages;
            this.internalPages = internalPages;
        }

        /**
         * Convert the rendered page to a Image
         *
         * @param pageIndex  Index of the page
         * @return the page data
         * @throws ReportException On error.
         */
        private byte[] convertToImage(int pageIndex) throws ReportException {
            // Catches any Throwable, including the IllegalStateException below and ImageIO errors,
            // and wraps it as a ReportException.
            try {
                // Rounds to the nearest pixel (612.4 becomes 612, 612.5 becomes 613), the same
                // rounding rendererInit used for its pixel-limit check.
                int pageWidth = (int)(pageFormat.getWidth() + 0.5);
                int pageHeight = (int)(pageFormat.getHeight() + 0.5);
                // RGB without alpha whenever transparent is false, which rendererInit forces for
                // jpg, jpeg, bmp and gif.
                int format = (transparent) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
                BufferedImage image = new BufferedImage(pageWidth, pageHeight, format);
                Graphics imageGraphics = image.getGraphics();
                // The fill must come before printing so page content draws over it; background
                // stays null only for a transparent format with no background property.
                if (background != null) {
                    imageGraphics.setColor(background);
                    imageGraphics.fillRect(0, 0, pageWidth, pageHeight);
                }
                PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                pras.add(new Transparency());
                // The print job reads pages and fonts through data, which is backed by the
                // internal list; errors it reports are only logged.
                PrinterJobProgress printerJobProgress = new PrinterJobProgress(null, null, pras, data) {
                    @Override
                    public void showError(Throwable ex) {
                        BaseUtils.printStackTrace(ex);
                    }
                };
                // pageIndex is zero-based here: addPage passes getPageCount() - 1, so the first
                // page is printed as index 0.
                int nextPageStatus = printerJobProgress.print(imageGraphics, pageFormat, pageIndex);
                imageGraphics.dispose();
                // Any status other than PAGE_EXISTS means nothing was drawn; the exception is
                // turned into a ReportException by the catch below.
                if (nextPageStatus != Printable.PAGE_EXISTS) {
                    throw new IllegalStateException("Page was not print to image.");
                }
                MemoryStream os = new MemoryStream();
                // ImageIO.write returns false when it has no writer for imageFormat, which is
                // reported with the format name.
                if (!ImageIO.write(image, imageFormat, os)) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.ImgWrtNotFound, imageFormat);
                }
                return os.toByteArray();
            } catch (Throwable e) {
                throw ReportExceptionFactory.createReportExceptionWithCause(e);
            }
        }

        /**
         * @see com.inet.report.list.PagesList#addPage(byte[])
         */
        @Override
        public void addPage(byte[] pdfData) throws IllegalStateException {
            // The internal add must come first: it makes getPageCount() - 1 the new page's index
            // and lets the print job read that page during conversion.
            try {
                internalPages.addPage(pdfData);
                // For example, after the third page the count is 3, so index 2 is converted.
                publicPages.addPage(convertToImage(internalPages.getPageCount() - 1));
            } catch (ReportException e) {
                // Wrapped as unchecked because this method may only throw IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        /**
         * @see com.inet.report.list.PagesList#setPageData(byte[], int)
         */
        @Override
        public void setPageData(byte[] pdfData, int index) throws IllegalStateException {
            try {
                // The internal data is replaced first so the conversion reads the new page; the
                // image is printed from index - 1 and stored at index, so index 3 is printed from
                // page index 2.
                internalPages.setPageData(pdfData, index);
                publicPages.setPageData(convertToImage(index - 1), index);
            } catch (ReportException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * @see com.inet.report.list.PagesList#getPageData(int)
         */
        @Override
        public byte[] getPageData(int index) {
            // Returns raw rendered data, not image bytes; images exist only in publicPages.
            return internalPages.getPageData(index);
        }

        /**
         * @see com.inet.report.list.PagesList#getPageCount()
         */
        @Override
        public int getPageCount() {
            return internalPages.getPageCount();
        }

        /**
         * @see com.inet.report.list.PagesList#addFontData(byte[])
         */
        @Override
        public void addFontData(byte[] fontdata) throws IllegalStateException {
            // Fonts are kept only internally, where PagesListRenderData reads them while printing.
            internalPages.addFontData(fontdata);
        }

        /**
         * @see com.inet.report.list.PagesList#clear()
         */
        @Override
        public void clear() {
            // Both lists are cleared so their page counts stay in step.
            internalPages.clear();
            publicPages.clear();
        }

        /**
         * @see com.inet.report.list.PagesList#getFontCount()
         */
        @Override
        public int getFontCount() {
            return internalPages.getFontCount();
        }

        /**
         * @see com.inet.report.list.PagesList#getFontData(int)
         */
        @Override
        public byte[] getFontData(int index) {
            return internalPages.getFontData(index);
        }

        /**
         * @see com.inet.report.list.PagesList#setFontData(byte[], int)
         */
        @Override
        public void setFontData(byte[] fontdata, int index) throws IllegalStateException {
            internalPages.setFontData(fontdata, index);
        }

        /**
         * @see com.inet.report.list.PagesList#getGroupTree()
         */
        @Override
        public byte[] getGroupTree() {
            return publicPages.getGroupTree();
        }

        /**
         * @see com.inet.report.list.PagesList#setGroupTree(byte[])
         */
        @Override
        public void setGroupTree(byte[] groupTreeData) throws IllegalStateException {
            publicPages.setGroupTree(groupTreeData);
        }

        /**
         * @see com.inet.report.list.PagesList#setErrorData(byte[])
         */
        @Override
        public void setErrorData(byte[] data) throws IllegalStateException {
            publicPages.setErrorData(data);
        }

        /**
         * @see com.inet.report.list.PagesList#stop()
         */
        @Override
        public void stop() {
            publicPages.stop();
        }

        /**
         * @see com.inet.report.list.PagesList#setPageLimitExceeded()
         */
        @Override
        public void setPageLimitExceeded() {
            publicPages.setPageLimitExceeded();
        }

        /**
         * @see com.inet.report.list.PagesList#isPageLimitExceeded()
         */
        @Override
        public boolean isPageLimitExceeded() {
            // Read from the public list here, while PagesListRenderData reads the limit from the
            // internal list.
            return publicPages.isPageLimitExceeded();
        }

        /**
         * @see com.inet.report.list.PagesList#setUsingTotalPage()
         */
        @Override
        public void setUsingTotalPage() {
            publicPages.setUsingTotalPage();
        }

    }

    /**
     * {@link RenderData} only for getting Fonts and Pages from a {@link PagesList}
     */
    private static class PagesListRenderData implements RenderData {

        /**
         * The internal page list from rendererInit.
         */
        private final PagesList pages;

        PagesListRenderData(PagesList pages) {
            this.pages = pages;
        }

        @Override
        public byte[] getFontData(int arg0) {
            // The requested font number is one higher than the list index: a request for font 1
            // reads list entry 0.
            return pages.getFontData(arg0 - 1);
        }

        @Override
        public int getPageCount() throws ViewerException {
            // The real page count lives in the internal list; the end of pages shows up as the
            // print status checked in convertToImage.
            return Integer.MAX_VALUE; // the printerJobProgress printed the page that exists and waits for a page that not exists.
        }

        @Override
        public boolean isPageLimitExceeded() {
            return pages.isPageLimitExceeded();
        }

        @Override
        public byte[] getPageData(int arg0) throws ViewerException {
            // The page index is passed on unchanged, unlike the font index.
            return pages.getPageData(arg0);
        }

        /**
         * The members from here on are not backed by the page list and throw if called.
         */
        @Override
        public RenderData getCopy() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getExportChunkCount(Properties arg0) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getGroupTree() throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getNextExportChunk() throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportLocation() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportProperty(String arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportTitle() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPromptOnRefresh() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] refreshPageData(int arg0) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resetServerCacheTimeout() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] search(String arg0, int arg1, int arg2) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPromptOnRefresh(boolean arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportLocation(String arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportProperty(String arg0, String arg1) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportTitle(String arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stop() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Created in rendererInit for the main renderer only; it stays null in sub-renderers.
     */
    private transient PagesListRenderData data;

    /**
     * Passed to ImageIO.write and compared case-sensitively with "jpg", "jpeg", "bmp" and "gif" to
     * decide on transparency.
     */
    private final String imageFormat;

    /**
     * Set in rendererInit; its rounded width and height give the image size in pixels.
     */
    private transient PageFormat pageFormat;

    /**
     * Taken from the "background" user property, or white for the opaque formats when unset.
     */
    private transient Color background;

    /**
     * Chooses an ARGB image and leaves the canvas unfilled when no background is set.
     */
    private transient boolean transparent;

    /**
     * constructor
     *
     * @param engine the engine to render.
     * @param imageFormat the image format string.
     */
    public RendererImage(Engine engine, String imageFormat) {
        super(engine);
        this.imageFormat = imageFormat;
    }

    /**
     * Copies only the image format; the transient fields stay unset because rendererInit skips its
     * setup when isMain() is false.
     */
    private RendererImage(RendererImage parent) {
        super(parent);
        this.imageFormat = parent.imageFormat;
    }

    @Override
    protected RendererBase createSubRenderer() {
        return new RendererImage(this);
    }

    @Override
    protected void rendererInit() throws ReportException {
        // Only the main renderer wraps the page list and sets up printing state.
        if (isMain()) {
            // the pages rendered by the RendererJava2 are collected internally and printed into images
            ByteArrayPagesList tempPagesList = new ByteArrayPagesList();
            // The list the renderer had so far becomes the public list; later pages go through the
            // wrapper.
            setPages(new ImagePagesList(getPages(), tempPagesList));
            data = new PagesListRenderData(tempPagesList);
            this.pageFormat = getPageFormat();
            int w = (int)(pageFormat.getWidth() + 0.5);
            int h = (int)(pageFormat.getHeight() + 0.5);
            // The long product avoids int overflow for very large pages. MAX_PIXEL equals 2048 ×
            // 2048, so 2100 × 2000 = 4,200,000 is rejected.
            long size = ((long)w) * h;
            if (size > MAX_PIXEL) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ImgToLarge, new Object[] { String.valueOf(MAX_PIXEL), String.valueOf(size) });
            }
            // Checked after the size test; a negative width with a positive height gives a
            // negative size that passes the first check.
            if (w <= 0 || h <= 0) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ImgIsZero);
            }
        
            Properties properties = getEngine().getUserProperties();
            if (properties != null) {
                // get a background color for the image
                String bkg = properties.getProperty("background");
                if (bkg != null) {
                    // "#" takes hexadecimal RGB: "#FF0000" parses to 0xFF0000, and Color(int)
                    // ignores alpha bits, giving opaque red.
                    if (bkg.startsWith("#")) {
                        background = new Color(Integer.parseInt(bkg.substring(1), 16));
                    } else {
                        int colorInt;
                        // "0x" or "0X" means hexadecimal, anything else decimal; a malformed value
                        // throws NumberFormatException out of rendererInit.
                        if (bkg.toLowerCase().startsWith("0x")) {
                            colorInt = Integer.parseInt(bkg.substring(2), 16);
                        } else {
                            colorInt = Integer.parseInt(bkg);

                        }
                        background = ColorUtils.toJavaColor(colorInt);
                    }
                }
            }
            // These formats get a white default background and no alpha channel.
            if (imageFormat.equals("jpg") || imageFormat.equals("jpeg") || imageFormat.equals("bmp") || imageFormat.equals("gif")) {
                if (background == null) {
                    background = Color.WHITE;
                }
                transparent = false;
            } else {
                // True when no background is set or it has partial alpha; a fully opaque
                // background turns transparency off.
                transparent = background == null || background.getAlpha() != 255;
            }
        }
        // Runs for both main and sub-renderers, after the main renderer has installed the wrapper
        // and page format.
        super.rendererInit();
    }

    /**
     * Get the default {@link PageFormat} based on the {@link ReportProperties} of the Engine.
     *
     * @return the {@link PageFormat}
     * @throws ReportException On error by getting the {@link ReportProperties}
     */
    private PageFormat getPageFormat() throws ReportException {
        PageFormat pageFormat = new PageFormat();
        ReportProperties reportProperties = getReportProperties();
        Paper paper = new Paper();
        // Each report measure is divided by 15 with integer division, e.g. 12240 / 15 = 816.
        int pwidth = reportProperties.getPaperWidth() / 15;
        int pheight = reportProperties.getPaperHeight() / 15;
        int mleft = reportProperties.getMarginLeft() / 15;
        int mtop = reportProperties.getMarginTop() / 15;
        int mright = reportProperties.getMarginRight() / 15;
        int mbottom = reportProperties.getMarginBottom() / 15;
        Properties properties = getEngine().getUserProperties();
        // Any parse failure is logged and the page keeps its unscaled size.
        try {
            if (properties != null) {
                double scale = 1;
                String zoom = properties.getProperty("zoom");
                if (zoom != null) {
                    try {
                        // A percentage such as "150%" gives 1.5 in a locale that formats percents
                        // that way; if the percent parse fails, "1.5" is read as a plain number.
                        scale = NumberFormat.getPercentInstance().parse(zoom.trim()).doubleValue();
                    } catch (Exception e) {
                        scale = Double.parseDouble(zoom);
                    }
                } else {
                    String sWidth = properties.getProperty("width");
                    if (sWidth != null) {
                        // Width is used only without zoom, and height only without zoom or width:
                        // width 408 on a page 816 wide gives scale 0.5.
                        scale = (double)Integer.parseInt(sWidth) / pwidth;
                    } else {
                        String sHeight = properties.getProperty("height");
                        if (sHeight != null) {
                            scale = (double)Integer.parseInt(sHeight) / pheight;
                        }
                    }
                }
                // Each value is truncated after scaling, so 816 × 0.75 = 612.0 gives 612.
                if (scale != 1) {
                    pwidth = (int)(pwidth * scale);
                    pheight = (int)(pheight * scale);
                    mleft = (int)(mleft * scale);
                    mtop = (int)(mtop * scale);
                    mright = (int)(mright * scale);
                    mbottom = (int)(mbottom * scale);
                }
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }

        // orientation 2 is landscape
        if (reportProperties.getPaperOrient() == 2) {
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
            int dummy = pwidth;
            pwidth = pheight;
            pheight = dummy;
            dummy = mleft;
            mleft = mtop;
            mtop = mright;
            mright = mbottom;
            mbottom = dummy;
        }
        paper.setSize(pwidth, pheight);
        // The imageable area is the paper minus all four margins, in the same swapped and scaled
        // units.
        paper.setImageableArea(mleft, mtop, pwidth - mleft - mright, pheight - mtop - mbottom);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

}
