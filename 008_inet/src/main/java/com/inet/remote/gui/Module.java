package com.inet.remote.gui;

import com.inet.report.permissions.Permission;

import nextapp.echo2.app.ContentPane;

/**
 * A module that can be added at any place in the page layout.<br>
 * <br>
 * Each module represents a page in the Remote Interface. So each page is a class
 * implementing this interface and it must be registered in the ModuleHost by
 * calling ModuleHost.registerModule().
 */
public interface Module  {

    /**
     * Returns the name of the module.
     * 
     * @return A unique name
     */
    public String getName();

    /**
     * Returns the path under which the module is registered.
     * 
     * @return a path string beginning with '/'.
     */
    public String getPath();

    /**
     * Returns the title of the module.
     * 
     * @return A title string for the module.
     */
    public String getTitle();

    /**
     * Returns a short description of the modules functionality.
     * 
     * @return A description
     */
    public String getDescription();

    /**
     * Returns true if the module is not visible. A hidden module has to be
     * navigated to via ModuleHost.navigate().
     * 
     * @return True if the module is hidden
     */
    public boolean isHidden();

    /**
     * Return the permission that must be available to view the page.
     * 
     * @return The permission or null if no permission is needed
     */
    public Permission getPermission();

    /**
     * This create the actual content. It is used to delay the creation of the
     * actual content components until the module is really shown on the screen.
     * 
     * @param manager The module manager
     * @return A component for the main area of the page layout
     */
    public ContentPane createContent( ModuleHost manager );

}
