/*
 * Limits repeated mails for one error: every call counts an occurrence, but a send is allowed only
 * after the configured repeat time has passed. Creation counts as the first occurrence and the
 * first send.
 */
package com.inet.report.error;

import com.inet.config.ConfigValue;

class ErrorThrottle
{

    private static final ConfigValue<Integer> repeatTimeSetting = new ConfigValue<Integer>(
        ErrorHandlerServerPlugin.KEY_REPEAT_TIME );

    private long lastSentTime = System.currentTimeMillis();

    private int count = 1;

    ErrorThrottle()
    {
        super();
    }

    public boolean shouldSend()
    {
        count++;
        long now = System.currentTimeMillis();
        // With the default of 3600 seconds (3,600,000 ms), a repeat ten minutes after the last
        // send returns false but is still counted.
        if( lastSentTime + repeatTimeSetting.get().intValue() * 1000 > now )
        {
            return false;
        }
        lastSentTime = now;
        return true;
    }

    /**
     * @return count
     */
    int getCount()
    {
        return count;
    }

}
