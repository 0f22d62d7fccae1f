package com.inet.report.list;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The WeakList does not use strong references for the elements, but will provide the objects of it it the objects are
 * still referenced elsewhere in the system. Elements that are only weakly reachable can be evicted by the garbage
 * collector.<br>
 * <br>
 * Behavior in the list changes: <br>
 * The list implementation supports getting elements that are no longer in memory. For these elements the notInMemory replacement is returned, which can be null or e.g. a surrogate object used instead of the original object.<br>
 * There are also no elements of this list removed with an evict. The elements once added are only available from the list if they are not garbage collected. The add operation will not fail if a supplied element is already no longer
 * in memory.<br>
 * Because of all that size() will not shrink nor will the list indexes change from other operations.<br>
 *
 * @param <E> the type of the elements
 */
public class WeakList<E> extends AbstractList<E>
{
    /**
     * Entries live in fixed blocks of 256, so index 600 is chunk 2, slot 88.
     */
    private static final int CHUNK_SIZE = 256;

    /**
     * Marker stored in place of null, so an explicit null can be told apart from a collected
     * element.
     */
    private static final Object NULL_VALUE = new Object();

    private final ArrayList<WeakReference<E>[]> chunks = new ArrayList<WeakReference<E>[]>();

    private int size;

    private final E notInMemory;

    /**
     * Create a new list with no elements and a default null surrogate object that should be used to replace elements
     * that are no longer in memory.
     */
    public WeakList()
    {
        this( null );
    }

    /**
     * Create a new list with no elements
     *
     * @param notInMemory the object that should be used to replace elements that are no longer in memory.
     */
    public WeakList( E notInMemory )
    {
        this( 0, notInMemory );
    }

    /**
     * Create a new list the specified amount of elements and replacement object.<br>
     * The result is a list that behaves as if it would be filled with the specified elements, but because of weak references these might be gone when trying to read them. This objects are then returned as notInMemory.
     *
     * @param size the amount of elements that should initial be set without real objects attached. This are like fake entries added without a value. The size of the list will increase and later calls will behave like a no longer available element.
     * @param notInMemory the object that should be used to replace elements that are no longer in memory.
     */
    public WeakList( int size, E notInMemory )
    {
        this.size = size;
        this.notInMemory = notInMemory;
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public boolean add( E e )
    {
        WeakReference<E>[] chunk = getChunk( size );
        // Size is increased after the chunk is chosen, so the slot is the old size modulo
        // CHUNK_SIZE.
        chunk[size++ % CHUNK_SIZE] = createRef( e );
        return true;
    }

    @Override
    public E get( int index )
    {
        checkRange( index );
        WeakReference<E> value = getChunk( index )[index % CHUNK_SIZE];
        return getValue( value );
    }

    @Override
    public E set( int index, E element )
    {
        checkRange( index );
        WeakReference<E>[] chunk = getChunk( index );
        index %= CHUNK_SIZE;
        E oldValue = getValue( chunk[index] );
        chunk[index] = createRef( element );
        return oldValue;
    }

    @Override
    public void clear()
    {
        // Drops all chunks, so later reads start from newly created empty blocks.
        chunks.clear();
        size = 0;
    }

    private void checkRange( int index ) throws IndexOutOfBoundsException
    {
        if( index >= size || index < 0 )
        {
            throw new IndexOutOfBoundsException( "Index: " + index + ", Size: " + size );
        }
    }

    /**
     * Create the reference for the element. The return value is a weak reference of the element or its 'NULL' place holder.
     *
     * @param element to reference
     * @return the element in the form the list expects
     */
    @Nonnull
    private WeakReference<E> createRef( E element )
    {
        // The marker is strongly held by the static field and is never collected.
        return new WeakReference<E>( element == null ? (E)NULL_VALUE : element );
    }

    /**
     * Read the element of a reference from a weak reference. The return value is the value of the reference or the notInMemory object.
     *
     * @param reference to element
     * @return the element for this reference or notInMemory if no longer in memory.
     */
    @Nullable
    private E getValue( @Nullable WeakReference<E> reference )
    {
        // A null reference is a slot that was never written, for example one counted by the size
        // constructor.
        if( reference == null )
        {
            return notInMemory;
        }
        Object result = reference.get();
        if( result == null )
        {
            return notInMemory;
        }
        if( result == NULL_VALUE )
        {
            return null;
        }
        return (E)result;
    }

    @Nonnull
    private WeakReference<E>[] getChunk( int index )
    {
        int chunkIndex = index / CHUNK_SIZE;
        if( chunkIndex < chunks.size() )
        {
            WeakReference<E>[] weakReferenceArray = chunks.get( chunkIndex );
            // Chunks skipped by addChunk are null placeholders and are created here on first
            // access.
            if( weakReferenceArray == null )
            {
                weakReferenceArray = new WeakReference[CHUNK_SIZE];
                chunks.set( chunkIndex, weakReferenceArray );
            }
            return weakReferenceArray;
        }
        return addChunk( chunkIndex );
    }

    @Nonnull
    private WeakReference<E>[] addChunk( int chunkIndex )
    {
        // Pads with null chunks so the new chunk lands at chunkIndex.
        while( chunkIndex > chunks.size() )
        {
            chunks.add( null );
        }
        WeakReference<E>[] weakReferenceArray = new WeakReference[CHUNK_SIZE];
        chunks.add( weakReferenceArray );
        return weakReferenceArray;
    }
}
