package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

/**
 * Send the Notification to a specific output channel.
 */
 @InternalApi
public interface NotificationDispatcher extends NamedExtension
{
    /**
     * Get the name of the dispatcher. The name must identify the source for a user and is used in the
     * notification settings and in the source of the notification.
     *
     * @return the name of this dispatcher
     */
	String getDisplayName();

    /**
     * Dispatch notification to the user with the given user id.
     *
     * @param userId the user to send it to
     * @param notification the notification represents all information stored in a log message
     * @param purge true if after sending the user this event is in the user log, false otherwise
     */
	void dispatchNotification( GUID userId, Notification notification, boolean purge );

    /**
     * If a generator is deactivated the dispatcher has to remove all unprocessed logs and marks it
     * to no longer send.
     *
     * @param generator the deactivated generator
     */
	default void generatorDeactivated( NotificationGenerator generator )
	{
	}

    /**
     * Enables or disables a dispatcher for web notifications.
     *
     * @return <code>true</code> if this dispatcher is for websites, <code>false</code> otherwise.
     */
	default boolean isForWebNotifications()
	{
		// By default a dispatcher is not used for web notifications.
		return false;
	}

    /**
     * Override this to determine if the dispatcher is available.
     * Unavailable means disconnected.
     *
     * @return True if dispatcher is available.
     */
	default boolean isAvailable() {
	    // By default a dispatcher reports itself as unavailable. Implementations must override
	    // this to be treated as available.
	    return false;
    }
}
