package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigKey;

/**
 * Config value for the native-fonts flag that notifies the owning font settings after every new
 * value is stored.
 */
class UseNativeFontsConfigValue extends ConfigValue<Boolean>
{

    final ConfigFontSettings outer;

    UseNativeFontsConfigValue(ConfigFontSettings outer, ConfigKey configKey )
    {
        // Set before super so that setValue finds it even if the superclass constructor calls it.
        this.outer = outer;
        super( configKey );
    }
    @Override
    protected void setValue( String strValue ) throws IllegalArgumentException
    {
        super.setValue( strValue );

        outer.notifyFontChanged( ConfigurationManager.getInstance() );
    }
}
