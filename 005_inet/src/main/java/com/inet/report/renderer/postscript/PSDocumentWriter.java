package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.GraphicsRenderer;
import com.inet.report.renderer.doc.PageInfo;
import com.inet.report.renderer.doc.RenderContext;
import com.inet.shared.utils.MemoryStream;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Document writer for the postscript rendering engine.
 */
public class PSDocumentWriter extends DocumentWriter {

    /**
     * Language level passed in by the caller; the image writer only emits image data at level 3
     * or higher.
     */
    private int level;
    private final PSGraphicsRenderer graphics;
    private RenderContext fontProvider;
    private PSDocumentHeader header;
    private PageInfo pageInfo;

    private final PSFontResources fontResources;
    private final PSPageContent pageContent;
    private final PSStreamEncoder streamEncoder;
    private final PSShadingWriter shadingWriter;
    private DocumentOutput output;

    /**
     * Transient, so it is skipped if this writer is ever serialized.
     */
    private transient MemoryStream currentStream;

    /**
     * The page is assembled here in endPage: page header, pre content, post content, drawing
     * content, filtered data, trailer.
     */
    private final MemoryStream pageStream;
    private final MemoryStream contentStream;
    private final MemoryStream filterStream;
    private MemoryStream preStream;
    private MemoryStream postStream;
    private int pageWidth;
    private int pageHeight;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private boolean landscape;

    /**
     * Constructor
     * @param level PostScript level
     */
    public PSDocumentWriter( int level ) {
        super();
        this.level = level;
        pageStream = new MemoryStream();
        contentStream = new MemoryStream();
        filterStream = new MemoryStream();
        preStream = new MemoryStream();
        postStream = new MemoryStream();

        graphics = new PSGraphicsRenderer( this );

        // The encoder writes into filterStream, whose content endPage appends after the drawing
        // content and then clears.
        streamEncoder = new PSStreamEncoder( filterStream );
        fontResources = new PSFontResources( this.level );
        pageContent = new PSPageContent( this );
        shadingWriter = new PSShadingWriter( this );

        fontProvider = new PSFontProvider();
    }

    @Override
    @Nonnull
    public GraphicsRenderer getGraphics() {
        return graphics;
    }

    @Override
    @Nonnull
    public RenderContext getFontProvider() {
        return fontProvider;
    }

    @Override
    public void setOutput( DocumentOutput output ) throws ReportException {
        super.setOutput( output );
        this.output = output;
    }

    @Override
    public void setPageInfo( PageInfo pageInfo ) {
        super.setPageInfo( pageInfo );
        this.pageInfo = pageInfo;
    }

    @Override
    public void setUserProperties( Properties props ) {
        super.setUserProperties( props );
    }

    @Override
    public void setPageSetup( int pageWidth, int pageHeight, boolean landscape,
            int marginLeft, int marginTop, int marginRight, int marginBottom ) throws ReportException {
        super.setPageSetup( pageWidth, pageHeight, landscape, marginLeft, marginTop, marginRight, marginBottom );

        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug("PSDocumentWriter.startDocument");
        }
        header = new PSDocumentHeader( this );
    }

    @Override
    public void endDocument() throws ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug("PSDocumentWriter.endDocument");
        }

        // The document header and the trailer page are written for every language level.
        {
            // prepend the document header to the first page
            try {
                // contentStream is reused as scratch space here, so the drawing content of the
                // last page must already have been copied out by endPage.
                contentStream.reset();
                header.writeDocumentHeader( contentStream, pageInfo );
                // With no pages, or no data for page 1, the header is written to the scratch
                // stream but never reaches the output.
                if( output.getPageCount() > 0 && output.getPageData( 1 ) != null ) {
                    byte[] firstPage = output.getPageData( 1 );
                    contentStream.write( firstPage );
                    // Page 1 is replaced by header plus its old bytes, so the header comes before
                    // any page content.
                    output.setPageData( contentStream.toByteArray(), 1 );
                }
            } catch( Exception exc ) {
                BaseUtils.error( exc.getMessage() );
            }

            // append the document trailer as a last page
            contentStream.reset();
            header.writeDocumentTrailer( contentStream );
            byte[] bytes = contentStream.toByteArray();

            // The trailer is stored as an extra page, so the output page count is one more than
            // the rendered pages.
            output.addPage( bytes );
        }

        super.endDocument();
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // Both streams are cleared at page start; pre, post and filter streams are cleared in
        // endPage after use.
        pageStream.reset();
        contentStream.reset();
    }

    @Override
    public void endPage() throws ReportException {
        // The page header is written by the document header object, so startDocument must have run
        // before the first endPage.
        super.endPage();

        // create header
        header.writePageHeader( pageInfo, pageStream );

        // the separately collected pre and post content is written before the drawing
        if( preStream.size() > 0 ) {
            // write to real page stream
            preStream.writeTo( pageStream );
            // Reset after copying so its content appears on this page only.
            preStream.reset();
        }

        if( postStream.size() > 0 ) {
            // write to real page stream
            postStream.writeTo( pageStream );
            postStream.reset();
        }

        // copy the contents to page stream
        contentStream.writeTo( pageStream );

        // append the encoded filter data
        if( filterStream.size() > 0 ) {
            // Filtered data follows the drawing content, and the stream is emptied so it is not
            // repeated on the next page.
            PSUtils.writeFilteredData(pageStream, filterStream);
            filterStream.reset();
        }

        // page trailer
        PSUtils.writePageTrailer(pageStream);
        // add to output
        byte[] bytes = pageStream.toByteArray();
        // Pages reach the output in the order endPage is called.
        output.addPage( bytes );
    }

    /**
     * Returns the level
     */
    int getLevel() {
        return level;
    }

    /**
     * Returns the page Width
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Returns the page Height
     */
    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * Returns if landscape is enabled
     */
    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Returns the margin top
     */
    int getMarginTop() {
        return marginTop;
    }

    /**
     * Returns the margin left
     */
    int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Returns pre stream
     */
    MemoryStream getPreStream() {
        return preStream;
    }

    /**
     * Returns post stream
     */
    MemoryStream getPostStream() {
        return postStream;
    }

    /**
     * Returns content stream
     */
    MemoryStream getContentStream() {
        return contentStream;
    }

    /**
     * Returns filter stream
     */
    MemoryStream getFilterStream() {
        return filterStream;
    }

    /**
     * Returns font resources
     */
    PSFontResources getFontResources() {
        return fontResources;
    }

    /**
     * Returns page content
     */
    PSPageContent getPageContent() {
        return pageContent;
    }

    /**
     * Returns stream encoder
     */
    PSStreamEncoder getStreamEncoder() {
        return streamEncoder;
    }

    /**
     * Returns shading writer
     */
    PSShadingWriter getShadingWriter() {
        return shadingWriter;
    }

    /**
     * Set the current stream
     * @param stream Stream
     */
    protected final void setCurrentStream( MemoryStream stream ) {
        // Final, so subclasses cannot change how the current stream is stored.
        currentStream = stream;
    }

    /**
     * get the current stream
     */
    protected MemoryStream getCurrentStream() {
        return currentStream;
    }

}
