package com.inet.report.error;

import com.inet.config.ConfigValue;

/**
 * Count occurrences and decide when to notify.
 */
class RepeatCounter
{
	private static final ConfigValue<Integer> repeatTimeValue = new ConfigValue<Integer>(
			ErrorHandlerServerPlugin.KEY_REPEAT_TIME );

	/**
	 * Starts at creation, matching the email sent for the first occurrence.
	 */
	private long lastSentTime = System.currentTimeMillis();

	private int count = 1;

	/**
	 * Count occurrences and decide when to notify.
	 * 
	 * @return true if a new notification begins
	 */
	public boolean shouldNotify()
	{
		count++;

		long now = System.currentTimeMillis();

		// Repeat time is seconds; the default 3600 means at most one email per key per hour.
		if( lastSentTime + repeatTimeValue.get().intValue() * 1000L <= now )
		{
			lastSentTime = now;
			return true;
		}

		return false;
	}

	/**
	 * Get the number of occurrences so far.
	 * 
	 * @return count
	 */
	int getCount()
	{
		return count;
	}
}
