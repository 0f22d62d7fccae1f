package com.inet.report;

/**
 * Summary field that registers one ReferenceHolder with every field and group it refers to.
 */
public class ProxySummaryField extends SummaryField {
    /**
     * ReferenceHolder that is added to the referenced fields and groups.
     */
    private ReferenceHolder holder;

    ProxySummaryField(RendererBase engine, ReferenceHolder holder) {
        super(engine);
        this.holder = holder;
        // The default holder wraps the given holder.
        this.defaultHolder = new DefaultReferenceHolder(holder);
    }

    /**
     * Adds the dependencies. This method is called after a report is fully
     * loaded.
     */
    @Override
    public final void setReferences() {
        if( this.getField() != null )
            this.getField().addReferenceHolder(holder);
        if( this.getGroup() != null )
            this.getGroup().addReferenceHolder(holder);
        // The change and reset field getters may throw. A failure is logged, and resetGroup and
        // field2nd are still registered.
        try {
            if( this.getChangeField() != null )
                this.getChangeField().addReferenceHolder(holder);
            if( this.getResetField() != null )
                this.getResetField().addReferenceHolder(holder);
        } catch( Exception e ) {
            BaseUtils.printStackTrace(e);
        }
        if( this.resetGroup != null )
            this.resetGroup.addReferenceHolder(holder);
        if( this.field2nd != null )
            this.field2nd.addReferenceHolder(holder);
    }

    /**
     * Checks if this summary field is used.
     * @return Boolean always true.
     */
    @Override
    public boolean isUsed() {
        // Always counted as used, whatever references it has.
        return true;
    }

    /**
     * Sets the name for the field.
     * @param newName A new name to be used for the field. Must not be null or
     * an empty string.
     */
    @Override
    public void setName(String newName) {
        if( newName == null || newName.length() == 0 ) // field's name cannot be empty
            throw new IllegalArgumentException("The name of a sum field cannot be empty.");
        name = newName;
    }
}
