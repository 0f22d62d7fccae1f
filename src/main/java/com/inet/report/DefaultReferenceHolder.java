package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Default implementation of the ReferenceHolder.
 *
 */
public class DefaultReferenceHolder implements ReferenceHolder, Serializable {

    /**
     * Holder of the referenced object.
     */
    // use transient - the reference data must be rebuild after deserialization
    private transient HashMap<ReferencedObject, MutableCounter> referencedObjects = new HashMap<ReferencedObject, MutableCounter>();

    /**
     * The holder itself.
     */
    private ReferenceHolder holder;

    /**
     * Creates a new instance handling the passed referenceHolder.
     * 
     * @param referenceHolder the holder
     */
    public DefaultReferenceHolder( ReferenceHolder referenceHolder ) {
        // This holder is what resetReferences passes to removeReferenceHolder.
        holder = referenceHolder;
    }

    /**
     * @return The holders of the references.
     */
    private HashMap<ReferencedObject, MutableCounter> getReferencedObjectMap() {
        // The map is transient and its initializer does not run on deserialization, so it is null
        // then and is recreated empty here.
        if( referencedObjects == null ) {
            referencedObjects = new HashMap<ReferencedObject, MutableCounter>();
        }
        return referencedObjects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addReferencedObject( ReferencedObject aReferencedObject ) {
        // Adding the same object again raises its count instead of adding a second key.
        MutableCounter count = getReferencedObjectMap().get( aReferencedObject );
        if( count == null ) {
            getReferencedObjectMap().put( aReferencedObject, new MutableCounter( 1 ) );
        } else {
            count.increment();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRealReferencedObjectCount() {
        int count = 0;
        ReferencedObject[] refs = getReferencedObjects();
        for( int i = 0; i < refs.length; i++ ) {
            // This sums the counts: A added twice and B once give 3, while
            // getReferencedObjectCount gives 2.
            count += getReferencedObjectMap().get( refs[i] ).getValue();
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReferencedObjectCount() {
        return getReferencedObjectMap().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferencedObject[] getReferencedObjects() {
        return getReferencedObjectMap().keySet().toArray( new ReferencedObject[0] );
    }

    /**
     * Removes the passed referencedObject from the references of the holder.
     */
    @Override
    public void removeReferencedObject( ReferencedObject aReferencedObject ) {
        MutableCounter count = getReferencedObjectMap().get( aReferencedObject );
        // Unknown objects are ignored. The entry is dropped once its count reaches 0.
        if( count != null ) {
            if( count.decrement() == 0 ) {
                getReferencedObjectMap().remove( aReferencedObject );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        // The loop works on a copied array because the map shrinks while it runs.
        ReferencedObject[] refs = getReferencedObjects();
        for( int i = 0; i < refs.length; i++ ) {
            // to remove all duplicates from the reference holder we use a while
            while( getReferencedObjectMap().get( refs[i] ) != null ) {
                // The loop ends only if each call lowers this object's count here by way of
                // removeReferencedObject.
                refs[i].removeReferenceHolder( holder );
            }
        }

    }

    /**
     * {@inheritDoc}
     * 
     * Does nothing.
     */
    @Override
    public void setReferences() {
    }

}
