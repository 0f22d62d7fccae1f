/*
 * Group variant that registers one ReferenceHolder, given at construction, on every field the
 * group depends on, and removes it again. setReferences first lets each formula register its own
 * dependencies. It then adds the holder to the group field, the customized group name formula, the
 * parent field and each specified-order formula. resetReferences undoes this through the inherited
 * referenceMap and also resets the formulas' own references.
 */
package com.inet.report;

public class GroupReferences extends Group
{
    private ReferenceHolder referenceHolder;

    public GroupReferences( ReportRenderer engine, ReferenceHolder referenceHolder)
    {
        super( engine);
        this.referenceHolder = referenceHolder;
    }
    /**
     * Resets the references of this group.
     *
     */
    @Override
    public final void resetReferences()
    {
        Object[] referencedObjects = getReferencedObjects();
        // The holder may have been added to one object more than once, so removal repeats for each
        // object until referenceMap has no entry left for it.
        for( int i = 0; i < referencedObjects.length; ++i)
        {
            // remove the holder until the object is no longer referenced
            while (referenceMap.get(referencedObjects[i]) != null)
                ((ReferenceHolderContainer)referencedObjects[i]).removeReferenceHolder(referenceHolder);
        }
        if( groupNameFormula != null)
        {
            groupNameFormula.removeReferenceHolder(referenceHolder);
            groupNameFormula.resetReferences();
        }
        SpecifiedOrder so = getSpecifiedOrder();
        if (so != null)
        {
            for( int i=0; i<so.getCount();i++)
            {
                so.getFormulaField( i).removeReferenceHolder( referenceHolder);
                so.getFormulaField( i).resetReferences();
            }
        }
    }
    /**
     * Tells the group to write its references to its depending fields.
     */
    @Override
    public final void setReferences()
    {
        Field field = getField();
        if( field != null)
        {
            if (field instanceof FormulaField)
                ((FormulaField)field).setReferences();
            field.addReferenceHolder(referenceHolder);
        }
        if( groupNameFormula != null)
        {
            // The name formula gets the holder only when the group name is customized, while
            // resetReferences removes it from the name formula whenever one is set.
            if( customizeGroupNameField != 0)
            {
                groupNameFormula.setReferences();
                groupNameFormula.addReferenceHolder(referenceHolder);
            }
        }
        if( parentField != null)
            parentField.addReferenceHolder(referenceHolder);

        SpecifiedOrder so = getSpecifiedOrder();
        if (so != null)
        {
            for( int i=0; i<so.getCount();i++)
            {
                so.getFormulaField( i).setReferences();
                so.getFormulaField( i).addReferenceHolder( referenceHolder);
            }
        }
    }
}
