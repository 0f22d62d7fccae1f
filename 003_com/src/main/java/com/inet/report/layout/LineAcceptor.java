package com.inet.report.layout;

/**
 * Decides whether a text line is accepted.
 */
public abstract class LineAcceptor
{

    /**
     * Set by ElementFitter when it accepts a line that fills the element height.
     */
    boolean fitted = false;

    /**
     * Returns whether the line is taken. It may throw LayoutException instead.
     */
    public abstract boolean accept( TextLine line ) throws LayoutException;
}
