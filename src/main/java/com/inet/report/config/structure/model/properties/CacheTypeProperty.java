package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * Defines the property for configuring cache usage.
 *
 */
public class CacheTypeProperty extends SelectConfigPropertyNumber {

    /**
     * Constructor.
     */
    public CacheTypeProperty() {
        super( ConfigKey.CACHE_TYPE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getDefaultValue() {
        // the default cache type depends on whether a plus-license is installed
        ConfigKey.CACHE_TYPE.setDefault( getParentCategory().isHavePlusLicense() ? "2" : "0" );
        // The key's default is rewritten on every call before the superclass reads it, so the
        // result follows the current license state of the parent category. This throws if no
        // parent category is set yet.
        return super.getDefaultValue();
    }
}
