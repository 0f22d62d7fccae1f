package com.inet.report.renderer.doc.controller;

/**
 * One command to a <c>DocumentWriter</c> that can be stored and executed on the Document at a
 * different time.
 */
public interface DocumentOperation
{

    /**
     * Returns the type of this operation, which tells on what kind of target it is executed.
     * 
     * @return the type.
     */
    public OperationType getOperationType();
}
