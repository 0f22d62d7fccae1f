package com.inet.remote.gui;

import java.io.Serializable;

import nextapp.echo2.app.ContentPane;

import com.inet.report.permissions.PermissionDefinition;

/**
 * A module of the remote interface which is registered at a path.
 */
public interface GuiModule extends Serializable {

    /**
     * The remote interface startup path
     */
    String MODULE_START = "/start";

    /**
     * The remote interface error path
     */
    String MODULE_ERROR = "/error";

    /**
     * The remote interface Login path
     */
    String MODULE_LOGIN = "/login";

    /**
     * The remote interface Logout path
     */
    String MODULE_LOGOUT = "/logout";

    /**
     * Get the name of the module, can used internal as a kind of id. But must not supported by the interface.
     *
     * @return a name
     */
    String getName();

    /**
     * The path the module is register to.
     *
     * @return path to call the module
     */
    String getPath();

    /**
     * Get a description of this module
     *
     * @return description string
     */
    String getDescription();

    /**
     * The simple module title
     *
     * @return title of module
     */
    String getTitle();

    /**
     * If this modules is internal and should not be shown in the interface
     *
     * @return if internal
     */
    boolean isInternal();

    /**
     * Get the permission the users needs to get access to this Module by the ModuleManager. If the user has not access
     * the ModuleManager redirect to the error module. Or if also null returned the user has always access.
     *
     * @return the PermissionDefinition or null if the user need not to have permissions
     */
    PermissionDefinition getPermission();

    /**
     * Show the content of the module
     *
     * @param moduleManager the module manager
     * @return the component to show
     */
    ContentPane createContent(ModuleAccess moduleManager);

}
