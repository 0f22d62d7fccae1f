/*
 * Builds a PostScript document page by page in several memory buffers and hands the finished bytes
 * to the PageList output. Between startPage and endPage, drawing code writes the page body into
 * documentStream, and the prolog, setup and image parts into their own buffers. endPage joins
 * header, prolog, setup, body, images and trailer in pageStream and passes the result on.
 * endDocument puts the document header in front of page 1 and passes the trailer. startDocument
 * creates the structure writer that endPage and endDocument use, and setOutput supplies the
 * target, so both must come first.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PageList;
import com.inet.report.renderer.doc.BaseDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.FontMetricsSource;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.util.MemoryStream;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Document writer for the PostScript output.
 */
public class RenderContext extends BaseDocumentWriter {

    /** @serial The engine level. */
    private int level;
    /** PageLayout2 for this Writer instance. */
    private final PageLayout2 layout;
    /** FontCapabilities2 for this Writer instance. */
    private FontMetricsSource capabilities;
    /** PostScriptStructureWriter for this Writer instance. */
    private PostScriptStructureWriter structureWriter;

    /** DocumentMetaData for this Writer instance. */
    private DocumentMetaData metaData;

    /** @serial PostscriptFontProperties for this Writer instance. */
    private final PostScriptFontManager fontManager;
    /** PostscriptColorProperties for this Writer instance. */
    private final PostScriptColorManager colorManager;
    /** StreamFilter for this Writer instance. */
    private final AlphaUtil streamFilter;
    /** @serial Capable to write colored images or shadings. */
    private final PostScriptImageWriter shadingWriter;
    /** where to write */
    private PageList output;
    /** Keep reference to a current active stream */
    private transient MemoryStream currentStream;
    private final MemoryStream pageStream;
    private final MemoryStream documentStream;
    private final MemoryStream imageStream;
    private MemoryStream prologStream;
    private MemoryStream setupStream;

    private int pageWidth;
    private int pageHeight;
    private int topMargin;
    private int leftMargin;
    private int rightMargin;
    private int bottomMargin;
    private boolean landscape;

    /**
     * Creates a new instance of RenderContext
     *
     * @param engineLevel the engine level
     */
    public RenderContext(int engineLevel) {
        super();
        level = engineLevel;

        pageStream = new MemoryStream();
        documentStream = new MemoryStream();
        imageStream = new MemoryStream();
        prologStream = new MemoryStream();
        setupStream = new MemoryStream();

        // The helpers receive this writer or its image stream, so the streams are created first.
        // The font manager takes the level here, which fixes embedded font support for the whole
        // document.
        layout = new PageLayout2(this);
        streamFilter = new AlphaUtil(imageStream);
        fontManager = new PostScriptFontManager(level);
        colorManager = new PostScriptColorManager(this);
        shadingWriter = new PostScriptImageWriter(this);

        capabilities = new PostScriptFontResolver();
    }

    /**
     * getLayout
     *
     * @return RendererLayout
     */
    @Override
    @Nonnull
    public RenderBase getLayout() {
        return layout;
    }

    /**
     * getCapabilities
     *
     * @return FontCapabilities
     */
    @Override
    @Nonnull
    public FontMetricsSource getCapabilities() {
        return capabilities;
    }

    /**
     * Sets the output object.
     * @param output the {@link PageList}
     * @throws ReportException ReportException
     */
    @Override
    public void setOutput(PageList output) throws ReportException {
        super.setOutput(output);
        this.output = output;
    }

    /**
     * setMetaData
     *
     * @param metaData DocumentMetaData
     */
    @Override
    public void setMetaData(DocumentMetaData metaData) {
        super.setMetaData(metaData);
        this.metaData = metaData;
    }

    /**
     * setUserProperties
     *
     * @param props Properties
     */
    @Override
    public void setUserProperties(Properties props) {
        super.setUserProperties(props);
    }

    @Override
    public void setPageLayout(int pageWidth, int pageHeight, boolean landscape, int top, int left, int right, int bottom) {
        super.setPageLayout(pageWidth, pageHeight, landscape, top, left, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
        this.topMargin = top;
        this.leftMargin = left;
        this.rightMargin = right;
        this.bottomMargin = bottom;
    }

    /**
     * startDocument
     *
     */
    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("PSDocumentWriter.startDocument");
        }

        structureWriter = new PostScriptStructureWriter(this);
    }

    /**
     * endDocument
     *
     */
    @Override
    public void endDocument() throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("PSDocumentWriter.endDocument");
        }

        // The document header and the trailer are written for every language level.
        {
            try {
                documentStream.reset();
                structureWriter.writeDocumentHeader(documentStream, metaData);

                // The header is prepended by writing it, then page 1's stored bytes, into one
                // buffer and storing that back as page 1; with no pages nothing is prepended.
                if (output.getPageCount() > 0 && output.getPageData(1) != null) {
                    byte[] pagedata = output.getPageData(1);
                    documentStream.write(pagedata);

                    output.setPageData2(documentStream.toByteArray(), 1);
                }
            } catch (Exception e) {
                // A failure here is only logged; the trailer is still written.
                BaseUtils.error(e.getMessage());
            }

            // documentStream is reused as scratch space; endPage has already copied the last
            // page's body out of it.
            documentStream.reset();
            structureWriter.writeDocumentTrailer(documentStream);
            byte[] groupData = documentStream.toByteArray();

            output.setGroupTree2(groupData);
        }

        super.endDocument();
    }

    /**
     * startPage
     *
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // Both buffers are cleared so that a page does not start with the previous page's body.
        pageStream.reset();
        documentStream.reset();
    }

    /**
     * endPage
     *
     */
    @Override
    public void endPage() throws ReportException {
        super.endPage();

        // Page order is header, prolog, setup, body, images, trailer. Prolog and setup are reset
        // after copying, so each part lands only in the page during which it was written.
        structureWriter.writePageHeader(metaData, pageStream);

        //clear Buffer... copy old prologs
        if (prologStream.size() > 0) {
            prologStream.writeTo(pageStream);
            prologStream.reset();
        }

        //clear Buffer... writeSetupStream: copy old setup to PageStream
        if (setupStream.size() > 0) {
            setupStream.writeTo(pageStream);
            setupStream.reset();
        }

        documentStream.writeTo(pageStream);

        // Image data gathered during the page goes after the body, through
        // PsStreamUtil.writeCharts.
        if (imageStream.size() > 0) {
            PsStreamUtil.writeCharts(pageStream, imageStream);
            imageStream.reset();
        }

        //page trailer at the end
        PsStreamUtil.writePageTrailer(pageStream);

        //write page stream
        byte[] pageData = pageStream.toByteArray();
        // The complete page bytes go to the output once, after the trailer.
        output.setGroupTree2(pageData);
    }

    int getLevel() {
        return level;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public boolean isLandscape() {
        return landscape;
    }

    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin() {
        return topMargin;
    }

    MemoryStream getPrologStream() {
        return prologStream;
    }

    MemoryStream getSetupStream() {
        return setupStream;
    }

    MemoryStream getDocumentStream() {
        return documentStream;
    }

    MemoryStream getImageStream() {
        return imageStream;
    }

    PostScriptFontManager getFontManager() {
        return fontManager;
    }

    PostScriptColorManager getColorManager() {
        return colorManager;
    }

    AlphaUtil getStreamFilter() {
        return streamFilter;
    }

    PostScriptImageWriter getShadingWriter() {
        return shadingWriter;
    }

    /**
     * The current stream is only a reference to one of the buffers; setting it copies nothing.
     */
    protected final void setCurrentStream(MemoryStream stream) {
        this.currentStream = stream;
    }

    protected MemoryStream getCurrentStream() {
        return this.currentStream;
    }
}
