package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.EditableSink;

import javax.annotation.Nonnull;

/**
 * A layout operation on a editable container.
 *
 */
public abstract class EditableOperation implements Operation {

    /**
     * {@inheritDoc}
     */
    @Override
    public final LayoutKind getLayoutType() {
        // Final, so every subclass reports EditableLayout and is written through an EditableSink.
        return LayoutKind.EditableLayout;
    }

    /**
     * perform the operation on the editable document.
     *
     * @param sink the sink to do the operation.
     * @throws ReportException if an error occurs while the operation is
     *             performed in a document.
     */
    abstract void write( @Nonnull EditableSink sink ) throws ReportException;
}
