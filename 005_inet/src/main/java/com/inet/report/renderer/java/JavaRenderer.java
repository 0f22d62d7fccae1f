/*
 * Writes each finished page in the Java viewer's binary page format and, at the end of the
 * document, writes the group tree. A PageWriter, a RenderContext built on it and a JavaRenderer2
 * content builder built on that context share state. Content is fed through the builder, and
 * endPage writes the writer's table and the context's content into one page buffer. setPageFormat
 * must run before the first endPage, because the stored geometry goes into every page.
 */
package com.inet.report.renderer.java;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.ContentBuilder;
import com.inet.report.renderer.doc.DocumentProperties;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.DocumentType;
import com.inet.report.renderer.pdf.sec.SecurityUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

import javax.annotation.Nonnull;

/**
 * Document Renderer which writes each page into the page data format of the Java viewer.
 */
public class JavaRenderer extends DocumentRenderer
{
    /**
     * Font auto scaling setting, read from the configuration when the first page's document block
     * is written.
     */
    private static final ConfigValue<Boolean> autoScaleFonts = new ConfigValue<Boolean>( ConfigKey.FONT_AUTO_SCALING );

    private final FontRenderSource documentType;

    private final PageWriter pageWriter;

    private final RenderContext pageLayout;

    private final JavaRenderer2 treeRenderer;

    private int pageNumber = 1;

    private int width;

    private int height;

    private boolean landscape;

    private int marginTop;

    private int marginLeft;

    private int marginBottom;

    private int marginRight;

    /**
     * Create a new renderer.
     */
    public JavaRenderer()
    {
        this( new FontRenderSource() );
    }

    /**
     * Create a new renderer.
     * 
     * @param documentType the render type
     */
    protected JavaRenderer( FontRenderSource documentType )
    {
        this.documentType = documentType;
        pageWriter = new PageWriter( documentType );
        pageLayout = new RenderContext( pageWriter, new Point() );
        treeRenderer = new JavaRenderer2( pageLayout );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public ContentBuilder getContentBuilder()
    {
        return treeRenderer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DocumentType getDocumentType()
    {
        return documentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        super.endDocument();
        getDocumentOutput().setGroupTree( FontBlockMarkers.writeSections( treeRenderer.getSections() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageFormat( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
        throws ReportException
    {
        super.setPageFormat( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.width = pageWidth;
        this.height = pageHeight;
        this.landscape = landscape;
        this.marginTop = topMargin;
        this.marginLeft = leftMargin;
        this.marginBottom = bottomMargin;
        this.marginRight = rightMargin;

        // The content builder is placed at the top-left margin corner.
        treeRenderer.setOrigin( leftMargin, topMargin );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // Resets the builder's section position at the start of every page.
        treeRenderer.resetSectionY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        // Each block contains the type and the length of the block. All number values are UTF8 encoded.
        MemoryStream buffer = new MemoryStream();
        FontBlockMarkers.writeHeader( buffer );
        // Each block is framed the same way: its type is written, the current size is recorded,
        // the body is written, and insertUTF8Int then puts the body length at the recorded
        // position. This first block, of type 0, holds the engine version and the string "2.1".
        buffer.writeUTF8Int( 0 );

        int startPageLength = buffer.size();
        buffer.writeStringJava2( Engine.getVersion() );
        buffer.writeStringJava2( "2.1" );
        buffer.insertUTF8Int( startPageLength, buffer.size() - startPageLength );

        // Only the first page carries block 5 with document flags, the enabled formats, the title
        // and the report name.
        if( pageNumber == 1 )
        {
            buffer.writeUTF8Int( 5 );
            startPageLength = buffer.size();
            DocumentProperties reportDocument = getDocumentProperties();
            String[] formats = getDocumentProperties().getEnabledFormats();
            int flags = 0;
            if( reportDocument.isFormPrint() )
            {
                flags |= 0x01;
            }
            if( reportDocument.isPrintingEnabled() )
            {
                flags |= 0x02;
            }
            if( reportDocument.isClipboardEnabled() )
            {
                flags |= 0x04;
            }
            // The export flag is set when formats is null, or when the first entry is not
            // "export-not-enabled"; an empty array leaves it clear. For example, enabling only
            // printing and clipboard gives flags 0x06.
            if( formats == null || formats.length > 0 && !"export-not-enabled".equals( formats[0] ) )
            {
                flags |= 0x08;
            }
            if( reportDocument.isGroupTreeVisible() )
            {
                flags |= 0x10;
            }
            if( autoScaleFonts.get() )
            {
                flags |= 0x20;
            }
            if( SecurityUtils.isEnabled() )
            {
                flags |= 0x80;
            }
            buffer.writeUTF8Int( flags );
            if( formats == null )
            {
                buffer.writeUTF8Int( 0 );
            }
            else
            {
                buffer.writeUTF8Int( formats.length );
                for( int i = 0; i < formats.length; i++ )
                {
                    buffer.writeStringJava2( formats[i] );
                }
            }
            String reportName = getDocumentProperties().getUrl().getPath();
            // Strips the extension and then the directory; for example, "/reports/sales.rpt"
            // becomes "/reports/sales" and then "sales".
            int p = reportName.lastIndexOf( '.' );
            if( p > 0 )
            {
                reportName = reportName.substring( 0, p );
            }
            p = reportName.lastIndexOf( '/' );
            if( p > 0 )
            {
                reportName = reportName.substring( p + 1 );
            }
            String title = getDocumentProperties().getTitle();
            // A null or empty title falls back to the report name.
            if( title == null || title.length() == 0 )
            {
                title = reportName;
            }
            buffer.writeStringJava2( title );
            buffer.writeStringJava2( reportName );
            buffer.insertUTF8Int( startPageLength, buffer.size() - startPageLength );
        }

        buffer.writeUTF8Int( 6 );
        startPageLength = buffer.size();
        buffer.writeUTF8Int( pageNumber );
        // Block 6 holds the page number, the printable width and height (page size minus margins),
        // the margins in left, right, top, bottom order, orientation 2 for landscape and 1 for
        // portrait, and the print date in milliseconds.
        buffer.writeUTF8Int( width - marginLeft - marginRight );
        buffer.writeUTF8Int( height - marginTop - marginBottom );
        buffer.writeUTF8Int( marginLeft );
        buffer.writeUTF8Int( marginRight );
        buffer.writeUTF8Int( marginTop );
        buffer.writeUTF8Int( marginBottom );
        buffer.writeUTF8Int( landscape ? 2 : 1 );
        buffer.writeLong( getDocumentProperties().getPrintDate().getTime() );
        buffer.insertUTF8Int( startPageLength, buffer.size() - startPageLength );

        DocumentOutput output = getOutput();
        // The writer's table is written ahead of the layout content, and the checksum closes the
        // page buffer.
        pageWriter.writeTable( buffer, output );
        pageLayout.writeContent( buffer );
        FontBlockMarkers.writeChecksum( buffer );

        // Goes to getOutput(), which a subclass can redirect to its own buffer.
        output.addPage( buffer.toByteArray() );
        // The page number advances only after the page is stored, and the builder receives the
        // number of the next page.
        treeRenderer.setDepth( ++pageNumber );
    }

    /**
     * Return the used DocumentOuput. Called each time a new page is added.
     * 
     * @return The used DocumentOuput.
     */
    protected DocumentOutput getOutput()
    {
        return getDocumentOutput();
    }
}
