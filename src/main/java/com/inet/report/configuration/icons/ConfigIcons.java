package com.inet.report.configuration.icons;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons from resources next to this class and caches them by file name.
 */
public class ConfigIcons
{

    /**
     * maps icons for categories and groups.
     */
    private static final Hashtable<String, Icon> ICONS = new Hashtable<String, Icon>();

    /**
     * ICON to show an add button.
     */
    public static final String BUTTON_ADD_16 = "button_add_16.png";

    /**
     * ICON to show an remove button.
     */
    public static final String BUTTON_REMOVE_16 = "button_remove_16.png";

    /**
     * ICON to show a button that opens a folder.
     */
    public static final String BUTTON_FOLDER_16 = "button_folder_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_ACTIVATE_16 = "config_activate_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_DELETE_16 = "config_delete_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_DUPLICATE_16 = "config_duplicate_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_EXPORT_16 = "config_export_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_IMEXPORT_16 = "config_imexport_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_IMPORT_16 = "config_import_16.png";

    /**
     * ICON to show in the corresponding menu point.
     */
    public static final String CONFIG_NEW_16 = "config_new_16.png";

    /**
     * ICON to show if the listed configuration is a system wide configuration.
     */
    public static final String CONFIG_SYSTEM_16 = "config_system_16.png";

    /**
     * ICON to show if the listed configuration is a user wide configuration.
     */
    public static final String CONFIG_USER_16 = "config_user_16.png";

    /**
     * ICON to show if the listed configuration is a temporary configuration.
     */
    public static final String CONFIG_TEMP_16 = "config_temp_16.png";

    /**
     * Returns the Icon with the name iconName
     *
     * @param iconName the name of the ICON to be found
     * @return the ICON, an empty ImageIcon if not found
     */
    public static Icon getIcon( String iconName ) {
        // Only successfully loaded icons are cached, so a missing name is looked up again on every
        // call and each time gets a new empty ImageIcon.
        Icon icon = ICONS.get( iconName );
        if( icon == null )
        {
            URL url = getResource( iconName );
            icon = url != null ? new ImageIcon( url ) : null;
            if( icon == null )
            {
                return new ImageIcon();
            }
            ICONS.put( iconName, icon );
        }
        return icon;
    }

    /**
     * Returns the URL of the resource with the name iconName
     *
     * @param iconName the name of the ICON to be found
     * @return the URL, null if not found
     */
    public static URL getResource( String iconName ) {
        // The name is resolved relative to this class's package because it has no leading slash.
        return ConfigIcons.class.getResource( iconName );
    }
}
