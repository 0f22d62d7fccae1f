package com.inet.report;

/**
 * Processing task that reports task progress
 */
public abstract class ProgressTask extends Thread
{

    /**
     * Minimum progress.
     *
     * @return by default zero
     */
    public int getMinimum()
    {
        // getValue is expected to stay between getMinimum and getMaximum. Subclasses may override
        // both bounds.
        return 0;
    }

    /**
     * Maximum progress.
     *
     * @return by default 100
     */
    public int getMaximum()
    {
        return 100;
    }

    /**
     * Current progress.
     *
     * @return value between the {@link #getMinimum()} and {@link #getMaximum()}
     */
    public abstract int getValue();

    /**
     * Title of work.
     *
     * @return progress bar title
     */
    public String getTitle()
    {
        return "Progress...";
    }

    /**
     * Current progress.
     *
     * @return current progress message
     */
    public String getMessage()
    {
        return "please wait";
    }
}
