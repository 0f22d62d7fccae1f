package com.inet.report.layout;

import java.io.Serializable;

/**
 * Base class for rules that can be applied to the given layout context during
 * layouting.
 * 
 */
public abstract class LayoutRule implements Serializable
{

    /**
     * Not read within this class; subclasses or the layout code may set it.
     */
    boolean modified = false;

    /**
     * Applies the rule to the given context.
     * 
     * 
     * @param context the layout context
     * @return true if the rule has been applied
     * @throws LayoutException if the rule could not be applied
     */
    public abstract boolean apply( LayoutContext context )
            throws LayoutException;
}
