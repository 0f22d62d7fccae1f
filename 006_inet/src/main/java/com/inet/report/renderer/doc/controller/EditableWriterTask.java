package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.LayoutRenderer;

import javax.annotation.Nonnull;

/**
 * Abstract Base class for Tasks that can be written to a {@link LayoutRenderer}
 *
 */
public abstract class EditableWriterTask implements DocumentKindProvider
{

    /**
     * Being final, this makes every subclass report EditableLayout. That is the kind that
     * separates these tasks from DocumentWriterTask, which reports DocumentWriter.
     */
    @Override
    public final WriterKind getKind()
    {
        return WriterKind.EditableLayout;
    }


    /**
     * Write this task to the specified layout
     *
     * @param writer the writer to render this task to
     * @throws ReportException if this task can't be rendered to the specified writer.
     */
    abstract void write( @Nonnull LayoutRenderer writer ) throws ReportException;

}
