/*
 * Turns an export format name into the objects an export needs: the DocumentWriter, a layout
 * spooler around it and a layout strategy. The format is fixed at construction and the writer is
 * built lazily on the first create() call and then reused. Built-in formats are matched by prefix
 * or exact name; any other name is handed to the plugin renderer factories. createStrategy chooses
 * fixed or editable layout from the writer's layout type and may carry over the previous strategy.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.od.ods.OdsDocumentWriter;
import com.inet.report.renderer.pdf.PDFConfigCC;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.postscript.PSDocumentWriter;
import com.inet.report.renderer.rtf.RTFDocumentWriter;
import com.inet.report.renderer.txt.TXTDocumentWriter;
import com.inet.report.renderer.xlsx.XlsxDocumentWriter;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A factory that creates all the mandatory objects to handle the export process.
 */
public class DocumentWriterFactory implements Serializable
{

    private final String exportFormat;

    /**
     * Cached writer; null until the first create() call, after which the same instance is
     * returned.
     */
    private DocumentWriter writer;

    DocumentWriterFactory( String format )
    {
        this.exportFormat = format;
    }

    DocumentWriter create()
    {
        if( writer == null )
        {
            writer = createImpl();
        }
        return writer;
    }

    private DocumentWriter createImpl()
    {
        // A null format is only detected here, on the first create(), not in the constructor.
        if( exportFormat == null )
        {
            throw new NullPointerException( "Format is null" );
        }
        // Any format starting with "htm" is taken by this branch; the remainder after "htm"
        // becomes the writer's suffix, e.g. "htm" gives an empty suffix.
        if( exportFormat.startsWith( "htm" ) )
        {
            String suffix = exportFormat.substring( "htm".length() );
            return new HtmlDocumentWriter( suffix );
        }
        if( "ods".equals( exportFormat ) )
        {
            return new OdsDocumentWriter();
        }
        if( "xlsx".equals( exportFormat ) )
        {
            return new XlsxDocumentWriter();
        }
        if( "htm.zip".equals( exportFormat ) )
        {
            String suffix = exportFormat.substring( "htm.zip".length() );
            return new HtmlDocumentWriter( suffix );
        }
        // The plain and numbered PostScript names map to the int argument 1, 2 or 3.
        if( "ps".equals( exportFormat ) )
        {
            return new PSDocumentWriter( 1 );
        }
        if( "ps2".equals( exportFormat ) )
        {
            return new PSDocumentWriter( 2 );
        }
        if( "ps3".equals( exportFormat ) )
        {
            return new PSDocumentWriter( 3 );
        }
        if( "pdf".equals( exportFormat ) )
        {
            return new PDFDocumentWriter( new PDFConfigCC() );
        }
        if( "rtf".equals( exportFormat ) )
        {
            return new RTFDocumentWriter();
        }
        if( "txt".equals( exportFormat ) )
        {
            return new TXTDocumentWriter();
        }
        // the document writer of a plugin's renderer factory for this format
        DocumentWriter pluginWriter = com.inet.report.renderer.api.RendererFactoryManager.getInstance().getDocumentRenderer( exportFormat ).getDocumentWriter( exportFormat );
        // A plugin that returns no writer for the format falls through to the exception below.
        if( pluginWriter != null )
        {
            return pluginWriter;
        }
        throw new IllegalStateException( "Unknown format: " + exportFormat );
    }

    @Nonnull
    LayoutSpooler createSpooler( DocumentWriter documentWriter )
    {
        // Builds a new spooler on every call, wrapping whichever writer is passed in.
        return new LayoutSpoolerImpl( documentWriter );
    }

    @Nonnull
    LayoutStrategy createStrategy( RendererDocument document, DocumentWriter writer, LayoutStrategy old )
    {
        Layout layout = writer.getLayout();
        // Fixed layouts always get a fresh strategy, seeded with the old one; old must be null or
        // a FixedLayoutStrategy, otherwise the cast throws ClassCastException.
        if( layout instanceof FixedLayout )
        {
            return new FixedLayoutStrategy( document, writer.getCapabilities(), (FixedLayoutStrategy)old,
                (FixedLayout)layout );
        }
        // For non-fixed layouts an existing strategy is reused unchanged whatever its type; an
        // EditableLayoutStrategy is created only when none exists yet.
        if( old != null )
        {
            return old;
        }
        return new EditableLayoutStrategy( document );
    }

    /**
     * @return the format that all this stuff should be used for
     */
    public String getFormat()
    {
        return exportFormat;
    }
}
