/*
 * Loads a report into a designer engine, replays the recorded design events on it and registers a
 * second replayed engine with the report cache, which renders pages as JSON. Rendered pages are
 * decoded and matched back to report components through the tracker, using designer ids carried
 * inside renderer ids. Copy and paste work on absolute page coordinates, built by chaining each
 * rendered element's offset onto its parent's, and map them back to sections and section-relative
 * offsets. The cache key is set in initCache during construction, so every cache method relies on
 * construction having completed. A static path rebuilds a "java" engine from the same inputs and
 * events to save the report.
 */
package com.inet.report.adhoc.designer;

import com.inet.error.ErrorCode;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.SummaryInfo;
import com.inet.report.adhoc.designer.events.DesignEvent;
import com.inet.report.adhoc.designer.events.PasteElementsEvent;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.exportwebui.data.ExportFormatDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A designer session holding the designer engine and its cache entry.
 */
public class DesignerSession
{

  /**
   * The server path
   */
  @Nullable
  private final String reportData;

  /**
   * The report bytes
   */
  private final byte @Nullable [] reportBytes;

  /**
   * The events
   */
  @Nonnull
  private final List<@Nonnull DesignEvent> events;

  /**
   * The style cache
   */
  @Nonnull
  private final RenderedStyleCache styleCache;

  /**
   * The cache key
   */
  private ReportCacheKey cacheKey;

  /**
   * The engine state
   */
  @Nonnull
  private final EngineState state;

  /**
   * Creates a new instance.
   *
   * @param path the server path, or null
   * @param reportBytes the report bytes, or null
   * @param events the events
   * @param styleCache the style cache
   * @throws ReportException if loading the report failed
   */
  DesignerSession( @Nullable String path,
                   byte @Nullable [] reportBytes,
                   @Nonnull List<@Nonnull DesignEvent> events,
                   @Nonnull RenderedStyleCache styleCache )
    throws ReportException
  {
    this.reportData = path;
    this.reportBytes = reportBytes;
    this.events = events;
    this.styleCache = styleCache;
    // The engine state must exist before initCache runs. initCache then replays the same events on
    // a separate engine of its own, and that engine is the one handed to the cache, while this
    // state serves component lookups.
    this.state = createEngineState();
    initCache();
  }

  /**
   * Returns the page count.
   *
   * @return the page count
   * @throws ReportException if the render failed
   */
  public int getPageCount()
    throws ReportException
  {
    Cache cache = Cache.getCache();
    // Blocks until the cache knows the page count for this session's key.
    return cache.getPageCountAndWait( cacheKey );
  }

  /**
   * Prepares and renders the page for the client.
   *
   * @param page the physical page
   * @return the rendered page
   * @throws ReportException if the render failed
   */
  @Nonnull
  public RenderedPage renderPage( int page )
    throws ReportException
  {
    final Cache cache = Cache.getCache();
    // A render failure recorded in the cache is rethrown here, before any wait for page data.
    Throwable throwable = cache.getFailureCause( cacheKey );
    if( throwable != null )
    {
      throw ErrorCode.throwAny( throwable );
    }
    // Pages are 1-based here, as collectPageLayouts counts from 1; the call waits until the page
    // bytes are in the cache.
    byte[] data = cache.getPageAndWait( cacheKey, page );
    Json json = new Json();
    RenderedPage renderedPage = json.fromJson( data, RenderedPage.class );

    // sections additionally get their designed height
    List<RenderedElement> renderedElements = new ArrayList<>( renderedPage.getElements().size() );
    for( RenderedElement renderedElement : renderedPage.getElements() )
    {
      // The designer id is extracted from the renderer id. An id that resolves to anything other
      // than a Section leaves the element unchanged.
      ReportComponent element =
        state.tracker().getElement( RenderedElement.extractDesignerID( renderedElement.rendererID() ) );
      if( element instanceof Section section )
      {
        // The element is rebuilt with the same geometry plus the section's designed height, so the
        // client has both the rendered and the designed height.
        renderedElement = new RenderedElement( renderedElement.parentRendererID(), renderedElement.rendererID(),
                                               renderedElement.html(), renderedElement.left(), renderedElement.top(),
                                               renderedElement.width(), renderedElement.height(), renderedElement.zIndex(),
                                               section.getHeight() );
      }
      renderedElements.add( renderedElement );
    }

    // The result keeps the decoded styles and carries the rebuilt element list in the original
    // order.
    return new RenderedPage( renderedElements, renderedPage.getStyles() );
  }

  /**
   * Returns the report root element.
   *
   * @return the design tree node
   * @throws ReportException if an error happened
   */
  public DesignerElement getReportRoot()
    throws ReportException
  {
    return DesignerElement.from( state.engine() );
  }

  /**
   * Returns the fields root element.
   *
   * @return the field tree node
   * @throws ReportException if an error happened
   */
  public DesignerFieldsNode getFieldsRoot()
    throws ReportException
  {
    return CapabilityProvider.buildFieldsTree( state.engine() );
  }

  /**
   * Returns the text options of an area or text field.
   *
   * @param id the id
   * @return the description
   */
  @Nonnull
  public DesignerTextContent getTextContent( @Nonnull String id )
  {
    // The id is passed unchanged both to the tracker and to the text builder.
    ReportComponent reportComponent = state.tracker().getElement( id );
    return DesignerTextBuilder.buildTextContent( id, reportComponent );
  }

  /**
   * Returns a list of available export formats.
   *
   * @return the list of export formats
   */
  @Nonnull
  public List<ExportFormatDescription> getExportFormats()
  {
    // Delegates to ExportFormatList, which adds the ad hoc HTML format to the collected standard
    // formats.
    return ExportFormatList.listExportFormats( state.engine() );
  }

  /**
   * Copies the selected elements together with their positions.
   *
   * @param keys the IDs of the selected elements
   * @return the copied selection, or null if no element is selected
   * @throws ReportException if an error happened
   */
  @Nullable
  RenderedPageLayout copySelection( @Nonnull List<@Nonnull String> keys )
    throws ReportException
  {
    List<Element> elements = new ArrayList<>();
    Set<String> processed = new HashSet<>();
    for( String key : keys )
    {
      // Duplicate keys are skipped, and components that are not Elements, such as sections or
      // areas, are dropped.
      if( processed.add( key ) )
      {
        ReportComponent component = state.tracker().getElement( key );
        if( component instanceof Element )
        {
          elements.add( (Element)component );
        }
      }
    }
    if( elements.isEmpty() )
    {
      return null;
    }
    // Blocks follow indexOf order rather than selection order, so a paste recreates them in that
    // order.
    elements.sort( Comparator.comparingInt( Element::indexOf ) );

    // Renders every page to find each element's absolute rendered box, so copying waits for the
    // whole report to render.
    List<PageLayout> layouts = collectPageLayouts();
    List<RenderedPageLayout.RenderedElementBlock> blocks = new ArrayList<>();
    // The elements list is non-empty at this point, so each loop pass replaces these sentinels.
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    for( Element element : elements )
    {
      Section parent = (Section)element.getParent();
      // Designed vertical position on the full design surface, as the height of every section
      // before the parent plus the element's y inside it. With preceding sections of 50 and 80, a
      // y of 20 gives 150.
      int y1 = sectionOffset( parent ) + element.getY();
      boolean isLine = element instanceof AbstractLineElement;
      // only lines keep their extent
      int width = 0;
      int height = 0;
      // Other elements keep width and height 0 in the block and contribute only their right edge
      // to maxX.
      if( element instanceof AbstractLineElement line )
      {
        Section endSection = line.getEndSection();
        if( endSection == null )
        {
          // A line with no end section ends in its own section.
          endSection = parent;
        }
        width = line.getX2() - element.getX();
        // With the start section at offset 130, a y of 20 and a y2 of 60 in the same section, y1
        // is 150 and height is 190 - 150 = 40. Negative values are possible when a line runs left
        // or up.
        height = sectionOffset( endSection ) + line.getY2() - y1;
      }

      // use the rendered layout if found, otherwise the designed coordinates
      LayoutBox layout = findBoxByDesignerId( layouts, (String)element.getCustomData() );
      int x2;
      if( layout != null )
      {
        // A rendered box replaces the designed top, and for lines also the extent, so positions
        // match what the user sees on the page.
        y1 = layout.top;
        if( isLine )
        {
          width = layout.width;
          height = layout.height;
        }
        x2 = layout.left + layout.width;
      }
      else
      {
        // For a line drawn leftward the width is negative, so the larger of the two ends is taken
        // as the right edge.
        x2 = isLine ? Math.max( element.getX(), element.getX() + width ) : element.getX() + element.getWidth();
      }
      int x1 = layout != null ? layout.left : element.getX();
      // The element is serialized to bytes, so the block is independent of later changes to the
      // engine.
      byte[] bytes = (byte[])element.copy();
      blocks.add( new RenderedPageLayout.RenderedElementBlock( bytes, x1, y1, isLine, width, height ) );
      minX = Math.min( minX, x1 );
      minY = Math.min( minY, y1 );
      maxX = Math.max( maxX, x2 );
    }
    // The bounding values let the paste place the group relative to its top-left corner.
    return new RenderedPageLayout( blocks, minX, minY, maxX );
  }

  /**
   * Creates the paste event for a copied selection. The elements are placed relative to the rendered sections of the
   * target. If this is not possible, the event only gets the target and the offsets.
   *
   * @param layout the copied selection
   * @param parentId the paste target
   * @param left the left offset, or null for the default
   * @param top the top offset, or null for the default
   * @return the paste event
   * @throws ReportException if an error happened
   */
  @Nonnull
  PasteElementsEvent createMoveEvent( @Nonnull RenderedPageLayout layout, @Nonnull String parentId,
                                          @Nullable Integer left, @Nullable Integer top )
    throws ReportException
  {
    // Sections are used directly and areas fall back to their first section. Any other target,
    // including an unknown id, gets an event holding only the target and raw offsets.
    ReportComponent parent = state.tracker().getElement( parentId );
    Section parentSection;
    if( parent instanceof Section section )
    {
      parentSection = section;
    }
    else if( parent instanceof Area area && area.getSectionCount() > 0 )
    {
      parentSection = area.getSection( 0 );
    }
    else
    {
      return new PasteElementsEvent( layout, parentId, left, top );
    }
    // Without a rendered box for the target section, relative placement cannot be computed, so the
    // plain event is used.
    LayoutBox parentBox = findBoxByDesignerId( collectPageLayouts(), (String)parentSection.getCustomData() );
    if( parentBox == null )
    {
      return new PasteElementsEvent( layout, parentId, left, top );
    }
    // Collects the sections rendered under the same parent as the target, sorted by top, so a
    // block can fall into a section below the target.
    List<LayoutBox> sectionBoxes = collectSectionBoxes( parentBox.pageLayout, parentBox.element.parentRendererID() );
    if( sectionBoxes.isEmpty() )
    {
      return new PasteElementsEvent( layout, parentId, left, top );
    }
    // The default offset is 150 on each axis. Left is capped so the group fits: with a box width
    // of 500 and a getRowCount minus getPageIndex of 120, maxLeft is 380 and a requested left of
    // 400 becomes 380. If the group is wider than the box, maxLeft is 0.
    int borderWidth = layout.getRowCount() - layout.getPageIndex();
    int maxLeft = Math.max( 0, parentBox.width - borderWidth );
    int moveLeft = Math.min( left == null ? 150 : left.intValue(), maxLeft );
    int moveTop = top == null ? 150 : top.intValue();
    int targetLeft = parentBox.left + moveLeft;
    int targetTop = parentBox.top + moveTop;
    List<PasteElementsEvent.PastePlacement> placements = new ArrayList<>();
    for( RenderedPageLayout.RenderedElementBlock block : layout.getElements() )
    {
      // Shifts each block by the group's getPageIndex and getColumnCount, so the group's corner
      // lands on the target point while the blocks keep their spacing.
      int blockLeft = targetLeft + block.getX() - layout.getPageIndex();
      int blockTop = targetTop + block.getY() - layout.getColumnCount();
      // The block starts in the last section whose top is at or above the block's top.
      LayoutBox start = findBoxAt( sectionBoxes, blockTop );
      int startLeft = blockLeft - start.left;
      int startTop = blockTop - start.top;
      // A block left of or above its section cannot be placed relative to it, so the whole paste
      // falls back to the plain event.
      if( startLeft < 0 || startTop < 0 )
        return new PasteElementsEvent( layout, parentId, left, top );
      if( block.isVisible() )
      {
        int blockRight = blockLeft + block.getWidth();
        int blockBottom = blockTop + block.getHeight();
        // The bottom edge is treated as exclusive. A block from 100 to 250, with a section
        // starting at 250, looks up 249 and ends in the section above rather than in the next one.
        LayoutBox end = findBoxAt( sectionBoxes, blockBottom > blockTop ? blockBottom - 1 : blockBottom );
        int endLeft = blockRight - end.left;
        int endTop = blockBottom - end.top;
        if( endLeft < 0 || endTop < 0 )
          return new PasteElementsEvent( layout, parentId, left, top );
        // Blocks whose isVisible is true get both a start placement and an end placement. Other
        // blocks get only a start placement.
        placements.add( new PasteElementsEvent.PastePlacement( getDesignerId( start ), getDesignerId( end ), startLeft, startTop, endLeft, endTop ) );
      }
      else
      {
        placements.add( new PasteElementsEvent.PastePlacement( getDesignerId( start ), startLeft, startTop ) );
      }
    }
    // Reached only when every block was placed relative to a rendered section.
    return new PasteElementsEvent( layout, placements );
  }

  /**
   * Designer id of the component behind a rendered box.
   */
  @Nonnull
  private String getDesignerId( @Nonnull LayoutBox box )
  {
    return RenderedElement.extractDesignerID( box.element.rendererID() );
  }

  /**
   * Keeps the boxes with the given renderer parent, null included, that resolve to Sections, and
   * sorts them by absolute top. findBoxAt depends on this ordering.
   */
  @Nonnull
  private List<LayoutBox> collectSectionBoxes( @Nonnull PageLayout layout, @Nullable String rendererParentId )
  {
    List<LayoutBox> sectionBoxes = new ArrayList<>();
    for( LayoutBox box : layout.boxesById.values() )
    {
      if( !Objects.equals( rendererParentId, box.element.parentRendererID() ) )
      {
        continue;
      }
      ReportComponent component = state.tracker().getElement( getDesignerId( box ) );
      if( component instanceof Section )
      {
        sectionBoxes.add( box );
      }
    }
    sectionBoxes.sort( Comparator.comparingInt( box -> box.top ) );
    return sectionBoxes;
  }

  /**
   * Requires a non-empty list sorted by top. It returns the last box whose top is at or above the
   * given value, or the first box if the value lies above all of them. With tops 0, 100 and 250, a
   * value of 120 gives the box at 100 and a value of -5 gives the box at 0.
   */
  @Nonnull
  private LayoutBox findBoxAt( @Nonnull List<LayoutBox> sectionBoxes, int top )
  {
    LayoutBox result = sectionBoxes.get( 0 );
    for( LayoutBox box : sectionBoxes )
    {
      if( top < box.top )
      {
        break;
      }
      result = box;
    }
    return result;
  }

  /**
   * Linear search over every page in page order. When an element is rendered on several pages, the
   * first match wins.
   */
  @Nullable
  private LayoutBox findBoxByDesignerId( @Nonnull List<PageLayout> layouts, @Nonnull String id )
  {
    for( PageLayout layout : layouts )
    {
      for( LayoutBox box : layout.boxesById.values() )
      {
        if( id.equals( RenderedElement.extractDesignerID( box.element.rendererID() ) ) )
        {
          return box;
        }
      }
    }
    return null;
  }

  /**
   * Produces one layout per page, each mapping renderer ids to rendered elements and absolute
   * boxes.
   */
  @Nonnull
  private List<PageLayout> collectPageLayouts()
    throws ReportException
  {
    List<PageLayout> result = new ArrayList<>();
    // getPageCount is queried again on each pass; every renderPage call may wait for that page to
    // render.
    for( int pageIndex = 1; pageIndex <= getPageCount(); pageIndex++ )
    {
      RenderedPage page = renderPage( pageIndex );
      Map<String, RenderedElement> elementsById = new LinkedHashMap<>();
      for( RenderedElement element : page.getElements() )
      {
        // A repeated renderer id on one page keeps the last element, in the position of the first.
        elementsById.put( element.rendererID(), element );
      }
      PageLayout layout = new PageLayout( elementsById );
      for( RenderedElement element : elementsById.values() )
      {
        layoutOf( layout, element );
      }
      result.add( layout );
    }
    return result;
  }

  /**
   * Computes absolute coordinates recursively and memoizes them, so a parent is resolved once
   * however many children it has and in whichever order elements appear.
   */
  @Nonnull
  private LayoutBox layoutOf( @Nonnull PageLayout layout, @Nonnull RenderedElement element )
  {
    LayoutBox existing = layout.boxesById.get( element.rendererID() );
    if( existing != null )
    {
      return existing;
    }
    int left = 0;
    int top = 0;
    // An element without a parent id sits at 0,0, whatever its own left and top are. An element
    // whose parent is not on the page takes its own left and top unchanged.
    if( element.parentRendererID() != null )
    {
      RenderedElement parent = layout.elementsById.get( element.parentRendererID() );
      if( parent != null )
      {
        LayoutBox parentLayout = layoutOf( layout, parent );
        left = parentLayout.left + element.left();
        top = parentLayout.top + element.top();
      }
      else
      {
        left = element.left();
        top = element.top();
      }
    }
    LayoutBox newLayout = new LayoutBox( layout, element, left, top );
    layout.boxesById.put( element.rendererID(), newLayout );
    return newLayout;
  }

  /**
   * Sums the heights of the sections listed before this one by SectionFinder. With heights 50, 80
   * and the target third, the result is 130. A section that is not found throws
   * IllegalArgumentException.
   */
  private int sectionOffset( @Nonnull Section section )
    throws ReportException
  {
    int offset = 0;
    for( Section other : SectionFinder.requireSections( state.engine(), section ) )
    {
      if( other == section )
      {
        return offset;
      }
      offset += other.getHeight();
    }
    throw new IllegalArgumentException( "Section is not part of the report" );
  }

  /**
   * One rendered page, holding elements by renderer id and the absolute boxes that layoutOf fills
   * in lazily.
   */
  private static final class PageLayout
  {

    @Nonnull
    private final Map<@Nonnull String, @Nonnull RenderedElement> elementsById;

    /**
     * Insertion order follows the order in which layoutOf resolves elements, so parents can come
     * before their children.
     */
    @Nonnull
    private final Map<@Nonnull String, @Nonnull LayoutBox> boxesById = new LinkedHashMap<>();

    private PageLayout( @Nonnull Map<@Nonnull String, @Nonnull RenderedElement> elementsById )
    {
      this.elementsById = elementsById;
    }
  }

  /**
   * Absolute position of a rendered element together with the page it belongs to; createMoveEvent
   * uses that page to find sibling sections.
   */
  private static final class LayoutBox
  {

    @Nonnull
    private final PageLayout pageLayout;

    @Nonnull
    private final RenderedElement element;

    private final int left;

    private final int top;

    private final int width;

    private final int height;

    private LayoutBox( @Nonnull PageLayout pageLayout,
                       @Nonnull RenderedElement element,
                       int left,
                       int top )
    {
      this.pageLayout = pageLayout;
      this.element = element;
      this.left = left;
      this.top = top;
      // Width and height are taken as rendered and are not changed by the parent offset.
      this.width = element.width();
      this.height = element.height();
    }
  }

  /**
   * Discards the cache entry.
   *
   * @throws ReportException if an error happened
   */
  public void discardCache()
    throws ReportException
  {
    Cache cache = Cache.getCache();
    // Removes this session's entry under its unique key.
    cache.delete( cacheKey );
  }

  /**
   * Creates the designer engine from the report file, the report bytes or empty, and executes the events.
   *
   * @return the engine state
   * @throws ReportException if an error happened
   */
  @Nonnull
  private EngineState createEngineState()
    throws ReportException
  {
    Engine engine;
    // Order of precedence: a server path, then the report bytes, then an empty report.
    if( reportData != null )
    {
      engine = new Engine( "designer" );
      engine.setReportFile( reportData );
    }
    else if( reportBytes != null )
    {
      try
      {
        engine = RDC.loadEngine( null, new FastByteArrayInputStream( reportBytes ), "designer", null );
      }
      catch( IOException e )
      {
        throw ReportExceptionFactory.createReportExceptionWithCause( e );
      }
    }
    else
    {
      engine = RDC.createEmptyEngine( "designer" );
    }
    // The tracker is created on the fresh engine before the events run, so the events can register
    // and resolve components through it.
    EngineState state = new EngineState( engine, new DesignElementTracker( engine ) );
    state.executeEvents( events );
    return state;
  }

  /**
   * The state of the engine
   *
   * @param engine the engine
   * @param tracker the tracker
   */
  private record EngineState(com.inet.report.Engine engine,DesignElementTracker tracker){

    /**
     * Executes the events
     * 
     * @param events the events
     * @throws ReportException if an event failed
     */
    private void executeEvents( @Nonnull List<@Nonnull DesignEvent> events )
      throws ReportException
    {
      // Events run in list order, and a failing event aborts with its exception, leaving the state
      // unbuilt.
      for( DesignEvent event : events )
      {
        event.execute( engine, tracker );
      }
    }
  }

  /**
   * Initialize the cache.
   */
  private void initCache()
    throws ReportException
  {
    EngineState state = createEngineState();

    Properties userProperties = state.engine().getUserProperties();
    if( userProperties == null )
    {
      userProperties = new Properties();
    }
    // Makes the style cache available to rendering through the engine's user properties, keeping
    // any existing ones.
    userProperties.put( "RenderedElementStyle.cache", styleCache );
    state.engine().setUserProperties( userProperties );

    Properties cacheRelevantProperties = new Properties();
    // Without a path, the literal "fileName" is used.
    cacheRelevantProperties.put( "report", reportData != null ? reportData : "fileName" );
    cacheRelevantProperties.put( "export_fmt", "designer" );
    // A new GUID per session gives each session its own cache entry, even for the same report,
    // locale and timezone.
    cacheRelevantProperties.put( "designerreportid", GUID.generateNew().toString() );
    cacheRelevantProperties.put( "locale", ClientLocale.getThreadLocale().toString() );
    cacheRelevantProperties.put( "timezone", ClientTimezone.getTimeZone().getID() );

    Cache cache = Cache.getCache();
    // Key creation also receives the current HTTP request, so it must run on a request thread; the
    // engine is then queued under that key.
    cacheKey = cache.createKey( cacheRelevantProperties, Cache.getPropertiesChecker(), SessionStore.getHttpServletRequest() );
    cache.addEngine( state.engine(), cacheKey );
  }

  /**
   * Builds the property panel for the provided selection.
   * 
   * @param ids the selected component ids
   * @param borderWriter the border writer
   * @return the property panel
   */
  @Nonnull
  UIBuilder buildComponentProperties( @Nonnull List<@Nonnull String> ids, @Nonnull ComponentComplexity borderWriter )
  {
    DesignElementTracker tracker = state.tracker();
    List<ReportComponent> components = new ArrayList<>();
    Set<String> visited = new HashSet<>();
    for( String clientId : ids )
    {
      // Client ids are reduced to designer ids first, so two renderings of one component count
      // once. Ids unknown to the tracker are skipped.
      String designerId = RenderedElement.extractDesignerID( clientId );
      if( visited.add( designerId ) )
      {
        ReportComponent component = tracker.getElement( designerId );
        if( component != null )
        {
          components.add( component );
        }
      }
    }
    if( components.isEmpty() )
    {
      // Reached when none of the ids resolved to a component, including for an empty list.
      throw new ClientMessageException( "No component selected" );
    }
    return new PropertyPanelBuilder( components, borderWriter ).buildProperties();
  }

  /**
   * Builds the report options for this engine.
   * 
   * @param borderWriter the border writer
   * @return the report options panel
   */
  @Nonnull
  UIBuilder buildReportOptions( @Nonnull ComponentComplexity borderWriter )
  {
    SummaryInfo summaryInfo;
    ReportProperties reportProperties;
    try
    {
      summaryInfo = state.engine().getSummaryInfo();
      reportProperties = state.engine().getReportProperties();
    }
    catch( ReportException e )
    {
      // The checked ReportException is rethrown through ErrorCode.throwAny, since this method
      // declares none.
      throw ErrorCode.throwAny( e );
    }
    UIBuilder builder = new UIBuilder();
    UIGroup general = builder.group( "general", "General" );
    // Null summary values are shown as empty text.
    builder.defaultValue( general.input().text( "report title", "Title" ), Objects.toString( summaryInfo.getReportTitle(), "" ) );
    builder.defaultValue( general.input().text( "report author", "Author" ), Objects.toString( summaryInfo.getAuthor(), "" ) );
    builder.defaultValue( general.input().text( "report subject", "Subject" ), Objects.toString( summaryInfo.getSubject(), "" ) );
    builder.defaultValue( general.input().text( "report keywords", "Keywords" ), Objects.toString( summaryInfo.getKeywords(), "" ) );
    builder.defaultValue( general.input().multiline( "report comments", "Comments" ), Objects.toString( summaryInfo.getComments(), "" ) );
    builder.defaultValue( general.input().text( "report template", "Template" ), Objects.toString( summaryInfo.getTemplate(), "" ) );
    UIGroup reportOptions = builder.group( "report options", "Report Options" );
    builder.defaultValue( reportOptions.checkbox().create( "convert null values to default", "", null, "Convert Database Null Values to Default" ), reportProperties.isConvertNullValuesToDefault() );
    builder.defaultValue( reportOptions.checkbox().create( "suppress if no rows", "", null, "Suppress Report If No Rows" ), reportProperties.isSuppressIfNoRows() );
    builder.defaultValue( reportOptions.checkbox().create( "distinct", "", null, "Select Distinct Records" ), reportProperties.isDistinct() );
    builder.defaultValue( reportOptions.checkbox().create( "show suppressed nodes", "", null, "Show Suppressed Group Tree Nodes" ), reportProperties.isShowSuppressedGroupTreeNodes() );
    builder.defaultValue( reportOptions.checkbox().create( "hide PageFooter inside ReportHeader", "", null, "Hide the Page Footer Inside the Report Header" ), reportProperties.isHidePageFooterInsideReportHeader() );
    // These two checkboxes are added only when the option is already on, so the panel shows them
    // only to switch them off.
    if( reportProperties.isIgnoreFiltering() )
    {
      builder.defaultValue( reportOptions.checkbox().create( "ignore filtering", "", null, "Disable Filtering" ), Boolean.TRUE );
    }
    if( reportProperties.isIgnoreSorting() )
    {
      builder.defaultValue( reportOptions.checkbox().create( "ignore sorting", "", null, "Disable Sorting" ), Boolean.TRUE );
    }
    Locale currentLocale = reportProperties.getReportLocale();
    // The select defaults to the report locale, or to the client locale when the report has none;
    // the checkbox records whether one is set.
    Locale defaultLocale = currentLocale == null ? ClientLocale.getThreadLocale() : currentLocale;
    UIProperty useReportLocale = reportOptions.checkbox().create( "use report locale", "", null, "Use Report Locale" );
    builder.defaultValue( useReportLocale, currentLocale != null );
    Locale uiLocale = ClientLocale.getThreadLocale();
    // Lists every JVM locale by its display name in the user's locale, sorted case-insensitively,
    // with the language tag as the value.
    List<SelectOption> options = Arrays.stream( Locale.getAvailableLocales() )
                                                      .sorted( Comparator.comparing( locale -> locale.getDisplayName( uiLocale ), String.CASE_INSENSITIVE_ORDER ) )
                                                      .map( locale -> new SelectOption( locale.toLanguageTag(), locale.getDisplayName( uiLocale ) ) )
                                                      .toList();
    UIProperty reportLocale = reportOptions.select().options( "report locale", "Report Locale", null, options );
    // The locale select is visible only while the use report locale checkbox is checked.
    reportLocale.visibleWhen( useReportLocale.getKey(), UIConditionOperator.EQ, Boolean.TRUE );
    builder.defaultValue( reportLocale, defaultLocale.toLanguageTag() );
    builder.defaultValue( reportOptions.input().fixedNumber( "rowbuffer", "Row Buffer" ), reportProperties.getRowBufferSize() );
    return builder;
  }

  /**
   * Saves the report in java format. No changes are made to the initial engine state.
   * 
   * @param reportData the original report path
   * @param initialReport the original report content
   * @param events the report modification events
   * @return the report content
   * @throws ReportException if an error happened
   */
  static byte[] saveReport( @Nullable String reportData, byte @Nullable [] initialReport, @Nonnull List<@Nonnull DesignEvent> events )
    throws ReportException
  {
    // A fresh "java" engine is built from the same inputs, so the session's designer engine and
    // the cached engine stay untouched.
    Engine engine = loadEngine( reportData, initialReport );
    DesignElementTracker tracker = new DesignElementTracker( engine );
    for( DesignEvent event : events )
    {
      // Replays the events in list order with their own tracker, as createEngineState does.
      event.execute( engine, tracker );
    }
    try
    {
      FastByteArrayOutputStream out = new FastByteArrayOutputStream();
      // Serializes the modified engine into memory, and I/O errors are wrapped as ReportException.
      RDC.saveEngine( out, engine );
      return out.toByteArray();
    }
    catch( IOException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Loads the report as java engine.
   * 
   * @param reportData the original report path
   * @param initialReport the original report content
   * @return the java engine
   * @throws ReportException if an error happened
   */
  @Nonnull
  private static Engine loadEngine( @Nullable String reportData, byte @Nullable [] initialReport )
    throws ReportException
  {
    Engine engine;
    // Same precedence as createEngineState, but with the "java" format.
    if( reportData != null )
    {
      engine = new Engine( "java" );
      engine.setReportFile( reportData );
    }
    else if( initialReport != null )
    {
      try
      {
        engine = RDC.loadEngine( null, new FastByteArrayInputStream( initialReport ), "java", null );
      }
      catch( IOException e )
      {
        throw ReportExceptionFactory.createReportExceptionWithCause( e );
      }
    }
    else
    {
      engine = RDC.createEmptyEngine( "java" );
    }
    return engine;
  }
}
