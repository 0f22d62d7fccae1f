package com.inet.report;

/**
 * All in objects should inform the owner of the in objects, that now the owner is used by it.
 */
public interface ReferenceHolder
{
    /**
     * Adds a reference to the structure. This is necessary to now which object the structure
     * needs.
     *
     * @param referencedObject an object that is owned by the structure
     */
    public void addReferencedObject( ReferenceTarget referencedObject );

    /**
     * Removes a reference to the structure. This is necessary to now which object the structure
     * is now unused.
     *
     * @param referencedObject an object that is now unused by the structure
     */
    public void removeReferencedObject( ReferenceTarget referencedObject );

    /**
     * Returns the count of referenced objects.
     *
     * @return the count of objects that are used by the structure
     */
    public int getReferencedObjectCount();

    /**
     * Returns all referenced objects as array.
     * If there is no reference in the structure return a zero length array (not null).
     *
     * @return all referenced objects
     */
    public Object[] getReferencedObjects();

    /**
     * Set equal which objects are removed from the structure and which are unknown.
     * All objects should be managed during the set phase.
     */
    public void setReferences();

    /**
     * Clear the references for the objects (referenced objects that are NOT in the structure).
     */
    public void resetReferences();

    /**
     * Return the count of referenced objects that are really in the structure.
     * It is possible that this structure does hold another count of referenced objects
     * if the setReferences() was not called and should be called.
     *
     * @return the count of objects that are used by the structure
     */
    public int getRealReferencedObjectCount();

}
