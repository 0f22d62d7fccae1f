package com.inet.report.config.structure.model.properties;

/**
 * Creates a combined property which has no value and default of its own; it contains only its childs.
 */
public abstract class CombinedProperty extends ConfigProperty<String> {

    /**
     * Constructor.
     *
     * @param properties the childs.
     */
    public CombinedProperty( ConfigProperty<?>... properties ) {
        // A combined property has no key of its own.
        super( null );

        for( ConfigProperty<?> prop : properties ) {
            // The superclass method is called directly because the override below always throws.
            super.addConfigProperty( prop );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConfigProperty( ConfigProperty<?> configProperty ) {
        // Children are fixed at construction, so any later addition is rejected.
        throw new IllegalStateException( "Cannot add child-properties to a combined property!" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringValue( String value ) throws InvalidTypeException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        // Without its own value, the combined property has no string; the children hold the data.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultValue() {
        return null;
    }
}
