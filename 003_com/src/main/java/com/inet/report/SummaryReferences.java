package com.inet.report;

public class SummaryReferences extends SummaryField
{
    private ReferenceHolder referenceHolder;
    SummaryReferences( ReportRenderer engine, ReferenceHolder referenceHolder)
    {
        super( engine);
        this.referenceHolder = referenceHolder;
    }

    /**
     * Tells the sum to write its references to its depending fields.
     */
    @Override
    public final void setReferences()
    {
        if( getField() != null)
        {
            getField().addReferenceHolder(referenceHolder);
        }
        if( getGroup() != null)
        {
            getGroup().addReferenceHolder(referenceHolder);
        }
        // Exceptions while reading change or reset fields are logged so the condition formulas are
        // still registered.
        try
        {
            if( getChangeField() != null)
                        getChangeField().addReferenceHolder(referenceHolder);
            if (getResetField() != null)
                        getResetField().addReferenceHolder(referenceHolder);
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace(e);
        }
        if (conditionFormula2 != null)
            conditionFormula2.addReferenceHolder(referenceHolder);
        if (conditionFormula != null)
            conditionFormula.addReferenceHolder(referenceHolder);
    }

    /**
     * Resets the references of this sum.
     *
     */
    @Override
    public final void resetReferences()
    {
        Object[] referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; ++i)
        {
            // remove the holder until the object is no longer referenced
            while (referenceMap.get(referencedObjects[i]) != null)
                ((ReferenceHolderContainer)referencedObjects[i]).removeReferenceHolder(referenceHolder);
        }
    }


    /**
     * Always reported as used, regardless of actual references.
     */
    @Override
    public boolean isUsed()
    {
        return true;
    }
    
    /**
     * Sets the name of this sum field. A valid 
     * name satisfies the following conditions.
     * <ul>
     *   <li> it is not <code>null</code> 
     *   <li> it is not empty
     * </ul>
     * A check if the name is unique is not made.
     *
     * @param name The valid name for this field.
     * @throws IllegalArgumentException If the name is invalid.
     * @see #getName()
     */
    @Override
    public void setName( String name)
    {
        // Uniqueness of the name is not checked here.
        if( name == null || name.length() == 0)
            throw new IllegalArgumentException( "The name of a sum field cannot be empty.");
        this.name = name;
    }

}
