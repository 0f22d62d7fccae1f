package com.inet.report;

/**
 * Classes that must keep personal register of their holders should implement this interface.
 *
 * @see ReferenceHolder
 */
public interface ReferencedObject {

    /**
     * Adds a holder.
     *
     * @param refc ReferenceHolder object that holds a reference to this object.
     */
    void addReferenceHolder( ReferenceHolder refc );

    /**
     * Remove previously added holder.
     *
     * @param refc ReferenceHolder object that holds a reference to this object.
     */
    void removeReferenceHolder( ReferenceHolder refc );

    /**
     * Returns the number of holders held at this moment.
     * @return number of holders.
     */
    int getReferenceHolderCount();

    /**
     * Returns the number of references held at this moment; a holder that was added several times is counted
     * for each time.
     * @return number of references.
     */
    int getRealReferenceCount();

    /**
     * Returns all holders.
     * @return holders
     */
    ReferenceHolder[] getReferenceHolders();
}
