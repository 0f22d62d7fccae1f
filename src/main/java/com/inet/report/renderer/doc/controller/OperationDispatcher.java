package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

import java.util.List;

/**
 * interface for executing a list of operations on a layout
 */
interface OperationDispatcher {

    /**
     * Executes the operations using the given layout.
     *
     * @param operations The operations to be executed.
     * @throws ReportException If the operation fails.
     */
    void dispatch( List<Operation> operations ) throws ReportException;

    /**
     * @return true if this is a layout, which can write number, date/time and
     *         boolean values.
     */
    boolean isValueLayout();

    /**
     * @param layoutClass The type of the layout.
     * @return true if the dispatcher accepts operations for the given layout
     *         type.
     */
    boolean accepts( Class<?> layoutClass );

}
