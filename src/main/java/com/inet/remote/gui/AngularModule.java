package com.inet.remote.gui;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * A web module of the Angular-style web GUI: an entry of the module menu that opens the page served by the module's
 * {@link com.inet.remote.gui.angular.AngularApplicationServlet} at {@link #getPath()}.
 */
@InternalApi
public abstract class AngularModule
{
    /**
     * The name of the module in the client's language.
     *
     * @return the name
     */
    public abstract String getName();

    /**
     * The path of the module below the context; the same path as its servlet.
     *
     * @return the path, for example "/configmanager"
     */
    public abstract String getPath();

    /**
     * The description of the module in the client's language.
     *
     * @return the description, can be null
     */
    public abstract String getDescription();

    /**
     * The URL of the small icon of the module.
     *
     * @return the URL, null if the module has only big icons
     */
    @Nullable
    public String getIconUrl()
    {
        return null;
    }

    /**
     * The icon of the module in the menu.
     *
     * @param size the size in pixels that the menu shows
     * @return the icon that is at least this size where there is one, null if there is none
     */
    public abstract URL getBigIconUrl( int size );

    /**
     * The color of the module's tile.
     *
     * @return the color like "#992340", null for the default color
     */
    public abstract String getColor();

    /**
     * Whether the module is opened only from other modules and is not listed in the menu.
     *
     * @return true if internal
     */
    public abstract boolean isInternal();

    /**
     * The permission that a user needs to open the module.
     *
     * @return the permission, null if none is needed
     */
    public abstract Permission getRequiredPermission();

    /**
     * Whether the current user may open the module: by default if the user has the required permission.
     *
     * @return true if allowed
     */
    public boolean isAccessAllowed()
    {
        Permission permission = getRequiredPermission();
        return permission == null || SystemPermissionChecker.checkAccess( permission );
    }

    /**
     * Whether the module can only be used after a login.
     *
     * @return true if a login is needed
     */
    public boolean authenticationRequired()
    {
        return true;
    }

    /**
     * Whether the module is offered when the server runs in recovery mode.
     *
     * @return true if offered in recovery mode
     */
    public boolean availableInRecovery()
    {
        return false;
    }

    /**
     * Whether a veto, for example a pending setup, blocks the module.
     *
     * @return true if a veto blocks it
     */
    public boolean blockableByVeto()
    {
        return true;
    }
}
