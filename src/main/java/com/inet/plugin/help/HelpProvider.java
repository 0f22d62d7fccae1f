package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A HelpProvider provides content and pages for the help-center.
 */
@InternalApi
public interface HelpProvider extends Comparable<HelpProvider>
{

    /**
     * Returns the path to help set. The path is in classpath format.
     *
     * @return the path as string.
     */
    @Nonnull
    public String getHelpSetPath();

    /**
     * @return the URL to the help set. Returns <code>null</code> if it can't be found.
     */
    @Nullable
    public URL getHelpSet();

    /**
     * @return the help package with a slash at the end.
     */
    @Nonnull
    public String getHelpPackage();

    /**
     * Priority is used to order to help sets. A high number is at the top of the navigation.
     *
     * @return the priority as integer. A high number is sorted to the top.
     */
    public int getPriority();

    /**
     * @param helpPage to check visibility
     * @return <code>true</code> if the page is visible for the current user, otherwise <code>false</code>.
     */
    public boolean isVisible( @Nonnull HelpPage helpPage );


    /**
     * The user mode defines which pages they see in the configuration.
     */
    public enum ConfigMode
    {
        /**
         * No access to any config page.
         */
        NoConfig,

        /**
         * Access to the normal configs.
         */
        Normal,

        /**
         * Access to advanced and normal configs.
         */
        Advanced;

        /**
         * Returns the current config mode
         * 
         * @return current ConfigMode
         */
        public static ConfigMode getCurrent()
        {
            // With no logged-in user, no configuration pages are visible.
            UserAccount acc = UserManager.getInstance().getCurrentUserAccount();
            if( acc == null )
            {
                return NoConfig;
            }
            String configString = acc.getValue( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG );
            // A user with no stored view config gets the normal mode.
            if( configString == null )
            {
                return Normal;
            }
            // Parses the stored JSON into ConfigViewConfig; only its advanced flag picks Advanced
            // over Normal.
            return new Json().<ConfigViewConfig>fromJson( configString, ConfigViewConfig.class, new HashMap<>() ).isAdvanced()
                            ? ConfigMode.Advanced
                            : ConfigMode.Normal;
        }
    }
}
