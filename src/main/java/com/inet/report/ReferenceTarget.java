package com.inet.report;

/**
 * Interface implemented by objects which are the target of references.
 */
public interface ReferenceTarget 
{
    
    /**
     * Adds a ReferenceHolder to the ReferenceTarget.
     * @param ref Reference to add to the ReferenceTarget. 
     */
    void addReferenceHolder(ReferenceHolder ref);
    
    /**
     * Removes a ReferenceHolder from the ReferenceTarget.
     * @param ref Reference to remove from the ReferenceTarget. 
     */
    void removeReferenceHolder(ReferenceHolder ref);
    
    /**
     * Gets the number of references referencing this target.
     */
    int getReferenceHolderCount();
    
    /**
     * List of all references referencing this target.
     */
    Object[] getReferenceHolders();

}
