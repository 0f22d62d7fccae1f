package com.inet.report;

/**
 * An object that holds references to other objects.
 */
public interface ReferenceHolder {

  /**
   * Add a referenced object to this reference object.
   * 
   * @param o
   *          the referenced object
   */
  void addReferencedObject(ReferenceHolderContainer o);

  /**
   * Remove a referenced object from this object.
   * 
   * @param o
   *          the referenced object
   */
  void removeReferencedObject(ReferenceHolderContainer o);

  /**
   * Get the count of referenced objects.
   * 
   * @return the count
   * @see #getRealReferencedObjectCount()
   */
  int getReferencedObjectCount();

  /**
   * Get the array of referenced objects contained in this {@link ReferenceHolder}.
   * 
   * @return the array of referenced objects
   */
  Object[] getReferencedObjects();

  /**
   * Set all references to the referenced objects.
   */
  void setReferences();

  /**
   * Reset all bindings made at {@link #setReferences()}. That's the inverse function of {@link #setReferences()}.
   */
  void resetReferences();

  /**
   * Get the count of real referenced objects.
   * 
   * @return the count
   * @see #getReferencedObjectCount()
   */
  int getRealReferencedObjectCount();

}
