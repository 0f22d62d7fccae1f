/*
 * Builds, for one output format name, the renderer that writes the document and the helper objects
 * placed around it. getWriter creates the renderer from the format string on first use and keeps
 * it, so later calls share one instance. createTracker and createLayer then take that renderer and
 * build a LayoutDocumentHandler and a layer for it. The kind of layer depends on whether the
 * renderer's layout can paint, and nested layers receive their parent.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.PaintingRenderer;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.java.ImageRenderer;
import com.inet.report.renderer.java.StreamRenderer;
import com.inet.report.renderer.od.ods.OdsDocumentWriter;
import com.inet.report.renderer.pdf.ConfigurablePdfSettings;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.postscript.PSDocumentWriter;
import com.inet.report.renderer.rtf.RtfDocumentWriter;
import com.inet.report.renderer.txt.TextDocumentWriter;
import com.inet.report.renderer.xlsx.XlsxDocumentWriter;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Factory for {@link DocumentRenderer}
 */
public class DocumentWriterFactory implements Serializable
{
    /**
     * Format name fixed at construction; it alone decides which renderer createWriter builds.
     */
    private final String format;
    private DocumentRenderer writer;

    DocumentWriterFactory( String format )
    {
        this.format = format;
    }

    /**
     * @return writer for document creation
     */
    DocumentRenderer getWriter()
    {
        // Not synchronized. For an unknown format, writer stays null, so each call throws again.
        if( writer == null )
        {
            writer = createWriter();
        }
        return writer;
    }

    private DocumentRenderer createWriter()
    {
        if( format == null )
        {
            throw new NullPointerException( "Format is null" );
        }
        else if( format.startsWith( "htm" ) )
        {
            // Whatever follows the htm prefix becomes the variant: for example, html gives l and
            // htm.zip gives .zip.
            String htmlVariant = format.substring( 3 );
            return new HtmlDocumentWriter( htmlVariant );
        }
        else if( "java".equals( format ) )
        {
            return new StreamRenderer();
        }
        else if( "ods".equals( format ) )
        {
            return new OdsDocumentWriter();
        }
        else if( "xlsx".equals( format ) )
        {
            return new XlsxDocumentWriter();
        }
        else if( "htm.zip".equals( format ) )
        {
            String htmlVariant = format.substring( 7 );
            return new HtmlDocumentWriter( htmlVariant );
        }
        else if( "ps".equals( format ) )
        {
            // The bare ps name passes 1, the same number that ps2 and ps3 carry in their names.
            return new PSDocumentWriter( 1 );
        }
        else if( "ps2".equals( format ) )
        {
            return new PSDocumentWriter( 2 );
        }
        else if( "ps3".equals( format ) )
        {
            return new PSDocumentWriter( 3 );
        }
        else if( "pdf".equals( format ) )
        {
            return new PDFDocumentWriter( new ConfigurablePdfSettings() );
        }
        else if( "rtf".equals( format ) )
        {
            return new RtfDocumentWriter();
        }
        else if( "txt".equals( format ) )
        {
            return new TextDocumentWriter();
        }
        else if( "png".equals( format ) || "jpg".equals( format ) || "bmp".equals( format )
            || "gif".equals( format ) )
        {
            // The image type name itself is handed to the renderer, so png, jpg, bmp and gif share
            // one class.
            return new ImageRenderer( format );
        }
        throw new IllegalStateException( "Unknown format: " + format );
    }

    /**
     * Create tracker for this format
     *
     * @param writer render target for the layout
     * @return tracker
     */
    @Nonnull
    DocumentHandler createTracker( DocumentRenderer writer )
    {
        return new LayoutDocumentHandler( writer );
    }

    /**
     * Create layer for this format
     *
     * @param controller controller responsible for the layout
     * @param writer render target for the layout
     * @param parent parent layer
     * @return layer
     */
    @Nonnull
    Layer createLayer( DocumentRenderController controller, DocumentRenderer writer, Layer parent )
    {
        DocLayout layout = writer.getLayout();
        // A painting layout gets a fresh LayoutLayer chained to its parent. Because of the cast,
        // parent must then be null or a LayoutLayer, or a ClassCastException follows.
        if( layout instanceof PaintingRenderer )
        {
            return new LayoutLayer( controller, writer.getCapabilities(), (LayoutLayer)parent,
                layout );
        }
        else if( parent != null )
        {
            // Non-painting layouts reuse the existing parent instead of nesting, so only the
            // outermost call creates a ContentLayoutController.
            return parent;
        }
        return new ContentLayoutController( controller );
    }

    /**
     * Get the format
     *
     * @return the format
     */
    public String getFormat()
    {
        return format;
    }

}
