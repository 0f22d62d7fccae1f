package com.inet.report.error;

import com.inet.config.ConfigValue;

/**
 * Throttling of the same (e.g) application error.
 * 
 */
class ErrorThrottle {

    private static final ConfigValue<Integer> repeatTime = new ConfigValue<>( ErrorHandlerServerPlugin.KEY_REPEAT_TIME );

    private long lastSentTime;

    private int count;

    /**
     * Create an error throttle
     */
    ErrorThrottle() {
        // Creation counts as the first sent occurrence, so the next mail waits a full repeat
        // interval.
        lastSentTime = System.currentTimeMillis();
        count = 1;
    }

    /**
     * Register the error (occurrence).
     * 
     * @return true, if the error should be emailed.
     */
    public boolean allowSend() {
        count++;
        long now = System.currentTimeMillis();
        // The int multiply overflows if the repeat time is above about 2147483 seconds. For
        // example, sent at t and repeat 3600: sending is allowed again at t+3600000 ms.
        if( lastSentTime + repeatTime.get().intValue() * 1000 <= now ) {
            lastSentTime = now;
            return true;
        }

        return false;
    }

    /**
     * @return the count
     */
    int getOccurrences() {
        return count;
    }

}
