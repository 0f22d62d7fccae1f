package com.inet.report.list;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PagedList which stores the elements in weak references.
 *
 * @param <E> The type of the elements
 */
public class WeakPagedList<E> extends AbstractList<E>
{

  /**
   * Each page holds 1 << 8 = 256 entries.
   */
  private static final int BITS = 8;

  private static final int SIZE = 0x01 << BITS;

  /**
   * Marker object to store <code>null</code> elements.
   */
  private static final Object NULL_MARKER = new Object();

  /**
   * Entries are null for pages that were skipped over and never written.
   */
  private final ArrayList<WeakReference<E>[]> pages = new ArrayList<WeakReference<E>[]>();

  private int size;

  private final E defaultValue;

  public WeakPagedList()
  {
    this(null);
  }

  /**
   * Constructor
   * 
   * @param defaultValue the value returned for missing or collected elements
   */
  public WeakPagedList(E defaultValue)
  {
    this(0, defaultValue);
  }

  /**
   * @param size the initial size of the list
   * @param defaultValue the value returned for missing or collected elements
   */
  public WeakPagedList(int size, E defaultValue)
  {
    // No pages are allocated here, so every index below the initial size reads as defaultValue
    // until it is set.
    this.size = size;
    this.defaultValue = defaultValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int size()
  {
    return size;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean add( E e )
  {
    // Crossing a page boundary creates the next page; e.g. size 256 writes to page 1, slot 0.
    WeakReference<E>[] page = getPage( size );
    page[size++ % SIZE] = wrap( e );
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E get( int index )
  {
    checkIndex( index );
    // Reading can allocate an empty page as a side effect.
    WeakReference<E>[] page = getPage( index );
    return unwrap( page[index % SIZE] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public E set( int index, E element )
  {
    checkIndex( index );
    WeakReference<E>[] page = getPage( index );
    int i = index % SIZE;
    E oldValue = unwrap( page[i] );
    page[i] = wrap( element );
    return oldValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear()
  {
    // Drops every page; the default value is kept.
    pages.clear();
    size = 0;
  }

  /**
   * Check, if the index not negative and less then the current {@link #size}
   * 
   * @param index the index to check
   * @throws IndexOutOfBoundsException if the index is negative or greater than the current {@link #size}
   */
  private void checkIndex( int index ) throws IndexOutOfBoundsException
  {
    if( index >= size || index < 0 ) {
      throw new IndexOutOfBoundsException( "Index: " + index + ", Size: " + size );
    }
  }

  /**
   * Wrap the element in a weak reference. To support <code>null</code>, we use the {@link #NULL_MARKER} to store the null value. 
   * 
   * @param e the element
   * @return the wrapper for the element
   */
  @Nonnull
  private WeakReference<E> wrap( E e )
  {
    // NULL_MARKER is held by a static field and is never collected, so a stored null stays
    // distinguishable from a collected element.
    return new WeakReference<E>( e == null ? (E)NULL_MARKER : e );
  }

  /**
   * Unwrap the element from the weak reference. If the element was collected or the reference is <code>null</code>
   * we return the {@link #defaultValue}.
   * In addition, for a stored null value, the unwrapped reference will be null. 
   * 
   * @param ref the weak reference to unwrap 
   * @return the element, or <code>null</code> or {@link #defaultValue}.
   */
  @Nullable
  private E unwrap( @Nullable WeakReference<E> ref )
  {
    // Slots never written and elements already collected both read as defaultValue.
    if( ref == null ) {
      return defaultValue;
    }
    Object e = ref.get();
    if( e == null ) {
      return defaultValue;
    }
    if( e == NULL_MARKER ) {
      return null;
    }
    return (E)e;
  }

  /**
   * Return the page for this index. If it does not yet exists, it will be added.
   * 
   * @param index the index to retrieve the {@link #pages page}, may create index-1 pages
   * @return the page for this index
   */
  @Nonnull
  private WeakReference<E>[] getPage( int index )
  {
    // Page number is index / 256; e.g. index 600 is page 2, slot 88.
    int i = index / SIZE;
    if( i < pages.size() ) {
      WeakReference<E>[] page = pages.get( i );
      if( page == null ) {
        page = new WeakReference[SIZE];
        pages.set( i, page );
      }
      return page;
    }
    return addPage( i );
  }

  /**
   * Add a {@link #pages page} to position i. All pages before this next page will be created.
   * 
   * @param pageNumber the page to add
   * @return the new page
   */
  @Nonnull
  private WeakReference<E>[] addPage( int pageNumber )
  {
    // Null placeholders keep each page at the list position equal to its page number; e.g. with 1
    // page, adding page 3 first inserts nulls at 1 and 2.
    while( pageNumber > pages.size() ) {
      pages.add( null ); // missing pages will be initialized when required
    }
    WeakReference<E>[] page = new WeakReference[SIZE];
    pages.add( page );
    return page;
  }

}
