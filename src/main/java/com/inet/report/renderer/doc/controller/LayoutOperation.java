package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Layout;

/**
 * An operation that calls a method on {@link com.inet.report.renderer.doc.Layout}. This abstract class exists because
 * only this specific subclass has its own {@link OperationType}.
 * 
 *
 */
public abstract class LayoutOperation implements DocumentOperation {

    
    /**
     * {@inheritDoc}
     */
    @Override
    public OperationType getOperationType() {
        // Unlike the other operation base classes this is not final, so a subclass could report
        // another type and then be cast by the spooler to that type.
        return OperationType.Layout;
    }
    
    
    /**
     * Calls the appropriate method on {@link Layout}.
     * 
     * @param layout the layout instruction set
     * @throws ReportException if the operation could not be drawn into the renderer document
     */
    abstract void draw(Layout layout) throws ReportException;


}
