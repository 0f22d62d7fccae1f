package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The configuration settings for notifications
 */
@JsonData
@InternalApi
public class NotificationSettings
{
    /**
     * Maps grouping key to dispatcher extension name to enabled flag. A missing entry means "use
     * the dispatcher default", not "disabled".
     */
    private Map<String, Map<String, Boolean>> activeStatesMap;

    private boolean grouping = true;

    private List<WebPushSubscription> subscriptions;

    private NotificationSettings()
    {
        // only for internal use and the json deserializer
    }

    /**
     * Create a new NotificationSettings object from the map of active states.
     * 
     * @param activeStatesMap the new states or null if only grouping state should be saved
     * @param grouping true if grouping should be active in the web client
     */
    public NotificationSettings( Map<String, Map<String, Boolean>> activeStatesMap, boolean grouping )
    {
        this.activeStatesMap = activeStatesMap;
        this.grouping = grouping;
    }

    /**
     * Get the map of the key to dispatcher extensionname to the current state of the dispatcher.
     * 
     * @return the current active states.
     */
    public Map<String, Map<String, Boolean>> getActiveStatesMap()
    {
        // Created lazily and kept, so the getter never returns null and callers may put entries
        // that become part of these settings.
        if( activeStatesMap == null )
        {
            activeStatesMap = new HashMap<>();
        }
        return activeStatesMap;
    }

    /**
     * Is grouping of notification active in the web client
     * 
     * @return true if active
     */
    public boolean isGrouping()
    {
        return grouping;
    }

    /**
     * Set the grouping state, true if active.
     * 
     * @param grouping true if active
     */
    public void setGrouping( boolean grouping )
    {
        this.grouping = grouping;
    }

    /**
     * Get all WebPushSubscription from the settings. This list is not null but can be empty.
     * 
     * @return the list
     */
    @Nonnull
    public List<WebPushSubscription> getSubscriptions()
    {
        // Same lazy pattern: never null, and additions to the returned list are kept in these
        // settings.
        if( subscriptions == null )
        {
            subscriptions = new ArrayList<>();
        }
        return subscriptions;
    }
}
