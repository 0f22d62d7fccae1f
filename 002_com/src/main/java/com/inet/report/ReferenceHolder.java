package com.inet.report;

/**
 * An object that holds references to other objects.
 */
public interface ReferenceHolder
{

    /**
     * Adds a referenced object.
     *
     * @param registry the referenced object
     */
    void addReferencedObject( ReferenceHolderRegistry registry );

    /**
     * Removes a referenced object.
     *
     * @param registry the referenced object
     */
    void removeReferencedObject( ReferenceHolderRegistry registry );

    /**
     * Returns the number of referenced objects.
     *
     * @return count of references
     */
    int getReferencedObjectCount();

    /**
     * Returns the referenced objects.
     *
     * @return array of referenced objects
     */
    ReferenceHolderRegistry[] getReferencedObjects();

    /**
     * Sets the references.
     */
    void setReferences();

    /**
     * Resets the references.
     */
    void resetReferences();

    /**
     * Returns the real count of referenced objects.
     *
     * @return int count of references
     */
    public abstract int getRealReferencedObjectCount();

}
