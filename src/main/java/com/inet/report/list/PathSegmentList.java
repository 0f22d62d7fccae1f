package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.PathSegment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A growable list of PathSegment.
 */
public final class PathSegmentList implements Externalizable, Cloneable {
	private final Object lock = new Object();

	/**
	 * Internal PathSegment array.
	 */
	private PathSegment[] items;

	/**
	 * Internal count.
	 */
	private int size;

	/**
	 * Never assigned here, so 0 is always passed to ObjectList.computeMinCapacity.
	 */
	private int growth;

	/**
	 * Constructs a new PathSegmentList filled with the given number of new PathSegments.
	 *
	 * @param capacity The initial capacity and size of the list.
	 */
	public PathSegmentList(int capacity) {
		// The list starts full: size equals capacity, and every slot holds a new PathSegment, so
		// get returns non-null for each of them. A capacity of 0 gives an empty list.
		items = new PathSegment[capacity];
		for(int i = 0; i < capacity; i++ ) items[i] = new PathSegment(); // create PathSegment because should be not null
		size = capacity;
	}

	/**
	 * Constructs a new empty PathSegmentList, as needed for deserialization.
	 */
	public PathSegmentList() {
		this( 0 );
	}

	/**
	 * Get the PathSegment at the specified index.
	 *
	 * @param index The index.
	 * @return The PathSegment at the specified index.
	 * @throws ArrayIndexOutOfBoundsException when the PathSegment does not exist at this index.
	 */
	public final PathSegment get(int index) {
		// A negative index is rejected by the array access itself.
		if(index < size) {
			return items[index];
		}
		throw new ArrayIndexOutOfBoundsException( index );
	}

	/**
	 * Set the internal total capacity of the PathSegmentList.
	 *
	 * @param capacity The capacity to set to. If the internal array contains more items than the size specified, they are truncated.
	 */
	public final void setCapacity(int capacity) {
		// Shrinking below the size drops the trailing segments. Growing copies only the used
		// slots.
		if(capacity < size) {
			size = capacity;
		}
		if(capacity != items.length) {
			PathSegment[] newItems = new PathSegment[capacity];
			System.arraycopy( items, 0, newItems, 0, size );
			items = newItems;
		}
	}

	/**
	 * Ensure the current capacity is at least the minimum capacity required.
	 * This method will extend the capacity if required.
	 *
	 * @param minCap The minimum capacity needed.
	 */
	private final void ensureCapacity(int minCap) {
		int newsize = ObjectList.computeMinCapacity( minCap, items.length, growth );

		if(newsize != items.length) {
			setCapacity( newsize );
		}
	}

	/**
	 * Add a PathSegment to the list.
	 *
	 * @param o The PathSegment to add.
	 */
	public final void add(PathSegment o) {
		// The array grows only when it is full.
		if(size >= items.length) {
			ensureCapacity( size + 1 );
		}
		items[size++] = o;
	}

	/**
	 * Returns the current size of the list.
	 *
	 * @return the number of elements currently in the list.
	 */
	public final int size() {
		return size;
	}

	public final void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt( size );
		for(int i = 0; i < size; i++ )
			out.writeObject( items[i] );
	}

	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		size = in.readInt();
		// The existing array is reused when it is large enough. Slots beyond the read size keep
		// their old contents.
		if(items.length < size) items = new PathSegment[size];
		for(int i = 0; i < size; i++ )
			items[i] = (PathSegment)in.readObject();
	}

	public final Object clone() {
		PathSegmentList c;
		try {
			c = (PathSegmentList)super.clone();
		} catch(CloneNotSupportedException e) {
			throw new InternalError();
		}
		// The clone gets its own array of the same length but shares the PathSegment objects.
		c.items = new PathSegment[items.length];
		System.arraycopy( items, 0, c.items, 0, size );
		return c;
	}

	/** {@inheritDoc} */
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append( '(' );
		for(int i = 0; i < size; i++ ) {
			if(i > 0) buf.append( ',' ).append( ' ' );
			buf.append( items[i] );
		}
		buf.append( ')' );
		return buf.toString();
	}
}
