package com.inet.thread;

/**
 * Holds the stack trace for a dedicated thread at a dedicated time.
 *
 */
public class ThreadStackTrace
{
    private String threadName;

    private StackTraceElement[] stackElements;

    /**
     * @param threadName name of the thread
     * @param stackElements stack trace
     */
    public ThreadStackTrace( String threadName, StackTraceElement[] stackElements )
    {
        // Both values are required non-null; the array is stored as given, without a copy.
        if( threadName == null )
        {
            throw new IllegalArgumentException( "thread name must not be null" );
        }
        if( stackElements == null )
        {
            throw new IllegalArgumentException( "array of stack trace elements must not be null" );
        }
        this.threadName = threadName;
        this.stackElements = stackElements;
    }

    /**
     * Name for the {@link Thread}.
     *
     * @return name of the {@link Thread}.
     */
    public String name()
    {
        return threadName;
    }

    /**
     * The current stack trace for this thread.
     *
     * @return stack trace
     */
    public StackTraceElement[] elements()
    {
        // Returns the stored array itself, so changes by the caller are visible to later calls.
        return stackElements;
    }
}
