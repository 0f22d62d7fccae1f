package com.inet.report.config.structure.model.properties;

/**
 * The default ConfigPropertyGroup for groups or sub-groups.
 *
 */
public class DefaultPropertyGroup extends ConfigPropertyGroup<String> {

    /**
     * Constructor for a group.
     *
     * @param label the label
     */
    public DefaultPropertyGroup( String label ) {
        super( label );
    }

    /**
     * Only for serialisation!
     */
    private DefaultPropertyGroup() {
        // Passes a null label, so getKey returns null and setLabel does nothing.
        super( null );
    }

    /**
     * The label can only be set when it was set through the constructor only.
     *
     * @param label set label
     */
    @Override
    public void setLabel( String label ) {
        // Sets the label only when the constructor gave a label. Groups built through the
        // serialization constructor ignore it.
        if( getKey() != null ) {
            super.setLabel( label );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringValue( String value  ) {
        setValue( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        return getValue();
    }
}
