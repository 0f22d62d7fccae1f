package com.inet.report.summary;

import java.util.ArrayList;
import java.util.List;

/**
 * This store uses an indexed list of values for the store implementation.
 */
public class IndexedSummaryStore extends SummaryStore{
	private List<Object> values;
	private Object defaultValue;

	/**
	 * Create new IndexedSummaryStore
	 * 
	 * @param defaultValue
	 *            the default value that is returned if no entry is available
	 */
	public IndexedSummaryStore( Object defaultValue ) {
		this( 512, defaultValue );
	}

	/**
	 * Create new IndexedSummaryStore
	 * 
	 * @param size
	 *            the initial size of the internal store
	 * @param defaultValue
	 *            the default value that is returned if no entry is available
	 */
	public IndexedSummaryStore( int size, Object defaultValue ) {
		values = new ArrayList<Object>( size );
		this.defaultValue = defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue( Object value, int key ) {
		// Gaps are filled with null, which getValue reports as the default. Example: size 2 and
		// key 5 add nulls at 2, 3 and 4, then the value at 5.
		if ( key == values.size() ) {
			values.add( value );
		} else if ( key < values.size() ) {
			values.set( key, value );
		} else {
			while ( key > values.size() ) {
				values.add( null );
			}
			values.add( value );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue( int key ) {
		// Keys at or beyond the list size read as the default; stored nulls read as the default
		// too.
		if ( values.size() > key ) {
			Object result = values.get( key );
			return result != null ? result : defaultValue;
		}
		return defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		values.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SummaryStore cloneEmpty() {
		// The copy starts with the default capacity of 512, not with the size of this store.
		return new IndexedSummaryStore( this.defaultValue );
	}
}
