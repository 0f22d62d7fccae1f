package com.inet.report.renderer.postscript;

import com.inet.lib.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A list of path segments.
 */
final class SegmentList implements Externalizable, Cloneable
{
    private final Object lock = new Object();

    private PathSegment[] segments;

    private int count;

    private int capacityIncrement;

    /**
     * Creates an empty segment list, used by the serialization mechanism.
     */
    public SegmentList()
    {
        this(0);
    }

    /**
     * Creates a segment list with a initialize capacity for segments.
     */
    SegmentList(int initialCapacity)
    {
        // The constructor fills every slot with a fresh segment and counts them as present, so a
        // list of size n can be written through segmentAt without calling add.
        segments = new PathSegment[initialCapacity];
        for (int i = 0; i < initialCapacity; i++)
        {
            segments[i] = new PathSegment();
        }
        count = initialCapacity;
    }

    /**
     * Gets the segment at the specified index of this list.
     */
    final PathSegment segmentAt(int index)
    {
        // Reads past count fail even where the array has room.
        if (index < count)
        {
            return segments[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Sets the capacity of this list; entries beyond the new capacity are dropped.
     * 
     * @param newCapacity new capacity
     */
    final void setCapacity(int newCapacity)
    {
        // Shrinking below count drops the trailing segments before the array is copied.
        if (newCapacity < count)
        {
            count = newCapacity;
        }
        if (newCapacity != segments.length)
        {
            PathSegment[] oldSegments = segments;
            segments = new PathSegment[newCapacity];
            System.arraycopy(oldSegments, 0, segments, 0, count);
        }
    }

    /**
     * Increases the capacity of this vector, if necessary, to ensure
     * that it can hold at least the number of components specified by
     * the minimum capacity argument.
     * 
     * @param minCapacity the desired minimum capacity
     */
    private final void ensureCapacity(int minCapacity)
    {
        int newMinCapacity = ObjectList.computeMinCapacity(minCapacity, segments.length, capacityIncrement);
        if (newMinCapacity != segments.length)
        {
            setCapacity(newMinCapacity);
        }
    }

    /**
     * Adds the specified segment on the end of this list.
     * 
     * @param arg the object to be appended to the list
     */
    final void add(PathSegment arg)
    {
        if (count >= segments.length)
        {
            // Growth size comes from ObjectList.computeMinCapacity; capacityIncrement is never set
            // here, so it stays 0.
            ensureCapacity(count + 1);
        }
        segments[count] = arg;
        count++;
    }

    /**
     * Gets the count of segments in this list.
     */
    final int size()
    {
        return count;
    }

    /**
     * Serialize this object.
     * 
     * @param dataOutput the data stream for the serialize process
     * @throws IOException an problem occurs during writing to the data
     *                     stream
     */
    @Override
    public final void writeExternal(ObjectOutput dataOutput) throws IOException
    {
        dataOutput.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            dataOutput.writeObject(segments[i]);
        }
    }

    /**
     * Unserialize this object.
     * 
     * @param dataInput the data stream for the unserialize process
     * @throws IOException an problem occurs during reading from the
     *                     data stream
     */
    @Override
    public final void readExternal(ObjectInput dataInput) throws IOException, ClassNotFoundException
    {
        count = dataInput.readInt();
        // The array is only replaced when too small; a larger existing array keeps stale entries
        // beyond count.
        if (segments.length < count)
        {
            segments = new PathSegment[count];
        }
        for (int i = 0; i < count; i++)
        {
            segments[i] = (PathSegment)dataInput.readObject();
        }
    }

    /**
     * Returns a copy of this list that shares the segments.
     * 
     * @return a clone of this.
     */
    @Override
    public final Object clone()
    {
        SegmentList temp;
        try
        {
            temp = (SegmentList)super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException();
        }
        // The copy gets its own array but holds the same segment objects, so changing a segment in
        // the clone changes it in this list too.
        temp.segments = new PathSegment[segments.length];
        System.arraycopy(segments, 0, temp.segments, 0, count);
        return temp;
    }

    /**
     * Gets the segment list information as string.
     */
    @Override
    public final String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append('(');
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
            {
                result.append(',');
                result.append(' ');
            }
            result.append(segments[i]);
        }
        result.append(')');
        return result.toString();
    }
}
