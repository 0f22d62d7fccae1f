package com.inet.gwt.common.server;

import com.inet.report.permissions.Permission;

/**
 * Defines a module which can either be an internal module or a plugin module.
 *
 */
public interface IModule {

    /**
     * Initializes the module.
     *
     * @param loader used to initialize
     * @throws Throwable any error that might occur
     */
    void init(ModuleLoader loader) throws Throwable;

    /**
     * Cleans up the module.
     *
     * @param loader the module loader
     */
    void cleanUp(ModuleLoader loader);

    /**
     * Returns the name of the module that will be used as a display name in the user interface.
     *
     * @return the name
     */
    String getName();

    /**
     * @return the icon. Can be null.
     */
    String getIcon();

    /**
     * Returns the context path for this module.
     *
     * @return the context
     */
    String getContext();

    /**
     * Returns the description that will be used in the user interface.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Returns the permission this module needs to be added to the system.
     *
     * @return the permission
     */
    Permission getPermission();

    /**
     * @return true if this is an internal module
     */
    boolean isInternal();

    /**
     * Returns the package name of this module.
     *
     * @return the package name
     */
    String getPackageName();

    /**
     * Returns the name of the JavaScript entry file.
     *
     * @return the file
     */
    String getEntryFilename();

    /**
     * Returns the priority of this module.
     *
     * @return the priority
     */
    int getPriority();

}
