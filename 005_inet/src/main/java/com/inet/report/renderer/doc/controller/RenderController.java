package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.ContentBuilder;
import com.inet.report.renderer.doc.DocumentRenderer2;
import com.inet.report.renderer.doc.GraphicRenderer;
import com.inet.report.renderer.html.ViewerAssets;
import com.inet.report.renderer.java.ImageRenderer;
import com.inet.report.renderer.java.JavaRenderer;
import com.inet.report.renderer.od.ods.OdsDocumentWriter;
import com.inet.report.renderer.pdf.PdfExporter;
import com.inet.report.renderer.pdf.PdfOptions;
import com.inet.report.renderer.postscript.PostScriptRenderer;
import com.inet.report.renderer.rtf.RtfRenderer;
import com.inet.report.renderer.txt.TxtRenderer;
import com.inet.report.renderer.xlsx.XlsxRenderer;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A RenderController creates the {@link DocumentRenderer2} for a target format
 * and the helpers used with it.
 */
public class RenderController implements Serializable
{

    private final String format;

    /**
     * Created on the first getDocument call and reused for every later call.
     */
    private DocumentRenderer2 document;

    /**
     * Creates a new instance.
     *
     * @param format Specifies the target file format
     */
    RenderController( String format )
    {
        this.format = format;
    }

    /**
     * Returns the document, creating it on first use.
     *
     * @return the document
     */
    DocumentRenderer2 getDocument()
    {
        if( document == null )
        {
            document = createDocument();
        }
        return document;
    }

    private DocumentRenderer2 createDocument()
    {
        if( format == null )
        {
            // A null format is only detected when the document is first requested, not at
            // construction.
            throw new NullPointerException( "Format is null" );
        }
        // This prefix test runs before the exact matches below. The part after the first three
        // characters becomes the viewer type, for example "html" gives "l".
        if( format.startsWith( "htm" ) )
        {
            final String type = format.substring( 3 );
            return new ViewerAssets( type );
        }
        if( "java".equals( format ) )
        {
            return new JavaRenderer();
        }
        if( "ods".equals( format ) )
        {
            return new OdsDocumentWriter();
        }
        if( "xlsx".equals( format ) )
        {
            return new XlsxRenderer();
        }
        if( "htm.zip".equals( format ) )
        {
            final String type = format.substring( 7 );
            return new ViewerAssets( type );
        }
        if( "ps".equals( format ) )
        {
            // The suffix picks the number passed on: "ps" gives 1, "ps2" gives 2, "ps3" gives 3.
            return new PostScriptRenderer( 1 );
        }
        if( "ps2".equals( format ) )
        {
            return new PostScriptRenderer( 2 );
        }
        if( "ps3".equals( format ) )
        {
            return new PostScriptRenderer( 3 );
        }
        if( "pdf".equals( format ) )
        {
            return new PdfExporter( new PdfOptions() );
        }
        if( "rtf".equals( format ) )
        {
            return new RtfRenderer();
        }
        if( "txt".equals( format ) )
        {
            return new TxtRenderer();
        }
        if( "png".equals( format ) || "jpg".equals( format ) || "bmp".equals( format ) || "gif".equals( format ) )
        {
            // The four image formats share one renderer class, which receives the format name.
            return new ImageRenderer( format );
        }
        // Any other format is rejected when the document is first requested.
        throw new IllegalStateException( "Unknown format: " + format );
    }

    /**
     * Returns an {@link OperationDispatcher} for a document of this {@link RenderController}.
     *
     * @param document the document
     * @return an OperationDispatcher
     */
    @Nonnull
    OperationDispatcher createDispatcher( DocumentRenderer2 document )
    {
        return new DefaultOperationDispatcher( document );
    }

    /**
     * Returns an {@link RenderCallbacks} instance.
     *
     * @param controller the DocumentController
     * @param document a RenderDocument created by the {@link #getDocument()} method
     * @param parent This instance is used to create the child
     * @return an {@link RenderCallbacks} instance
     */
    @Nonnull
    RenderCallbacks createCallbacks( DocumentController controller, DocumentRenderer2 document,
                                     RenderCallbacks parent )
    {
        ContentBuilder page = document.getPageRenderer();
        // A graphic page renderer gets graphics callbacks. parent is cast here, so it must be null
        // or a GraphicsRenderCallbacks.
        if( page instanceof GraphicRenderer )
        {
            return new GraphicsRenderCallbacks( controller, document.getLayoutRenderer(),
                                                (GraphicsRenderCallbacks)parent, page );
        }
        if( parent != null )
        {
            // Non-graphic documents reuse the parent's callbacks; basic callbacks are created only
            // when there is no parent.
            return parent;
        }
        else
        {
            return new BasicRenderCallbacks( controller );
        }
    }

    public String getFormat()
    {
        return format;
    }
}
