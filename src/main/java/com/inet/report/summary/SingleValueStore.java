package com.inet.report.summary;

/**
 * This store is used hold only a single value. No keys are currently used.
 * 
 */
public class SingleValueStore extends SummaryStore{
	private Object value;
	private Object defaultValue;

	/**
	 * Create new SingleValueStore
	 * 
	 * @param defaultValue
	 *            the default value that is returned if no entry is available
	 */
	public SingleValueStore( Object defaultValue ) {
		this.defaultValue = defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue( Object value, int key ) {
		// The key is ignored: every write overwrites the one value.
		this.value = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue( int key ) {
		// A null value reads as the default, including after reset(), which keeps the default.
		return value != null ? value : defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		value = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SummaryStore cloneEmpty() {
		return new SingleValueStore( this.defaultValue );
	}
}
