/*
 * Executes an ordered list of operations by routing each one to a target chosen by its LayoutKind:
 * DocumentWriter goes to the document writer, FixedLayout to the page renderer, ValueLayout to the
 * value formatter and HtmlLayout to the HTML output. Any other kind makes execute throw
 * IllegalStateException. The value and HTML targets may be null; hasValueTarget and hasHtmlTarget
 * report whether they were supplied.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.FullRenderer;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.renderer.doc.TextOutput;
import com.inet.report.renderer.doc.ValueFormatter;

import java.util.List;

/**
 * Apply layout operations to the follow-up targets
 */
class DocumentSink implements OperationSink {

    private final DocumentRenderer writer;

    private final FullRenderer pageSink;

    private final ValueFormatter valueSink;

    private final TextOutput htmlSink;

    /**
     * Create a new sink
     *
     * @param writer       the document writer
     * @param pageSink     the primary target
     * @param valueSink    the secondary target
     * @param htmlSink     the HTML target
     */
    DocumentSink( DocumentRenderer writer, FullRenderer pageSink, ValueFormatter valueSink, TextOutput htmlSink ) {
        this.writer = writer;
        this.pageSink = pageSink;
        this.valueSink = valueSink;
        this.htmlSink = htmlSink;
    }

    @Override
    public void execute( List<WriterKindProvider> operations ) throws ReportException {
        for( WriterKindProvider operation : operations ) {
            // Each cast assumes the operation's class matches its kind; PageOperation and
            // HtmlOperation, for example, fix their kind with a final getWriterKind.
            switch( operation.getWriterKind() ) {
                case DocumentWriter:
                    ((WriterCommand) operation).execute( writer );
                    break;
                case FixedLayout:
                    ((PageOperation) operation).applyToPage( pageSink );
                    break;
                case ValueLayout:
                    ((ValueLayoutOperation) operation).applyToDocument( valueSink );
                    break;
                case HtmlLayout:
                    ((HtmlOperation) operation).applyToHtml( htmlSink );
                    break;
                default:
                    throw new IllegalStateException( "Unknown operation: " + operation );
            }
        }
    }

    @Override
    public boolean hasValueTarget() {
        return valueSink != null;
    }

    @Override
    public boolean hasHtmlTarget() {
        return htmlSink != null;
    }

    @Override
    public boolean acceptsSection( Class<? extends RenderBase> clazz ) {
        // True when the page sink's runtime class is clazz or a subclass of it, so passing
        // RenderBase itself accepts any page sink that extends it.
        return clazz.isAssignableFrom( pageSink.getClass() );
    }
}
