package com.inet.remote.gui;

import com.inet.report.permissions.Permission;

import java.io.Serializable;
import java.util.Locale;

import nextapp.echo2.app.ContentPane;

/**
 * A web module that can be added to the user interface.
 */
public interface IModule extends Serializable {

    /**
     * predefined path for module which displays errors
     */
    String MODULE_ERROR = "/error";

    /**
     * predefined path for module which displays the login page
     */
    String MODULE_LOGIN = "/login";

    /**
     * predefined path for module which displays the logout page
     */
    String MODULE_LOGOUT = "/logout";

    /**
     * predefined path for the default module
     */
    String MODULE_START = "/start";

    /**
     * predefined path for module which displays errors during login
     */
    String MODULE_LOGINERROR = "/loginerror";

    /**
     * predefined path for module which displays report errors
     */
    String MODULE_REPORTERROR = "/reporterror";

    /**
     * predefined path for the Angular remote entry
     */
    String MODULE_ANGULAR = "/angular";

    /**
     * The type of module.
     */
    enum TYPE {

        /**
         * Default web modules based on Echo.
         */
        ECHO,
        /**
         * Modules based on GWT.
         */
        GWT,
        /**
         * Modules based on Angular.
         */
        ANGULAR
    }

    /**
     * get the name of the module
     *
     * @return the string representing the name in current locale
     */
    String getName();

    /**
     * get the unique path of this module.
     *
     * @return the path part of the url that identifies this module
     */
    String getPath();

    /**
     * Get a description of the module.
     *
     * @return the description in current locale
     */
    String getDescription();

    /**
     * Get the url of the icon to show at right side of the module in the default page.
     *
     * @return the url, must be relative to the servlet directory in the web.xml.
     */
    String getIconUrl();

    /**
     * Get the url of the big icon for the start page.
     * <p/>
     * see {@link #getIconUrl()}.
     *
     * @return the url or null, if not icon is present.
     */
    String getBigIconUrl();

    /**
     * Check if the Module can only be opened when calling an internal path.
     * <p/>
     * This is true for the modules specified by the MODULE_* constants of this class.
     *
     * @return false, if normal user can navigate to this module.
     */
    boolean isInternal();

    /**
     * Retrieves which permission is required that the user can see this module
     *
     * @return the required permission or null if nothing required
     */
    Permission getRequiredPermission();

    /**
     * get the content to display the module
     *
     * @param mm The module manager that can be used to get the other modules
     * @return the web page component of this module
     */
    ContentPane getContent(ModuleManager mm);

    /**
     * Set the current locale.
     *
     * @param locale the locale or null for the default locale.
     */
    void setLocale(Locale locale);

    /**
     * Get the current TYPE of the Module.
     * <p/>
     * This will define the behavior of the Module.
     *
     * @return the TYPE of the Module.
     */
    TYPE getType();
}
