package com.inet.viewer.props;

import com.inet.annotations.PublicApi;

/**
 * Each value is bound to exactly one SettingKey. The constructors are package-private, so the sets
 * of keys and values are fixed within this package.
 */
@PublicApi
public class DefaultSetting {
    /**
     * SettingKey does not override equals or hashCode, so stores match keys by reference. Always
     * pass these constants and never an equal-named copy.
     */
    public static final SettingKey DEFAULT_VIEW_MODE = new SettingKey("View Mode");
    public static final SettingKey DEFAULT_ZOOM = new SettingKey("Zoom");
    public static final SettingKey DEFAULT_DRILLDOWN_ENABLED = new SettingKey("Drilldown Enabled");

    public static final DefaultSetting VALUE_VIEW_MODE_SINGLE_PAGE = new DefaultSetting("Single Page", DEFAULT_VIEW_MODE);
    public static final DefaultSetting VALUE_VIEW_MODE_DOUBLE_PAGE = new DefaultSetting("Double Page", DEFAULT_VIEW_MODE);
    public static final DefaultSetting VALUE_VIEW_MODE_SINGLE_PAGE_CONTINUOUS = new DefaultSetting("Single Page Continuous", DEFAULT_VIEW_MODE);
    public static final DefaultSetting VALUE_VIEW_MODE_DOUBLE_PAGE_CONTINUOUS = new DefaultSetting("Double Page Continuous", DEFAULT_VIEW_MODE);

    public static final DefaultSetting VALUE_ZOOM_PAGE_WIDTH = new DefaultSetting("Page Width", DEFAULT_ZOOM);
    public static final DefaultSetting VALUE_ZOOM_PAGE_HEIGHT = new DefaultSetting("Page Height", DEFAULT_ZOOM);
    public static final DefaultSetting VALUE_ZOOM_WHOLE_PAGE = new DefaultSetting("Whole Page", DEFAULT_ZOOM);
    public static final DefaultSetting VALUE_ZOOM_100_PERCENT = new DefaultSetting("100%", DEFAULT_ZOOM);

    /**
     * Both drilldown values share the single DEFAULT_DRILLDOWN_ENABLED key. Enabled and disabled
     * are alternative values of one setting.
     */
    public static final DefaultSetting VALUE_DRILLDOWN_ENABLED = new DefaultSetting("enabled", DEFAULT_DRILLDOWN_ENABLED);
    public static final DefaultSetting VALUE_DRILLDOWN_DISABLED = new DefaultSetting("disabled", DEFAULT_DRILLDOWN_ENABLED);

    /**
     * The key of this value.
     * @see #DEFAULT_VIEW_MODE
     * @see #DEFAULT_ZOOM
     */
    private final SettingKey key;

    /**
     * The name for this value.
     */
    private final String name;

    /**
     * Create a new DefaultSetting instance.
     * @param name the name of this instance.
     * @param key the key of this instance.
     */
    DefaultSetting(String name, SettingKey key) {
        // The key is stored as the same instance, so MapSettingStore can compare it with ==
        // against the key being set.
        this.name = name;
        this.key = key;
    }

    /**
     * Get the key of this instance. For keys see:
     * <ul>
     * <li>{@link #DEFAULT_VIEW_MODE}</li>
     * <li>{@link #DEFAULT_ZOOM}</li>
     * </ul>
     * @return the key of this instance
     */
    public SettingKey getKey() {
        return key;
    }

    /**
     * The name of this instance.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * A default setting key.
     */
    public static class SettingKey {

        /**
         * The name for the key.
         */
        private final String name;

        /**
         * Create a new instance
         * @param name the name of the new key.
         */
        SettingKey(String name) {
            // The name serves as display and error text only. It plays no part in identity.
            this.name = name;
        }

        /**
         * @return Get the name
         */
        public String getName() {
            return name;
        }

    }

}
