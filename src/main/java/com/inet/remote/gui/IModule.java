package com.inet.remote.gui;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;

import java.net.URL;

/**
 * A web module that is offered in the module menu of the web interface. Plugins register their modules as extension
 * <code>IModule</code>.
 */
@InternalApi
public interface IModule
{
    /**
     * The kind of client that a module is built on.
     */
    enum TYPE
    {
        /**
         * A module whose page is built on the server with Echo.
         */
        ECHO,
        /**
         * A module based on GWT.
         */
        GWT,
        /**
         * A module with an Angular-style page, served by its own servlet at the module path.
         */
        ANGULAR
    }

    /**
     * The name of the module in the client's language.
     *
     * @return the name
     */
    String getName();

    /**
     * The unique path of the module, the part of the URL that identifies it.
     *
     * @return the path, for example "/configmanager"
     */
    String getPath();

    /**
     * The description of the module in the client's language.
     *
     * @return the description
     */
    String getDescription();

    /**
     * The URL of the small icon of the module, relative to the web application.
     *
     * @return the URL, null if the module has only big icons
     */
    default String getIconUrl()
    {
        return null;
    }

    /**
     * The icon of the module in the menu.
     *
     * @param size the size in pixels that the menu shows
     * @return the icon that is at least this size where there is one, null if there is none
     */
    default URL getBigIconUrl( int size )
    {
        return null;
    }

    /**
     * The color of the module's tile.
     *
     * @return the color like "#992340", null for the default color
     */
    default String getColor()
    {
        return null;
    }

    /**
     * Whether the module is opened only from other modules and is not listed in the menu.
     *
     * @return true if internal
     */
    boolean isInternal();

    /**
     * The permission that a user needs to see the module.
     *
     * @return the permission, null if none is needed
     */
    Permission getRequiredPermission();

    /**
     * The kind of client the module is built on; it decides how the module's page is served.
     *
     * @return the type
     */
    TYPE getType();

    /**
     * Returns the Echo2 content of the module; it is shown in the window of the Echo2 application of the module.
     *
     * @param manager the manager of the modules
     * @return the content, null if the module has no Echo2 content
     */
    default Object getContent( ModuleManager manager )
    {
        return null;
    }
}
