package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores values in a list sorted by key.
 * 
 */
public class SortedSummaryStore extends SummaryStore {
	private List<KeyedValue> entries = new ArrayList<KeyedValue>( 512 );
	private int lastKey = -1;
	private int cursor = -1;
	private static final KeyComparator keyComparator = new KeyComparator();
	private Object defaultValue;

	public SortedSummaryStore( Object defaultValue ) {
		this.defaultValue = defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue( Object value, int key ) {
		KeyedValue keyedValue = new KeyedValue( key, value );
		// Keys above the largest written key are appended. Any other key is found by binary search
		// and replaced, or inserted at its sorted position. Example: keys 0, 2, 5 and key 3 give
		// search result -3, so the entry is inserted at index 2.
		if ( key > lastKey ) {
			entries.add( keyedValue );
			lastKey = key;
		} else {
			int pos = Collections.binarySearch( entries, keyedValue, keyComparator );
			if ( pos >= 0 ) {
				entries.set( pos, keyedValue );
			} else {
				entries.add( -(pos + 1), keyedValue );
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue( int key ) {
		// Floor lookup: returns the value of the greatest key not above the requested key.
		// Example: keys 0, 2, 5 and key 3 give -3, then cursor 1 (key 2). A key below the first
		// entry gives -1 and the default.
		if ( cursor < 0 ) {
			cursor = Collections.binarySearch( entries, new KeyedValue( key, null ), keyComparator );
			if ( cursor < 0 ) {
				cursor = -cursor - 2; // insertion position - 1
			}
			if ( cursor < 0 ) {// no previous value present, we use the default value
				return defaultValue;
			}
			Object result = entries.get( cursor ).value;
			return result != null ? result : defaultValue;
		}

		KeyedValue current = entries.get( cursor );
		// The cursor makes ascending reads cheap: staying on the same entry or moving one step
		// ahead needs no search.
		if ( current.key <= key ) {
			if ( cursor >= entries.size() - 1 ) {
				// we are beyond the last element so the last element value is used
				return current.value != null ? current.value : defaultValue;
			}
			KeyedValue next = entries.get( cursor + 1 );
			// we have not arrived at the next position, so we use the last element value
			if ( next.key > key ) {
				return current.value != null ? current.value : defaultValue;
			}
			if ( next.key == key ) {
				// we have arrived exactly at the next object, so returning its value
				cursor = cursor + 1;
				return next.value != null ? next.value : defaultValue;
			}
		}

		// use binary search, no reasonable position found so far
		cursor = Collections.binarySearch( entries, new KeyedValue( key, null ), keyComparator );
		if ( cursor < 0 ) {
			cursor = -cursor - 2;
		}
		if ( cursor < 0 ) {// no previous value present, we use the default value
			return defaultValue;
		}
		Object result = entries.get( cursor ).value;
		return result != null ? result : defaultValue;
	}

	private class KeyedValue {
		private final int key;
		private final Object value;

		private KeyedValue( int key, Object value ) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Compares keys only, so a probe with a null value finds the entry with an equal key.
	 */
	private static class KeyComparator implements Comparator<Object> {
		public int compareKeys( KeyedValue o1, KeyedValue o2 ) {
			return o1.key > o2.key ? 1 : (o1.key == o2.key ? 0 : -1);
		}

		/**
		 * @inheritDoc
		 */
		@Override
		public int compare( Object o1, Object o2 ) {
			return compareKeys( (KeyedValue) o1, (KeyedValue) o2 );
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void reset() {
		entries.clear();
		// lastKey -1 lets the next write of any key of 0 or more take the append path.
		lastKey = -1;
		cursor = -1;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public SummaryStore cloneEmpty() {
		return new SortedSummaryStore( this.defaultValue) ;
	}
}
