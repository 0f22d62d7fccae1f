package com.inet.report.config.structure.model.properties;

/**
 * This is only for creating sub-groups.
 */
public class DefaultPropertySubGroup extends DefaultPropertyGroup {

    /**
     * Constructor for a sub-group.
     *
     * @param label the sub-group title
     */
    public DefaultPropertySubGroup( String label ) {
        super( label );
    }

    /**
     * Only for serialisation! No label will be set through this constructor.
     */
    private DefaultPropertySubGroup() {
        // Passes a null label, so this instance ignores setLabel as well.
        super( null );
    }

}
