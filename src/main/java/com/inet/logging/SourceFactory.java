package com.inet.logging;

/**
 * Interface to define a log source for a log message, to resolve the source back to information, debug can resolve the stack trace. To
 * enable the source factory use
 *
 * <pre>
 * LogManager.addSourceFactory( new SourceFactory()
 * {
 *     &#64;Override
 *     public SourceDescription getSourceDescription()
 *     {
 *         // add here some CODE to get some context information for this thread
 *         return new SourceDescription()
 *         {
 *             // add here implementation
 *         };
 *     }
 * } );
 * </pre>
 *
 */
public class SourceFactory
{

    /**
     * Create a source description for this thread.
     *
     * @return the source description.
     */
    public SourceDescription getSourceDescription()
    {
        // The default supplies no description, so log2 goes on to the next factory; subclasses
        // override this.
        return null;
    }

}
