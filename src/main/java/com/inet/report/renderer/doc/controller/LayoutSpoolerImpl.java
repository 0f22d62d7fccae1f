package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.doc.ValueLayout;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The implementation class for {@link LayoutSpooler}.
 */
public class LayoutSpoolerImpl implements LayoutSpooler {

    /**
     * The {@link DocumentWriter} into which each group's layout is written.
     */
    @Nonnull
    private final DocumentWriter writer;

    /**
     * The target layout.  This might simply be the overall layout, or it might be that of a
     * particular section, group or cell.
     */
    @Nonnull
    private final Layout layout;

    /**
     *
     * @param writer on which layout operations are to be spooled
     */
    LayoutSpoolerImpl(DocumentWriter writer) {
        this.writer = writer;
        // The layout is read once here; every operation spooled later goes to this same layout
        // object.
        this.layout = writer.getLayout();
    }

    /**
     * Writes the specified list of operations into the renderer document.
     *
     * @param dataList to be written into the document.
     * @throws ReportException if the layout could not be drawn into the renderer document
     */
    @Override
    public void spool(List<DocumentOperation> dataList) throws ReportException {
        // Operations are applied in list order, which is the order they were recorded.
        for (DocumentOperation nextDataPoint : dataList) {
            switch (nextDataPoint.getOperationType())
            {
                case DocumentWriter:
                    ((DocumentWriterOperation)nextDataPoint).draw(writer);
                    break;
                case Layout:
                    ((LayoutOperation)nextDataPoint).draw(layout);
                    break;
                case FixedLayout:
                    ((FixedLayoutOperation)nextDataPoint).draw((FixedLayout)layout);
                    break;
                case StyledLayout:
                    ((StyledLayoutOperation)nextDataPoint).draw((StyledLayout)layout);
                    break;
                case EditableLayout:
                    ((EditableLayoutOperation)nextDataPoint).draw((EditableLayout)layout);
                    break;
                case ValueLayout:
                    ((ValueLayoutOperation)nextDataPoint).draw((ValueLayout)layout);
                    break;
                case HtmlLayout:
                    ((HtmlLayoutOperation)nextDataPoint).draw((HtmlLayout)layout);
                    break;
                case TableLayout:
                    ((TableLayoutOperation)nextDataPoint).draw((TableLayout)layout);
                    break;
                // PaintedLayout and Marker have no case, so an operation of either type ends up
                // here.
                default:
                    throw new IllegalStateException("Unknown operation: " + nextDataPoint);
            }
        }
    }

    /**
     * Returns true if the layout used for spooling supports values (by implementing {@link ValueLayout}), otherwise
     * returns false.
     *
     * @return true if the layout used for spooling supports values
     */
    @Override
    public boolean supportsValues() {
        return layout instanceof ValueLayout;
    }

    /**
     * Returns true if the layout used for spooling supports the supplied layout class, otherwise returns false.
     *
     * @param requiredLayout the layout class to check
     * @return true if the layout used for spooling supports the supplied layout class.
     */
    @Override
    public boolean supportsLayout(Class<?> requiredLayout) {
        // This asks whether the layout's runtime class is the requested type or a subtype of it,
        // not the other way round.
        return requiredLayout.isAssignableFrom(layout.getClass() );
    }
}
