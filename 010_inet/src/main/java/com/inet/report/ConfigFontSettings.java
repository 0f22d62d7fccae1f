/*
 * Exposes the native-font flag and font path of a font environment from two configuration values;
 * each value object receives this instance so it can call back into it when its setting is
 * changed.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.font.FontUtils;
import com.inet.config.ConfigKey;

/**
 * font settings read from the configuration
 */
final class ConfigFontSettings extends FontUtils.FontEnvironment
{

    private ConfigValue<Boolean> useNativeFontsValue = new UseNativeFontsConfigValue( this, ConfigKey.USE_NATIVE_FONTS );

    ConfigValue<String> fontPathValue = new FontPathConfigValue( this, ConfigKey.FONT_PATH );

    @Override
    public boolean isSystemFontAvailable()
    {
        //true if native fonts are used
        return (Boolean)useNativeFontsValue.get();
    }

    @Override
    public String getFontPath()
    {
        return (String)fontPathValue.get();
    }
}
