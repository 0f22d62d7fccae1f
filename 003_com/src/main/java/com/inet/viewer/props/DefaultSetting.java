package com.inet.viewer.props;

/**
 * This class provides default settings.
 *
 */
public class DefaultSetting {

    /**
     * Key View Mode
     */
    public static final SettingKey DEFAULT_VIEW_MODE = new SettingKey( "View Mode" );

    /**
     * Key Zoom.
     */
    public static final SettingKey DEFAULT_ZOOM = new SettingKey( "Zoom" );
    
    /**
     * Key Drilldown enabled.
     */
    public static final SettingKey DEFAULT_DRILLDOWN_ENABLED = new SettingKey( "Drilldown Enabled" );

    /**
     * View Mode Single Page.
     */
    public static final DefaultSetting VALUE_VIEW_MODE_SINGLE_PAGE = new DefaultSetting( "Single Page", DEFAULT_VIEW_MODE );

    /**
     * View Mode Double Page.
     */
    public static final DefaultSetting VALUE_VIEW_MODE_DOUBLE_PAGE = new DefaultSetting( "Double Page", DEFAULT_VIEW_MODE );

    /**
     * View Mode Single Page Continuous.
     */
    public static final DefaultSetting VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS = new DefaultSetting( "Single Page Continuous", DEFAULT_VIEW_MODE );

    /**
     * View Mode Double Page continuous.
     */
    public static final DefaultSetting VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS = new DefaultSetting( "Double Page Continuous", DEFAULT_VIEW_MODE );

    /**
     * Zoom Page width.
     */
    public static final DefaultSetting VALUE_ZOOM_PAGE_WIDTH = new DefaultSetting( "Page Width", DEFAULT_ZOOM );

    /**
     * Zoom Page height.
     */
    public static final DefaultSetting VALUE_ZOOM_PAGE_HEIGHT = new DefaultSetting( "Page Height", DEFAULT_ZOOM );

    /**
     * Zoom whole page.
     */
    public static final DefaultSetting VALUE_ZOOM_WHOLE_PAGE = new DefaultSetting( "Whole Page", DEFAULT_ZOOM );

    /**
     * Zoom 100%.
     */
    public static final DefaultSetting VALUE_ZOOM_100_PERCENT = new DefaultSetting( "100%", DEFAULT_ZOOM );

    /**
     * Drilldown enabled.
     */
    public static final DefaultSetting VALUE_DRILLDOWN_ENABLED = new DefaultSetting( "enabled", DEFAULT_DRILLDOWN_ENABLED );

    /**
     * Drilldown disabled.
     */
    public static final DefaultSetting VALUE_DRILLDOWN_DISABLED = new DefaultSetting( "disabled", DEFAULT_DRILLDOWN_ENABLED );

    /**
     * Each value belongs to exactly one key; SettingStore compares this reference to reject a
     * value meant for a different key.
     */
    private final SettingKey   key;

    private final String name;

    /**
     * Package-private so that only the constants declared here exist as values, which keeps
     * identity comparison of keys meaningful.
     */
    DefaultSetting( String name, SettingKey key ) {
        this.name = name;
        this.key = key;
    }

    /**
     * Get the key to identify the default setting.
     * 
     * @return the key of the default setting.
     */
    public SettingKey getKey() {
        return key;
    }

    /**
     * Get the name of the setting.
     * 
     * @return the name of the setting.
     */
    public String getName() {
        return name;
    }

    /**
     * Class used as identifier for DefaultSetting.
     *
     */
    public static class SettingKey {

        /**
         * Display name only; it takes no part in equality or hashing.
         */
        private final String name;

        /**
         * Package-private for the same reason; keys are compared by reference, not by name, so two
         * keys with equal names would still differ.
         */
        SettingKey( String name ) {
            this.name = name;
        }

        /**
         * Get the name of the key.
         * 
         * @return the name of the key.
         */
        public String getName() {
            return name;
        }

    }

}
