/*
 * Config value for the font path that refreshes its owning font settings' font manager after each
 * new value is stored.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigKey;

class FontPathConfigValue extends ConfigValue<String>
{

    final ConfigFontSettings outer;

    FontPathConfigValue(ConfigFontSettings outer, ConfigKey configKey )
    {
        this.outer = outer;
        super( configKey );
    }

    @Override
    protected void setValue( String strValue ) throws IllegalArgumentException
    {
        super.setValue( strValue );
        // Skips the refresh while the owner's fontPathValue field is still unassigned, as during
        // the owner's own construction.
        if( outer.fontPathValue != null )
        {
            outer.refreshFontManager( ConfigurationManager.getInstance());
        }
    }
}
