package com.inet.notification;

import com.inet.annotations.InternalApi;

/**
 * 
 * Define a Times with a start and end time.
 * 
 */
@InternalApi
public class Times
{
    private long startTime;

    private long endTime;

    /**
     * Create new Times from the start and end time.
     * @param startTime the time, the this generator starts
     * @param endTime the time, the this generator ends
     */
    public Times( long startTime, long endTime )
    {
        // Both values are epoch milliseconds as used by the timer. No ordering between start and
        // end is enforced here.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * @return the startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime()
    {
        return endTime;
    }

}
