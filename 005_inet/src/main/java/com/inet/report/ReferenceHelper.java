package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * ReferenceHelper is a helper class for the ReferencingObject interface
 */
public class ReferenceHelper implements ReferencingObject, Serializable {

	private ReferencingObject owner;
	/**
	 * The map is transient and is null after deserialization, so it is only accessed through
	 * getReferenceCounts, which recreates it empty.
	 */
	private transient HashMap<ReferenceHolder, ReferenceCount> referenceCounts = new HashMap<>();

	/**
	 * Constructor
	 *
	 * @param owner  The object that has set this helper object
	 */
	public ReferenceHelper(ReferencingObject owner) {
		super();
		this.owner = owner;
	}

	private HashMap<ReferenceHolder, ReferenceCount> getReferenceCounts() {
		if (referenceCounts == null) {
			referenceCounts = new HashMap<>();
		}
		return referenceCounts;
	}

	/**
	 * add a reference object to the helper object
	 *
	 * @param reference  The new referenced object
	 */
	@Override
	public void addReferencedObject(ReferenceHolder reference) {
		// Adding the same holder again raises its count instead of storing a duplicate.
		ReferenceCount count = getReferenceCounts().get(reference);
		if (count == null) {
			getReferenceCounts().put(reference, new ReferenceCount(1));
		} else {
			count.increment();
		}
	}

	/**
	 * return the real reference count
	 *
	 * @return Counter
	 */
	public int getRealReferencedObjectCount() {
		int result = 0;
		ReferenceHolder[] tmpObjs = getReferencedObjects();
		for (int i = 0; i < tmpObjs.length; i++) {
			// This sums the stacked counts, while getReferencedObjectCount counts distinct
			// holders: A added twice and B once gives 3 here and 2 there.
			result += getReferenceCounts().get(tmpObjs[i]).getCount();
		}
		return result;
	}

	/**
	 * get how many elements are referenced.
	 * 
	 * @return {@link HashMap#size()}
	 */
	public int getReferencedObjectCount() {
		return getReferenceCounts().size();
	}

	/**
	 * return all referenced objects
	 *
	 * @return Array with all references
	 */
	@Override
	public ReferenceHolder[] getReferencedObjects() {
		return getReferenceCounts().keySet().toArray(new ReferenceHolder[0]);
	}

	/**
	 * remove a referenced object form the helper
	 *
	 * @param holder  The value of the object to remove
	 */
	@Override
	public void removeReferencedObject(ReferenceHolder holder) {
		ReferenceCount count = getReferenceCounts().get(holder);
		// The entry is dropped only when its count reaches 0; an unknown holder is ignored.
		if (count != null && count.decrement() == 0) {
			getReferenceCounts().remove(holder);
		}
	}

	/**
	 * remove all references of this object from the referenced holders.
	 */
	@Override
	public void resetReferences() {
		ReferenceHolder[] referenceHolders = getReferencedObjects();
		for (int i = 0; i < referenceHolders.length; i++) {
			// Each removeReferenceHolder call must call back removeReferencedObject here for the
			// same holder, lowering its count by one until the entry is gone; otherwise this loop
			// does not end.
			while (getReferenceCounts().get(referenceHolders[i]) != null) {	// ggf. Karteileichen aussortieren
				referenceHolders[i].removeReferenceHolder(owner);
			}
		}
	}

	/**
	 * Nothing to do here.
	 */
	@Override
	public void setReferences() {
	}

} // end of class ReferenceHelper
