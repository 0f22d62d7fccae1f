package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.layout.GapFillLayout;
import com.inet.pdfc.filter.baselinetable.layout.RowLayout;
import com.inet.pdfc.filter.baselinetable.layout.RowMergeLayout;
import com.inet.pdfc.filter.baselinetable.model.compare.TableComparator;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanData;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Filter for a tables by the PDFC baseline table algorithm
 *
 *
 */
public class BaseTableFilter extends SortFilterBase
{
  public static final Color TABLE_COLOR = Color.ORANGE;

  private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl( "BASELINETABLE" );

  private boolean ignoreRepeatingHeader = true;

  private boolean filterTableAreas;

  private Pair<ScanTable> pendingTables = new Pair<>();

  private Pair<TableInformation> pendingInformation = new Pair<>();

  private Pair<Map<Integer, List<Rectangle2D>>> tableBounds = new Pair<>( new HashMap<>(), new HashMap<>() );

  private Pair<List<ScanData>> pendingScanData = new Pair<>( new ArrayList<>(), new ArrayList<>() );

  private transient IElementComparator elementComparator;

  private transient TableComparator tableComparator;

  private transient ISortFilter cellFilter;

  /**
   * The ratio which defines how different two tables headers may be to be accepted as header repetitions.
   */
  private double headerDiffRatio;

  private boolean hasHeaderFooter;

  private List<RowLayout> layouts = new ArrayList<>();

  /**
   * All active table model builders.
   */
  @Nonnull
  private List<@Nonnull TableModelBuilder> modelBuilders = new ArrayList<>();

  /**
   * Create new instance.
   */
  public BaseTableFilter()
  {
    super( "BASELINETABLE" );
    layouts.add( new RowMergeLayout() );
    layouts.add( new GapFillLayout() );
    DefaultProfile profile = new DefaultProfile();
    modelBuilders = ServerPluginManager.getInstance().get( TableModelBuilder.class ).stream()
        .filter( model -> model.isActive( profile ) ).collect( Collectors.toList() );
  }

  @Override
  public ISortFilter setProfile( IProfile profile )
  {
    super.setProfile( profile );
    ignoreRepeatingHeader = profile.getBool( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );
    filterTableAreas = profile.getBool( BaselineTablePlugin.TABLE_FILTER_AREAS );
    headerDiffRatio = profile.getDouble( BaselineTablePlugin.TABLE_HEADER_DIFF_RATIO );

    IProfile propertyProfile = new DefaultProfile( profile );
    // The element comparator always works in continuous mode, whatever the profile sets.
    propertyProfile.putValue( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );

    elementComparator = ElementComparatorFactory.createComparator( propertyProfile );
    tableComparator = new TableComparator( profile );
    try
    {
      cellFilter = ServerPluginManager.getInstance()
          .getSingleInstanceByName( ISortFilterFactory.class, "type", false ).createInstance( profile );
    }
    catch( IllegalStateException e )
    {
      BaselineTablePlugin.LOGGER.warn( e );
    }

    // Table area markers are only produced when the header/footer filter is among the active
    // filters.
    hasHeaderFooter = profile.getString( PDFCProperty.FILTERS ).contains( "HEADERFOOTER" );
    modelBuilders = ServerPluginManager.getInstance().get( TableModelBuilder.class ).stream()
        .filter( model -> model.isActive( profile ) ).collect( Collectors.toList() );

    return this;
  }

  @Override
  public void analyze( int pageNr, Dimension size, @Nonnull List<@Nonnull DrawableElement> pageElements,
                       boolean isFirstDoc )
  {
    super.analyze( pageNr, size, pageElements, isFirstDoc );
    // Without header/footer filtering no markers are needed, so analysis stops after the base
    // class.
    if( !hasHeaderFooter )
    {
      // HeaderFooterPlugin not activated
      return;
    }

    // search tables like in the sortorFilterPage(..) method but add markers to page elements so HeaderFooterPlugin
    // knows the areas used for tables
    List<ScanTable> tables = pickNonOverlapping( collectTableModels( pageNr, pageElements, isFirstDoc,
                                                                     getPageSize( pageNr, isFirstDoc ) ) );
    // Single-column tables are dropped, the same as in sortOrFilterPage, so markers cover only
    // tables that are later treated as tables.
    List<ScanTable> filteredTables = tables.stream().filter( table -> table.getColumnCount() > 1 )
        .collect( Collectors.toList() );
    for( ScanTable table : filteredTables )
    {
      pageElements.add( new TableAreaMarker( pageNr, table.getBounds(), table.getFirstElement().getElementID()
          .getDescendant() ) );
    }
  }

  @Nonnull
  @Override
  protected Dimension getPageSize( int pageNr, boolean isFirstDoc )
  {
    Dimension eventSize = super.getPageSize( pageNr, isFirstDoc );
    if( eventSize == null )
    {
      // Fallback page size in points used when the base class reports no size.
      return new Dimension( 595, 842 );
    }
    return eventSize;
  }

  @Nonnull
  @Override
  public List<@Nonnull DrawableElement> sortOrFilterPage( int pageNr,
                                                          @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                          boolean isFirstDoc, List<CompareDiffGroup> diffGroupsOnPage )
  {
    if( hasHeaderFooter )
    {
      // remove table markers
      int markerPosition = -1;
      for( int i = 0; i < pageElements.size(); i++ )
      {
        DrawableElement pageElement = pageElements.get( i );
        // Markers are added only in analyze when headers and footers are filtered; they must be
        // removed before table detection so they are not seen as page content.
        if( pageElement.getType() == ElementType.InternalMarkup && pageElement instanceof TableAreaMarker )
        {
          markerPosition = i;
          break;
        }
      }
      if( markerPosition >= 0 )
      {
        // create new list without table markers for further processing
        @Nonnull
        List<DrawableElement> newPageElements = new ArrayList<>( pageElements.size() );
        // Everything before the first marker is copied in bulk; only the rest of the list is
        // checked one element at a time.
        newPageElements.addAll( pageElements.subList( 0, markerPosition ) );
        for( int i = markerPosition + 1; i < pageElements.size(); i++ )
        {
          DrawableElement pageElement = pageElements.get( i );
          if( pageElement.getType() != ElementType.InternalMarkup
              || !(pageElement instanceof TableAreaMarker) )
          {
            newPageElements.add( pageElement );
          }
        }
        pageElements = newPageElements;
      }
    }

    // Find a table in the elements
    @Nonnull
    Dimension pageSize = getPageSize( pageNr, isFirstDoc );
    @Nonnull
    List<@Nonnull ScanTable> tables = collectTableModels( pageNr, pageElements, isFirstDoc, pageSize );

    List<HighlightData.Highlight> highlights = createHighlightList( pageNr, isFirstDoc );
    for( DrawableElement de : pageElements )
    {
      // Structure tables lose their grid lines so only their cell content is compared.
      if( de.getType() == ElementType.Table && de instanceof StructureElement )
      {
        Rectangle bounds = LocationUtils.getBounds( de );
        highlights.add( new HighlightData.Highlight( bounds.x, bounds.y, bounds.width, bounds.height, "Table",
                                                     HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                                     TABLE_COLOR ) );

        //remove line so only the table content is matched
        List<DrawableElement> children = ((StructureElement)de).getChildren();
        List<DrawableElement> newChildren = new ArrayList<>(children.size()/2);
        for( DrawableElement child : children )
        {
          ElementType type = child.getType();
          if(type != ElementType.LineHorizontal && type != ElementType.LineVertical )
          {
            newChildren.add(child);
          }
        }
        // The children list is changed in place, so the structure element itself is modified for
        // later users.
        children.clear();
        children.addAll(newChildren);
      }
    }

    // get table and information from page 1 for merging tables when the tables belong to both pages
    ScanTable firstTable = null;
    if( pendingTables.get( isFirstDoc ) != null )
    {
      firstTable = pendingTables.get( isFirstDoc );
    }
    TableInformation lastTableOnLastPage = pendingInformation.get( isFirstDoc );

    // Reset markers for using them in the next page
    pendingTables.set( isFirstDoc, null );
    pendingInformation.set( isFirstDoc, null );

    // Returning here leaves the pending state cleared, so a page without tables also ends any
    // cross-page continuation.
    if( tables.isEmpty() )
    {
      return pageElements;
    }

    if( BaselineTablePlugin.LOGGER.isDebug() )
    {
      BaselineTablePlugin.LOGGER.debug(
          "TABLE: Found " + tables.size() + " tables on page " + pageNr + ", " + (isFirstDoc ? "FIRST" : "SECOND") );
      for( int i = 0; i < tables.size(); i++ )
      {
        ScanTable table = tables.get( i );
        Rectangle2D bounds = table.getBounds();
        BaselineTablePlugin.LOGGER.debug( "TABLE #" + i + ": Rows=" + table.getRowCount() + ", Cols="
                                          + table.getColumnCount() + ", Source=" + table.getBuilderName() + ", Score="
                                          + (int)(table.getScore() * 100) + "%, Bounds=[" + (int)bounds.getX() + ", "
                                          + (int)bounds.getY() + ", " + (int)bounds.getWidth() + ", "
                                          + (int)bounds.getHeight() + "]" );
      }
    }
    // filter tables which do overlap, filter simple text lines
    tables = pickNonOverlapping( tables ).stream().filter( table -> table.getColumnCount() > 1 )
        .collect( Collectors.toList() );

    // Map the first element of each table to the table
    Map<DrawableElement, ScanTable> map;
    try
    {
      // Maps each table's first element to the table so the element loop below can emit the table
      // where it starts; two tables sharing a first element make toMap throw
      // IllegalStateException.
      map = tables.stream().filter( table -> table.getElements().size() > 0 )
          .collect( Collectors.toMap( ScanTable::getFirstElement, Function.identity() ) );
    }
    catch( IllegalStateException e )
    {
      throw e;
    }
    // The elements which belong to tables
    Set<DrawableElement> tableElements = new HashSet<>();
    // These elements are left out of the output list and replaced by table markers and table
    // content.
    tables.forEach( table -> tableElements.addAll( table.getElements() ) );

    ScanTable previous;
    if( isIgnoreRepeatingHeader() )
    {
      List<Rectangle2D> pageTableBounds = new ArrayList<>();
      getTableBoundsByPage().get( isFirstDoc ).put( pageNr, pageTableBounds );
      previous = firstTable;
      ElementSearch elementSearch = new ElementSearch( new Rectangle( getPageSize( pageNr, isFirstDoc ) ) );
      elementSearch.addAll( pageElements );

      for( int i = 0; i < tables.size(); i++ )
      {
        ScanTable table = tables.get( i );
        // Sort out tables with the same header
        if( sameHeaderLayout( previous, table ) )
        {
          // The header height is taken as the offset of the last header row; this relies on
          // getRowOffset giving a height measured from the table top.
          double bodyY = table.getRowOffset( table.getHeaderRowCount() - 1 );
          pageTableBounds
              .add( new Rectangle2D.Double( table.getBounds().getX(), table.getBounds().getY(),
                                            table.getBounds().getWidth(), bodyY ) );
        }

        if( i == 0 )
        {
          // Extra elements are the page content above the first table; for the last table (when
          // there are two or more) they are the content between the previous table and it. Middle
          // tables get none.
          table.setExtraElements( elementSearch.getElementsInAreaAsList(
              0, 0, 10000, table.getBounds().getMinY() - 1, true ) );
        }
        else if( i == tables.size() - 1 )
        {
          table.setExtraElements( elementSearch.getElementsInAreaAsList(
              0, tables.get( i - 1 ).getBounds().getMaxY() + 1,
              10000, table.getBounds().getMinY() - 1, true ) );
        }
        previous = table;
      }
    }

    if( isIgnoreRepeatingHeader() && tables.size() > 0 && firstTable != null )
    {
      // check if the first table on the next page (second) is the continuation of the last table from the first page
      // (first)
      ScanTable table = tables.get( 0 );
      boolean sameLayout = sameHeaderLayout( firstTable, table );
      ScanData scanData = new ScanData( pageNr );
      int tableBodyStart = 0;
      // Extras are compared even when the headers differ but the tables are compatible; a match
      // can then turn sameLayout off only, never on.
      if( sameLayout || firstTable.hasMatchingColumns( table ) )
      {
        int matchedElements = matchTrailingElements( firstTable.getExtraElements(), table.getExtraElements(),
                                                     headerDiffRatio );
        if( matchedElements > 0 )
        {
          // get the percent value if the 'extras' are different
          double score = (double)matchedElements / (double)table.getExtraElements().size();
          // For example 3 matched of 4 extras gives 1 - 0.75 = 0.25 difference; above
          // headerDiffRatio the repeated header is rejected as well.
          if( 1 - score > headerDiffRatio )
          {
            sameLayout = false;
          }
          else
          {
            // repeated caption elements above the table are handled as part of the table
            List<DrawableElement> extras = table.getExtraElements();
            // matchTrailingElements counts from the end of the list, so the repeated caption is
            // the last matchedElements extras, just above the table.
            List<DrawableElement> repeatCaption = extras
                .subList( extras.size() - matchedElements, extras.size() );
            scanData.getElements().addAll( repeatCaption );
            tableElements.addAll( repeatCaption );
            Rectangle2D dest = LocationUtils.getJoinedBounds( repeatCaption );
            Rectangle bounds = dest.getBounds();
            highlights.add( new HighlightData.Highlight( bounds.x, bounds.y, bounds.width, bounds.height, "Caption",
                                                         HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                                         Color.PINK ) );
          }
        }
      }

      if( sameLayout )
      {
        table.setHasHeaderRows( true );
        Rectangle bounds = LocationUtils.getBounds( table.getBounds() );
        int headerRows = table.getHeaderRowCount();
        {
          // The body starts at the row right after the header rows; the first body row element is then
          // taken from that row.
          tableBodyStart = headerRows;
          for( int r = 0; r < headerRows; r++ )
          {
            ScanTable.TableRow row = table.getRow( r );
            for( ScanTable.TableCell cell : row.getCells() )
            {
              if( !cell.isMerged() )
              {
                scanData.getElements().addAll( cell.getElements() );
              }
            }
          }
          double tableHeadEnd = table.getRowOffset( headerRows - 1 );
          highlights.add( new HighlightData.Highlight( bounds.x, bounds.y, bounds.width, (int)tableHeadEnd,
                                                       "Removed Header",
                                                       HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                                       Color.RED ) );
        }
      }
      // Add first and last element if something was header or extras
      if( scanData.getElements().size() > 0 && tableBodyStart < table.getRowCountSafe() )
      {
        ScanTable.TableRow row = table.getRow( tableBodyStart );
        for( int i = 0; i < row.getCellCount(); i++ )
        {
          if( row.getCell( i ).getElements().size() > 0 && row.getCell( i ).getRow() == tableBodyStart )
          {
            //Get first column with content
            if( row.getCell( 0 ).getElements().size() > 0 )
            {
              scanData.setFirstElement( row.getCell( 0 ).getElements().get( 0 ) );
            }
            break;
          }
        }
        ScanTable.TableRow lastRow = table.getRow( table.getRowCountSafe() - 1 );
        for( int i = lastRow.getCellCount() - 1; i >= 0; i-- )
        {
          List<DrawableElement> elements = lastRow.getCell( i ).getElements();
          if( elements.size() > 0
              && lastRow.getCell( i ).getRow() == table.getRowCountSafe() - 1 )
          {
            //Get last column with content
            scanData.setLastElement( elements.get( elements.size() - 1 ) );
            break;
          }
        }

        List<ScanData> scanDataList = pendingScanData.get( isFirstDoc );
        // The list is shared state of this filter, so adding to it is synchronized.
        synchronized( scanDataList )
        {
          scanDataList.add( scanData );
        }
      }
    }

    //Markers for page1 or page2
    ScanTable lastTable = null;
    TableInformation lastTableInfo = null;

    @Nonnull
    List<DrawableElement> newPageElements = new ArrayList<>( pageElements.size() / 2 );
    for( DrawableElement element : pageElements )
    {
      // Add all elements which do not belong to a filtered table.
      if( !tableElements.contains( element ) )
      {
        //Avoid grid painting
        if( element.getType() == ElementType.Table )
        {
          List<DrawableElement> children = ((StructureElement)element).getChildren();
          List<DrawableElement> newChildren = children.stream()
              .filter( de -> de.getType() != ElementType.LineHorizontal && de.getType() != ElementType.LineVertical )
              .collect( Collectors.toList() );
          children.clear();
          children.addAll( newChildren );
        }
        newPageElements.add( element );
      }

      // on every table start
      ScanTable table = map.get( element );
      if( table != null )
      {
        // A table with no visible elements and fewer than two rows or columns is given back as
        // plain elements, with no table markers.
        if( table.getVisibleElements().size() <= 0 && (table.getRowCount() < 2 || table.getColumnCount() < 2) )
        {
          newPageElements.addAll( table.getElements() );
          continue;
        }

        // convert scan table to information
        TableInformation tableInfo = toTableInformation( table, pageNr );

        boolean continuation = false;
        if( lastTableOnLastPage != null )
        {
          ElementID elementID = table.getFirstElement().getElementID().getDescendant();

          // add the table to previous table if both tables are continuously
          if( isContinuation( lastTableOnLastPage, tableInfo ) )
          {
            TableInformation.TableElement replacement = lastTableOnLastPage
                .addTable( tableInfo.getRows(), table.getBounds(),
                           tableComparator, isIgnoreRepeatingHeader(), pageNr, elementID );
            // A null replacement means addTable could not merge, so the table is emitted as a new
            // table with its own start marker.
            if( replacement != null )
            {
              // The end marker already emitted on the previous page is invalidated, because the
              // merged table gets a fresh end marker on this page.
              lastTableOnLastPage.getEndMarker().invalidate();
              tableInfo = lastTableOnLastPage;
              // merge the tables
              continuation = true;
            }
            else
            {
              continuation = false;
            }
          }
          // Only the first table on this page can continue the previous page's table.
          lastTableOnLastPage = null;
        }

        if( !continuation )
        {
          // add new marker for the table
          newPageElements.add( tableInfo.createMarker( true, pageNr ) );
        }
        // The last part of the table information is emitted, so a continued table adds only the
        // part taken from this page.
        newPageElements.add(tableInfo.getTables().get( tableInfo.getTables().size() - 1 ));
        newPageElements.add( tableInfo.createMarker( false, pageNr ) );

        lastTable = table;
        lastTableInfo = tableInfo;
      }
    }
    pageElements = newPageElements;

    if( tables.size() > 0 )
    {
      // with enabled assertions every cell is highlighted instead of the whole table
      boolean highlightCells = false;
      // The assignment inside assert runs only when assertions are enabled, which switches
      // highlighting to single cells.
      assert (highlightCells = true);
      for( ScanTable table : tables )
      {
        if( !highlightCells )
        {
          Rectangle bounds = LocationUtils.getBounds( table.getBounds() );
          highlights.add( new HighlightData.Highlight( bounds.x, bounds.y, bounds.width, bounds.height, "Table",
                                                       HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                                       TABLE_COLOR ) );
        }
        else
        {
          for( int r = 0; r < table.getRowCount(); r++ )
          {
            for( int c = 0; c < table.getColumnCount(); c++ )
            {
              ScanTable.TableCell cell = table.getCell( r, c );
              // Only the anchor cell of a spanned area is highlighted, so merged cells are drawn
              // once.
              if( cell.getColumn() == c && cell.getRow() == r )
              {
                Rectangle bounds = LocationUtils.getBounds( cell.getBounds2() );
                String label = "Cell " + r + ":" + c + " | " + cell.getElements().size() + " elements";

                // add builder information if first cell
                if( r == 0 && c == 0 )
                {
                  label = "Table " + (table.getBuilderClass() != null ? table.getBuilderClass().getSimpleName() : "");
                }

                highlights.add( new HighlightData.Highlight( bounds.x, bounds.y, bounds.width, bounds.height, label,
                                                             HighlightData.Highlight.Appearance.FILLED_RECTANGLE,
                                                             TABLE_COLOR ) );
              }
            }
          }
        }
      }

      // Mark Table for next page
      DrawableElement last = null;
      ListIterator<DrawableElement> listIterator = pageElements.listIterator( pageElements.size() );
      // Walks back from the end past elements whose y lies below the page height, so content drawn
      // off the page bottom does not decide whether the page ends with a table.
      while( listIterator.hasPrevious() && (last == null || last.getY() > pageSize.height) )
      {
        last = listIterator.previous();
      }

      // remember the last table if the page ends with it
      if( last != null && (last.getType() == ElementType.Table || last.getType() == ElementType.InternalMarkup) )
      {
        pendingTables.set( isFirstDoc, lastTable );
        pendingInformation.set( isFirstDoc, lastTableInfo );
      }
    }
    return pageElements;
  }

  /**
   * Collect all tables by using all possible table builders.
   *
   * @param pageNr the current page number
   * @param pageElements the page elements
   * @param isFirstDoc {@code true} if page in the first document
   * @param pageSize the size of the page
   * @return the list of all found tables, or an empty list.
   */
  @Nonnull
  private List<@Nonnull ScanTable> collectTableModels( int pageNr,
                                                       @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                       boolean isFirstDoc, @Nonnull Dimension pageSize )
  {
    List<ScanTable> ret = new ArrayList<>();
    for( TableModelBuilder modelBuilder : modelBuilders )
    {
      List<ScanTable> tables = modelBuilder.buildTableModels( pageNr, isFirstDoc, pageElements, pageSize );
      if( tables != null )
      {
        // Overlaps are removed within one builder's results first; overlaps between builders are
        // settled later by pickNonOverlapping.
        removeOverlaps( tables );
        tables.forEach( table -> table.setBuilderClass( modelBuilder.getClass() ) );
        ret.addAll( tables );
      }
    }
    return ret;
  }

  /**
   * Check if the second table continues the first table
   *
   * @param first the first table
   * @param second the second table
   * @return {@code true} if is the same table otherwise {@code false}
   */
  private static boolean isContinuation( TableInformation first, TableInformation second )
  {
    if( first.getColumnCount() != second.getColumnCount() )
    {
      return false;
    }

    // Rows are checked before index 0 is read below; an empty table never continues.
    if( first.getRowCount() == 0 || second.getRowCount() == 0 )
    {
      return false;
    }

    // Continuation requires directly adjacent pages.
    if( first.getEndPage() + 1 != second.getStartPage() )
    {
      return false;
    }

    TableInformation.RowElement firstRow = first.getRows().get( 0 );
    TableInformation.RowElement secondRow = second.getRows().get( 0 );
    if( firstRow.getCellCount() != secondRow.getCellCount() )
    {
      return false;
    }

    // check for the same column width
    for( int i = 0; i < firstRow.getCellCount(); i++ )
    {
      // Column widths may differ by up to 1.1, the same tolerance used for header geometry.
      if( Math.abs( first.getColumnWidth( i ) - second.getColumnWidth( i ) ) > 1.1 )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Convert a scan table to a table information element
   *
   * @param table the old scanned table
   * @param pageNr the page number
   * @return the table information
   */
  private TableInformation toTableInformation( ScanTable table, int pageNr )
  {
    List<TableInformation.RowElement> rows = new ArrayList<>();

    ElementID tableID = table.getFirstElement().getElementID().getDescendant();
    ElementID rowID = tableID;

    // When the table is flagged as having repeated header rows, those rows are skipped, and row
    // indexes are shifted so the body starts at 0.
    int firstRowIndex = table.hasHeaderRowsFlag() ? table.getHeaderRowCount() : 0;
    for( int r = firstRowIndex; r < table.getRowCountSafe(); r++ )
    {
      // Row IDs follow on from the table ID; cell IDs are children of each row ID.
      rowID = rowID.getNext();

      ScanTable.TableRow row = table.getRow( r );
      List<TableInformation.CellElement> cells = new ArrayList<>( row.getCellCount() );
      ElementID cellID = rowID.getDescendant();
      for( int c = 0; c < row.getCellCount(); c++ )
      {
        ScanTable.TableCell cell = row.getCell( c );
        if( cell.getColumn() == c && cell.getRow() == r )
        {
          List<@Nonnull DrawableElement> cellElements = cell.getElements();
          if( cellFilter != null )
          {
            // The cell filter always treats cell content as first-document content.
            cellElements = cellFilter.sortOrFilterPage( pageNr, cellElements, true, null );
          }
          TableInformation.CellKind type = TableInformation.CellKind.none;
          if( cell.hasRowSpan() )
          {
            type = cell.hasColSpan() ? TableInformation.CellKind.area : TableInformation.CellKind.vertical;
          }
          else if( cell.hasColSpan() )
          {
            type = TableInformation.CellKind.horizontal;
          }

          cells.add(
              new TableInformation.CellElement( r - firstRowIndex, c, type, pageNr, cell.getBounds2(),
                                                cell.getFillColor(), cellElements, cellID ) );

          cellID = cellID.getNext();
        }
        else
        {
          cells.add( new TableInformation.CellElement( cell.getRow() - firstRowIndex, cell.getColumn(),
                                                       TableInformation.CellKind.spanned, pageNr,
                                                       table.getCellBounds( r, c ), cell.getFillColor(),
                                                       new ArrayList<>(), cellID ) );
          cellID = cellID.getNext();
        }
      }

      TableInformation.RowElement rowElement =
          new TableInformation.RowElement( pageNr, r - firstRowIndex, LocationUtils.getJoinedBounds( cells ), cells, rowID );
      rows.add( rowElement );
    }

    TableInformation tableInfo = new TableInformation( pageNr );
    tableInfo.addTable( rows, table.getBounds(), tableComparator, ignoreRepeatingHeader, pageNr, tableID );

    return tableInfo;
  }

  /**
   * Get the count of same element from the end of both lists
   *
   * @param firstList the first list
   * @param secondList the second list
   * @param diffRatio the ratio f both list may be different.
   * @return the count of same elements
   */
  private int matchTrailingElements( List<DrawableElement> firstList, List<DrawableElement> secondList,
                                     double diffRatio )
  {
    int firstPos = 0;
    int secondPos = 0;
    int different = 0;
    int total = 0;
    int maxMatchPos = 0;
    while( firstPos < firstList.size() && secondPos < secondList.size() )
    {
      DrawableElement first = firstList.get( firstList.size() - 1 - firstPos );
      DrawableElement second = secondList.get( secondList.size() - 1 - secondPos );

      // skip blank elements
      if( first.getType() == ElementType.Annotation )
      {
        firstPos++;
        continue;
      }
      if( second.getType() == ElementType.Annotation )
      {
        secondPos++;
        continue;
      }

      if( elementComparator.isEqual( first, second ) )
      {
        firstPos++;
        secondPos++;
        total++;
        // Ratio of skipped elements to all visited ones; for example 1 skipped and 3 matched gives
        // 1 / 4 = 0.25, which is accepted when diffRatio is at least 0.25.
        double diff = (double)different / (double)(total + different);
        if( diff <= diffRatio )
        {
          // Records how many trailing elements of the second list are covered while the mismatch
          // ratio stays within the limit; this count is the return value, not the number of equal
          // pairs.
          maxMatchPos = secondPos;
        }
      }
      else
      {
        // search each list new for each element
        int firstIndex = findMatchingIndex( second, firstList, firstPos + 1 );
        int secondIndex = findMatchingIndex( first, secondList, secondPos + 1 );
        // MAX_VALUE from both searches means neither current element occurs later in the other
        // list, so no further alignment is possible.
        if( firstIndex == Integer.MAX_VALUE && secondIndex == Integer.MAX_VALUE )
        {
          // there is no common element in the lists so return
          return maxMatchPos;
        }

        // Skips ahead in whichever list needs the shorter jump to resynchronise, and counts the
        // skipped elements as differences.
        if( firstIndex - firstPos < secondIndex - secondPos )
        {
          // If only one search found a match, the other side's MAX_VALUE distance is always
          // larger, so the found side is always the one taken.
          different += firstIndex - firstPos;
          firstPos = firstIndex;
        }
        else
        {
          different += secondIndex - secondPos;
          secondPos = secondIndex;
        }
        total++;
        firstPos++;
        secondPos++;
        double diff = (double)different / (double)(total + different);
        if( diff <= diffRatio )
        {
          maxMatchPos = secondPos;
        }
      }
    }
    return maxMatchPos;
  }

  /**
   * Find the first matching element of the list.
   * 
   * @param element the element to compare
   * @param list the list where the element is searched
   * @param startIndex the start index where the search starts
   * @return the first index where the element is found or {@link Integer#MAX_VALUE} if not found
   */
  private int findMatchingIndex( DrawableElement element, List<DrawableElement> list, int startIndex )
  {
    for( int j = startIndex; j < list.size(); j++ )
    {
      DrawableElement second = list.get( list.size() - 1 - j );
      if( elementComparator.isEqual( element, second ) )
      {
        return j;
      }
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Compare the header. Compare the number of element in a row and there bound.
   *
   * @param table1 the first table
   * @param table2 the second table
   * @return {@code true} if the headers are the same
   */
  private boolean sameHeaderLayout( ScanTable table1, ScanTable table2 )
  {
    // A null first table means there is no previous table, so headers never match.
    if( table1 == null )
    {
      return false;
    }

    int headerRows = table1.getHeaderRowCount();
    // table2 must not be null; only table1 is checked.
    if( headerRows != table2.getHeaderRowCount() )
    {
      return false;
    }

    // Compare the row offsets
    for( int i = 0; i < headerRows; i++ )
    {
      double heightT1 = table1.getRowOffset( i );
      double heightT2 = table2.getRowOffset( i );

      if( Math.abs( heightT1 - heightT2 ) > 1.1 )
      {
        return false;
      }
    }

    // compare the cells of the header rows
    for( int r = 0; r < headerRows; r++ )
    {
      List<ScanTable.TableCell> rowCells = table1.getRowCells( r );
      List<ScanTable.TableCell> rowCellsT2 = table2.getRowCells( r );
      if( rowCells.size() != rowCellsT2.size() )
      {
        return false;
      }

      for( int j = 0; j < rowCells.size(); j++ )
      {
        ScanTable.TableCell cell1 = rowCells.get( j );
        ScanTable.TableCell cell2 = rowCellsT2.get( j );
        // Cell edges are compared relative to the table's left edge, so a header moved sideways
        // still matches.
        double xOffsetT1 = cell1.getBounds2().getX() - table1.getBounds().getX();
        double xOffsetT2 = cell2.getBounds2().getX() - table2.getBounds().getX();

        if( Math.abs( xOffsetT1 - xOffsetT2 ) > 1.1 )
        {
          return false;
        }

        // compare the right edges of the cells too
        xOffsetT1 = cell1.getBounds2().getMaxX() - table1.getBounds().getX();
        xOffsetT2 = cell2.getBounds2().getMaxX() - table2.getBounds().getX();

        if( Math.abs( xOffsetT1 - xOffsetT2 ) > 1.1 )
        {
          return false;
        }

        // compare the elements
        long numberOfElements = countContentElements( cell1.getElements() );
        long numberOfElementsCell2 = countContentElements( cell2.getElements() );
        // Equal content counts are checked first so the element-by-element comparison below cannot
        // go past the end of either list.
        if( numberOfElements != numberOfElementsCell2 )
        {
          return false;
        }

        List<DrawableElement> cell1Filtered = filterContentElements( cell1.getElements() );
        List<DrawableElement> cell2Filtered = filterContentElements( cell2.getElements() );

        for( int k = 0; k < cell1Filtered.size(); k++ )
        {
          DrawableElement de1 = cell1Filtered.get( k );
          DrawableElement de2 = cell2Filtered.get( k );
          if( !elementComparator.isEqual( de1, de2 ) )
          {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Count the number of content elements filters all annotation and structural elements.
   *
   * @param elements The elements to filter
   * @return The number of content elements
   */
  private static long countContentElements( List<@Nonnull DrawableElement> elements )
  {
    return elements.stream()
        .filter( de -> !de.getType().isStructuralType() && de.getType() != ElementType.Annotation ).count();
  }

  /**
   * Filter the content elements filters all annotation and structural elements.
   *
   * @param elements The elements to filter
   * @return The content elements
   */
  private static List<@Nonnull DrawableElement> filterContentElements( List<@Nonnull DrawableElement> elements )
  {
    // When nothing would be removed, the input list itself is returned instead of a copy.
    if( (int)countContentElements( elements ) == elements.size() )
    {
      return elements;
    }
    return elements.stream()
        .filter( de -> !de.getType().isStructuralType() && de.getType() != ElementType.Annotation )
        .collect( Collectors.toList() );
  }

  /**
   * Create the highlight list on page base.
   *
   * @param pageNr the page number
   * @param isFirstDoc {@code true} if page in the first document
   * @return the highlight list
   */
  protected List<HighlightData.Highlight> createHighlightList( int pageNr, boolean isFirstDoc )
  {
    List<HighlightData.Highlight> highlightList = new ArrayList<>();
    if( isFirstDoc )
    {
      highlightData.getFirst().put( pageNr, highlightList );
    }
    else
    {
      highlightData.getSecond().put( pageNr, highlightList );
    }
    return highlightList;
  }

  /**
   * Remove overlapping tables.
   * Of two overlapping tables the one with the lower area weighted by its score is removed.
   *
   * @param tables The tables to filter
   */
  private static void removeOverlaps( @Nonnull List<@Nonnull ScanTable> tables )
  {
    for( int i = 0; i < tables.size() - 1; i++ )
    {
      ScanTable t1 = tables.get( i );
      for( int j = i + 1; j < tables.size(); j++ )
      {
        ScanTable t2 = tables.get( j );
        if( t1.getBounds().intersects( t2.getBounds() ) )
        {
          tables.remove( j );
          // The weaker table is always dropped at index j; if t2 wins it replaces t1 at index i
          // and the scan restarts at i + 1, so t2 is checked again against every later table.
          if( boundsArea( t1 ) * t1.getScore() > boundsArea( t2 ) * t2.getScore() )
          {
            // t2 was removed, so j is stepped back to look at the element that moved into its
            // slot.
            j--;
          }
          else
          {
            t1 = t2;
            tables.set( i, t1 );
            j = i;
          }
        }
      }
    }
  }

  private static double boundsArea( ScanTable t )
  {
    return t.getBounds().getWidth() * t.getBounds().getHeight();
  }

  /**
   * Filter tables that they do not geometrically overlap. When multiple tables overlap then the tables are found which
   * covers the most area, or the biggest area but does not overlap.
   *
   * @param inputTables the list of tables, or at least empty list.
   * @return the tables which do not overlap.
   */
  @Nonnull
  private static List<@Nonnull ScanTable> pickNonOverlapping( @Nonnull List<@Nonnull ScanTable> inputTables )
  {
    /* Put all tables in groups for geometric overlapping tables. When tables are overlapping it is possible to
     * find one which covers the most area. */
    boolean pristine = true;
    List<List<ScanTable>> groupsOfOverlapping = new ArrayList<>();
    for( ScanTable t : inputTables )
    {
      List<List<ScanTable>> overlappedGroups = new ArrayList<>();
      // search for matches
      for( List<ScanTable> group : groupsOfOverlapping )
      {
        for( ScanTable tConcured : group )
        {
          // A table may overlap several existing groups; each is collected so they can be merged
          // into one group below.
          if( LocationUtils.intersects( t.getBounds(), tConcured.getBounds() ) )
          {
            // add group
            overlappedGroups.add( group );
            pristine = false;
            break;
          }
        }
      }
      if( overlappedGroups.isEmpty() )
      {
        groupsOfOverlapping.add( new ArrayList<>( Arrays.asList( t ) ) );
      }
      else if( overlappedGroups.size() == 1 )
      {
        overlappedGroups.get( 0 ).add( t );
        pristine = false;
      }
      else
      {
        // overlap one or more groups
        groupsOfOverlapping.removeAll( overlappedGroups );
        ArrayList<ScanTable> newGroup = overlappedGroups.stream().flatMap( List::stream )
            .collect( Collectors.toCollection( ArrayList::new ) );
        newGroup.add( t );
        groupsOfOverlapping.add( newGroup );
        pristine = false;
      }
    }

    // With no overlaps at all the input list is returned as is, unfiltered and in its original
    // order.
    if( pristine )
    {
      // no overlapping found, so no other case (like no tables) must be handled
      return inputTables;
    }

    // search for each group the biggest (use score) tables or combination of minimal two tables.
    List<ScanTable> foundTables = new ArrayList<>();
    for( List<ScanTable> group : groupsOfOverlapping )
    {
      Map<Set<ScanTable>, Double> combinationScores = new HashMap<>();
      double maxTotalScore = -1;
      for( ScanTable table : group )
      {
        // A table's weight is its bounds area times its score; each table is tried as the seed of
        // a greedy set of non-overlapping tables from the same group.
        double totalScore = boundsArea( table ) * table.getScore();
        Area area = new Area( table.getBounds() );
        Set<ScanTable> combinedTable = new LinkedHashSet<>();
        combinedTable.add( table );
        //search overlapping (combination)
        for( ScanTable tComb : group )
        {
          if( tComb == table )
          {
            continue;
          }
          if( !area.intersects( tComb.getBounds() ) )
          {
            totalScore += boundsArea( tComb ) * tComb.getScore();
            area.add( new Area( tComb.getBounds() ) );
            combinedTable.add( tComb );
          }
        }
        // Different seeds can yield the same set, and LinkedHashSet equality ignores order, so
        // each set is scored once.
        if( !combinationScores.containsKey( combinedTable ) )
        {
          combinationScores.put( combinedTable, totalScore );
          maxTotalScore = Math.max( totalScore, maxTotalScore );
        }
      }
      // now get one of the table combination list with the total highest value
      final double finalMaxTotalScore = maxTotalScore;
      List<Set<ScanTable>> bestCombinations = combinationScores.entrySet().stream()
          .filter( combo -> combo.getValue() == finalMaxTotalScore )
          .map( combo -> combo.getKey() ).collect( Collectors.toList() );
      if( bestCombinations.size() == 1 )
      {
        foundTables.addAll( bestCombinations.get( 0 ) );
      }
      else
      {
        // there are more than one combinations with the total highest value.
        // so get the combination with biggest area (all combinations must not overlap)
        double bestAreaSum = -1;
        Set<ScanTable> maxListCombination = null;
        for( Set<ScanTable> tComb : bestCombinations )
        {
          double areaSum = tComb.stream().mapToDouble( BaseTableFilter::boundsArea ).sum();
          if( areaSum > bestAreaSum )
          {
            bestAreaSum = areaSum;
            maxListCombination = tComb;
          }
        }
        if( maxListCombination != null )
        {
          foundTables.addAll( maxListCombination );
        }
      }
    }
    return foundTables;
  }

  /**
   * Check if the border is inside or touching the first rectangle.
   *
   * @param outer the larger rectangle
   * @param border the smaller rectangle
   * @return {@code true} if the border is inside or touching the rectangle
   */
  public static boolean contains( Rectangle2D outer, Rectangle2D border )
  {
    return outer.getMinX() <= border.getMinX() && outer.getMinY() <= border.getMinY()
           && outer.getMaxX() >= border.getMaxX() && outer.getMaxY() >= border.getMaxY();
  }

  /**
   * Check if the value is nearly equal (difference below 1.1 point or below 0.5 percent of the sum).
   *
   * @param a the first value
   * @param b the second value
   * @return {@code true} if nearly equal
   */
  public static boolean isNearlyEqual( double a, double b )
  {
    // Tolerance is the larger of 1.1 and 0.5 percent of the sum, for example a = 400 and b = 403
    // give a limit of 4.015, so they count as nearly equal.
    return Math.abs( a - b ) < Math.max( 1.1, (a + b) * 0.005 );
  }

  @Override
  public HighlightData getHighlightProvider()
  {
    return highlightData;
  }

  @Override
  public void reInit( IProfile config )
  {
    setProfile( config );
  }

  protected Pair<Map<Integer, List<Rectangle2D>>> getTableBoundsByPage()
  {
    return tableBounds;
  }

  /**
   * If added or removed parts that lie in a table area of their page should be dropped.
   *
   * @return {@code true} if they are dropped
   */
  protected boolean isFilterTableAreas()
  {
    return filterTableAreas;
  }

  /**
   * If repeating table headers should be ignored.
   *
   * @return {@code true} if repeating header should been ignored
   */
  public boolean isIgnoreRepeatingHeader()
  {
    return ignoreRepeatingHeader;
  }

  /**
   * The drawable element used as marker for tables, which is later on used in HeaderFooterPlugin.
   */
  private static class TableAreaMarker extends DrawableElementXY
  {
    /**
     * Marker bounds are the table bounds given at creation and are returned unchanged.
     */
    private Rectangle2D bounds;

    /**
     * Create marker.
     *
     * @param pageNr the page nr
     * @param bounds the area bounds
     * @param id the Element ID
     */
    public TableAreaMarker( int pageNr, Rectangle2D bounds, @Nonnull ElementID id )
    {
      super( pageNr, id );
      this.bounds = bounds;
    }

    @Override
    public String getLabel()
    {
      return "Table area marker";
    }

    @Override
    public ElementType getType()
    {
      return ElementType.InternalMarkup;
    }

    @Override
    public Rectangle2D getBounds()
    {
      return bounds;
    }

    @Override
    public int getCompareHash()
    {
      // Constant hash so every table area marker compares the same.
      return 1357;
    }
  }
}
