package com.inet.report.list;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A list that wraps all values into weak references and returns a default or the null-value if the contained value was garbage
 * collected. If an added value is <code>null</code>, internally a marker is added that indicates that is was <code>null</code> and returns
 * this as value in {@link #get(int)}. The {@link #get(int)} and {@link #set(int, Object)} method returns the stored value.
 *
 * @param <E> the type of objects in this list
 */
public class WeakList<E> extends AbstractList<E>
{

    /**
     * Constant used to indicate that the {@link #add(Object) added} is <code>null</code>. This marker is used instead of the <code>null</code>
     * value. If an {@link #get(int) get} call returns this value, <code>null</code> will be returned.
     */
    private static final Object NULL_MARKER = new Object();

    /**
     * Values live in chunks of 256 weak references. A chunk is created only when an index inside
     * it is touched, and the gaps are held as null.
     */
    private final ArrayList<WeakReference<E>[]> chunks = new ArrayList<>();

    private int size;

    private final E defaultValue;

    /**
     * Creates a new instance with zero elements and without a default value (<code>null</code>).
     */
    public WeakList()
    {
        this( null );
    }

    /**
     * Creates a new instance with zero elements and default value.
     *
     * @param defaultValue the value to return if a reference was released by the garbage collector
     */
    public WeakList( E defaultValue )
    {
        this( 0, defaultValue );
    }

    /**
     * Creates a new instance with the given size and default value. All elements have the given default value. The {@link #get get}
     * operation returns the default value for all valid indices.
     *
     * @param size the size of this list
     * @param defaultValue the value to return if a reference was released by the garbage collector
     */
    public WeakList( int size, E defaultValue )
    {
        // No chunks are created here. get on these indices creates chunks on demand and finds null
        // references, so it returns the default value. For example, get(600) creates chunk 2 and
        // returns defaultValue.
        this.size = size;
        this.defaultValue = defaultValue;
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public boolean add( E e )
    {
        WeakReference[] chunk = getChunk( size );
        // The chunk is looked up for the old size, which is the new element's index. For example,
        // size 256 lands in chunk 1, position 0.
        chunk[size++ % 256] = wrap( e );
        return true;
    }

    @Override
    public E get( int index )
    {
        checkRange( index );

        // Even a read can allocate a chunk when the index lies in one not yet created.
        WeakReference<E>[] chunk = getChunk( index );
        return unwrap( chunk[index % 256] );
    }

    @Override
    public E set( int index, E element )
    {
        checkRange( index );

        WeakReference<E>[] chunk = getChunk( index );
        int pos = index % 256;
        E old = unwrap( chunk[pos] );
        chunk[pos] = wrap( element );
        return old;
    }

    /**
     * Removes all elements from this list, leaving it empty.
     */
    @Override
    public void clear()
    {
        // All chunks are dropped. Later adds rebuild them from chunk 0.
        chunks.clear();
        size = 0;
    }

    /**
     * Checks if the given index is in range. If not, throws an appropriate runtime exception. This method does *not* check if the element at
     * the indicated position is actually defined.
     *
     * @throws IndexOutOfBoundsException if the index is out of range
     * @param index the index position to check
     */
    private void checkRange( int index ) throws IndexOutOfBoundsException
    {
        if( index >= size || index < 0 )
            throw new IndexOutOfBoundsException( "Index: " + index + ", Size: " + size );
    }

    /**
     * Wraps an object in a weak reference. If the given value is <code>null</code>, the {@link #NULL_MARKER} is used.
     *
     * @param e the value to wrap
     * @return the weak reference representing the given value, never <code>null</code>
     */
    @Nonnull
    private WeakReference<E> wrap( E e )
    {
        // The marker keeps a stored null distinct from a collected value. Because it is held by a
        // static field it is never collected.
        if( e == null )
            e = (E)NULL_MARKER;
        return new WeakReference<E>( e );
    }

    /**
     * Returns the object behind the given weak reference. Returns the default value if the given weak reference is <code>null</code> or the
     * referenced object was garbage collected. If the given reference defines a <code>null</code> value,
     * <code>null</code> will be returned, otherwise the value behind the weak reference.
     *
     * @param ref the weak reference or <code>null</code>
     * @return the unwrapped value in the referenced defined by <code>ref</code>
     */
    @Nullable
    private E unwrap( @Nullable WeakReference<E> ref )
    {
        if( ref == null )
            return defaultValue;
        E result = ref.get();
        // A collected value yields the default value, not null.
        if( result == null )
            return defaultValue;
        if( result == NULL_MARKER )
            return null;
        return result;
    }

    /**
     * Gets the chunk of the given index. If the chunk was not initialized yet, will create it on demand.
     *
     * @param index the index of an item contained in a chunk
     * @return the found or newly created chunk, never <code>null</code>
     */
    @Nonnull
    private WeakReference<E>[] getChunk( int index )
    {
        int chunkPosition = index / 256;
        if( chunkPosition < chunks.size() )
        {
            WeakReference<E>[] chunk = chunks.get( chunkPosition );
            if( chunk == null )
            {
                chunk = new WeakReference[256];
                chunks.set( chunkPosition, chunk );
            }
            return chunk;
        }
        else
        {
            return addChunk( chunkPosition );
        }
    }

    /**
     * Adds the given chunk and all other possible chunks between the last position and the given chunk position.
     *
     * @param chunkPosition the position of the chunk in {@link #chunks}
     * @return the new chunk, never <code>null</code>
     */
    @Nonnull
    private WeakReference<E>[] addChunk( int chunkPosition )
    {
        // Skipped positions are filled with null so that a chunk's position always equals index /
        // 256. The new chunk then lands exactly at chunkPosition.
        while( chunkPosition > chunks.size() )
            chunks.add( null );

        WeakReference<E>[] result = new WeakReference[256];
        chunks.add( result );
        return result;
    }

}
