package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Default implementation of the ReferencedObject.
 *
 */
public class DefaultReferencedObject implements ReferencedObject, Serializable {

    /**
     * Holder of the references holders.
     */
    // use transient - the reference data must be rebuild after deserialization
    private transient HashMap<ReferenceHolder, MutableCounter> referenceHolders = new HashMap<ReferenceHolder, MutableCounter>();

    /**
     * The object handling the references.
     */
    private ReferencedObject referencedObject;

    /**
     * Creates a new instance with the passed object as holder.
     * 
     * @param referencedObject the object
     */
    public DefaultReferencedObject( ReferencedObject referencedObject ) {
        // The wrapped object, not this wrapper, is what gets registered with holders.
        this.referencedObject = referencedObject;
    }

    /**
     * Helper method to ensure the existence of the map all the time.
     * 
     * @return the map of the reference holders
     */
    private HashMap<ReferenceHolder, MutableCounter> getHoldersMap() {
        // The map is transient and its initializer does not run on deserialization, so it is null
        // then and is recreated empty here.
        if( referenceHolders == null ) {
            referenceHolders = new HashMap<ReferenceHolder, MutableCounter>();
        }
        return referenceHolders;
    }

    /**
     * Adds the passed referenceHolder to the list of references.
     */
    @Override
    public void addReferenceHolder( ReferenceHolder referenceHolder ) {
        MutableCounter count = getHoldersMap().get( referenceHolder );
        if( count == null ) {
            getHoldersMap().put( referenceHolder, new MutableCounter( 1 ) );
        } else {
            count.increment();
        }
        // The holder's count rises together with this one, so both sides stay paired.
        referenceHolder.addReferencedObject( referencedObject );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRealReferenceCount() {
        int count = 0;
        ReferenceHolder[] refHolders = getReferenceHolders();
        for( int i = 0; i < refHolders.length; i++ ) {
            // This sums the counts: holder H added twice and G once give 3, while
            // getReferenceHolderCount gives 2.
            count += getHoldersMap().get( refHolders[i] ).getValue();
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReferenceHolderCount() {
        return getHoldersMap().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceHolder[] getReferenceHolders() {
        HashMap<ReferenceHolder, MutableCounter> h = getHoldersMap();
        // The array is sized to the map, so it has no trailing nulls.
        return h.keySet().toArray( new ReferenceHolder[h.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeReferenceHolder( ReferenceHolder referenceHolder ) {
        MutableCounter count = getHoldersMap().get( referenceHolder );
        if( count != null ) {
            if( count.decrement() == 0 ) {
                getHoldersMap().remove( referenceHolder );
            }
        }
        // The holder is told to remove the object even when it is not in this map.
        referenceHolder.removeReferencedObject( referencedObject );
    }

    /**
     * Exchange all current references holders with the passed ones.
     * 
     * @param referenceHolders new references
     */
    void setReferenceHolders( ReferenceHolder[] referenceHolders ) {
        // All counts are replaced with 1, and duplicates in the array collapse to one entry.
        // Holders are not notified, so their own counts stay unchanged.
        getHoldersMap().clear();
        for( int i = 0; i < referenceHolders.length; i++ ) {
            ReferenceHolder rh = referenceHolders[i];
            getHoldersMap().put( rh, new MutableCounter( 1 ) );
        }
    }

}
