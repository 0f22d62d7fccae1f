package com.inet.report;

import com.inet.report.layout.LayoutContainer;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutRule;

import java.util.ArrayList;

/**
 * This rule collects the containers it is applied to in an internal list and makes them accessible later.
 */
public final class ElementList extends LayoutRule
{
    private final ArrayList elements = new ArrayList();

    /**
     * Get the elements filled by the ElementList.
     *
     * @return Returns the elements.
     */
    public final ArrayList getElements()
    {
        // The live list is returned, so changes made by the caller affect this rule.
        return this.elements;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.layout.LayoutRule#apply(com.inet.report.layout.LayoutContainer)
     */
    @Override
    public final boolean apply( LayoutContainer container ) throws LayoutException
    {
        // Containers are kept in the order the rule was applied; nothing is rejected.
        this.elements.add( container );
        return true;
    }

    /**
     * Cleans all context elements.
     */
    public final void clearElements()
    {
        this.elements.clear();
    }

    /**
     * Apply all filled context lists to a rule.
     */
    public final void applyTo( LayoutRule rule ) throws LayoutException
    {
        boolean firstItem = true;
        for( int i = 0; i < this.elements.size(); i++ )
        {
            LayoutContainer container = (LayoutContainer)this.elements.get( i );
            // The first container gets setLastLine(true) and the last gets setSplit(true); a
            // single container gets both. Results of rule.apply are ignored.
            container.setLastLine( firstItem );
            firstItem = false;
            container.setSplit( i == this.elements.size() - 1 );
            rule.apply( (LayoutContainer)this.elements.get( i ) );
        }
    }
}
