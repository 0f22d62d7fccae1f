package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is the java representation of a list item. A list item has a display name,
 * an optional icon url, an entry for every props and a priority
 *
 */
@InternalApi
public class TakeoutData
{

    /**
     * Used as the subtitle of the item, usually the name of the configuration.
     */
    private String displayName;

    /**
     * Optional; null means the item has no icon.
     */
    private String iconUrl;

    private List<TakeoutDataEntry> summary;

    /**
     * Set by the constructor or setPriority; LoginsTakeoutDataProvider passes the same value as
     * its provider priority.
     */
    private int priority;

    /**
     *
     * @param displayName the displayname as renderd in the subtitle, mostly the name of the configuration
     * @param summary the data associated with this item
     */
    public TakeoutData( @Nonnull String displayName, @Nonnull List<TakeoutDataEntry> summary )
    {
        // Without a priority the item takes Integer.MAX_VALUE, the same default entries use.
        this( displayName, null, summary, Integer.MAX_VALUE );
    }

    /**
     *
     * @param displayName the displayname as renderd in the subtitle, mostly the name of the configuration
     * @param summary the data associated with this item
     * @param priority the priority
     */
    public TakeoutData( @Nonnull String displayName, @Nonnull List<TakeoutDataEntry> summary, int priority )
    {
        this( displayName, null, summary, priority );
    }

    /**
     *
     * @param displayName the displayname as renderd in the subtitle, mostly the name of the configuration
     * @param iconUrl the url of the icon, can be null
     * @param summary the data associated with this item
     */
    public TakeoutData( @Nonnull String displayName, @Nullable String iconUrl, @Nonnull List<TakeoutDataEntry> summary )
    {
        this( displayName, iconUrl, summary, Integer.MAX_VALUE );
    }

    /**
     *
     * @param displayName the displayname as renderd in the subtitle, mostly the name of the configuration
     * @param iconUrl the url of the icon, can be null
     * @param summary the data associated with this item
     * @param priority the priority
     */
    public TakeoutData( @Nonnull String displayName, @Nullable String iconUrl,
                        @Nonnull List<TakeoutDataEntry> summary, int priority )
    {
        // The summary list is stored as given, so later changes by the caller show up in this
        // item.
        this.displayName = displayName;
        this.iconUrl = iconUrl;
        this.summary = summary;
        this.priority = priority;
    }

    /**
     * @return the displayname
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return iconurl
     */
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * @return list of the props associated with this item
     */
    public List<TakeoutDataEntry> getSummary()
    {
        return summary;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority( int priority )
    {
        this.priority = priority;
    }
}
