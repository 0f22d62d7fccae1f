package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;

/**
 * Base of the value operations that write a text value with a font context and an index
 */
abstract class ValueBase extends ValueOperation
{

    private final String text;

    private final FontContext context;

    private final int index;

    /**
     * Creates a new instance
     *
     * @param text
     * @param context
     * @param index
     */
    public ValueBase( String text, FontContext context, int index )
    {
        super();
        // Text, font context and index are fixed at construction; subclasses pass them to the
        // writer unchanged in apply.
        this.text = text;
        this.context = context;
        this.index = index;
    }

    String getText()
    {
        return text;
    }

    FontContext getContext()
    {
        return context;
    }

    public int getIndex()
    {
        return index;
    }
}
