package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.shared.utils.MemoryStream;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Writes the pages of a report as PostScript document.
 */
public class PSDocumentWriter extends AbstractDocumentRenderer {

    private int level;

    private final PSPageLayout layout;
    private DocCapabilities capabilities;

    /**
     * The writer for the header of the whole document. It is created when the document is started.
     */
    private PSHeaderWriter headerWriter;

    /**
     * The meta data of the document.
     */
    private DocumentMetaData metaData;

    private final PostScriptFonts graphicsState;

    private final PSTextWriter textWriter;

    private final PSStreamWriter streamWriter;

    private final PostScriptImageWriter shapeWriter;

    private DocumentOutput output;

    private transient MemoryStream currentStream;

    private final MemoryStream pageStream; // collects the complete page that is added to the output

    private final MemoryStream docStream; // body of the current page, also used to build the document header and end

    private final MemoryStream setupStream; // data of the stream writer, appended to the end of each page

    private MemoryStream beforePageStream; // written to the page first, before the page body

    private MemoryStream afterPageStream; // written to the page after the before page stream and before the page body

    private int pageWidth;
    private int pageHeight;
    private int topMargin;
	private int leftMargin;
    private int bottomMargin;
    private int rightMargin;
    private boolean landscape;
    
    /**
     * Create a new PostScript document writer.
     * @param level the PostScript language level
     */
    public PSDocumentWriter(int level) {
        this.level = level;

        pageStream = new MemoryStream();
        docStream = new MemoryStream();
        setupStream = new MemoryStream();

        beforePageStream = new MemoryStream();
        afterPageStream = new MemoryStream();

        this.layout = new PSPageLayout(this);

        this.streamWriter = new PSStreamWriter(setupStream);
        this.graphicsState = new PostScriptFonts(this.level);

        this.textWriter = new PSTextWriter(this);

        this.shapeWriter = new PostScriptImageWriter(this);

        this.capabilities = new PSCapabilities();
    }

    @Override
    @Nonnull
    public DocLayout getLayout() {
        return layout;
    }

    @Override
    @Nonnull
    public DocCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void setOutput(DocumentOutput pages) throws ReportException {
        super.setOutput(pages);

        this.output = pages;
    }

    @Override
    public void setMetaData(DocumentMetaData metaData) {
        super.setMetaData(metaData);

        this.metaData = metaData;
    }

    @Override
    public void setUserProperties(Properties usersProperties) {
        super.setUserProperties(usersProperties);
    }

    /**
     * Set the layout of the page.
    * 
    * @param width
    *            the page width.
    * @param height
    *            the page height.
    * @param landscape
    *            true for landscape orientation.
    * @param topMargin
    *            the top margin.
    * @param leftMargin
    *            the left margin.
    * @param bottomMargin
    *            the bottom margin.
    * @param rightMargin
    *            the right margin.
    * @throws ReportException
    *             if an error occurs while render.
    */
    @Override
    public void setPageLayout(
		int width,
		int height,
		boolean landscape,
		int topMargin,
		int leftMargin,
		int bottomMargin,
		int rightMargin
    ) throws ReportException {
        super.setPageLayout(width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin);

        this.pageWidth = width;
        this.pageHeight = height;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();

        if (BaseUtils.isDebug()) {
            BaseUtils.debug("PSDocumentWriter.startDocument");
        }

        // The header writer exists only after this call, and endPage and endDocument both use it,
        // so startDocument must run before the first page is ended.
        this.headerWriter = new PSHeaderWriter(this);
    }

    @Override
    public void endDocument() throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("PSDocumentWriter.endDocument");
        }

        // The document header and the document end are written for every language level.
        {
            try {
                // set the header with the meta data
                docStream.reset();

                // No page is open at this point, so docStream is borrowed to build the header; the
                // reset above keeps the body of the last page out of it.
                this.headerWriter.writeHeader(this.docStream, this.metaData);

                // put the header in front of the first page
                if (this.output.getPageCount() > 0) {
                    // Output pages are numbered from 1 here. The header bytes are written first
                    // and the first page is appended after them, so the stored page 1 becomes
                    // header plus page. Any failure is only logged, and the document end is still
                    // written.
                    if (this.output.getPageData(1) != null) {
                        byte[] pageData = this.output.getPageData(1);
                        docStream.write(pageData);
                        this.output.setPageData(docStream.toByteArray(), 1);
                    }
                }
            } catch (Exception e) {
                BaseUtils.error(e.getMessage());
            }

            // Cleared again so the document end does not repeat the header.
            docStream.reset();

            // write the end of the document
            this.headerWriter.writeDocumentEnd(this.docStream);

            // add the end of the document to the output
            byte[] data = docStream.toByteArray();
            // The document end is stored as one extra output page after the last real page.
            output.addPage(data);
        }

        super.endDocument();
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();

        // pageStream and docStream are reused for every page and cleared here. The before, after
        // and setup streams are cleared in endPage instead, so content written to them before
        // startPage still reaches the next page.
        pageStream.reset();
        docStream.reset();
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();

        // write the page header first in the pageStream MemoryStream:
        this.headerWriter.writePageHeader(this.metaData, this.pageStream);

        // write the content that goes before the page body:
        if (beforePageStream.size() > 0) {
            beforePageStream.writeTo(pageStream);
            beforePageStream.reset();
        }

        if (afterPageStream.size() > 0) {
            afterPageStream.writeTo(pageStream);
            afterPageStream.reset();
        }

        // write page stream
        docStream.writeTo(pageStream);

        // write settings:
        if (setupStream.size() > 0) {
            // Setup data from the stream writer follows the page body and is cleared so it is not
            // repeated on the next page.
            PSUtils.appendStream(this.pageStream, this.setupStream);
            setupStream.reset();
        }

        PSUtils.writePageEnd(this.pageStream);

        // add the page to the output
        byte[] ps = this.pageStream.toByteArray();
        // Every ended page becomes one output entry; endDocument later puts the header in front of
        // entry 1.
        this.output.addPage(ps);
    }

    int getLevel() {
        return this.level;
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
        return this.leftMargin;
    }
    int getTopMargin() {
        return this.topMargin;
    }

    MemoryStream getBeforePageStream() {
        return this.beforePageStream;
    }
    
    MemoryStream getAfterPageStream() {
        return this.afterPageStream;
    }
    
    MemoryStream getDocStream() {
        return this.docStream;
    }
    
    MemoryStream getSetupStream() {
        return this.setupStream;
    }
    
    PostScriptFonts getGraphicsState() {
        return this.graphicsState;
    }

    PSTextWriter getTextWriter() {
        return this.textWriter;
    }

    PSStreamWriter getStreamWriter() {
        return this.streamWriter;
    }

    PostScriptImageWriter getShapeWriter() {
        return this.shapeWriter;
    }

    protected final void setCurrentStream(MemoryStream stream) {
        currentStream = stream;
    }

    protected MemoryStream getCurrentStream() {
        return currentStream;
    }
}
