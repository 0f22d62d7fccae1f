package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * A operation base class that modifies the DocumentWriter.
 */
abstract class DocumentWriterOperation implements DocumentOperation
{

    /**
     * Final, so every subclass runs against the DocumentWriter target and none can report another
     * type.
     */
    @Override
    public final OperationType getOperationType()
    {
        return OperationType.DocumentWriter;
    }

    /**
     * Draw the content
     * 
     * @param document to draw on.
     * @throws ReportException That carries the error code if something goes wrong.
     */
    abstract void draw( DocumentWriter document ) throws ReportException;
}
