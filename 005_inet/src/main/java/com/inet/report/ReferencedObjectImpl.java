package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Implementation of the " ReferenceHolder " interface
 */
public class ReferencedObjectImpl implements ReferenceHolder, Serializable {

  /**
   * The map is transient and null after deserialization, so it is only accessed through
   * getReferenceCounts, which recreates it empty.
   */
  private transient HashMap<ReferencingObject, ReferenceCount> referenceCounts = new HashMap<>();
	private ReferenceHolder referencedObject;

	/**
	 * Constructor.
	 * 
	 * @param referencedObject  The object that is referenced by a client
	 */
	public ReferencedObjectImpl( ReferenceHolder referencedObject)
	{
		super();
		this.referencedObject = referencedObject;
	}

  private HashMap<ReferencingObject, ReferenceCount> getReferenceCounts() {
    if(referenceCounts == null) {
      referenceCounts = new HashMap<>();
    }
    return referenceCounts;
  }

	/**
	 * ReferenceHolder#addReferenceHolder
	 * 
	 * @param holder
	 */
	@Override
	public void addReferenceHolder( ReferencingObject holder)
	{
    ReferenceCount count = getReferenceCounts().get( holder );
		if( count == null)
		{
      getReferenceCounts().put( holder, new ReferenceCount( 1 ) );
		}
		else
		{
			count.increment();
		}
		// Each add also registers the referenced object on the holder's side, so the counts on
		// both sides rise together.
		holder.addReferencedObject( referencedObject);
	}
  
  /**
   * get the count of total references with stacked counts.
   * 
   * @return a value the represent the real reference count
   */
  public int getRealReferenceCount() {
    int result = 0;
    ReferencingObject[] tmpObjs = getReferenceHolders();
    for (int i = 0; i < tmpObjs.length; i++) {
      // This sums the stacked counts per holder, while getReferenceHolderCount returns the number
      // of distinct holders.
      result += getReferenceCounts().get(tmpObjs[i]).getCount();
    }
    return result;
  }

	/**
	 * ReferenceHolder#getReferenceHolderCount
	 * 
	 * @return The length of the array
	 */
	@Override
	public int getReferenceHolderCount()
	{
		return getReferenceCounts().size();
	}

	/**
	 * ReferenceHolder#getReferenceHolders
	 * 
	 * @return The array bearers
	 */
	@Override
	public ReferencingObject[] getReferenceHolders()
	{
    HashMap<ReferencingObject, ReferenceCount> map = getReferenceCounts();
		return map.keySet().toArray(
      new ReferencingObject[map.size()]);
	}

	/**
	 * ReferenceHolder#removeReferenceHolder
	 * 
	 * @param holder
	 */
	@Override
	public void removeReferenceHolder( ReferencingObject holder)
	{
    ReferenceCount count =
      getReferenceCounts().get( holder);
		// The holder is removed only when its count reaches 0; an unregistered holder is skipped
		// here.
		if( count != null && count.decrement() == 0)
		{
      getReferenceCounts().remove( holder );
		}
		// The callback runs even when the holder was not registered here, and
		// ReferenceHelper.resetReferences relies on it to lower its own count.
		holder.removeReferencedObject( referencedObject);
	}

} // end of the class ReferencedObjectImpl
