package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigKey;

class Utils$6$2 extends ConfigValue<String> {

    /**
     * Settings object notified after each value change.
     */
    final Utils$6 settings;

    /**
     * @param settings the font settings to notify about changes
     * @param key the configuration key
     */
    Utils$6$2( Utils$6 settings, ConfigKey key ) {
        super( key );
        // setValue runs already inside super( key ), before this field is set
        this.settings = settings;
    }


    /* (non-Javadoc)
     * @see com.inet.config.ConfigValue#setValue(java.lang.String)
     */
    @Override
    protected void setValue( String value ) throws IllegalArgumentException {
        super.setValue( value );
        // settings.fontPath is assigned only after this object is constructed. Any setValue before
        // then skips the notification.
        if( settings != null && settings.fontPath != null ) {
            settings.fontPathChanged( ConfigurationManager.getInstance() );
        }
    }

}
