package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Store the DrawableElements as clip groups. Create a {@link Clip} object for each part of the page where
 * elements where drawn.
 */
@InternalApi
public class ElementList implements Serializable
{

  /**
   * The number of the page in the document. Must should begin with 0 to match the index in the array list of pages. This is no requirement
   * of the {@link ElementList} object.
   */
  private int pageNumber;

  /**
   * The list of elements.
   */
  @Nonnull
  private List<@Nonnull DrawableElement> list = new ArrayList<>();

  /**
   * Derived from list and rebuilt lazily by getClips; every change to list must reset it to null.
   * Transient, so it is rebuilt after deserialization.
   */
  private transient List<Clip> clipCache;

  /**
   * Allocation a new element list
   * 
   * @param pageNumber the page index
   */
  public ElementList( int pageNumber )
  {
    this.pageNumber = pageNumber;
  }

  /**
   * get all elements includes overlapping ones
   * 
   * @return the elements
   */
  @Nonnull
  public List<@Nonnull DrawableElement> getList()
  {
    return list;
  }

  /**
   * assign new list
   * 
   * @param newElements the elements
   */
  public void setElements( @Nonnull List<@Nonnull DrawableElement> newElements )
  {
    if( newElements == list )
    {
      return;
    }
    // An ArrayList is adopted without copying, so later changes by the caller show up here but do
    // not reset clipCache; any other list type is copied.
    if( newElements instanceof ArrayList<?> )
    {
      list = newElements;
    }
    else
    {
      list = new ArrayList<>( newElements.size() );
      list.addAll( newElements );
    }
    // Drop cached clips so the next getClips regroups the new elements.
    clipCache = null;
  }

  /**
   * get the visible elements. This does not delete overlapping text but overlapping invisible text.
   * 
   * @return the visible elements
   */
  @Nonnull
  public ArrayList<@Nonnull DrawableElement> getListOfVisibleElements()
  {
    // Built from the clips, so elements removed as duplicates inside a clip are missing here,
    // while getList still has them.
    ArrayList<DrawableElement> hm = new ArrayList<>();
    List<@Nonnull Clip> cL = getClips();
    for( Clip c : cL )
    {
      hm.addAll( c.getElements() );
    }
    return hm;
  }

  /**
   * Add a new element
   * 
   * @param elem the element
   */
  public void addDrawableElement( DrawableElement elem )
  {
    if( elem != null )
    {
      // Every added element is stamped with this list's page number, replacing any index it had
      // before.
      elem.setPageIndex( pageNumber );
      list.add( elem );
      clipCache = null;
    }
  }

  /**
   * Get a list of all clip-groups.
   * 
   * @return The list of clip-groups.
   */
  List<Clip> getClips()
  {
    // Rebuilt only after a change; buildClips checks the cache again under its lock.
    if( clipCache == null )
    {
      clipCache = buildClips();
    }
    return clipCache;
  }

  /**
   * A builder for a clip group. If new element are added to the clip-list this builder will be create a
   * {@link Clip} if no one exists with the corresponding rectangle.
   * 
   */
  private class ClipBuilder
  {
    /**
     * The bounds of all elements of the clip edited by this builder.
     */
    private Rectangle2D clipBounds;

    /**
     * The elements of this clip.
     */
    @Nonnull
    private List<@Nonnull DrawableElement> clipElements = new ArrayList<>();

    /**
     * The elements by its bounds. It is can be used to find the previous element with the same bounds and compare them to decide if drop this
     * element as copy.
     */
    private Map<Rectangle, DrawableElement> elementsByBounds = new HashMap<>();

    /**
     * Create a new clip builder
     * 
     * @param clipBounds The bounds of all elements of the clip edited by this builder.
     */
    public ClipBuilder( Rectangle2D clipBounds )
    {
      this.clipBounds = clipBounds;
    }

    /**
     * Add a new element to the clip. The test {@link ElementComparator#NOLOG_COMPARATOR} is applied to find any overlay element. If such an
     * element
     * exists the new element will be dropped.
     * 
     * @param newElement The new element.
     */
    public void add( DrawableElement newElement )
    {
      // Elements are matched by their bounds rounded out to whole pixels, so two elements only
      // fractions apart share one map slot.
      Rectangle2D bounds = newElement.getBounds();
      Rectangle r = bounds != null ? bounds.getBounds() : null;
      DrawableElement de = elementsByBounds.get( r );
      // An element is kept if it is an annotation, has no bounds, has no earlier element with the
      // same rounded bounds, differs from that element, or (except for text) has exact bounds that
      // differ from it. A text element with the same rounded bounds as an equal one is always
      // dropped.
      boolean add = ( newElement.getType() == ElementType.Annotation ) || ( de == null ) || ( bounds == null )
          || !ElementComparator.NOLOG_COMPARATOR.isSame( de, newElement )
          || ( !bounds.equals( de.getBounds() ) && newElement.getType() != ElementType.Text );
      if( add )
      {
        clipElements.add( newElement );
        // The latest kept element replaces the earlier one, so later duplicates are compared with
        // the most recent match.
        elementsByBounds.put( r, newElement );
      }
    }

    /**
     * Create a the clip object from this builder which uses the same list of internal elements.
     * 
     * @return The clip or null if no element was added.
     */
    public Clip toClip()
    {
      Clip result;
      // An empty builder gives null, which buildClips skips.
      if( clipElements.size() > 0 )
      {
        result = new Clip( clipBounds, clipElements );
      }
      else
      {
        result = null;
      }
      return result;
    }
  }

  /**
   * Build some clip-groups based on their location.
   * 
   * @return The list of clip groups.
   */
  private synchronized List<Clip> buildClips()
  {
    // Another thread may have built the cache while this one waited for the lock.
    if( clipCache != null )
    {
      return clipCache;
    }

    // Group elements into a clipping structure by location
    Map<Rectangle, ClipBuilder> clipsTmp = new LinkedHashMap<>();
    for( DrawableElement e : list )
    {
      Shape clip = e.getRenderClip();
      // Elements without a render clip all fall into one group under the null key.
      Rectangle rect = clip != null ? clip.getBounds() : null;
      ClipBuilder clipBuilder = clipsTmp.get( rect );
      if( clipBuilder == null )
      {
        Rectangle2D clipBounds = clip != null ? clip.getBounds2D() : null;
        clipBuilder = new ClipBuilder( clipBounds );
        clipsTmp.put( rect, clipBuilder );
      }
      clipBuilder.add( e );
    }
    // filter clip list
    List<Clip> clips = new ArrayList<>( clipsTmp.size() );
    for( ClipBuilder clipBuilder : clipsTmp.values() )
    {
      Clip c = clipBuilder.toClip();
      if( c != null )
      {
        clips.add( c );
      }
    }

    return clips;
  }

}
