package com.inet.report.layout;

/**
 * Defines an Exception which occurs during layouting.
 * 
 */
public final class LayoutException extends Exception
{

    private LayoutContext context;

    /**
     * Creates a new instance of LayoutException.
     * 
     * 
     * @param rc the current layout context
     */
    public LayoutException( LayoutContext rc )
    {
        // The context may be null; getContext then returns null.
        this.context = rc;
    }

    /**
     * Returns the current layout context.
     * 
     * 
     * @return the current layout context
     */
    public final LayoutContext getContext()
    {
        return context;
    }
}
