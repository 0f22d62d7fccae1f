package com.inet.viewer.props;

/**
 * Possible default settings with the respective keys
 */
public class DefaultSetting {

    /**
     * Key for displaying the view mode on startup
     */
    public static final SettingKey DEFAULT_VIEW_MODE = new SettingKey("View Mode");

    /**
     * Key for configuring the zoom level on startup
     */
    public static final SettingKey DEFAULT_ZOOM = new SettingKey("Zoom");

    /**
     * Key for enabling the drilldown on startup
     */
    public static final SettingKey DEFAULT_DRILLDOWN_ENABLED = new SettingKey("Drilldown Enabled");

    /*
     * Setting values
     */

    // View Modes

    /**
     * Setting value for displaying the view mode as single page
     */
    public static final DefaultSetting VALUE_VIEW_MODE_SINGLE_PAGE = new DefaultSetting("Single Page", DEFAULT_VIEW_MODE);

    /**
     * Setting value for displaying the view mode as double page
     */
    public static final DefaultSetting VALUE_VIEW_MODE_DOUBLE_PAGE = new DefaultSetting("Double Page", DEFAULT_VIEW_MODE);

    /**
     * Setting value for displaying the view mode as single page continuous
     */
    public static final DefaultSetting VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS =
        new DefaultSetting("Single Page Continuous", DEFAULT_VIEW_MODE);

    /**
     * Setting value for displaying the view mode as double page continuous
     */
    public static final DefaultSetting VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS =
        new DefaultSetting("Double Page Continuous", DEFAULT_VIEW_MODE);

    // Zooming

    /**
     * Setting value for displaying the zoom as page width
     */
    public static final DefaultSetting VALUE_ZOOM_PAGE_WIDTH = new DefaultSetting("Page Width", DEFAULT_ZOOM);

    /**
     * Setting value for displaying the zoom as page height
     */
    public static final DefaultSetting VALUE_ZOOM_PAGE_HEIGHT = new DefaultSetting("Page Height", DEFAULT_ZOOM);

    /**
     * Setting value for displaying the zoom as whole page
     */
    public static final DefaultSetting VALUE_ZOOM_WHOLE_PAGE = new DefaultSetting("Whole Page", DEFAULT_ZOOM);

    /**
     * Setting value for displaying the zoom as 100%
     */
    public static final DefaultSetting VALUE_ZOOM_100_PERCENT = new DefaultSetting("100%", DEFAULT_ZOOM);

    // Drilldown

    /**
     * Setting value for enabling the drilldown
     */
    public static final DefaultSetting VALUE_DRILLDOWN_ENABLED = new DefaultSetting("enabled", DEFAULT_DRILLDOWN_ENABLED);

    /**
     * Setting value for disabling the drilldown
     */
    public static final DefaultSetting VALUE_DRILLDOWN_DISABLED = new DefaultSetting("disabled", DEFAULT_DRILLDOWN_ENABLED);

    /**
     * The setting key
     */
    private final SettingKey key;

    /**
     * The name of this setting to display
     */
    private final String name;

    /**
     * Create a new default setting with the specified name and key
     *
     * @param name Descriptive name
     * @param key Setting key
     */
    DefaultSetting(String name, SettingKey key) {
        // The constructor is package-private, so code outside this package can only use the
        // constants above. Each value is bound to exactly one key for its lifetime, and the store
        // relies on this to reject mismatched pairs.
        this.name = name;
        this.key = key;
    }

    /**
     * Get the setting key
     *
     * @return Setting key
     */
    public SettingKey getKey() {
        // Returns the key instance itself. The store compares keys by reference, so this must be
        // the same constant object used as the map key.
        return key;
    }

    /**
     * Gets the displayable name for this setting
     *
     * @return Name
     */
    public String getName() {
        // The name plays no part in identity: values are distinct objects even if two of them
        // share a name.
        return name;
    }

    /**
     * A variable representing the key for this setting.
     */
    public static class SettingKey {

        /**
         * Descriptive name of the key
         */
        private final String name;

        /**
         * Create a new key with the specified name
         *
         * @param name Name
         */
        SettingKey(String name) {
            // SettingKey does not override equals or hashCode, so keys match by identity only. A
            // second key created with the same name would not find entries stored under the
            // constant.
            this.name = name;
        }

        /**
         * Get the descriptive name for this key
         *
         * @return Name
         */
        public String getName() {
            // Lookups rely on the instance, not on this name.
            return name;
        }
    }
}
