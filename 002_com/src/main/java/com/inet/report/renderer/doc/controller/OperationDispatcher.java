/*
 * Routes each queued operation, in list order, to one of four writers chosen by its writer kind,
 * casting it to the operation type that matches the kind. Layout and FixedLayout operations share
 * the table renderer, while document, value and HTML operations each have their own writer. The
 * query methods report which optional writers are present and which section renderer types the
 * table renderer satisfies.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.renderer.doc.TableRenderer;
import com.inet.report.renderer.doc.TextOutput;
import com.inet.report.renderer.doc.ValueFormatter;

import java.util.List;

class OperationDispatcher implements OperationSink
{

    private final DocumentRenderer documentWriter;

    private final TableRenderer layoutWriter;

    private final ValueFormatter valueWriter;

    private final TextOutput htmlWriter;

    OperationDispatcher( DocumentRenderer documentWriter, TableRenderer layoutWriter, ValueFormatter valueWriter,
                         TextOutput htmlWriter )
    {
        this.documentWriter = documentWriter;
        this.layoutWriter = layoutWriter;
        this.valueWriter = valueWriter;
        this.htmlWriter = htmlWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( List<WriterKindProvider> operations ) throws ReportException
    {
        for( WriterKindProvider o : operations )
        {
            // The kind must match the runtime class or the cast fails; any kind not listed, such
            // as Marker from MarkerOperation, throws IllegalStateException after earlier
            // operations in the list have already run.
            switch( o.getWriterKind() )
            {
                case DocumentWriter:
                    WriterCommand c = (WriterCommand)o;
                    c.execute( this.documentWriter );
                    break;
                case Layout:
                    SectionOperation lc = (SectionOperation)o;
                    lc.applyToSection( this.layoutWriter );
                    break;
                case FixedLayout:
                    PageOperation fc = (PageOperation)o;
                    // Page operations use the table renderer as their PageRenderer.
                    fc.applyToPage( this.layoutWriter );
                    break;
                case StyledLayout:
                    StyledLayoutOperation flc = (StyledLayoutOperation)o;
                    flc.applyToTable( this.layoutWriter );
                    break;
                case ValueLayout:
                    ValueLayoutOperation vlo = (ValueLayoutOperation)o;
                    vlo.applyToValue( this.valueWriter );
                    break;
                case HtmlLayout:
                    HtmlOperation ho = (HtmlOperation)o;
                    ho.applyToHtml( this.htmlWriter );
                    break;
                default:
                    throw new IllegalStateException( "Unknown operation: " + o );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasValueTarget()
    {
        // True when a value writer was supplied; the value and HTML writers are the ones that may
        // be null.
        return this.valueWriter != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasHtmlTarget()
    {
        return this.htmlWriter != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsSection( Class<? extends RenderBase> sectionProvider )
    {
        // True when the layout writer's class is the given type or a subtype of it.
        return sectionProvider.isAssignableFrom( this.layoutWriter.getClass() );
    }

}
