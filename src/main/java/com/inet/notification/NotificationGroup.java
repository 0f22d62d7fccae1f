package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

import java.net.URL;

/**
 * This class represents a group of NotificationSettings depending to a specific dispatcher.
 */
@InternalApi
public interface NotificationGroup extends NamedExtension
{

	/**
	 * Get the parent group that this group is located under in the settings structure.
	 *
	 * @return the id of the parent group of this group
	 */
	public LocalizedKey getParentGroup();

    /**
     * Get the name of the NotificationGroup.
     *
     * @return The name of the NotificationGroup
     */
	public String getDisplayName();

    /**
     * Get the URL for the image icon of the NotificationGroup.
     *
     * @return The URL or <code>null</code> if there is no icon to show
     */
    public URL getIconURL();

    /**
     * True if NotificationParts using the specific group shall be auto activated in the web notification settings.
     * <p>
     * The auto activation will be applied when the group is added. A newly added NotificationPart that subscribes this
     * group for user with existing configuration data will not be auto activated for existing users
     *
     * @return <code>true</code> if NotificationParts using the specific group shall be auto activated in the web
     *         notification settings, <code>false</code> otherwise
     */
    public boolean isDefaultActiveForWebnotifications();

    /**
     * Checks if this group can be configured by users.
     *
     * @return <code>true</code> if the group has configuration settings, <code>false</code> if the group not visible or
     *         can not be configured by users
     */
    default boolean canBeConfiguredByUser() {
        // By default every group is configurable by users.
        return true;
    }
}
