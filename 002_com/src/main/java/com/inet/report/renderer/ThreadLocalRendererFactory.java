/*
 * Gives each calling thread its own FontEngine, created on that thread's first getEngine call with
 * embedded fonts off and the layout cache on.
 */
package com.inet.report.renderer;

/**
 * This factory creates a FontEngine for each calling thread.
 *
 */
public class ThreadLocalRendererFactory extends RendererFactory
{
    private ThreadLocal<FontEngine> engines = new ThreadLocal<FontEngine>()
    {
        @Override
        protected FontEngine initialValue()
        {
            return createEngine();
        }

        protected FontEngine createEngine()
        {
            return new FontEngine( false, true );
        }
    };

    @Override
    public FontEngine getEngine()
    {
        return engines.get();
    }
}
