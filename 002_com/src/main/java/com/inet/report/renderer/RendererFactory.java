/*
 * Holds one process-wide FontEngine factory; getInstance lazily installs a
 * ThreadLocalRendererFactory when setInstance has supplied none, and both methods are
 * synchronized.
 */
package com.inet.report.renderer;

public abstract class RendererFactory
{
    private static RendererFactory instance;

    public abstract FontEngine getEngine();

    public static synchronized void setInstance( RendererFactory instance )
    {
        RendererFactory.instance = instance;
    }

    public static synchronized RendererFactory getInstance()
    {
        if( instance == null )
        {
            instance = new ThreadLocalRendererFactory();
        }

        return instance;
    }
}
