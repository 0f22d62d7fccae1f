package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.shared.utils.MemoryStream;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Write PostScript Code into Report Pages
 */

public class RenderState extends AbstractDocumentRenderer {

    private final FontUtils graphicsWriter;

    private final PostScriptRenderer2 textWriter;

    private final ColorWriter encodingWriter;

    private final PostScriptImageRenderer drawingWriter;

    /* Layout Renderer */
    private final PostScriptRenderer layout;

    /* New Pages for the PS Document */
    private PagesList pages;

    /*
     * Current Stream used for writing the Document Elements
     */
    private transient MemoryStream currentStream;

    private final MemoryStream pageStream;

    private final MemoryStream documentStream;

    private final MemoryStream imageStream;

    private MemoryStream pathStream;

    private MemoryStream textStream;

    /* Helps to handle Metadata of a document - Title, Author, ... */
    private DocumentInfo metaData;

    /* Abilities of this Renderer */
    private FontMetricsProvider capabilities;

    /* PostScript Level */
    private int level;

    /* Page Size */
    private int pageWidth;

    private int pageHeight;

    /* Margins */
    private int topMargin;

    private int leftMargin;

    private int bottomMargin;

    private int rightMargin;

    /* True - Landscape or False - Portrait */
    private boolean landscape;

    private ElementOperation elementOperation;

    /**
     *
     * @param level
     *            PostScript Level
     */
    public RenderState( int level ) {
        super();

        this.level = level;

        pageStream = new MemoryStream();
        documentStream = new MemoryStream();
        imageStream = new MemoryStream();
        pathStream = new MemoryStream();
        textStream = new MemoryStream();

        /* Layout Renderer, gets all data for the current page */
        layout = new PostScriptRenderer( this );

        /* ColorWriter */
        encodingWriter = new ColorWriter( imageStream );

        /* FontUtils */
        graphicsWriter = new FontUtils( this.level );

        /* Text Renderer */
        textWriter = new PostScriptRenderer2( this );

        /* Image Renderer */
        drawingWriter = new PostScriptImageRenderer( this );

        capabilities = new PostScriptFontSupport();
    }

    /* Start of Meta Data */

    @Override
    @Nonnull
    public LayoutSink getLayout() {
        return layout;
    }

    @Override
    @Nonnull
    public FontMetricsProvider getCapabilities() {
        return capabilities;
    }

    @Override
    public void setOutput( PagesList pages ) throws ReportException {
        super.setOutput( pages );
        // Kept for endPage and endDocument, which add and rewrite pages; it must be set before the
        // first page ends.
        this.pages = pages;
    }

    @Override
    public void setMetaData( DocumentInfo metaData ) {
        super.setMetaData( metaData );
        // Used for both the document header and every page header.
        this.metaData = metaData;
    }

    @Override
    public void setUserProperties( Properties props ) {
        super.setUserProperties( props );
    }

    /* End Meta Data */

    /*
     * Start - Page Settings
     *
     */

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin,
            int bottomMargin, int rightBottom ) {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightBottom );

        this.pageWidth = width;
        this.pageHeight = height;
        this.landscape = landscape;

        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        // The rightBottom parameter is stored as the right margin.
        this.rightMargin = rightBottom;
    }

    /* End - Page Settings */

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "PSDocumentWriter.startDocument" );

        // endPage and endDocument call elementOperation, so startDocument must run before the
        // first page ends.
        elementOperation = new ElementOperation( this );
    }

    /**
     * <b>Prepends the document header to the first page and appends a final page
     * with the document end, at every language level.</b>
     */
    @Override
    public void endDocument() throws ReportException {

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "PSDocumentWriter.endDocument" );

        // Every language level gets a header prepended and an end page appended.
        {

            try {
                // endPage copies this stream into every page, so leftover content from the last
                // page would end up in front of the header.
                documentStream.reset();

                elementOperation.writeDocumentHeader( documentStream, metaData );

                // With no pages the header is still written but never stored.
                if( pages.getPageCount() > 0 ) // Don't attempt to manipulate
                // a page that doesn't exist
                {
                    if( pages.getPageData( 1 ) != null ) {

                        final byte[] pageData = pages.getPageData( 1 ); // get
                        // first
                        // page
                        // of
                        // PS
                        // report
                        // document

                        documentStream.write( pageData );
                        // Page 1 becomes header bytes followed by its old content, so the header
                        // precedes everything in the output.
                        pages.setPageData( documentStream.toByteArray(), 1 ); // rewrite
                        // the
                        // first
                        // page
                    }
                }

            } catch( Exception e ) {
                // A failure here is only logged; the end page below is still appended.
                BaseUtils.error( e.getMessage() );
            }

            //prepare last page with the document end
            documentStream.reset();
            // The document end goes on its own page after all content pages.
            elementOperation.writeDocumentEnd( documentStream );

            byte[] pageData = documentStream.toByteArray();
            pages.addPage( pageData );

        }
        super.endDocument();
    }

    /**
     * <b> PS Level 2 Method <br>
     * The Method will be called if a new page starts - here the page and
     * document streams are reset</b>
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // Path, text and image streams are not cleared here; endPage empties them after copying
        // them into the page.
        pageStream.reset();
        documentStream.reset();
    }

    /**
     * <b> PS Level 2 Method <br>
     * Assembles the page header, the collected path, text, document and image
     * data and the page trailer into one page</b>
     */
    @Override
    public void endPage() throws ReportException {

        super.endPage();

        // Page parts are written in a fixed order: header, paths, text, document data, images,
        // trailer. PostScript paints later marks over earlier ones, so text covers paths and
        // images cover both.
        elementOperation.writePageHeader( metaData, pageStream );

        if( pathStream.size() > 0 ) {
            pathStream.writeTo( pageStream );
            pathStream.reset();
        }

        if( textStream.size() > 0 ) {
            textStream.writeTo( pageStream );
            textStream.reset();
        }

        // Copied even when empty; it is cleared at the next startPage, not here.
        documentStream.writeTo( pageStream );
        if( imageStream.size() > 0 ) {
            // The charts section is written only when image data exists.
            PostScriptOperators.writeChartsSection( pageStream, imageStream );
            imageStream.reset();
        }

        PostScriptOperators.writePageTrailer( pageStream );

        /* Add new Page to PS-Stream */
        byte[] pageData = pageStream.toByteArray();
        pages.addPage( pageData );

    }

    /*
     * ****************************************************************
     * PostScript Definitions
     */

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

    MemoryStream getPathStream() {
        return pathStream;
    }

    MemoryStream getTextStream() {
        return textStream;
    }

    /* Access all Document Properties */

    MemoryStream getDocumentStream() {
        return documentStream;
    }

    MemoryStream getImageStream() {
        return imageStream;
    }

    FontUtils getGraphicsWriter() {
        return graphicsWriter;
    }

    PostScriptRenderer2 getTextWriter() {
        return textWriter;
    }

    ColorWriter getEncodingWriter() {
        return encodingWriter;
    }

    PostScriptImageRenderer getDrawingWriter() {
        return drawingWriter;
    }

    protected final void setCurrentStream( MemoryStream stream ) {
        currentStream = stream;
    }

    protected MemoryStream getCurrentStream() {
        return currentStream;
    }
}
