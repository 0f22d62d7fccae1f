package com.inet.report;

/**
 * A Thread which reports the progress of its work.
 */
public abstract class MonitoredThread extends Thread
{

    /**
     * @return lowest value returned by <code>getValue()</code>
     */
    public int getMinimum()
    {
        // Subclasses that override the range must keep getValue within getMinimum to getMaximum,
        // which is 0 to 100 by default.
        return 0;
    }

    /**
     * @return highest value returned by <code>getValue()</code>
     */
    public int getMaximum()
    {
        return 100;
    }

    /**
     * @return value of work that has been done
     */
    public abstract int getValue();

    /**
     * @return title of what Thread is currently doing
     */
    public String getTitle()
    {
        return "Progress...";
    }

    /**
     * @return detailed information about the action being run
     */
    public String getMessage()
    {
        return "please wait";
    }
}
