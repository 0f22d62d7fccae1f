package com.inet.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.ApplicationDescription;

import java.net.URL;

/**
 * The Default NotificationGroup. This group is used if {@link NotificationGenerator#getGroupingKey()} is equal to
 * {@link #GROUPINGKEY}
 */
public class SystemNotificationGroup implements NotificationGroup
{
    /**
     * The default key of the system group.
     */
    public static final String GROUPINGKEY = "system";

    @Override
    public String getExtensionName()
    {
        // Its extension name equals the grouping key, which is how it is found by name for
        // notifications keyed "system".
        return GROUPINGKEY;
    }

    @Override
    public LocalizedKey getParentGroup()
    {
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return NotificationManager.I18N.getMsg( "notificationgroup.system" );
    }

    @Override
    public URL getIconURL()
    {
        return ApplicationDescription.get().getRemoteGuiInformation().getLogoURL();
    }

    @Override
    public boolean isDefaultActiveForWebnotifications()
    {
        // System notifications reach web dispatchers unless a user turns them off.
        return true;
    }

}
