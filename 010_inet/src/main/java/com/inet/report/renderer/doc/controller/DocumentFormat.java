/*
 * Maps an export format string to the document writer for that format. The writer is built on the
 * first getWriter call and reused on later calls. createWriter does the mapping by prefix or by
 * exact match. createPageLayout wraps a given document in an operation executor.
 * createRenderTarget picks a render target from the kind of layout sink the document exposes: a
 * section controller chained to the previous one for fixed sinks, otherwise the existing target or
 * a new table renderer.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.FixedSink;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.java.JavaImageRenderer;
import com.inet.report.renderer.java.JavaRenderer;
import com.inet.report.renderer.od.ods.OdsDocumentWriter;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.pdf.PdfConfigOptions;
import com.inet.report.renderer.postscript.RenderState;
import com.inet.report.renderer.rtf.RtfWriteContext;
import com.inet.report.renderer.txt.TxtDocumentWriter;
import com.inet.report.renderer.xlsx.XlsxDocumentWriter;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Wraps the export format string and the associated document writer, which is created on first use.
 *
 */
public class DocumentFormat implements Serializable {

    /**
     * Stored as given; a null value is accepted here and only fails when the writer is first
     * built.
     */
    private final String                 format;

    /**
     * Null until getWriter first runs; from then on the same writer instance is returned for this
     * format object.
     */
    private com.inet.report.renderer.doc.ReportDocument writer;

    /**
     * DocumentFormat constructor.
     *
     * @param format the export format string.
     */
    DocumentFormat( String format ) {
        this.format = format;
    }

    com.inet.report.renderer.doc.ReportDocument getWriter() {
        if( writer == null ) {
            writer = createWriter();
        }
        return writer;
    }

    private com.inet.report.renderer.doc.ReportDocument createWriter() {
        if( format == null ) {
            // A null format fails with NullPointerException on the first getWriter call, not at
            // construction.
            throw new NullPointerException( "Format is null" );
        } else if( format.startsWith( "htm" ) ) {
            // Any format beginning with "htm" ends up here; the characters after those three are
            // passed on as the optional exporter id, e.g. "X" for "htmX", and an empty id for
            // plain "htm".
            String optionalExporterId = format.substring( 3 );
            return new HtmlDocumentWriter( optionalExporterId );
        } else if( "java".equals( format ) ) {
            return new JavaRenderer();
        } else if( "ods".equals( format ) ) {
            return new OdsDocumentWriter();
        } else if( "xlsx".equals( format ) ) {
            return new XlsxDocumentWriter();
        } else if( "htm.zip".equals( format ) ) {
            String optionalExporterId = format.substring( 7 );
            return new HtmlDocumentWriter( optionalExporterId );
        } else if( "ps".equals( format ) ) {
            // The three PostScript formats share one writer class and differ only in the level
            // number 1, 2 or 3.
            return new RenderState( 1 );
        } else if( "ps2".equals( format ) ) {
            return new RenderState( 2 );
        } else if( "ps3".equals( format ) ) {
            return new RenderState( 3 );
        } else if( "pdf".equals( format ) ) {
            return new PDFDocumentWriter( new PdfConfigOptions() );
        } else if( "rtf".equals( format ) ) {
            return new RtfWriteContext();
        } else if( "txt".equals( format ) ) {
            return new TxtDocumentWriter();
        } else if( "png".equals( format ) || "jpg".equals( format ) || "bmp".equals( format ) || "gif".equals( format ) ) {
            // The four image formats share one renderer, which receives the format string
            // unchanged.
            return new JavaImageRenderer( format );
        } else {
            // Formats that match no branch fail here instead of getting a default writer; the
            // tests are case-sensitive, so "PDF" also lands here.
            throw new IllegalStateException( "Unknown format: " + format );
        }
    }

    @Nonnull
    OperationExecutor createPageLayout( com.inet.report.renderer.doc.ReportDocument document ) {
        return new DocumentOperationExecutor( document );
    }

    @Nonnull
    RenderTarget createRenderTarget( DocumentRenderer target, com.inet.report.renderer.doc.ReportDocument document, RenderTarget currentTarget ) {
        LayoutSink sink = document.getLayout();
        // A fixed-position sink gets a fresh section controller linked to the current one.
        // currentTarget must then be null or a DocSectionController, because the cast fails for
        // any other target type.
        if( sink instanceof FixedSink ) {
            return new DocSectionController( target, document.getCapabilities(), (DocSectionController)currentTarget, sink );
        }
        // Non-fixed sinks keep an existing target, so successive calls share one renderer; only a
        // call without a current target builds a TableRenderer.
        if( currentTarget != null ) {
            return currentTarget;
        }
        return new TableRenderer( target );
    }

    /**
     * Returns the export format string for this DocumentFormat instance.
     *
     * @return the export format string for this DocumentFormat instance.
     */
    public String getFormat() {
        return format;
    }

}
