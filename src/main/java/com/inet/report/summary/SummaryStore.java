package com.inet.report.summary;

import com.inet.report.SummaryField;

import javax.annotation.Nonnull;

/**
 * Stores the values of a SummaryField. The specific implementation depends on the SummaryFields properties.
 * 
 *
 */
public abstract class SummaryStore {

	/**
	 * Creates a new store for the SummaryField f. The size suggests the approximate size of data this store will need.
	 * The default value defines a default that is returned if the store does not contain any value for a specific key.
	 * @param f the summary field whose values will be stored
	 * @param size for a {@link SummaryStore}
	 * @param defaultValue 
	 * @return a specific {@link SummaryStore}
	 */
	static SummaryStore create(SummaryField f,int size, Object defaultValue) {
		if(f==null){
			return null;
		}
		// Running totals without a change field get a value for each consecutive group index, so a
		// dense indexed list fits. A negative size falls back to 512.
		if(f.getRunningTotal()){
			if(f.getChangeField()==null){
				return new IndexedSummaryStore(size>=0?size:512, defaultValue);
			}
			return new SortedSummaryStore(defaultValue);
		}
		// Neither change field nor group means one value for the whole report, and keys are
		// ignored.
		if(f.getChangeField()==null && f.getGroup()==null){
			return new SingleValueStore(defaultValue);
		}
		// Every other case gets keys that may be sparse, so lookups return the value of the
		// nearest lower key.
		return new SortedSummaryStore(defaultValue);
	}


	/**
	 * Sets the  value for the given key.
	 * 
	 * @param value
	 *            the value to set
	 * @param key
	 *            the key to store
	 */
	public abstract void setValue( Object value, int key );
	
	/**
	 * @param key
	 *            the key to load
	 * @return the value accociated with the given key. If no entry is available the default value is returned. The
	 *         default value is set while creating the instance.
	 */
	public abstract Object getValue( int key );

	/**
	 * Removes all values from this store and sets the cursor to be TOP.
	 */
	public abstract void reset();

	/**
	 * @return a new empty instance with the same configuration (i.e. default value).
	 */
	@Nonnull
	public abstract SummaryStore cloneEmpty();
}
