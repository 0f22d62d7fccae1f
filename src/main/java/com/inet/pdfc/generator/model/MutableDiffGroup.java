package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;

/**
 * Internal extension of {@link DiffGroup} which can be modified.
 * 
 */
@InternalApi
@JsonData
public abstract class MutableDiffGroup extends DiffGroup {

    /**
     * The group type is held here and returned by getType. It is null after the no-argument
     * constructor until setType is called.
     */
    private GroupType type;
    
    /**
     * Zum laden vom Stream.
     */
    protected MutableDiffGroup() {
    }
    
    /**
     * Creates a new group of the given type.
     * @param type of this group
     */
    protected MutableDiffGroup(GroupType type) {
        this.type = type;
    }

    @Override
    public GroupType getType() {
        return type;
    }

    /**
     * Sets the group's bounds.
     * @param bounds the new bounds
     * @param pre additional flag for the implementation
     */
    public abstract void setBounds(Rectangle bounds, boolean pre);
    
    /**
     * Sets the elements after this group.
     * 
     * @param before the first element
     * @param after the second element
     */
    public abstract void setElementsAfterGroup(PagedElement before, PagedElement after);
    

    /**
     * Sets the elements in front of this group.
     * 
     * @param before the first element
     * @param after the second element
     */
    public abstract void setElementsInFrontOfGroup(PagedElement before, PagedElement after);
    

    /**
     * Sets the type of this group.
     * 
     * @param type of this group
     */
    public void setType(GroupType type)
    {
        // Changing the type changes what getType returns from now on.
        this.type = type;
        
    }

    /**
     * Clears all cached values and forces a recalculation on next call.
     */
    public abstract void resetCache();

}
