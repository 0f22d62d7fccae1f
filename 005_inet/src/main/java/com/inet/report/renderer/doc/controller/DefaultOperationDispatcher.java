package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Dispatches operations to a document writer and its layout.
 */
public class DefaultOperationDispatcher implements OperationDispatcher {

    @Nonnull
    private final DocumentWriter document;

    @Nonnull
    private final Layout layout;

    DefaultOperationDispatcher( DocumentWriter report ) {
        this.document = report;
        this.layout = report.getLayout();
    }

    /**
     * Executes the operations using the given layout.
     *
     * @param operations The operations to be executed.
     * @throws ReportException If the operation fails.
     */
    @Override
    public void dispatch( final List<Operation> operations ) throws ReportException {
        // Each case casts both operation and layout; a layout not implementing the needed
        // interface throws ClassCastException at that operation.
        for( Operation operation : operations ) {
            switch( operation.getOperationType() ) {
                case DocumentWriter:
                    ( (DocumentWriterOperation)operation ).apply( document );
                    break;
                case Layout:
                    ( (LayoutOperation)operation ).apply( layout );
                    break;
                case FixedLayout:
                    ( (FixedLayoutOperation)operation ).apply( (FixedLayout)layout );
                    break;
                case StyledLayout:
                    ( (StyledLayoutOperation)operation ).apply( (StyledLayout)layout );
                    break;
                case EditableLayout:
                    ( (EditableLayoutOperation)operation ).apply( (EditableLayout)layout );
                    break;
                case ValueLayout:
                    ( (ValueLayoutOperation)operation ).apply( (NumberDateBooleanWriter)layout );
                    break;
                case HtmlLayout:
                    ( (HtmlLayoutOperation)operation ).apply( (HtmlLayout)layout );
                    break;
                case TableLayout:
                    ( (TableLayoutOperation)operation ).apply( (TableLayout)layout );
                    break;
                // Reached only if an operation type has no matching case here.
                default:
                    throw new IllegalStateException( "Unknown operation: " + operation );
            }
        }
    }

    /**
     * @return true if this is a layout, which can write number, date/time and boolean values.
     */
    @Override
    public boolean isValueLayout() {
        // Lets callers choose value operations only when the layout can write typed values.
        return layout instanceof NumberDateBooleanWriter;
    }

    /**
     * @param layoutClass The type of the layout.
     * @return true if the dispatcher accepts operations for the given layout type.
     */
    @Override
    public boolean accepts( Class<?> layoutClass ) {
        // True when the layout is an instance of the given type or a subtype of it.
        return layoutClass.isAssignableFrom( layout.getClass() );
    }
}
