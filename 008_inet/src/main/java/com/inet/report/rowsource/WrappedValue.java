package com.inet.report.rowsource;

/**
 * Value class wrapping a value to be used in sorting
 */
public class WrappedValue extends RowSourceBase {

	/**
	 * While this initializer runs, nullHash is still 0. So the value stored is 0, and a null value
	 * always hashes to 0.
	 */
	private static int nullHash = (new WrappedValue(0)).hashCode();

	private Object value;

	private Range range;

	/**
	 * A closed interval [low, high] of positions. contains also accepts a position one step
	 * outside: [3,5] contains 2 and 6 but not 7.
	 */
	private static class Range {

		private Range( int id ) {
			low = id;
			high = id;
		}

		private int low;

		private int high;

		/**
		 * Grows the interval by at most one position per side. Any wider step throws.
		 */
		private void extend( int id ) {

			if ( low > id ) {
				if ( Math.abs( low - id ) > 1 ) {
					throw new IllegalArgumentException( "The step is more than one" );
				}
				low = id;
			}
			if ( high < id ) {
				if ( Math.abs( id - high ) > 1 ) {
					throw new IllegalArgumentException( "The step is more than one" );
				}
				high = id;
			}

		}

		private boolean contains( int id ) {
			if ( low > id ) {
				return Math.abs( low - id ) <= 1;
			}
			if ( high < id ) {
				return Math.abs( id - high ) <= 1;
			}
			return true;
		}

	}

	/**
	 * With type 0 equality uses the value only. With type 1 it also merges position ranges.
	 */
	private final int type;

	/**
	 * @param aType either 0 or 1
	 * @throws IllegalArgumentException if a different code is supplied
	 */
	public WrappedValue( int aType ) {
		if ( aType == 0 || aType == 1 ) {
			type = aType;
		} else {
			throw new IllegalArgumentException( "Unknown original type." );
		}
	}

	/**
	 * @param aValue The instance to wrap
	 */
	public void setValue( Object aValue ) {
		value = aValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.inet.report.rowsource.RowSourceBase#getKey()
	 */
	public Object getKey() {
		return value;
	}

	/**
	 * @param id the position of the value
	 */
	public void setRange( int id ) {
		// This must be called before compareWith or a type-1 equals; otherwise range is null and
		// they throw NullPointerException.
		range = new Range( id );
	}

	/**
	 * Orders by position ranges, not by value. Overlapping ranges compare as 0: [1,2] against
	 * [2,4] gives 0, and [5,5] against [1,3] gives 1.
	 */
	private int compareRanges( WrappedValue other ) {
		if ( range.low > other.range.high ) {
			return 1;
		} else if ( range.high < other.range.low ) {
			return -1;
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object o ) {

		boolean ret = false;
		if ( o instanceof WrappedValue ) {
			WrappedValue other = (WrappedValue)o;
			if ( type != 1 ) {
				return ObjectComparator.valuesEqual( getKey(), other.getKey() );
			}
			// type 1: equal values at adjacent positions share one merged range
			if ( ObjectComparator.valuesEqual( getKey(), ( (WrappedValue)o ).getKey() ) ) {

				// This equals changes state: both objects end up sharing one Range. Equal values
				// at [3,3] and [4,4] leave both at [3,4], which changes later compareWith results.
				if ( this.range.contains( other.range.low ) ) {
					this.range.extend( other.range.low );
					other.range = this.range;
					ret = true;
				}

				if ( this.range.contains( other.range.high ) ) {
					this.range.extend( other.range.high );
					other.range = this.range;
					ret = true;
				}
			}

		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		if ( value == null ) {
			return nullHash;
		}
		// The hash uses the value only, so it matches value-equal objects of either type.
		return value.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "OriginalSort: " + value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.inet.report.rowsource.RowSourceBase#compareWith(java.lang.Object)
	 */
	public int compareWith( Object o ) {
		if ( o instanceof WrappedValue ) {
			return compareRanges( (WrappedValue)o );
		}
		// Objects of any other type make this value compare as less.
		return -1;
	}

}
