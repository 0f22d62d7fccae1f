package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.EditableLayout;

import javax.annotation.Nonnull;

/**
 * Base class for the DocumentLayout specific operations. An operation is used to
 * tell the DocumentLayout what to render on the document.
 */
public abstract class EditableLayoutOperation implements DocumentOperation
{

    /**
     * Final, so every subclass targets the EditableLayout; the spooler uses this type to choose
     * the target.
     */
    @Override
    public final OperationType getOperationType()
    {
        return OperationType.EditableLayout;
    }

    /**
     * Draw the content
     * 
     * @param document to draw on.
     * @throws ReportException That carries the error code if something goes wrong.
     */
    abstract void draw( @Nonnull EditableLayout document ) throws ReportException;
}
