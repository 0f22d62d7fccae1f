package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.FullRenderer;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.renderer.doc.TableRenderer;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.od.spreadsheet.OdsDocumentWriter;
import com.inet.report.renderer.pdf.ConfigPdfRenderOptions;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.postscript.RenderContext;
import com.inet.report.renderer.rtf.RtfDocument;

import java.io.Serializable;

/**
 * Creates the document writer for a format name and the layout dispatcher that matches the writer's layout.
 */
class WriterFormat implements Serializable
{

    private static final String FORMAT_HTM = "htm";

    private static final String FORMAT_HTM_ZIP = "htm.zip";

    private static final String FORMAT_PDF = "pdf";

    private static final String FORMAT_PS = "ps";

    private static final String FORMAT_PS2 = "ps2";

    private static final String FORMAT_PS3 = "ps3";

    private static final String FORMAT_RTF = "rtf";

    private static final String FORMAT_ODS = "ods";

    /**
     * The only field, so serializing keeps just the name; each createWriter call builds a fresh
     * writer.
     */
    private final String formatName;

    /**
     * Creates a WriterFormat for the given Format name. Valid names are:
     * {@link #FORMAT_HTM}, {@link #FORMAT_HTM_ZIP}, {@link #FORMAT_ODS}, {@link #FORMAT_PDF},
     * {@link #FORMAT_RTF}, {@link #FORMAT_PS}, {@link #FORMAT_PS2}, {@link #FORMAT_PS3}
     *
     * @param formatName the format who to interact with the writer.
     */
    WriterFormat( String formatName )
    {
        this.formatName = formatName;
    }

    /**
     * Creates a new DocumentWriter for the writer Format
     *
     * @return new DocumentWriter
     */
    DocumentRenderer createWriter()
    {
        // Fails with a named message before any startsWith call on null.
        if( formatName == null )
        {
            throw new NullPointerException( "Format is null" );
        }
        // Every name starting with htm, htm.zip included, is handled here; the text after the
        // first three characters becomes the suffix, so htm.zip gives .zip.
        if( formatName.startsWith( FORMAT_HTM ) )
        {
            String suffix = formatName.substring( 3 );
            return new HtmlDocumentWriter( suffix );
        }
        if( FORMAT_ODS.equals( formatName ) )
        {
            return new OdsDocumentWriter();
        }
        if( FORMAT_HTM_ZIP.equals( formatName ) )
        {
            String suffix = formatName.substring( 7 );
            return new HtmlDocumentWriter( suffix );
        }
        // ps, ps2 and ps3 select RenderContext levels 1, 2 and 3.
        if( FORMAT_PS.equals( formatName ) )
        {
            return new RenderContext( 1 );
        }
        if( FORMAT_PS2.equals( formatName ) )
        {
            return new RenderContext( 2 );
        }
        if( FORMAT_PS3.equals( formatName ) )
        {
            return new RenderContext( 3 );
        }
        if( FORMAT_PDF.equals( formatName ) )
        {
            return new PDFDocumentWriter( new ConfigPdfRenderOptions() );
        }
        if( FORMAT_RTF.equals( formatName ) )
        {
            return new RtfDocument();
        }
        // Matching is exact and case-sensitive, so a name such as PDF ends up here.
        throw new IllegalStateException( "Unknown format: " + formatName );
    }

    /**
     * Creates a new layout implementation that will dispatch layout commands to the doc writer.
     *
     * @param doc the dc writer
     * @return the layout dispatcher
     */
    OperationSink createLayoutHandler( DocumentRenderer doc )
    {
        RenderBase baseLayout = doc.getLayout();
        // TableRenderer is tested first, so a layout that is both kinds gets an
        // OperationDispatcher.
        if( baseLayout instanceof TableRenderer )
        {
            return new OperationDispatcher( doc, (TableRenderer)baseLayout, doc.getCapabilities().getLayoutOption(),
                    doc.getCapabilities().getLayoutMode() );
        }
        else if( baseLayout instanceof FullRenderer )
        {
            return new DocumentSink( doc, (FullRenderer)baseLayout, doc.getCapabilities().getLayoutOption(),
                    doc.getCapabilities().getLayoutMode() );
        }
        // Reached for any other layout type and for a null layout, since instanceof is false for
        // null.
        throw new IllegalStateException( "Not supported Layout: " + baseLayout );
    }

    String getFormat()
    {
        return formatName;
    }
}
