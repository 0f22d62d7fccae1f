/*
 * Turns each report page into an encoded raster image by printing the serialized page that the
 * parent renderer writes. setUserProperties must come before startDocument, which reads the
 * background color, and before setPageLayout, which reads the zoom and builds the pixel
 * PageFormat. setPageLayout must run before the first endPage, which sizes the image from that
 * PageFormat. In endPage the parent first writes its serialized page into pages2; a
 * PrinterJobProgress then prints that page onto the image, and the ImageIO bytes are added to the
 * document's own page list.
 */
package com.inet.report.renderer.java;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.PagesList;
import com.inet.report.list.PagesListImpl;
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
import java.text.NumberFormat;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * This class support the java rendering with image output. It use the print rendering to create the images.
 */
public class JavaImageRenderer extends JavaRenderer {

    /**
     * Receives the serialized pages from the parent's endPage, because getPageList returns it; the
     * finished images go to getPages() instead.
     */
    private PagesListImpl pages2 = new PagesListImpl();

    private PageFormat pageFormat;
    /**
     * Set in startDocument; chooses an ARGB image when true and an RGB image otherwise.
     */
    private boolean useAlpha;
    private String format;
    /**
     * Null means the image is not filled before printing, so unpainted ARGB pixels stay
     * transparent.
     */
    private Color background;
    /**
     * Zero-based index of the next page to print; it advances on every endPage, even when printing
     * that page fails.
     */
    private int pageIndex = 0;
    private Properties props;

    /**
     * The constructor
     *
     * @param format the image format.
     */
    public JavaImageRenderer(String format) {
        // The state's features are EnablePrinting, and the parent builds its font writer from this
        // state, so the serialized pages carry that feature.
        super(new JavaRendererState() {
            @Override
            public RendererFeature getFeatures() {
              return RendererFeature.EnablePrinting;
            }
        });
        this.format = format;
    }

    @Override
    protected PagesList getPageList() {
        return pages2;
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        String bgColor;
        // "#FF0000" is read as hex RGB 0xFF0000, which gives an opaque red. Any other value goes
        // through ColorUtils.toJavaColor, as hex after a "0x" or "0X" prefix and as decimal
        // otherwise. A malformed number makes parseInt throw NumberFormatException out of
        // startDocument.
        if (props != null && (bgColor = props.getProperty("background")) != null && !bgColor.isEmpty()) {
            if (bgColor.startsWith("#")) { // RGB
                background = new Color(Integer.parseInt(bgColor.substring(1), 16));
            } else {
                background = ColorUtils.toJavaColor(bgColor.toLowerCase().startsWith("0x") ? Integer.parseInt(bgColor.substring(2), 16)  : Integer.parseInt(bgColor));
            }
        }
        // These four formats get an RGB image, and a white fill when no background was given.
        if (format.equals("jpg") || format.equals("jpeg") || format.equals("bmp") || format.equals("gif")) {
            if (background == null) {
                background = Color.WHITE;
            }
            useAlpha = false;
        } else {
            // For other formats, such as png, alpha is used when there is no background or the
            // background is not fully opaque; a "#" color is always opaque here.
            useAlpha = background == null || background.getAlpha() != 255;
        }
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
        try {
            // The page size is rounded to the nearest pixel, e.g. a width of 595.5 gives 596.
            int width = (int)(pageFormat.getWidth() + 0.5);
            int height = (int)(pageFormat.getHeight() + 0.5);
            BufferedImage img = new BufferedImage(width, height, useAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics g2 = img.getGraphics();
            if (background != null) {
                g2.setColor(background);
                g2.fillRect(0, 0, width, height);
            }
            HashPrintRequestAttributeSet wrAttributes = new HashPrintRequestAttributeSet();
            wrAttributes.add(new Transparency());
            // The print job reads the serialized page that super.endPage has just added to pages2.
            PageRenderData pageList = new PageRenderData(pages2);
            PrinterJobProgress toPrint = new PrinterJobProgress(null, null, wrAttributes, pageList) {
                @Override
                public void showError(Throwable e) {
                    BaseUtils.printStackTrace(e);
                }
            };
            // Printing must report PAGE_EXISTS, or the page counts as failed.
            int r = toPrint.print(g2, pageFormat, pageIndex++);
            g2.dispose();
            if (r != Printable.PAGE_EXISTS) {
                throw new IllegalStateException("Page was not printed to image.");
            }
            MemoryStream out = new MemoryStream();
            // ImageIO.write returns false when no writer is registered for the format name, which
            // is reported as ImgWrtNotFound.
            if (!ImageIO.write(img, format, out)) {
                throw ReportExceptionFactory.createReportException(ErrorCode.ImgWrtNotFound, format);
            }
            getPages().addPage(out.toByteArray());
        } catch (Throwable e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    @Override
    public void setUserProperties(Properties props) {
        // The properties are kept so that startDocument and setPageLayout can read them later.
        super.setUserProperties(props);
        this.props = props;
    }

    @Override
    public void setPageLayout(int pWidth, int pHeight, boolean pLandscape, int pTopMargin, int pLeftMargin, int pBottomMargin, int pRightMargin) {
        super.setPageLayout(pWidth, pHeight, pLandscape, pTopMargin, pLeftMargin, pBottomMargin, pRightMargin);
        pageFormat = new PageFormat();
        Paper paper = new Paper();
        double zoom = 1;
        // Each layout value is divided by 15 with integer truncation, e.g. 8910 becomes 594.
        int width = pWidth/15;
        int height = pHeight/15;
        int leftMargin = pLeftMargin/15;
        int topMargin = pTopMargin/15;
        int rightMargin = pRightMargin/15;
        int bottomMargin = pBottomMargin/15;
        if (props != null) {
            try {
                String scale;
                // "zoom" is first parsed as a locale percent ("110%" gives 1.1) and, if that
                // fails, as a plain double ("1.1"). Without "zoom", a pixel "width" sets the
                // factor, e.g. 1188 for a base of 594 gives 2.0; "height" is used only when
                // "width" is absent.
                if ((scale = props.getProperty("zoom")) != null) {
                    try { // in percent (like 110%)
                        zoom = NumberFormat.getPercentInstance().parse(scale.trim()).doubleValue();
                    } catch (Exception e) { // as double (like 1.1)
                        zoom = Double.parseDouble(scale);
                    }
                } else {
                    if ((scale = props.getProperty("width")) != null) { // in pixel
                        zoom = Integer.parseInt(scale)/(double)width;
                    } else if ((scale = props.getProperty("height")) != null) { // in pixel
                        zoom = Integer.parseInt(scale)/(double)height;
                    }
                }
                if (zoom != 1) {
                    // The compound assignment truncates to int, e.g. 594 * 1.1 = 653.4 becomes
                    // 653.
                    width *= zoom;
                    height *= zoom;
                    leftMargin *= zoom;
                    topMargin *= zoom;
                    rightMargin *= zoom;
                    bottomMargin *= zoom;
                }
            } catch (Throwable th) {
                BaseUtils.printStackTrace(th);
            }

        }
        // Width and height are swapped and the margins rotated, so the paper is given in portrait
        // terms. Under LANDSCAPE, PageFormat.getWidth and getHeight swap back, so the image in
        // endPage keeps the unswapped width and height.
        if (pLandscape) {
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
            int tem = width;
            width = height;
            height = tem;
            tem = leftMargin;
            leftMargin = topMargin;
            topMargin = rightMargin;
            rightMargin = bottomMargin;
            bottomMargin = tem;
        }
        paper.setSize(width, height);
        // The printable area is the paper minus the four margins.
        paper.setImageableArea(leftMargin, topMargin, width - leftMargin - rightMargin, height - topMargin - bottomMargin);
        pageFormat.setPaper( paper );
    }

    /**
     * RenderData for page printing.
     */
    private static class PageRenderData implements RenderData {

        /**
         * Serialized pages shared with the renderer; only page data, font data, the page limit and
         * the page count are served from it, and every other RenderData method throws
         * UnsupportedOperationException.
         */
        private final PagesList pages;

        PageRenderData(PagesList pages) {
            this.pages = pages;
        }

        @Override
        public void stop() {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean isPageLimitExceeded() {
            return pages.isPageLimitExceeded();
        }

        @Override
        public String getReportLocation() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportLocation(String documentPath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportTitle(String title) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportTitle() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getNextExportChunk() throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] refreshPageData(int pageNumber) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getExportChunkCount(Properties exportOptions) throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getPageData(int pageNumber) throws ViewerException {
            return pages.getPageData(pageNumber);
        }

        @Override
        public byte[] getFontData(int fontNumber) {
            // Font numbers start at 1 here, while the list is zero-based: font 1 reads index 0.
            return pages.getFontData(fontNumber-1);
        }

        @Override
        public int getPageCount() throws ViewerException {
            // The count is always Integer.MAX_VALUE rather than the current list size, so no page
            // index is rejected for exceeding it.
            return Integer.MAX_VALUE;
        }

        @Override
        public byte[] getGroupTree() throws ViewerException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getReportProperty(String propName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReportProperty(String propName, String propValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] search(String searchConditions, int startPage, int endPage) {
            throw new UnsupportedOperationException();
        }

        @Override
        public RenderData getCopy() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPromptOnRefresh(boolean refreshOnServer) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPromptOnRefresh() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resetServerCacheTimeout() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties() {
            throw new UnsupportedOperationException();
        }
    }
}
