package com.inet.report.error;

import com.inet.config.ConfigValue;

/**
 * Class to limit the rate for errors that are reported again.
 */
class RepeatLimiter
{
    // ConfigValue for the repeat time of a error if it occurs again
    private static final ConfigValue<Integer> repeatTimeConfig = new ConfigValue<Integer>( ErrorHandlerServerPlugin.KEY_REPEAT_TIME );

    /**
     * Starts at creation because the first occurrence is reported without calling shouldReport.
     */
    private long lastTime = System.currentTimeMillis();

    private int count = 1;

    /**
     * Checks if the repeat time is exceeded and if so update the last time and return true
     *
     * @return true if the repeat time is exceeded
     */
    public boolean shouldReport()
    {
        // Counts every occurrence after the first, whether reported or not.
        count++;

        long time = System.currentTimeMillis();
        // Repeat time is in seconds; with the default 3600 a new email is allowed 3,600,000 ms
        // after the last one.
        if( lastTime + 1000 * repeatTimeConfig.get() <= time )
        {
            lastTime = time;
            return true;
        }
        return false;
    }

    /**
     * The count that this error has occurred
     *
     * @return count
     */
    int getCount()
    {
        return count;
    }

}
