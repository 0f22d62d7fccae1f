/*
 * A summary field that registers its reference holder with the field, group, change field, reset
 * field, reset group and second field it uses, always reports itself as used, and rejects empty
 * names.
 */
package com.inet.report;

/**
 * This class represents a 'sum' field, an engine internal field
 * which can be referenced in formulas.
 */
public class SumField extends SummaryField
{
    private ReferenceHolder referenceHolder;
    
    SumField( ReportContext context, ReferenceHolder rh ) {
        super(context);
        this.referenceHolder = rh;
        // The reference manager wraps the same holder that setReferences later registers with each
        // referenced object.
        this.references = new ReferenceManager( referenceHolder );
    }
    
    @Override
    public final void setReferences()
    {
        if (getField() != null)
            getField().addReferenceHolder(referenceHolder);
        if(getGroup() != null)
            getGroup().addReferenceHolder(referenceHolder);
        // If a getter here throws, the stack trace is printed and the reset group and second field
        // are still registered.
        try 
        {
            if(getChangeField() != null)
                getChangeField().addReferenceHolder(referenceHolder);
            if(getResetField() != null)
                getResetField().addReferenceHolder(referenceHolder);
        } 
        catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        if(resetGroup != null)
            resetGroup.addReferenceHolder(referenceHolder);
        if(field2nd != null)
            field2nd.addReferenceHolder(referenceHolder);
    }
    
    @Override
	public boolean isUsed()
    {
        return true;
    }
    
    @Override
	public void setName( String name ) {
    	// A null or empty name throws IllegalArgumentException and leaves the current name
    	// unchanged.
    	if( name == null || name.length() == 0 ) {
    		throw new IllegalArgumentException( "The name of a sum field cannot be empty." );
    	} else {
    		this.name = name;
    	}
	}
}
