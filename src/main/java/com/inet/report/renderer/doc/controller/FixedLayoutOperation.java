package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * An operation that calls a method on {@link com.inet.report.renderer.doc.FixedLayout}. This abstract class exists because
 * only this specific subclass has its own {@link OperationType}.
 * 
 *
 */
public abstract class FixedLayoutOperation implements DocumentOperation {
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final OperationType getOperationType() {
        // Final so that the spooler, which switches on this type and casts the layout to
        // FixedLayout, can never be sent a subclass reporting another type.
        return OperationType.FixedLayout;
    }
    
    
    /**
     * Calls the appropriate method on {@link FixedLayout}.
     * 
     * @param fixedLayout the layout instruction set
     * @throws ReportException if the operation could not be drawn into the renderer document
     */
    abstract void draw(FixedLayout fixedLayout) throws ReportException;

    
}
