package com.inet.report;

/**
 * Registry to add and remove ReferenceHolder instances.
 */
public interface ReferenceHolderRegistry
{

    /**
     * Add a new ReferenceHolder to this registry
     */
    void addReferenceHolder( ReferenceHolder referenceHolder );

    /**
     * Removes a ReferenceHolder from this registry
     */
    void removeReferenceHolder( ReferenceHolder referenceHolder );

    /**
     * Return the number of ReferenceHolder currently available in this registry
     * 
     * @return the number of ReferenceHolder currently available in this registry
     */
    int getReferenceHolderCount();

    /**
     * Return all ReferenceHolder of this registry
     * 
     * @return all ReferenceHolder of this registry
     */
    ReferenceHolder[] getReferenceHolders();

}
