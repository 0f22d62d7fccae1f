package com.inet.notification;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Provides the period key of a generator.
 */
@InternalApi
public interface NotificationGeneratorPeriod
{
	/**
	 * This key is unique for that period that the generator covers.<br>
	 * Each time when a generator is called with a new periode key all cache beloning to this generator will be reset.
	 *
	 * @return return a new value every perio.
	 */
    @Nullable
	String getPeriodKey();
}
