/*
 * Writes each finished page as a binary stream for the viewer. The stream holds a header, then
 * length-prefixed property blocks for version, document settings (first page only) and page
 * geometry, then font data, the page elements and a trailer. Layout calls go to a LayoutEngine
 * built on an ElementWriter, which is built on an EmbeddedFontWriter; endPage writes both writers'
 * content into the page. setPageLayout has to run before pages end, because it stores the geometry
 * written there. endDocument adds the group tree collected by the layout.
 */
package com.inet.report.renderer.java;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.sec.ObjectEncryptor;
import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

import javax.annotation.Nonnull;

/**
 * Renderer that writes the pages of the document as a data stream for the viewer.
 */
public class StreamRenderer extends AbstractDocumentRenderer {

    /**
     * Read when the first page's settings block is written, to set flag 0x20.
     */
    private static final ConfigValue<Boolean> fontAutoScaling = new ConfigValue<>( ConfigKey.FONT_AUTO_SCALING );
    private final RenderCapabilities capabilities;
    private final LayoutEngine layout;
    private final EmbeddedFontWriter pageWriter;
    private final ElementWriter elementWriter;
    /**
     * Starts at 1 and rises by one after each page, so it is the 1-based number of the page being
     * written. The settings block is written only while it is 1, and the page block writes it as
     * its first field.
     */
    private int formatVersion = 1;
    private int width, height;
    private boolean landscape;
    private int topMargin;
    private int leftMargin;
    private int bottomMargin;
    private int rightMargin;

    /**
     * Creates a Renderer that creates document data stream that can be used by the viewer.
     */
    public StreamRenderer() {
        this( new RenderCapabilities() );
    }

    protected StreamRenderer( RenderCapabilities capabilities ) {
        this.capabilities = capabilities;
        pageWriter = new EmbeddedFontWriter( capabilities );
        elementWriter = new ElementWriter( pageWriter, new Point() );
        // Each object is built on the one before it, so this order is required; endPage later
        // reads content back from both writers.
        layout = new LayoutEngine( elementWriter );
    }

    @Override
    @Nonnull
    public DocLayout getLayout() {
        return layout;
    }

    @Nonnull
    @Override
    public DocCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
        // Runs after all pages, so the group tree collected by the layout is complete; it goes to
        // getOutput(), not to getDocumentOutput().
        getOutput().setGroupTree( StreamFormat.createGroupTreeData( layout.getGroupTree() ) );
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin,
                               int rightMargin ) throws ReportException {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.width = width;
        this.height = height;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
        // Only the left and top margins reach the layout; all seven values are kept for the page
        // block in endPage.
        layout.setMargins( leftMargin, topMargin );
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();
        layout.startPage();
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
        MemoryStream target = new MemoryStream();
        StreamFormat.writeHeader( target );
        target.writeUTF8Int( 0 ); // property code for version information

        // Each block is a property code followed by its payload. Once the payload is written,
        // insertUTF8Int puts its length at startSize, because the length is known only then.
        int startSize = target.size();
        target.writeStringJava2( Engine.getVersion() );
        target.writeStringJava2( "2.1" ); // version of this format
        target.insertUTF8Int( startSize, target.size() - startSize );

        if( formatVersion == 1 )
        {
            target.writeUTF8Int( 5 ); // property code for document settings
            startSize = target.size();
            DocumentMetaData metaData = getMetaData();

            String[] enabledFormats = getMetaData().getEnabledFormats();

            // flags: form, printingEnabled, clipboardEnabled, exportEnabled, groupTree, fontAutoScaling, 0x80
            int flags = 0;
            if( metaData.isFormPrint() )
            {
                flags |= 0x01;
            }
            if( metaData.isPrintingEnabled() )
            {
                flags |= 0x02;
            }
            if( metaData.isClipboardEnabled() )
            {
                flags |= 0x04;
            }
            // Export is flagged when there is no list, or when the first entry is not the
            // 'export-not-enabled' marker; an empty list leaves the flag off.
            if( enabledFormats == null || (enabledFormats.length > 0 && !"export-not-enabled".equals( enabledFormats[0] )) )
            {
                flags |= 0x08;
            }
            if( metaData.isGroupTreeVisible() )
            {
                flags |= 0x10;
            }
            if( fontAutoScaling.get().booleanValue() )
            {
                flags |= 0x20;
            }
            if( ObjectEncryptor.isEnabled() )
            {
                flags |= 0x80;
            }
            target.writeUTF8Int( flags );

            // The list is written as a count followed by each name; a null list is written as
            // count 0.
            if( enabledFormats == null )
            {
                target.writeUTF8Int( 0 );
            }
            else
            {
                target.writeUTF8Int( enabledFormats.length );
                for( int i = 0; i < enabledFormats.length; i++ )
                {
                    target.writeStringJava2( enabledFormats[i] );
                }
            }
            // the file name of the base url without extension
            String baseName = getMetaData().getBaseUrl().getPath();
            // Example: path '/reports/sales.rpt' loses '.rpt', then everything up to the last
            // slash, leaving 'sales'. A dot or slash at position 0 is left in place.
            int pos = baseName.lastIndexOf( '.' );
            if( pos > 0 )
            {
                baseName = baseName.substring( 0, pos );
            }
            pos = baseName.lastIndexOf( '/' );
            if( pos > 0 )
            {
                baseName = baseName.substring( pos + 1 );
            }

            String title = getMetaData().getTitle();
            // A missing or empty title falls back to the base name.
            if( title == null || title.length() == 0 )
            {
                title = baseName;
            }
            target.writeStringJava2( title );

            target.writeStringJava2( baseName );

            target.insertUTF8Int( startSize, target.size() - startSize );
        }

        target.writeUTF8Int( 6 ); // property code for page information
        startSize = target.size();
        target.writeUTF8Int( formatVersion );
        // The printable size in twips is the page size minus both margins; e.g. 12240 wide with
        // 720 left and 720 right gives 10800.
        target.writeUTF8Int( width - leftMargin - rightMargin ); //print width
        target.writeUTF8Int( height - topMargin - bottomMargin );//print height
        target.writeUTF8Int( leftMargin );//left margin
        target.writeUTF8Int( rightMargin );//right margin
        target.writeUTF8Int( topMargin );//top margin
        target.writeUTF8Int( bottomMargin );//bottom margin
        target.writeUTF8Int( landscape ? 2 : 1 );//rotation  (1=PORTRAIT, 2=LANDSCAPE)
        // The last print date is written as a raw long of milliseconds.
        target.writeLong( getMetaData().getLastPrintDate().getTime() );//last printed
        target.insertUTF8Int( startSize, target.size() - startSize );

        //write embedded font info
        DocumentOutput output = getDocumentOutput();
        // pageWriter gets the stream and getDocumentOutput(), which a subclass may override.
        pageWriter.writeTo( target, output );

        // write page data
        elementWriter.writeElements( target );
        StreamFormat.writeTrailer( target );

        output.addPage( target.toByteArray() );
        // The layout receives the next page's 1-based number; the pre-increment also keeps the
        // settings block from being written again.
        layout.setPageNumber( ++formatVersion );
    }

    /**
     * Output used by endPage for fonts and pages; it defaults to getOutput() and may be overridden
     * to send that data elsewhere.
     */
    protected DocumentOutput getDocumentOutput() {
        return getOutput();
    }
}
