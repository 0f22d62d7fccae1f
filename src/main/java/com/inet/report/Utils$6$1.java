package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigKey;

class Utils$6$1 extends ConfigValue<Boolean> {

    /**
     * Settings object notified after each value change.
     */
    final Utils$6 settings;

    /**
     * @param settings the font settings to notify about changes
     * @param key the configuration key
     */
    Utils$6$1( Utils$6 settings, ConfigKey key ) {
        super( key );
        // setValue runs already inside super( key ), before this field is set
        this.settings = settings;
    }


    /* (non-Javadoc)
     * @see com.inet.config.ConfigValue#setValue(java.lang.String)
     */
    @Override
    protected void setValue( String value ) throws IllegalArgumentException {
        // The value is stored before notifying, so the listener sees the new value.
        super.setValue( value );
        if( settings != null ) {
            settings.useNativeFontsChanged( ConfigurationManager.getInstance() );
        }
    }

}
