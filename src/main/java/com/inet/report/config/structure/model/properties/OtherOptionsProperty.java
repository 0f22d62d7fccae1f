package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * A user defined option of a configuration whose key is not one of the known {@link ConfigKey}s. It can be marked as
 * deleted; a deleted option has no value, so saving it removes the key from the configuration.
 */
public class OtherOptionsProperty extends SimpleTextProperty {

    private boolean deleted;

    /**
     * Needed for the serialization.
     */
    protected OtherOptionsProperty() {
    }

    /**
     * @param configKey the key of the option
     */
    public OtherOptionsProperty( ConfigKey configKey ) {
        super( configKey );
    }

    /**
     * @return true, if the user has deleted this option
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted true, to mark the option as deleted
     */
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * {@inheritDoc} A deleted option gives null, so that it is removed on saving.
     */
    @Override
    public String getValueAsString() {
        return deleted ? null : super.getValueAsString();
    }
}
