package com.inet.remote.gui.template;

/**
 * Holds the page template of an Echo2 application: a module inserts its content into the current template.
 */
public class TemplateProvider
{

    private DefaultTemplate current;

    /**
     * Returns the current template; it is created on first use.
     *
     * @return the current template
     */
    public DefaultTemplate getCurrentTemplate()
    {
        if( current == null )
        {
            current = new DefaultTemplate();
        }
        return current;
    }

    /**
     * Drops the current template, the next call of {@link #getCurrentTemplate()} creates a new one.
     */
    public void reset()
    {
        current = null;
    }
}
