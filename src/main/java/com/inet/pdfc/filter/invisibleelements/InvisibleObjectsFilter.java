package com.inet.pdfc.filter.invisibleelements;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementComparator;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Removes all elements that are not visible
 * <p>
 * These are elements without a visible paint, white filled or white stroked shapes on white background,
 * elements outside of the page or their clip and duplicate elements drawn at the same location.
 */
@InternalApi
public class InvisibleObjectsFilter extends SortFilterBase implements IResultFilter
{
  /**
   * A blue translucent color used for removal highlighting
   */
  public static final Color OUTLINE = new Color( 0, 0, 192, 128 );

  /**
   * Text is compared on font, size, styles and color, so text differing only in one of these is
   * not treated as a duplicate.
   */
  private static final String textStyleKeys = TextStyleType.FONT + ","
      + TextStyleType.SIZE + ","
      + TextStyleType.STYLES + ","
      + TextStyleType.COLOR;

  /**
   * Returned by checkVisibility to mark a removal without a highlight; it is compared by identity,
   * never drawn.
   */
  private static final DrawableElement placeholderElement = new ShapeElement( 0, null, null, null, OUTLINE, OUTLINE,
                                                                             ElementID.DUMMY );

  private RemoveHighlights highlights = new RemoveHighlights();

  /** Keep the bounds of each page for both sides. */
  private Map<Integer, Pair<Rectangle>> pageBounds = new HashMap<Integer, Pair<Rectangle>>();

  private IElementComparator comparator;
  private boolean clippingEnabled;
  private boolean firstRecommendationDone;
  private boolean secondRecommendationDone;
  private boolean firstRecommended;
  private boolean secondRecommended;

  /**
   * Create a new instance.
   */
  public InvisibleObjectsFilter()
  {
    super( "INVISIBLEELEMENTS" );
  }

  @Override
  public ISortFilter setProfile( IProfile profile )
  {
    // The comparator is rebuilt from a fixed strict profile, not from the profile passed in.
    initComparator();
    clippingEnabled = profile.getBool( InvisibleElementsPlugin.PROP_COMPUTE_CLIPPING );
    // A new profile starts the recommendation from scratch for both sides.
    resetRecommendationState();
    return this;
  }

  private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
  {
    in.defaultReadObject();
    // The comparator is rebuilt after deserialization rather than read from the stream.
    initComparator();
  }

  private void initComparator()
  {
    // this profile is not derived from the user profile, it uses strict settings
    // to compare elements on size and visual appearance
    DefaultProfile emulProfile = new DefaultProfile();
    emulProfile.putValue( PDFCProperty.CONTINUOUS_COMPARE, "STRICT" );
    emulProfile.putValue( PDFCProperty.TOLERANCE_TEXT_LOCATION, "1" );

    emulProfile.putValue( PDFCProperty.TOLERANCE_LINE_POSITION, "1" );
    emulProfile.putValue( PDFCProperty.TOLERANCE_LINE_SIZE, "0" );

    emulProfile.putValue( PDFCProperty.TOLERANCE_IMAGE_SIZE, "1" );
    emulProfile.putValue( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, "0.01" );

    emulProfile.putValue( PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE, Boolean.TRUE.toString() );
    emulProfile.putValue( PDFCProperty.COMPARE_TEXT_STYLES, textStyleKeys );

    emulProfile.putValue( PDFCProperty.COMPARE_LINE_STYLES, Boolean.TRUE.toString() );
    emulProfile.putValue( PDFCProperty.TOLERANCE_COLOR, "0" );
    comparator = ElementComparatorFactory.createComparator( emulProfile );
    // the factory caches per session: keep this strict comparator out of the comparison's later lookups
    ElementComparatorFactory.resetSessionInstance();
  }

  @Override
  public List<@Nonnull DrawableElement> sortOrFilterPage( int page, List<@Nonnull DrawableElement> pageElements, boolean left,
                                                          List<CompareDiffGroup> knownGroups )
  {
    Rectangle bounds;
    synchronized( pageBounds )
    {
      Pair<Rectangle> pair = pageBounds.get( page );
      // Assumes analyze has already stored a pair for this page; a page never analyzed would make
      // pair null here.
      bounds = pair.get( left );
    }
    // Falls back to the joined bounds of the elements when no page size is known for this side.
    if( bounds == null )
    {
      bounds = LocationUtils.getJoinedBounds( pageElements ).getBounds();
    }
    if( clippingEnabled )
    {
      // With clipping enabled the whole visibility and duplicate filtering below is skipped.
      return new ClippingElementFilter().filter( pageElements, bounds );
    }
    PageContext context = new PageContext( page, left );
    List<DrawableElement> elements = filter( pageElements, bounds, context );
    // White shapes are only checked after filtering, once every kept element is known to the
    // search.
    if( !context.shapesByStructure.isEmpty() )
    {
      return removeHiddenShapes( elements, bounds, context );
    }
    return elements;
  }

  private @Nonnull List<@Nonnull DrawableElement> removeHiddenShapes( @Nonnull List<@Nonnull DrawableElement> elements,
                                                                      @Nonnull Rectangle bounds,
                                                                      PageContext context )
  {
    ElementSearch search = new ElementSearch( bounds );
    List<DrawableElement> e;
    // Nested elements are flattened so that elements inside structures can be found beneath a
    // shape; otherwise the given list is searched as is.
    if( context.structureChanged )
    {
      e = new ArrayList<>( elements.size() );
      flattenStructure( elements, e );
    }
    else
    {
      e = elements;
    }
    search.addAll( e );
    // Zero tolerance: only elements really inside the shape area are considered.
    search.setSearchAreaTolerance( 0 );
    for( Map.Entry<StructureElement, List<ShapeElement>> shapesForStructure : context.shapesByStructure.entrySet() )
    {
      Set<DrawableElement> removeShapes = new HashSet<>();
      for( ShapeElement shape : shapesForStructure.getValue() )
      {
        Rectangle2D shapeArea = getLineBounds( shape );
        List<DrawableElement> elementsInArea = search.getElementsInAreaAsList( shapeArea, false );
        boolean remove = true;
        for( DrawableElement element2 : elementsInArea )
        {
          // A white shape is removed only if every earlier element it overlaps is itself white
          // filled; one visible element beneath keeps it.
          if( element2.getType().isStructuralType() || element2.getType() == ElementType.Annotation )
          {
            // structural elements and annotations are ignored
            continue;
          }
          // only elements drawn before the shape can be covered by it
          if( element2.getElementID().compareTo( shape.getElementID() ) >= 0 )
          {
            continue;
          }
          else if( LocationUtils.intersects( shapeArea, getLineBounds( element2 ) ) )
          {
            // if the element below is also white filled then all the objects beneath has no influence
            if( !isWhiteFilled( element2 ) )
            {
              remove = false;
              break;
            }
          }
        }
        if( remove )
        {
          // remove the shape
          removeShapes.add( shape );
        }
      }
      if( removeShapes.isEmpty() )
      {
        continue;
      }
      context.changed = true;
      if( context.recommendMode )
      {
        // In recommend mode it is enough to know that something would be removed, so nothing is
        // changed.
        break;
      }
      StructureElement structureElement = shapesForStructure.getKey();
      // A null key holds shapes lying directly on the page rather than inside a structure.
      if( structureElement == null )
      {
        elements = removeShapes( elements, removeShapes );
      }
      else
      {
        List<DrawableElement> childs = structureElement.getChildren();
        childs = removeShapes( childs, removeShapes );
        structureElement.setChildren( childs );
      }
    }
    return elements;
  }

  private @Nonnull List<@Nonnull DrawableElement> removeShapes( List<@Nonnull DrawableElement> elements,
                                                                Set<DrawableElement> removeShapes )
  {
    List<@Nonnull DrawableElement> filter = new ArrayList<>( elements.size() );
    DrawableElement element;
    for( int i = 0; i < elements.size(); i++ )
    {
      element = elements.get( i );
      // Removal is by set membership, so only the shapes collected for this structure are dropped.
      if( element.getType() == ElementType.Shape && removeShapes.contains( element ) )
      {
        continue;
      }
      filter.add( element );
    }
    return filter;
  }

  private void collectHiddenShape( DrawableElement element, PageContext context )
  {
    if( element.getType() == ElementType.Shape && isWhiteFilled( element ) )
    {
      List<ShapeElement> listForStructure = context.shapesByStructure.computeIfAbsent( context.currentStructure,
                                                                                      e -> new ArrayList<>() );
      listForStructure.add( (ShapeElement)element );
    }
  }

  private void flattenStructure( List<@Nonnull DrawableElement> elements, List<@Nonnull DrawableElement> copyTarget )
  {
    for( DrawableElement element : elements )
    {
      // Only StructureElement instances are descended into; other structural types are copied as
      // they are.
      if( element.getType().isStructuralType() && element instanceof StructureElement )
      {
        flattenStructure( ( (StructureElement)element ).getChildren(), copyTarget );
      }
      else
      {
        copyTarget.add( element );
      }
    }
  }

  /**
   * Filter the elements and remove invisible one.
   *
   * @param pageElements the elements
   * @param bounds the rectangle
   * @param context the context for extracting information how the elements are classified
   * @return the filtered result.
   */
  protected @Nonnull List<@Nonnull DrawableElement> filter( List<DrawableElement> pageElements, final Rectangle bounds,
                                                            PageContext context )
  {
    List<@Nonnull DrawableElement> filteredElements = new ArrayList<>( pageElements.size() );

    for( DrawableElement pageElement : pageElements )
    {
      DrawableElement element = checkVisibility( pageElement, bounds, context );
      // Compared by identity with the placeholder, which is removed without adding a highlight.
      if( element == placeholderElement )
      {
        context.changed = true;
        if( context.recommendMode )
        {
          break;
        }
        continue;
      }

      // Null means invisible: the element is dropped and marked as removed.
      if( element == null )
      {
        // shape is removable filtered
        context.changed = true;
        if( context.recommendMode )
        {
          break;
        }
        highlights.addMarker( pageElement, context.pageNr, context.firstSide );
        continue;
      }

      Rectangle2D bound = pageElement.getBounds();
      // Bounds are rounded to a Rectangle for the lookup, so elements a fraction apart land on the
      // same key.
      Rectangle rect = LocationUtils.getBounds( bound );
      // Only the last kept element with these rounded bounds is compared; an earlier one at the
      // same key is overwritten.
      DrawableElement lastExtendedElement = context.boundsIndex.get( rect );

      // an element is a duplicate if an equal element with the same rounded bounds was already kept
      boolean found = pageElement.getType() == ElementType.Annotation ? false
          : lastExtendedElement != null && isSameElement( lastExtendedElement, pageElement )
              && (bound.equals( lastExtendedElement.getBounds() )
                  || pageElement.getType() == ElementType.Text);
      if( !found )
      {
        // only unique elements will be returned
        filteredElements.add( element );
        context.boundsIndex.put( rect, element );

        // Only kept white shapes are collected; duplicates are never checked for being hidden.
        collectHiddenShape( element, context );
      }
      else
      {
        context.changed = true;
        if( context.recommendMode )
        {
          break;
        }
        // highlight the removed duplicate
        highlights.addMarker( pageElement, context.pageNr, context.firstSide );
      }
    }
    return filteredElements;
  }

  /**
   * Check the type, geometry, and image of the elements.
   *
   * @param lastExtendedElement the element already kept at the same location
   * @param element the element to check
   * @return true if elements are same.
   * @see #filter(List, Rectangle, PageContext)
   */
  private boolean isSameElement( DrawableElement lastExtendedElement, DrawableElement element )
  {
    // check whether lastElement is same element.
    if( lastExtendedElement != null )
    {
      if( element != null && ( lastExtendedElement.getType() == element.getType() ) )
      {
        // Only elements of the same type can be duplicates.
        switch( element.getType() )
        {
          // images are never treated as duplicates
          case Image:
            return false;

          case Text:
          case Shape:
          case Annotation:
          case ControlCheckBox:
          case ControlList:
          case ControlSignature:
          case ControlText:
            return ElementComparator.NOLOG_COMPARATOR.isSame( lastExtendedElement, element );

          default:
            // Types not listed use the strict comparator built in initComparator.
            return comparator.isEqual( lastExtendedElement, element );
        }
      }
    }
    return false;
  }

  @Override
  public void analyze( int page, Dimension size, List<DrawableElement> br_elements, boolean br_firstCall )
  {
    Integer pageNr = Integer.valueOf( page );
    Pair<Rectangle> pair;
    synchronized( pageBounds )
    {
      pair = pageBounds.get( pageNr );
      if( pair == null )
      {
        pair = new Pair<Rectangle>();
        pageBounds.put( pageNr, pair );
      }
    }
    Rectangle bounds = new Rectangle( size );
    // Page bounds are stored for each side before the early return, since sortOrFilterPage reads
    // them later.
    pair.set( br_firstCall, bounds );

    if( isProfileRecommendationFinished( br_firstCall ) )
    {
      // nothing to do
      return;
    }

    // Recommend mode changes neither the elements nor the highlights.
    PageContext context = new PageContext( page, br_firstCall, true );
    List<DrawableElement> elements = filter( br_elements, bounds, context );
    // Hidden shapes are only searched if filtering found nothing, since one change is enough to
    // recommend the filter.
    if( !context.changed && !context.shapesByStructure.isEmpty() )
    {
      elements = removeHiddenShapes( elements, bounds, context );
    }

    // A side stays unfinished while no page has shown a change, so later pages are still analyzed.
    if( context.changed )
    {
      markRecommended( br_firstCall );
    }
  }

  private void resetRecommendationState()
  {
    firstRecommendationDone = false;
    secondRecommendationDone = false;
    firstRecommended = false;
    secondRecommended = false;
  }

  private void markRecommended( boolean firstSide )
  {
    if( firstSide )
    {
      firstRecommended = true;
      firstRecommendationDone = true;
    }
    else
    {
      secondRecommended = true;
      secondRecommendationDone = true;
    }
  }

  /**
   * Check whether an element is potentially invisible.
   *
   * @param element the element which should be checked
   * @param bounds the page size
   * @param context the context of the current page
   * @return the element if it is kept, null if it is invisible
   */
  private DrawableElement checkVisibility( DrawableElement element, Rectangle bounds, PageContext context )
  {
    Rectangle2D elementBoundingBox = getLineBounds( element );
    // Elements without bounds are treated as invisible.
    if( elementBoundingBox == null )
    {
      return null;
    }
    Rectangle2D elementBoundingBoxClip = ( element.getRenderClip() != null ) ? element.getRenderClip().getBounds2D() : null;
    // Structural elements are not dropped for lying outside their clip; their children are checked
    // on their own.
    if( elementBoundingBoxClip != null && !element.getType().isStructuralType() )
    {
      if( !LocationUtils.intersects( elementBoundingBox, elementBoundingBoxClip ) )
      {
        // if clip and bounds are disjoint then the elements is not visible
        return null;
      }
    }

    if( element.getType() == ElementType.Annotation )
    {
      // annotations are never removable elements
      return element;
    }

    // element completely outside the paper?
    if( !LocationUtils.intersects( bounds, elementBoundingBox ) )
    {
      return null;
    }
    if( element.getType().isStructuralType() && element instanceof StructureElement )
    {
      StructureElement structure = (StructureElement)element;
      // The current structure is set while the children are filtered so that white shapes are
      // collected for it, and restored afterwards.
      StructureElement previous = context.replaceCurrentStructure( structure );
      List<DrawableElement> filtered = filter( structure.getChildren(), bounds, context );
      // In recommend mode the children of the structure are left unchanged.
      if( !context.recommendMode )
      {
        structure.setChildren( filtered );
      }
      context.replaceCurrentStructure( previous );
      return element;
    }

    switch( element.getType() )
    {
      case TextWord:
      case Text:
        if( element.getFillPaint() != null || element.getStrokePaint() != null )
        {
          // accept elements with fill or stroke color
          return element;
        }

        // text without color is not visible
        return null;

      case Image:
        if( elementBoundingBox.getWidth() <= 0 || elementBoundingBox.getHeight() <= 0 )
        {
          // Image is malformed
          return null;
        }
        return element;

      case Shape:
        // restrict the bounds to the clip
        if( elementBoundingBoxClip != null )
        {
          // Narrows the bounds to the clip in place, so the size checks below measure only the
          // visible part.
          Rectangle2D.intersect( elementBoundingBoxClip, elementBoundingBox, elementBoundingBox );
        }
        double width2 = elementBoundingBox.getWidth();
        double height2 = elementBoundingBox.getHeight();
        double diagonalLength = Math.sqrt( width2 * width2 + height2 * height2 );
        // Example: a 0.6 by 0.6 shape has a diagonal of about 0.85 and is dropped.
        if( diagonalLength <= 0.9 )
        {
          // the shape length is about 0
          return null;
        }
        // The sum of width and height below 1 drops shapes that the diagonal check just lets
        // through.
        if( width2 + height2 < 1 )
        {
          return null;
        }
        ShapeElement shape = (ShapeElement)element;
        boolean visibleStroke = shape.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getLineWidth() > 0;
        if( !visibleStroke && shape.getShape() != null )
        {
          // check shapes for invisibility
          Area area = new Area( shape.getShape() );
          // A fill path without area is dropped only when the shape has no stroke at all.
          if( shape.getStroke() == null && area.isEmpty() )
          {
            // path without content
            return null;
          }
        }
        if( isWhiteFilled( element ) )
        {
          // Shape filled or stroked with white color.
          // A white frame spanning the full page height or width is removed.
          Rectangle2D shapeBounds = shape.getBounds();
          // A white shape that spans the full page height or width is dropped at once without
          // checking what lies beneath.
          if( shapeBounds.getY() <= 0 && shapeBounds.getMaxY() >= bounds.getHeight()
              || shapeBounds.getX() <= 0 && shapeBounds.getMaxX() >= bounds.getWidth() )
          {
            return null;
          }
          // keep it for now, it is removed later if nothing visible lies beneath
          return element;
        }

        // does the shape drawn with visible paint ?
        if( isVisiblePaint( element.getFillPaint() ) || visibleStroke )
        {
          // accept/keep this as a non redundant shape
          return element;
        }
        return null;
      case ControlCheckBox:
      case ControlSignature:
      case ControlText:
        return element;
      default:
        Paint fillColor = element.getFillPaint();
        Paint strokeColor = element.getStrokePaint();
        if( !isVisiblePaint( fillColor ) && !isVisiblePaint( strokeColor ) )
        {
          return null;
        }
        return element;
    }
  }

  /**
   * Check whether the element is filled with white colour or the stroke colour is white.
   *
   * @param element the element
   * @return true if the element can be interpreted as white filled
   */
  private boolean isWhiteFilled( DrawableElement element )
  {
    // Shape fill with white colour or stroke with white are not visible
    return Color.WHITE.equals( element.getFillPaint() ) && !isVisiblePaint( element.getStrokePaint() )
        || Color.WHITE.equals( element.getStrokePaint() ) && !isVisiblePaint( element.getFillPaint() );
  }

  /**
   * Considers affects of the stroke width of lines to provide a rectangle that contains the outer bounds of the line.
   *
   * @param element - the element and the size to maybe expand
   * @return the bounds or null if the element has no bounds
   */
  private Rectangle2D getLineBounds( DrawableElement element )
  {
    Rectangle2D size = LocationUtils.getNormedBounds( element );
    if( size == null )
    {
      return null;
    }
    // A line of zero height or width is widened by its stroke width, centered on the line, so it
    // has an area for intersection tests. Example: a 2 wide stroke at y=10 gives y=9, height 2.
    if( size.getHeight() == 0 )
    {
      // horizontal line with zero height
      if( element.getType() == ElementType.Shape )
      {
        ShapeElement shape = (ShapeElement)element;
        if( element.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getLineWidth() > 0 )
        {
          float lineWidth = shape.getStroke().getLineWidth();
          size = new Rectangle2D.Double( size.getX(), size.getY() - lineWidth / 2, size.getWidth(), lineWidth );
        }
      }
      else if( element.getType() == ElementType.LineHorizontal )
      {
        LineShape shape = (LineShape)element;
        if( element.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getLineWidth() > 0 )
        {
          float lineWidth = shape.getStroke().getLineWidth();
          size = new Rectangle2D.Double( size.getX(), size.getY() - lineWidth / 2, size.getWidth(), lineWidth );
        }
      }
    }
    else if( size.getWidth() == 0 )
    {
      // vertical line with zero width
      if( element.getType() == ElementType.Shape )
      {
        ShapeElement shape = (ShapeElement)element;
        if( element.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getLineWidth() > 0 )
        {
          float lineWidth = shape.getStroke().getLineWidth();
          size = new Rectangle2D.Double( size.getX() - lineWidth / 2, size.getY(), lineWidth, size.getHeight() );
        }
      }
      else if( element.getType() == ElementType.LineVertical )
      {
        LineShape shape = (LineShape)element;
        if( element.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getLineWidth() > 0 )
        {
          float lineWidth = shape.getStroke().getLineWidth();
          size = new Rectangle2D.Double( size.getX() - lineWidth / 2, size.getY(), lineWidth, size.getHeight() );
        }
      }

    }
    return size;
  }

  /**
   * Check whether the paint is visible.
   *
   * @param paint to check
   * @return true if the paint is not null, not nearly transparent and not white
   */
  private boolean isVisiblePaint( Paint paint )
  {
    if( paint instanceof Color )
    {
      // An alpha below 5 out of 255 counts as transparent.
      if( ( (Color)paint ).getAlpha() < 5 )
      {
        return false;
      }
      // color is white?
      if( Color.WHITE.equals( paint ) )
      {
        return false;
      }
    }
    // no paint is not visible
    if( paint == null )
    {
      return false;
    }
    return true;
  }

  @Override
  public IResultFilter setResultFilterProfile( IProfile profile )
  {
    return this;
  }

  @Override
  public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> comparisonResult, boolean asHit )
  {
    if( comparisonResult == null || comparisonResult.isEmpty() )
    {
      return comparisonResult;
    }
    List<CompareDiffGroup> filteredResults = new ArrayList<CompareDiffGroup>();
    for( CompareDiffGroup group : comparisonResult )
    {
      // These group types are kept unchanged because invisible elements cannot affect them.
      switch( group.getType() )
      {
        case Sync:
        case MetadataChanged:
        case Modified:
          // Keep group, cannot be affected by invisible elements
          filteredResults.add( group );
          break;
        default:
          boolean addedToFilteredResults = false;
          for( boolean first : new boolean[]{ true, false } )
          {
            for( Modification mod : group.getModifications() )
            {
              // The affected elements are removed in place, so the group passed in is changed.
              List<@Nonnull PagedElement> elements = mod.getAffectedElements( first );
              Iterator<PagedElement> iter = elements.iterator();

              while( iter.hasNext() )
              {
                PagedElement element = iter.next();
                if( isTinyElement( element ) )
                {
                  addedToFilteredResults = true;
                  iter.remove();
                }
              }
            }
          }
          if( addedToFilteredResults )
          {
            // empty the cache, getAddedElements creates prerequisites for the sync()
            group.resetCache();
          }
          // A group is dropped when removing tiny elements left nothing added or removed.
          if( group.getAddedElements().size() > 0 || group.getRemovedElements().size() > 0 )
          {
            filteredResults.add( group );
          }

          break;
      }
    }
    return filteredResults;
  }

  /**
   * Check whether the element is a curve or line whose diagonal is at most 0.9, too small to be visible.
   *
   * @param element the affected element of the comparison
   * @return true, whether the affected element of the comparison is just a tiny one at default zoom
   */
  private boolean isTinyElement( PagedElement element )
  {
    // Only curves and elements whose base type is Line are judged by size; all other types are
    // kept.
    if( element.getType() == ElementType.Curve || element.getType().getBaseType() == ElementType.Line )
    {
      Rectangle2D bounds = element.getBounds();
      double diagonalLength = Math.sqrt( bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight() );
      return diagonalLength <= 0.9;
    }
    return false;
  }

  /**
   * Get the information about all removed invisible elements.
   *
   * @return the highlights of the removed elements
   */
  @Override
  public RemoveHighlights getHighlightProvider()
  {
    return highlights;
  }

  /**
   * Contains information what was removed from a previous referenced pdf document
   */
  @JsonData
  static class RemoveHighlights extends BasicHighlightDataImpl
  {
    /**
     * Create a new instance.
     */
    public RemoveHighlights()
    {
      super( "INVISIBLEELEMENTS" );
    }

    /**
     * Add a new rectangle for an element.
     *
     * @param el to extract the bounds
     * @param page the page number starting with zero
     * @param left change the left or right page
     */
    public void addMarker( DrawableElement el, int page, boolean left )
    {
      Rectangle outline = LocationUtils.getOutline( el );
      if( outline == null )
      {
        return;
      }
      // The highlight is one unit larger than the outline on every side.
      HighlightData.Highlight h = new HighlightData.Highlight( outline.x - 1, outline.y - 1, outline.width + 2, outline.height + 2,
                                   el.getType().name(), HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                   OUTLINE );
      // Highlights are kept per side and per page; the list for a page is created on first use.
      Map<Integer, List<HighlightData.Highlight>> map = left ? getFirst() : getSecond();
      List<HighlightData.Highlight> list = map.get( page );
      if( list == null )
      {
        list = new ArrayList<HighlightData.Highlight>();
        map.put( page, list );
      }
      list.add( h );
    }

  }

  /**
   * Contains status information which are required to remove element
   */
  private static class PageContext
  {
    /**
     * Page number starting with 0
     */
    private int pageNr;
    private boolean firstSide;

    /**
     * Map of rectangles to elements to find out if an element is equal at same
     * location.
     */
    private Map<Rectangle, DrawableElement> boundsIndex = new HashMap<Rectangle, DrawableElement>();

    /**
     * collect all white shapes sorted by structure to remove in post-processing
     */
    private Map<StructureElement, List<ShapeElement>> shapesByStructure = new HashMap<>();

    /**
     * true: a structure element was entered while filtering - the structure will be flattened
     * before searching for hidden shapes.
     */
    private boolean structureChanged = false;

    /**
     * null is direct below page
     */
    private StructureElement currentStructure = null;

    /**
     * true: only detect whether anything would be removed, without changing the elements or adding highlights.
     */
    private boolean recommendMode;

    /**
     * true if any element was found for removal.
     */
    private boolean changed;

    /**
     *
     * @param pageNr to start with zero
     * @param firstSide document side, true: the first parameter document
     */
    public PageContext( int pageNr, boolean firstSide )
    {
      this( pageNr, firstSide, false );
    }

    /**
     *
     * @param pageNr to start with zero
     * @param firstSide document side, true: the first parameter document
     * @param recommendedOnly true to only detect changes for the profile recommendation
     */
    public PageContext( int pageNr, boolean firstSide, boolean recommendedOnly )
    {
      this.pageNr = pageNr;
      this.firstSide = firstSide;
      this.recommendMode = recommendedOnly;
    }

    /**
     * change the current structure
     *
     * @param structure the new structure element, null if it should be reseted to page level
     * @return the previous structure
     */
    public @Nullable StructureElement replaceCurrentStructure( @Nullable StructureElement structure )
    {
      StructureElement replaced = currentStructure;
      currentStructure = structure;
      // Set on any enter or exit, so it stays true once any structure was seen on the page.
      structureChanged = true;
      return replaced;
    }
  }

  @Override
  public boolean isRunInProfileRecommendationPrefetch()
  {
    return true;
  }

  @Override
  public boolean isProfileRecommendationFinished( boolean firstSide )
  {
    return firstSide ? firstRecommendationDone : secondRecommendationDone;
  }

  @Override
  public void finishProfileRecommendation( boolean firstSide )
  {
    if( firstSide )
    {
      firstRecommendationDone = true;
    }
    else
    {
      secondRecommendationDone = true;
    }
  }

  @Override
  public @Nullable Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean firstSide )
  {
    if( !isProfileRecommendationFinished( firstSide ) )
    {
      // Null means no decision yet; an empty map means the filter is not recommended.
      return null;
    }
    if( !( firstSide ? firstRecommended : secondRecommended ) )
    {
      return Collections.emptyMap();
    }
    return Collections.singletonMap( PDFCProperty.FILTERS, "INVISIBLEELEMENTS" );
  }

}
