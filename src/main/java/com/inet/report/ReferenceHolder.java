package com.inet.report;

/**
 * holds referenced objects
 *
 */
public interface ReferenceHolder
{
    /**
     * adds a reference to this object
     * @param referencedObject the object that should be added
     */
    public void addReferencedObject ( ReferencedObject referencedObject );

    /**
     * removes a reference to this object
     * @param referencedObject the reference that should be removed
     */
    public void removeReferencedObject ( ReferencedObject referencedObject );

    /**
     * returns the number of referenced objects
     * @return the number of referenced objects
     */
    public int getReferencedObjectCount ();

    /**
     * returns the referenced objects
     * @return the referenced objects
     */
    public ReferencedObject[] getReferencedObjects ();

    /**
     * set the references
     */
    public void setReferences ();

    /**
     * resets references
     */
    public void resetReferences ();

    /**
     * returns the number of referenced objects that are actually instantiated
     */
    public int getRealReferencedObjectCount();
}
