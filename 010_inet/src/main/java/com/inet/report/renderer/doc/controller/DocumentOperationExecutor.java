/*
 * Runs a list of operations against one ReportDocument, dispatching each by its kind either to the
 * document itself or to the document's layout sink, cast to the sink interface that kind needs.
 * The layout is fetched once in the constructor, so every later execute call writes to that same
 * sink. The two query methods let callers test which sink interfaces that layout implements before
 * building operations for it.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.EditableSink;
import com.inet.report.renderer.doc.FixedSink;
import com.inet.report.renderer.doc.HtmlSink;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.doc.ReportDocument;
import com.inet.report.renderer.doc.StyledSink;
import com.inet.report.renderer.doc.TableSink;
import com.inet.report.renderer.doc.ValueSink;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Executes Operations for the {@link ReportDocument}.
 */
public class DocumentOperationExecutor implements OperationExecutor {

  /**
   * My document to work with.
   */
  @Nonnull
  private final ReportDocument document;

  /**
   * The layout.
   */
  @Nonnull
  private final LayoutSink layout;

  /**
   * @param document the document to work with.
   */
  DocumentOperationExecutor( ReportDocument document ) {
    this.document = document;
    this.layout = document.getLayout();
  }

  @Override
  public void execute( List<Operation> operations ) throws ReportException {
    for( Operation operation : operations ) {
      // The casts below throw ClassCastException if the layout does not implement the sink
      // interface the kind names; isLayoutOf can be used to check first.
      switch( operation.getKind() ) {
        case DocumentWriter:
          ((DocumentWriterOperation)operation).write( document );
          break;
        case Layout:
          ((LayoutOperation)operation).write( layout );
          break;
        case FixedLayout:
          ((FixedLayoutOperation)operation).write( (FixedSink)layout );
          break;
        case StyledLayout:
          ((StyledOperation)operation).write( (StyledSink)layout );
          break;
        case EditableLayout:
          ((EditableOperation)operation).write( (EditableSink)layout );
          break;
        case ValueLayout:
          ((ValueOperation)operation).write( (ValueSink)layout );
          break;
        case HtmlLayout:
          ((HtmlLayoutOperation)operation).write( (HtmlSink)layout );
          break;
        case TableLayout:
          ((TableOperation)operation).write( (TableSink)layout );
          break;
        // PaintedLayout, Marker and any other unhandled kind stop the run with
        // IllegalStateException, after earlier operations of the list have already been written.
        case PaintedLayout:
        default:
          throw new IllegalStateException( "Unknown operation: " + operation ); //$NON-NLS-1$
      }
    }
  }

  @Override
  public boolean isValueLayout() {
    return layout instanceof ValueSink;
  }

  @Override
  public boolean isLayoutOf( Class<?> type ) {
    // Tests the runtime class of the layout, so an interface matches too:
    // isLayoutOf(TableSink.class) is true for any layout class implementing TableSink.
    return type.isAssignableFrom( layout.getClass() );
  }

}
