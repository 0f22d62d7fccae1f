package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.config.ConfigKey;
import com.inet.pdfc.filter.baselinetable.BaseTableFilter;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.layout.GapFillLayout;
import com.inet.pdfc.filter.baselinetable.layout.RowLayout;
import com.inet.pdfc.filter.baselinetable.layout.RowMergeLayout;
import com.inet.pdfc.filter.baselinetable.model.scan.score.BorderScorer;
import com.inet.pdfc.filter.baselinetable.utils.SearchElement;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the basic table builder that detects tables built from horizontal and vertical lines.
 */
public class BaselineTableBuilder implements TableModelBuilder
{

    @Nonnull
    public static final ConfigKey CONFIG_KEY = new ConfigKey( "builder.table.base", "true", Boolean.class );

    /**
     * This default style line is used to mark elements that we expect to come from a line in the document, but which is
     * not present.
     */
    public static final LineShape EMPTY_LINE = new LineShape( new Line2D.Double(), new ShapeElement( 0, null,
                                                                                                    new Line2D.Double(),
                                                                                                    new BasicStroke(),
                                                                                                    Color.WHITE, null,
                                                                                                    ElementID.DUMMY ),
                                                              ElementID.DUMMY );

    private List<RowLayout> layoutRules = new ArrayList<>();

    /**
     * Create a new table builder
     */
    public BaselineTableBuilder()
    {
        layoutRules.add( new RowMergeLayout() );
        layoutRules.add( new GapFillLayout() );
    }

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "base";
    }

    @Override
    public ConfigKey getConfigKey()
    {
        return CONFIG_KEY;
    }

    @Override
    public boolean isAlwaysActive()
    {
        return true;
    }

    /**
     * Take a list of elements from a page and scan it for tables.
     *
     * @param pageNr      the page index
     * @param first       true if this is the first scan of the page
     * @param pageElements the page content
     * @param pageSize    the page size
     * @return a list of all tables found on this page, or null if there are none
     */
    @Override
    public List<ScanTable> buildTableModels( int pageNr, boolean first, @Nonnull List<@Nonnull DrawableElement> pageElements, Dimension pageSize )
    {
        // Fewer than five elements cannot hold a table of at least five border lines.
        if( pageElements.size() < 5 )
        {
            // not possible
            return null;
        }

        // Lines are keyed by their original line shape. Collectors.toMap throws
        // IllegalStateException if two elements share the same original line, so every line
        // element on the page must map to a distinct original.
        Map<LineShape, LineShape> lineMap = pageElements //
                                                    .stream() //
                                                    .filter( element -> element.getType() == ElementType.LineHorizontal
                                                            || element.getType() == ElementType.LineVertical )
                                                    // filter for lines
                                                    .collect( Collectors.toMap( element -> ( ( LineShape )element ).
                                                                                                                   getOriginalLine(),
                                                                                element -> ( LineShape )element ) ); // map
                                                                                                                     // all
                                                                                                                     // lines
                                                                                                                     // by
                                                                                                                     // shape

        @Nonnull List<@Nonnull LineShape> horizontalLines = lineMap //
                                                                    .keySet() //
                                                                    .stream() //
                                                                    .filter( shape -> isVisibleLine( shape, pageSize,
                                                                                                     ElementType.
                                                                                                                LineHorizontal ) ) //
                                                                    .collect( Collectors.toList() );

        if( horizontalLines.size() < 2 )
        {
            return null;
        }

        @Nonnull List<@Nonnull LineShape> verticalLines = lineMap //
                                                                  .keySet() //
                                                                  .stream() //
                                                                  .filter( shape -> isVisibleLine( shape, pageSize,
                                                                                                   ElementType.
                                                                                                              LineVertical ) ) //
                                                                  .collect( Collectors.toList() );
        if( verticalLines.size() < 2 )
        {
            return null;
        }

        @Nonnull List<LineShape> candidateHorizontals = horizontalLines;
        @Nonnull List<LineShape> candidateVerticals = verticalLines;

        // merge lines excessively
        LineCombineSorter lineMerger = createLineSorter( pageNr, pageElements, first, pageSize );

        List<LineShape> deduplicatedHorizontals = (List<LineShape>)(List<?>)lineMerger.sortOrFilterPage( pageNr, new ArrayList<>( candidateHorizontals ), first,
                                                                               null );

        List<LineShape> deduplicatedVerticals = (List<LineShape>)(List<?>)lineMerger.sortOrFilterPage( pageNr, new ArrayList<>( candidateVerticals ), first, null );

        Rectangle2D pageBounds = LocationUtils.getJoinedBounds( pageElements );
        if( pageBounds == null )
        {
            return null;
        }

        new ElementSearch( pageBounds ).addAll( pageElements );

        @Nonnull List<@Nonnull LineShape> candidateHorizontalRules = candidateHorizontals //
                                                                                          .stream() //
                                                                                          .filter( shape -> shape.getBounds().
                                                                                                                                                                                               getWidth() > 10.0 )
                                                                                          .collect( Collectors.toList() );

        if( horizontalLines.size() < 2 )
        {
            return null;
        }

        List<@Nonnull LineShape> deduplicatedHorizontalRules = deduplicatedHorizontals //
                                                                                       .stream() //
                                                                                       .filter( shape -> shape.getBounds().
                                                                                                                                                                                            getWidth() > 10.0 )
                                                                                       .collect( Collectors.toList() );

        @Nonnull List<@Nonnull LineShape> candidateVerticalRules = candidateVerticals //
                                                                                      .stream() //
                                                                                      .filter( shape -> shape.getBounds().
                                                                                                                                                                                            getHeight() > 5.0 )
                                                                                      .collect( Collectors.toList() );

        if( verticalLines.size() < 2 )
        {
            return null;
        }

        List<@Nonnull LineShape> deduplicatedVerticalRules = deduplicatedVerticals //
                                                                                   .stream() //
                                                                                   .filter( shape -> shape.getBounds().
                                                                                                                                                                                        getHeight() > 5.0 )
                                                                                   .collect( Collectors.toList() );

        if( deduplicatedVerticalRules.size() < 2 )
        {
            return null;
        }

        if( deduplicatedHorizontalRules.size() < 2 )
        {
            return null;
        }

        if( candidateHorizontalRules.size() < 2 )
        {
            return null;
        }

        if( candidateVerticalRules.size() < 2 )
        {
            return null;
        }

        ElementSearch<DrawableElement> allElements = new ElementSearch( new Rectangle( pageSize ) );

        for( DrawableElement e : pageElements )
        {
            switch( e.getType() )
            {
                case LineHorizontal :
                case LineVertical :
                case Line :
                case Image :
                    // Lines and images are indexed only when visible in their own type. Plain
                    // lines and images never equal the horizontal or vertical test type, so they
                    // are always left out.
                    if( isVisibleLine( e, pageSize, e.getType() ) )
                    {
                        allElements.add( e );
                    }
                    break;

                default:
                    allElements.add( e );
                    break;
            }
        }

        // order all candidates
        Collections.sort( candidateHorizontalRules, ElementSorter.YX_COMPARATOR_PAGED );
        Collections.sort( candidateVerticalRules, ElementSorter.YX_COMPARATOR_PAGED );
        Collections.sort( deduplicatedHorizontalRules, ElementSorter.YX_COMPARATOR_PAGED );
        Collections.sort( deduplicatedVerticalRules, ElementSorter.YX_COMPARATOR_PAGED );

        // Lines are stripped from layout groups, recursing through tables, so grouped content no
        // longer carries the table lines. This changes the page's structure elements in place.
        pageElements.forEach( e -> flattenStructure( e ) );

        @Nonnull List<@Nonnull TableCandidate> tables = buildTables( pageNr, deduplicatedHorizontalRules, deduplicatedVerticalRules,
                                                                     candidateHorizontalRules, candidateVerticalRules );

        if( tables.isEmpty() )
        {
            // no tables found
            return null;
        }

        clipTablesToLines( pageNr, allElements, tables, candidateHorizontalRules, candidateVerticalRules, deduplicatedHorizontalRules,
                           deduplicatedVerticalRules );

        removeOffPageTables( tables, pageSize );

        // remove overlapping tables
        removeOverlappingTables( tables );

        if( tables.isEmpty() )
        {
            return null;
        }

        if( BaselineTablePlugin.LOGGER.isDebug() )
        {
            BaselineTablePlugin.LOGGER.debug( "TABLE: Found " + tables.size() + " tables on page " + pageNr + ", " + ( first ? "FIRST" : "SECOND" ) );

            for( int idx = 0, n = tables.size(); idx < n; idx++ )
            {
                final TableCandidate t = tables.get( idx );
                BaselineTablePlugin.LOGGER.debug( "TABLE #" + idx + ": Rows=" + ( t.rowGrid.getSize() - 1 ) + ", Cols="
                        + ( t.columnGrid.getSize() - 1 ) );
            }
        }

        tables.forEach( t -> {
            ScanTable model = t.toTableModel( pageNr, first, lineMap );

            model.setElements( t.getElementsInside( allElements ) );

            model.assignElements( false );
        } );

        for( RowLayout layout : layoutRules )
            layout.layoutRows( tables, allElements, pageSize );

        // convert table index into table model
        List<ScanTable> models = tables.stream() //
                                       .filter( t -> t.getColumnCount() > 1 ) //
                                       .map( t -> t.getTableModel() ) //
                                       .collect( Collectors.toList() );

        if( models.isEmpty() )
        {
            return null;
        }

        return models;
    }

    private static void removeOverlappingTables( @Nonnull List<@Nonnull TableCandidate> candidates )
    {
        // The size is re-read on every pass because entries are removed while iterating. When two
        // tables intersect, the smaller one is dropped. If the later one is larger, it replaces
        // slot idx1 and idx2 is reset to idx1, so the replacement is checked again against every
        // later table.
        for( int idx1 = 0; idx1 < candidates.size() - 1; idx1++ )
        {
            TableCandidate t1 = candidates.get( idx1 );

            for( int idx2 = idx1 + 1; idx2 < candidates.size(); idx2++ )
            {
                TableCandidate t2 = candidates.get( idx2 );

                if( t1.getBounds().intersects( t2.getBounds() ) )
                {
                    // The later table is always removed first. If the earlier table is larger,
                    // idx2 steps back one so the element that shifted into this slot is not
                    // skipped.
                    candidates.remove( idx2 );

                    if( candidateArea( t1 ) > candidateArea( t2 ) )
                    {
                        idx2--;
                    }
                    else
                    { // second area is larger, keep it instead
                        candidates.set( idx1, t2 );
                        t1 = t2;
                        // After the loop increment, scanning restarts at idx1 + 1. The kept table
                        // may intersect tables that were already checked against the smaller one.
                        idx2 = idx1;
                    }
                }
            }
        }
    }

    private boolean isVisibleLine( @Nonnull DrawableElement shape, @Nonnull Dimension pageSize, @Nonnull ElementType testType )
    {
        if( shape.getType() != testType )
        {
            return false;
        }

        Paint fillPaint = shape.getFillPaint();
        if( fillPaint instanceof TwoSidedPaint )
        {
            fillPaint = ( ( TwoSidedPaint )fillPaint ).getAny();
        }
        // Any line that is not white counts as visible at once. White lines count only when they
        // touch the page.
        if( !Color.WHITE.equals( fillPaint ) )
        {
            return true;
        }

        Rectangle2D bounds = shape.getBounds();
        // Both conditions use the top edge, so this test never passes. The page intersection below
        // decides.
        if( bounds.getY() < 0 && bounds.getMinY() > pageSize.height )
        {
            return false;
        }

        return LocationUtils.intersects( bounds, new Rectangle( pageSize ) );
    }

    /**
     * Merge all small lines into more substantial segments
     *
     * @param pageNr       the page index
     * @param pageElements the page content
     * @param first        true if this is the first scan of the page
     * @param pageSize     the page size
     * @return the line sorter that has analyzed the page
     */

    private LineCombineSorter createLineSorter( int pageNr, @Nonnull List<@Nonnull DrawableElement> pageElements, boolean first, Dimension pageSize )
    {
        // The tolerances are loose so that broken line segments join into long rules. The style
        // and filled-shape flags are set again below, with the same values as in the chain.
        LineCombineSorter lineMerger = new LineCombineSorter().setIgnoreStyles( true ).setCombineFilledShapes( false ).setToleranceLateral( 0.25 )
                                                              .setToleranceDistance( 1.5 ).setNormalizeDirection( true );
        lineMerger.setCombineFilledShapes( false );
        lineMerger.setIgnoreStyles( true );
        lineMerger.analyze( pageNr, pageSize, pageElements, first );

        return lineMerger;
    }

    private static void flattenStructure( DrawableElement e )
    {
        if( !e.getType().isStructuralType() )
        {
            return;
        }

        @Nonnull List<DrawableElement> children = ( ( StructureElement )e ).getChildren();
        if( e.getType() == ElementType.Table )
        {
            // recurse
            children.forEach( t -> flattenStructure( t ) );
        }
        else if( e.getType() == ElementType.LayoutGroup )
        {
            // remove the lines from layout groups
            @Nonnull List<DrawableElement> newChildren = children //
                                                                                           .stream() //
                                                                                           .filter( c -> c.getType() != ElementType.
                                                                                                                                   LineHorizontal
                                                                                                   && c.getType() != ElementType.LineVertical ) //
                                                                                           .collect( Collectors.toList() );

            children.clear();
            children.addAll( newChildren );
        }
    }

    /**
     * Build the initial table structures without filling their cells
     *
     * @param pageNr             page number
     * @param completeHorizontal all horizontal lines
     * @param completeVertical   all vertical lines
     * @param roughHorizontal    all horizontal line rules
     * @param roughVertical      all vertical line rules
     * @return list of TableCandidate objects for the tables found
     */
    @Nonnull
    private static List<@Nonnull TableCandidate> buildTables( int pageNr, @Nonnull List<LineShape> completeHorizontal,
                                                              @Nonnull List<LineShape> completeVertical, //
                                                              @Nonnull List<LineShape> roughHorizontal, //
                                                              @Nonnull List<LineShape> roughVertical )
    {
        @Nonnull List<@Nonnull TableCandidate> tables = new ArrayList<>( 10 );
        boolean tried = false;

        // This scan restarts from the first horizontal line after every table it finds. Lines used
        // by that table are removed, so later detections cannot reuse them. The loop ends only
        // after a full pass finds no table.
        while( !tried )
        {
            tried = true;

            for( LineShape l : completeHorizontal )
            {
                TableCandidate t = detectTableAt( l, pageNr, completeHorizontal, completeVertical );
                if( t == null )
                {
                    // test for big rectangle around top line
                    t = detectTableAround( l, pageNr, completeHorizontal, completeVertical );
                }
                if( t != null )
                {
                    t.setLineLists( roughHorizontal, roughVertical, completeHorizontal, completeVertical );

                    if( t.getHorizontalLines().isEmpty() || t.getVerticalLines().isEmpty() )
                    {
                        // empty table
                        continue;
                    }

                    if( t.getBounds().getWidth() < 20 && t.getBounds().getHeight() <= 10 )
                    {
                        continue;
                    }

                    t.rebuildGrids();

                    Set<DrawableElement> used = new HashSet<>( t.filterLinesInside( completeHorizontal ) );
                    used.addAll( t.filterLinesInside( completeVertical ) );
                    tables.add( t );
                    // The lists are changed in place. That is safe only because the for loop is
                    // left by the break below, before its iterator touches the list again.
                    removeElements( completeHorizontal, used );
                    removeElements( completeVertical, used );
                    tried = false;
                    break;
                }
            }
        }

        return tables;
    }

    private static <T extends DrawableElement> void removeElements( List<T> lines, Set<DrawableElement> elements )
    {
        // remove lines from list that have already been used in a table
        List<T> cleanedLines = new ArrayList<>( lines.size() );

        for( T l : lines )
        {
            if( !elements.contains( l ) )
            {
                cleanedLines.add( l );
            }
        }

        lines.clear();
        lines.addAll( cleanedLines );
    }

    /**
     * Clip each table to the elements that lie between its edges, or remove the table if it can not be clipped
     *
     * @param pageNr          page number
     * @param elements        all the elements on the page
     * @param tableList       all detected tables
     * @param roughHorizontal all horizontal line rules
     * @param roughVertical   all vertical line rules
     * @param completeHorizontal         all found horizontal lines - the complete list
     * @param completeVertical         all found vertical lines - the complete list
     */
    private static void clipTablesToLines( int pageNr, ElementSearch<DrawableElement> elements, @Nonnull List<@Nonnull TableCandidate> tableList, //
                                           @Nonnull List<@Nonnull LineShape> roughHorizontal, //
                                           @Nonnull List<@Nonnull LineShape> roughVertical, //
                                           @Nonnull List<LineShape> completeHorizontal, //
                                           @Nonnull List<LineShape> completeVertical )
    {
        ListIterator<TableCandidate> iter = tableList.listIterator();

        while( iter.hasNext() )
        {
            TableCandidate table = iter.next();
            Collection<DrawableElement> inside = elements.getElementsInAreaAsList( table.searchArea, true );

            for( DrawableElement elm : inside )
            {
                if( elm.getType().isStructuralType() )
                    continue;

                if( isAnnotationWithAppearance( elm ) )
                    continue;

                if( elm instanceof LineShape && ( ( LineShape )elm ).getOriginalLine() != null )
                {
                    elm = ( ( LineShape )elm ).getOriginalLine();
                }

                if( !table.isCandidateElement( elm ) )
                {
                    continue;
                }

                Point2D endPt = bottomRight( elm );

                // A horizontal line that ends, within 1.1 units, at the table's left edge may be
                // the top border of a side part of the table. The code follows a vertical edge
                // down from its start, then a horizontal line from that edge's lower end back to
                // the table's left or right edge.
                if( elm.getType() == ElementType.LineHorizontal && Math.abs( endPt.getX() - table.getBounds().getX() ) < 1.1 )
                {
                    // look for border of table
                    LineShape line = ( LineShape )elm;
                    float width = line.getStroke() != null ? line.getStroke().getLineWidth() : 0f;

                    Point2D startPt = topLeft( elm );

                    // get vertical lines with the same x position
                    LineShape vEdge = largestElement( findLinesNear( startPt, roughVertical, pageNr, width, true ) );

                    if( vEdge != null )
                    {
                        LineShape longest = largestElement( findLinesNear( bottomRight( vEdge ), roughHorizontal, pageNr, width, false ) );
                        if( longest != null )
                        {
                            Point2D bottom = bottomRight( longest );
                            if( Math.abs( bottom.getX() - table.getBounds().getX() ) < 1.1 || Math.abs( bottom.getX() - table.getBounds().getMaxX() ) < 1.1 )
                            {
                                table.addClipRegion( roughHorizontal, roughVertical, completeHorizontal, completeVertical,
                                                     new Rectangle2D.Double( startPt.getX(), startPt.getY(),
                                                                             table.getBounds().getX() - startPt.getX(), bottom.getY() - startPt.getY() ) );
                                // The clip region changes the bounds and grid. Stepping the
                                // iterator back makes the next call to next() return this same
                                // table, so its elements are checked again against the new clip.
                                // This repeats until no further clip applies.
                                iter.previous();

                                break;
                            }
                        }
                    }
                }
                else if( elm.getType() == ElementType.LineVertical && Math.abs( endPt.getY() - table.getBounds().getY() ) < 1.1 )
                {
                    // look for border of table
                    LineShape line = ( LineShape )elm;
                    float width = line.getStroke() != null ? line.getStroke().getLineWidth() : 0f;

                    Point2D startPt = topLeft( elm );

                    LineShape hEdge = largestElement( findLinesNear( startPt, roughHorizontal, pageNr, width, true ) );

                    if( hEdge != null )
                    {
                        LineShape longest = largestElement( findLinesNear( bottomRight( hEdge ), roughVertical, pageNr, width, false ) );
                        if( longest != null )
                        {
                            Point2D bottom = bottomRight( longest );
                            if( Math.abs( bottom.getY() - table.getBounds().getY() ) < 1.1 || Math.abs( bottom.getY() - table.getBounds().getMaxY() ) < 1.1 )
                            {
                                table.addClipRegion( roughHorizontal, roughVertical, completeHorizontal, completeVertical,
                                                     new Rectangle2D.Double( startPt.getX(), startPt.getY(),
                                                                             bottom.getX() - startPt.getX(), table.getBounds().getY() - startPt.getY() ) );
                                iter.previous();

                                break;
                            }
                        }
                    }
                }
                else
                {
                    // just clip to top line
                    double y = LocationUtils.getNormedBounds( elm ).getMinY();

                    Rectangle2D bounds = table.bounds;

                    if( y >= bounds.getMaxY() )
                    {
                        // clipped already
                        continue;
                    }

                    // test against the last horizontal line of the table
                    LineShape topLine = table.horizontalLines.get( table.horizontalLines.size() - 1 );
                    // horizontalLines.get(size - 1) throws if the list is empty. Callers reach
                    // this only after buildTables has rejected tables with no horizontal lines.
                    // The bottom edge is pulled up to 1.1 units above the element's top.
                    if( y > topLine.getY() + 1.1 )
                    {
                        // clip to top line
                        bounds.setFrame( bounds.getX(), bounds.getY(), bounds.getWidth(), y - bounds.getY() - 1.1 );
                        continue;
                    }
                }

                // not clipped, element inside. Therefore the table need to be removed!
                iter.remove();
                break;
            }
        }
    }

    private static boolean isAnnotationWithAppearance( DrawableElement elm )
    {
        if( elm.getType() != ElementType.Annotation )
        {
            return false;
        }

        return ( ( AnnotationElement )( Object )elm ).hasAppearance();
    }

    private static Point2D topLeft( DrawableElement elm )
    {
        return new Point2D.Double( elm.getX(), elm.getY() );
    }

    private static Point2D bottomRight( DrawableElement startElement )
    {
        Rectangle2D b2 = startElement.getBounds();
        return new Point2D.Double( b2.getMaxX(), b2.getMaxY() );
    }

    @Nonnull
    private static <T extends DrawableElement> List<@Nonnull T> findLinesNear( Point2D endPt, @Nonnull List<@Nonnull T> lines, int pageNr,
                                                                               double lineWidth, boolean horizontal )
    {
        // The tolerance is at least 1.1 units, or twice the stroke width for thick lines. A 2-unit
        // stroke gives 4.
        double tol = Math.max( 1.1, lineWidth * 2 );

        // Despite its name, the horizontal flag picks a search by position in the YX-sorted list,
        // using a box of half-size tol around the point. Otherwise the code does a linear scan for
        // lines whose grown bounds contain the point.
        if( horizontal )
        {
            return findLinesInArea( endPt.getX() - tol, endPt.getY() - tol, endPt.getX() + tol, endPt.getY() + tol, lines, pageNr );
        }

        // find all lines whose enlarged bounds contain the position
        @Nonnull List<@Nonnull T> closeHorizontal = new ArrayList<>();

        for( T l : lines )
        {
            Rectangle r = LocationUtils.getBounds( l );
            r.setRect( r.getX() - tol, r.getY() - tol, r.getWidth() + tol * 2, r.getHeight() + tol * 2 );

            if( r.contains( endPt ) )
            {
                closeHorizontal.add( l );
            }
        }

        return closeHorizontal;
    }

    @SuppressWarnings( "unchecked" )
    @Nonnull
    private static <T extends DrawableElement> List<@Nonnull T> findLinesInArea( double x1, double y1, double x2, double y2, List<T> lines, int pageNr )
    {
        @Nonnull List<@Nonnull T> result = new ArrayList<>();
        if( lines.isEmpty() )
        {
            return result;
        }

        // The search keys take their page from the first line. The list must be sorted by
        // ElementSorter.YX_COMPARATOR_PAGED and hold lines from only one page, or the binary
        // search results are meaningless.
        int pageIndex = lines.get( 0 ).getPageIndex();

        SearchElement s1 = new SearchElement( x1, y1, pageIndex );
        SearchElement s2 = new SearchElement( x2, y2, pageIndex );

        int idx1 = Collections.binarySearch( lines, s1, ElementSorter.YX_COMPARATOR_PAGED );
        int idx2 = Collections.binarySearch( lines, s2, ElementSorter.YX_COMPARATOR_PAGED );

        if( idx1 < 0 )
        {
            // A miss in binarySearch returns -(insertion point) - 1, so this gives the first index
            // at or after y1.
            idx1 = -( idx1 + 1 );

        }

        if( idx2 < 0 )
        {
            idx2 = -( idx2 + 1 );
        }
        else
        {
            // An exact hit on the upper key is made inclusive by moving one past it, capped at the
            // list size. Entries between the two indices are then filtered by x.
            idx2 = Math.min( idx2 + 1, lines.size() );
        }

        // list is now from the first element Y value up to the last
        for( int a = idx1; a < idx2; a++ )
        {
            DrawableElement elm = ( DrawableElement )lines.get( a );

            if( elm != null && !( elm.getX() < x1 ) && !( elm.getX() > x2 ) )
            {
                result.add( ( T )elm );
            }
        }

        return result;
    }

    @Nullable
    private static <T extends DrawableElement> T largestElement( @Nonnull List<@Nonnull T> lines )
    {
        double maxL = -1;

        @Nullable T longest = null;

        for( T s2 : lines )
        {
            Rectangle2D r = s2.getBounds();
            // The squared diagonal is compared, so no square root is needed. For a 3 by 4 box the
            // score is 25. An empty list returns null.
            double l = r.getWidth() * r.getWidth() + r.getHeight() * r.getHeight();
            if( l > maxL )
            {
                maxL = l;
                longest = s2;
            }
        }

        return longest;
    }

    private static TableCandidate detectTableAt( LineShape firstLine, int pageNr, @Nonnull List<@Nonnull LineShape> horizontalLines, //
                                                 @Nonnull List<@Nonnull LineShape> verticalLines )
    {
        // set horizontal start point to line
        Point2D start = topLeft( firstLine );
        // and end point to bottom right
        Point2D end = bottomRight( firstLine );

        double width = lineWidth( firstLine );
        double tolerance = Math.max( 1.1, width * 2 );

        // grab all possible vertical lines touching the start line
        double yUpper = start.getY() - tolerance;
        double yLower = start.getY() + tolerance;
        double stx = start.getX();
        double edx = end.getX();

        @Nonnull List<LineShape> allRows = verticalLines.	//
                stream().				//
                filter	(
                        shape->
                        {
                            // These are verticals that reach the start line's y within the
                            // tolerance and whose x lies between the line's ends, with the
                            // tolerance added on each side.
                            return shape.getY()<=yLower && shape.getBounds().getMaxY()>=yUpper
                                    && shape.getX()>=stx-tolerance && shape.getX()<=edx+tolerance;
                        })			//
                .collect(Collectors.toList());

        if(allRows.size()<2) {
            return null; // too small
        }

        // get the longest line from all the possible lines
        LineShape centerLine = largestElement( allRows );

        // measure the border size roughly
        Point2D tl = topLeft( centerLine );
        double top = tl.getY();
        Point2D br = bottomRight( centerLine );
        double bot = br.getY();

        // count how many lines cross at top and bottom
        int rowEdges = 0;

        for(LineShape shape : allRows)
        {
            Point2D c1 = topLeft( shape );
            Point2D c2 = bottomRight( shape );

            // This counts verticals whose top and bottom both match the longest vertical, which
            // makes them full-height column edges.
            if(isSameCoordinate( top, c1.getY(), width )&& isSameCoordinate( bot, c2.getY(), width )) {
                rowEdges++;
            }
        }

        if(rowEdges<1) {
            return null;            // not enough vertical lines
        }

        // now we surely have the vertical table height top to bottom
        @Nonnull List<LineShape> closeHorizontal = findLinesInArea( stx - tolerance, top - tolerance, edx + tolerance, bot + tolerance, horizontalLines,
                                                                    pageNr );

        int columnEdges = 0;

        // find out how many of the possible horizontal lines match our borders
        for( LineShape shape : closeHorizontal )
        {
            Point2D c1 = topLeft( shape );
            Point2D c2 = bottomRight( shape );

            if( isSameCoordinate( stx, c1.getX(), width ) && isSameCoordinate( edx, c2.getX(), width ) )
            {
                columnEdges++;
            }
        }

        if(columnEdges<1) {
            return null; // should at least count in 1
        }

        // At least five border lines in total are needed, such as 3 full-height verticals and 2
        // full-width horizontals. A frame made only of four outer edges is rejected here.
        if(rowEdges+columnEdges<5) {
            return null; // not enough lines...
        }

        return new TableCandidate( new Rectangle2D.Double(stx, top, edx-stx, bot-top) );
    }

    /**
     * Test if the given line is part of any possible table. If so, echo back a building block to build a table
     *
     * @param firstLine        the line to test for
     * @param pageNr            page number
     * @param horizontalLines all possible horizontal lines
     * @param verticalLines   all possible vertical lines
     * @return a TableCandidate if we found a table, null otherwise
     */
    private static TableCandidate detectTableAround( LineShape firstLine, int pageNr, @Nonnull List<@Nonnull LineShape> horizontalLines, //
                                                     @Nonnull List<@Nonnull LineShape> verticalLines )
    {
        Point2D start = topLeft( firstLine );

        // first check if we have vertical edges bracketing our given horizontal start line

        double width = lineWidth( firstLine );

        LineShape leftEdge = largestElement( findLinesNear( start, verticalLines, pageNr, width, true ) );

        // found vertical edge
        LineShape rightEdge = largestElement( findLinesNear( bottomRight( firstLine ), verticalLines, pageNr, width, false ) );

        // The names are crossed: leftPt is the bottom end of the right edge and rightPt is the
        // bottom end of the left edge. The later code depends on this mapping.
        Point2D leftPt = rightEdge != null ? bottomRight( rightEdge ) : null;
        Point2D rightPt = leftEdge != null ? bottomRight( leftEdge ) : null;

        // check for equal height
        if( leftPt != null && rightPt != null && closeEnough( leftPt.getY(), rightPt.getY() ) )
        {
            // have edges, now test for bottom line, and the 4th edge of the quadratic table
            List<LineShape> horizontals = findLinesNear( rightPt, horizontalLines, pageNr, Math.max( lineWidth( leftEdge ), lineWidth( rightEdge ) ), true );

            LineShape bottom = null;

            double maxW = lineWidth( rightEdge ) + 1.1;

            // find one close enough
            for( LineShape hit : horizontals )
            {
                // The last horizontal whose bottom-right end lies within the edge width plus 1.1,
                // plus its own width, of the right edge's bottom wins.
                if( leftPt.distance( bottomRight( hit ) ) < maxW + lineWidth( hit ) )
                {
                    // good enough
                    bottom = hit;
                }
            }

            if( bottom == null )
            {
                return null;
            }

            // seems all okay up to here, so we have found a candidate table here
            // normalize rect to coordinates
            Rectangle2D r = new Rectangle2D.Double( start.getX(), start.getY(), leftPt.getX() - start.getX(), leftPt.getY() - start.getY() );

            // add lines
            r.add( bottomRight( firstLine ) );
            r.add( topLeft( leftEdge ) );
            r.add( bottomRight( leftEdge ) );
            r.add( topLeft( rightEdge ) );
            r.add( bottomRight( rightEdge ) );
            r.add( topLeft( bottom ) );
            r.add( bottomRight( bottom ) );

            return new TableCandidate( r );
        }

        // otherwise nothing there...
        return null;
    }

    private static boolean isSameCoordinate( double c1, double c2, double width )
    {
        // line width is absolute, so we test this way
        double tolerance = Math.max( 1.1, width * 2 );
        return Math.abs( c1 - c2 ) < tolerance;
    }

    private static double lineWidth( LineShape l )
    {
        return l.getStroke() != null ? l.getStroke().getLineWidth() : 0;
    }

    private static boolean closeEnough( double y, double y2 )
    {
        // some amount of diff we accept, for larger values it's half a percent of the value
        return Math.abs( y - y2 ) < Math.max( 1.1, ( y + y2 ) * 0.005 );
    }

    /**
     * Remove any table that lies outside of the page
     *
     * @param cadidates list of all table candidates
     * @param pageSize  the page size
     */
    private static void removeOffPageTables( @Nonnull List<@Nonnull TableCandidate> cadidates, Dimension pageSize )
    {
        ListIterator<TableCandidate> iter = cadidates.listIterator();

        while( iter.hasNext() )
        {
            Rectangle2D bounds = ( iter.next() ).bounds;

            // check for page coordinates
            if( bounds.getMaxY() < 5 || bounds.getMaxX() < 10 || bounds.getMinY() > pageSize.height - 5 || bounds.getMinX() > pageSize.width - 10 )
            {
                iter.remove();
            }
        }
    }

    private static double candidateArea( TableCandidate r )
    {
        return r.getBounds().getWidth() * r.getBounds().getHeight();
    }

    /**
     * Internal class to hold the intermediate table structure
     */
    public static class TableCandidate
    {
        /**
         * horizontal lines we will use for content detection.
         */
        private List<LineShape> horizontalLines;
        /**
         * vertical lines we will use for content detection.
         */
        private List<LineShape> verticalLines;

        /**
         * horizontal lines we will use for further possible detection.
         */
        private List<LineShape> candidateHorizontalLines;
        /**
         * vertical lines we will use for further possible detection.
         */
        private List<LineShape> candidateVerticalLines;

        /**
         * row grid found.
         */
        private ClusterList rowGrid = new ClusterList( 5.0 );
        /**
         * column grid found
         */
        private ClusterList columnGrid = new ClusterList( 4.0 );
        /**
         * overall bounds of the table
         */
        private Rectangle2D bounds;
        /**
         * slightly extended bounds for searching
         */
        private Rectangle2D searchArea;

        /**
         * if the clipping gets really complex
         */
        private Area clipArea;

        /**
         * built TableModel
         */
        private ScanTable tableModel;

        @Override
        @Nonnull
        public String toString()
        {
            // substring(31) cuts a fixed-length prefix from the Rectangle's toString output. It is
            // only for debug text.
            return "cols=" + ( columnGrid.getSize() - 1 ) + " rows=" + ( rowGrid.getSize() - 1 ) + " area=" + bounds.getBounds().toString().substring( 31 );
        }

        /**
         * @return the number of columns
         */
        public int getColumnCount()
        {
            return columnGrid.getSize() - 1;
        }

        /**
         * @return the number of rows
         */
        public int getRowCount()
        {
            return rowGrid.getSize() - 1;
        }

        /**
         * Create a new table envelope
         * 
         * @param bounds table bounds
         */
        public TableCandidate( @Nonnull Rectangle2D bounds )
        {
            initBounds( bounds );
        }

        /**
         * Create a table candidate that is a wrapper around the source table
         * 
         * @param sourceTable table to build a candidate on.
         */
        public TableCandidate( @Nonnull ScanTable sourceTable )
        {
            this.tableModel = sourceTable;
            this.initBounds( sourceTable.getBounds() );

            rowGrid = sourceTable.getRowGrid();
            columnGrid = sourceTable.getColumnGrid();
            // leave the rest empty, this is a fixed table now
            horizontalLines = new ArrayList<>();
            verticalLines = new ArrayList<>();

            candidateHorizontalLines = new ArrayList<>();
            candidateVerticalLines = new ArrayList<>();
        }

        /**
         * @return the horizontalLines
         */
        public List<LineShape> getHorizontalLines()
        {
            return horizontalLines;
        }

        /**
         * @return the columnGrid
         */
        public ClusterList getColumnGrid()
        {
            return columnGrid;
        }

        /**
         * @return the verticalLines
         */
        public List<LineShape> getVerticalLines()
        {
            return verticalLines;
        }

        /**
         * @return the bounds
         */
        public Rectangle2D getBounds()
        {
            return bounds;
        }

        /**
         * Scan all elements and generate the internal table structure. Place it inside the given table structure.
         * 
         * @param pageNr current page
         * @param first true if this is the first scan of the page
         * @param lineMap maps all normed lines to the corresponding original line, so we can link out table model back
         *            to real lines
         * @return the internal model of the table
         */
        @Nonnull
        public ScanTable toTableModel( int pageNr, boolean first, Map<LineShape, LineShape> lineMap )
        {
            // Lines are merged again inside the table with looser tolerances, 2.5, before borders
            // are assigned to cells.
            LineCombineSorter lineMerger = new LineCombineSorter();
            lineMerger.setToleranceDistance( 2.5 ).setToleranceLateral( 2.5 );

            horizontalLines = (List<LineShape>)(List<?>)lineMerger.sortOrFilterPage( pageNr, new ArrayList<>( horizontalLines ), first, null );
            verticalLines = (List<LineShape>)(List<?>)lineMerger.sortOrFilterPage( pageNr, new ArrayList<>( verticalLines ), first, null );

            // find borders on all sides to a predecessor
            List<List<CellBorders>> borders = new ArrayList<>();
            int loopCnt = 0;
            boolean gridVerified;

            // Each pass rebuilds the border matrix from scratch. It stops when a row has no side
            // borders at all, or when refineGrid removes no grid line. Removing grid lines changes
            // the size of the matrix, so it cannot be reused.
            do
            {
                // loop until the grid does not change any more
                borders.clear();

                int rows = rowGrid.getSize() - 1;
                int cols = columnGrid.getSize() - 1;

                // allocate the matrix array
                for( int idx = 0; idx < rows; idx++ )
                {
                    List<CellBorders> row = new ArrayList<>();
                    for( int idx2 = 0; idx2 < cols; idx2++ )
                    {
                        row.add( new CellBorders() );
                    }
                    borders.add( row );
                }

                double spreadX = columnGrid.getTolerance(); // use the guess from building the grid
                double spreadY = rowGrid.getTolerance(); // use the guess from building the grid

                for( DrawableElement shape : horizontalLines )
                {
                    Rectangle2D normed = shape.getBounds();
                    // skip smaller lines
                    if( normed.getWidth() < 10 )
                    {
                        continue;
                    }

                    LineShape ls = ( LineShape )shape;
                    BasicStroke stroke = ls.getStroke();

                    int topY = rowGrid.findIndex( normed.getY() );
                    double spread = Math.max( spreadX, stroke != null ? stroke.getLineWidth() * 2 : spreadX );
                    int startX = columnGrid.findNearestIndex( normed.getX(), spread );
                    int stopX = columnGrid.findNearestIndex( normed.getMaxX(), spread );
                    // topY may equal borders.size() for the bottom grid line. In that case only
                    // the row above gets a bottom border.
                    if( topY < 0 || startX < 0 || stopX < 0 || topY > borders.size() )
                    {
                        continue;
                    }

                    List<CellBorders> topRow = topY > 0 ? borders.get( topY - 1 ) : null;
                    List<CellBorders> bottomRow = topY < borders.size() ? borders.get( topY ) : null;

                    // A line from grid index startX to stopX sets borders on the cells startX to
                    // stopX - 1. For example, a line from column 1 to column 3 borders cells 1 and
                    // 2.
                    for( int colIdx = startX; colIdx < stopX; colIdx++ )
                    {

                        if( topRow != null )
                        {
                            topRow.get( colIdx ).setShape( CellBorders.Side.bottom, ls );
                        }

                        if( bottomRow != null )
                        {
                            bottomRow.get( colIdx ).setShape( CellBorders.Side.top, ls );
                        }
                    }
                }

                // now the vertical lines
                for( DrawableElement shape : verticalLines )
                {
                    Rectangle2D normed = shape.getBounds();
                    // skip smaller lines
                    if( normed.getHeight() < 5 )
                    {
                        continue;
                    }

                    LineShape ls = ( LineShape )shape;
                    BasicStroke stroke = ls.getStroke();

                    double spread = Math.max( spreadY, stroke != null ? stroke.getLineWidth() * 2 : spreadY );

                    int startY = rowGrid.findNearestIndex( normed.getY(), spread );
                    int stopY = rowGrid.findNearestIndex( normed.getMaxY(), spread );
                    int leftX = columnGrid.findIndex( normed.getX() );

                    // borders.get(0) assumes at least one row. A grid always starts with two row
                    // values, one at the top and one at the bottom, so this holds as long as they
                    // are not merged.
                    if( startY < 0 || leftX < 0 || stopY < 0 || leftX > borders.get( 0 ).size() )
                    {
                        continue;
                    }

                    for( int rowIdx = startY; rowIdx < stopY; rowIdx++ )
                    {

                        List<CellBorders> row = borders.get( rowIdx );

                        if( leftX > 0 )
                        {
                            // right of left colum
                            row.get( leftX - 1 ).setShape( CellBorders.Side.right, ls );
                        }

                        if( leftX < row.size() )
                        {
                            // left of next column
                            row.get( leftX ).setShape( CellBorders.Side.left, ls );
                        }
                    }
                }

                // add empty borders along marked grid lines
                markEdgeCells( borders );

                // A row with no visible side borders ends refinement early. The result is passed
                // to detectCells.
                gridVerified = hasRowWithoutBorders( borders, rows, cols );
                if( gridVerified )
                {
                    break;
                }
            } while( !refineGrid( borders ) );

            // populate new TableModel with the edges
            int rows = rowGrid.getSize() - 1;
            int cols = columnGrid.getSize() - 1;

            tableModel = new ScanTable( this.bounds, new BorderScorer() );
            tableModel.setGrids( columnGrid, rowGrid );

            tableModel.initGrid( rows, cols );
            // convert all line shapes
            for( List<CellBorders> row : borders )
            {
                for( CellBorders cb : row )
                {
                    for( CellBorders.Side s : CellBorders.Side.values() )
                    {
                        LineShape l = cb.getShape( s );
                        if( l != null )
                        {
                            // The grid was built from normed or merged line shapes. lineMap
                            // translates each border back to the element that came from the page,
                            // so the table model refers to real lines. Borders with no entry, such
                            // as EMPTY_LINE or lines created by merging, are kept as they are.
                            LineShape l2 = lineMap.get( l );
                            if( l2 != null )
                            {
                                cb.setShape( s, l2 );
                            }
                        }
                    }
                }
            }

            tableModel.detectCells( borders, rows, cols, false, gridVerified );

            return tableModel;
        }

        /**
         * @return the tableModel
         */
        public ScanTable getTableModel()
        {
            return tableModel;
        }

        /**
         * Test for a row in which no cell has a visible left or right border.
         * 
         * @param borders all grid borders found
         * @param rows number of rows of grid
         * @param cols number of columns
         * @return true if such a row exists
         */
        private boolean hasRowWithoutBorders( List<List<CellBorders>> borders, int rows, int cols )
        {
            boolean gridVerified = false;
            outer:
            for( int row = 0; row < rows; row++ )
            {
                List<CellBorders> rowList = borders.get( row );
                for( int col = 0; col < cols; col++ )
                {
                    CellBorders cell = rowList.get( col );
                    LineShape ls;
                    // check for left
                    ls = cell.getShape( CellBorders.Side.left );
                    // Only stroked lines with a positive width count. EMPTY_LINE placeholders fail
                    // the check when their paint or stroke is missing.
                    if( ls != null && ls.getStrokePaint() != null && ls.getStroke() != null && ls.getStroke().getLineWidth() > 0 )
                    {
                        continue outer;
                    }

                    // check for right
                    ls = cell.getShape( CellBorders.Side.right );
                    if( ls != null && ls.getStrokePaint() != null && ls.getStroke() != null && ls.getStroke().getLineWidth() > 0 )
                    {
                        continue outer;
                    }
                }

                // no border in this row
                gridVerified = true;
                break;
            }
            return gridVerified;
        }

        /**
         * Add empty borders to the cells along grid lines that are marked in the row and column grids
         * 
         * @param borders the matrix
         */
        private void markEdgeCells( List<List<CellBorders>> borders )
        {
            // The outer grid lines, index 0 and size - 1, are skipped. Only marked inner lines get
            // placeholder borders, and real borders are never overwritten.
            for( int idx = 1; idx < rowGrid.getSize() - 1; idx++ )
            { // horizontal lines
                if( rowGrid.getCluster( idx ).isMarked() )
                {
                    // add empty border
                    for( CellBorders cb : borders.get( idx - 1 ) )
                    {
                        if( cb.getShape( CellBorders.Side.bottom ) == null )
                            cb.setShape( CellBorders.Side.bottom, EMPTY_LINE );
                    }
                }
            }

            for( int idx = 1; idx < columnGrid.getSize() - 1; idx++ )
            { // vertical lines
                if( columnGrid.getCluster( idx ).isMarked() )
                {
                    // add empty border
                    for( List<CellBorders> cb : borders )
                    {
                        if( cb.get( idx - 1 ).getShape( CellBorders.Side.right ) == null )
                            cb.get( idx - 1 ).setShape( CellBorders.Side.right, EMPTY_LINE );
                    }
                }
            }
        }

        /**
         * Add a clip region to the table and rebuild it with the new bounds
         * 
         * @param sourceH horizontal lines for content detection
         * @param sourceV vertical lines for content detection
         * @param rulesH horizontal lines for further detection
         * @param rulesV vertical lines for further detection
         * @param rule area to add to the clip region
         */
        private void addClipRegion( @Nonnull List<LineShape> sourceH, @Nonnull List<LineShape> sourceV, @Nonnull List<LineShape> rulesH, @Nonnull List<LineShape> rulesV, //
                                    Rectangle2D rule )
        {
            if( clipArea == null )
            {
                // On the first call the area starts as the current table bounds, and the add below
                // extends it by the rule.
                clipArea = new Area( bounds );
            }

            clipArea.add( new Area( rule ) );

            // rebuild bounds
            initBounds( clipArea.getBounds2D() );

            // rebuild table with newly clipped bounds
            setLineLists( sourceH, sourceV, rulesH, rulesV );
            this.rebuildGrids();
        }

        /**
         * Get a list of elements that are considered inside the bounds of this table.
         * 
         * @param allElements search index on all elements on page
         * @return the list of elements that should be considered part of the table
         */
        @Nonnull
        public List<@Nonnull DrawableElement> getElementsInside( ElementSearch<DrawableElement> allElements )
        {
            // The area is grown by a further 0.275 on each side, so borders drawn exactly on the
            // edge are included.
            double loose = 0.275;
            double x1 = searchArea.getX() - loose;
            double y1 = searchArea.getY() - loose;
            double width = searchArea.getMaxX() - x1 + loose;
            double height = searchArea.getMaxY() - y1 + loose;

            Collection<DrawableElement> elements = allElements.getElementsInAreaAsList( x1, y1, width, height, true, true );

            // A non-rectangular clip area keeps only elements whose whole outline lies inside it.
            // Otherwise the grown search box is enough.
            if( clipArea != null && !clipArea.isRectangular() )
            {
                return elements
                                                        .stream()
                                                        .filter( elm -> clipArea.contains( LocationUtils.getOutline( elm ) ) )
                                                        .collect( Collectors.toList() );
            }

            return ( List<DrawableElement> )elements;
        }

        /**
         * test the current grid for validity. Grid lines without a border are removed.
         * 
         * @param borders matrix with found borders
         * @return true if no row or column was removed from the table grid.
         */
        private boolean refineGrid( List<List<CellBorders>> borders )
        {
            // Grids with two or fewer inner cells per axis, three or fewer grid values, are never
            // reduced.
            if( rowGrid.getSize() <= 3 || columnGrid.getSize() <= 3 )
            {
                // small grids remain as they are
                return true;
            }

            // test if both sides on all columns are set
            boolean[] marker = new boolean[borders.get( 0 ).size() + 1];

            // Rows are scanned until one has every column boundary marked. A boundary is marked by
            // a stroked side border, or by a left paint matched against a right paint later in the
            // row, when the paint stack empties at the match. The last row scanned leaves its
            // marks in place even if none passes.
            outer:
            for( List<CellBorders> row : borders )
            {
                // we do a horizontal scan left to right until we find 2 paints equal, and check all lines
                LinkedList<Paint> paintStack = new LinkedList<>(); // test the paints, if we get a match, then we have a
                                                                   // border at this line anyway
                int firstIdx = 0;

                for( int idx = 0; idx < row.size(); idx++ )
                {
                    CellBorders cb = row.get( idx );
                    // push the paint repetitive on top
                    LineShape l = cb.getShape( CellBorders.Side.left );
                    if( l != null )
                    {
                        if( l.getStroke() != null && l.getStrokePaint() != null )
                        {
                            marker[idx] = true;
                        }

                        Paint p = cb.getPaint( CellBorders.Side.left );
                        if( p != null )
                        {
                            if( paintStack.isEmpty() )
                            {
                                firstIdx = idx;
                            }

                            // push on stack
                            paintStack.push( p );
                        }
                    }

                    l = cb.getShape( CellBorders.Side.right );
                    if( l != null )
                    {
                        if( l.getStroke() != null && l.getStrokePaint() != null )
                        {
                            marker[idx + 1] = true;
                        }

                        Paint p = cb.getPaint( CellBorders.Side.right );

                        if( p != null && !paintStack.isEmpty() )
                        {
                            Paint p2 = paintStack.poll();

                            if( PaintComparator.DEFAULT.isEqual( p, p2 ) )
                            {
                                // match, clear the stack
                                if( paintStack.isEmpty() )
                                {
                                    marker[firstIdx] = true; // mark left as set
                                    marker[idx + 1] = true; // mark right as set
                                }
                            }
                        }
                    }
                }

                for( boolean b : marker )
                {
                    if( !b )
                    {
                        // keep looking for a row in the y pattern that really is present as x line
                        continue outer;
                    }
                }

                break;
            }

            // test if both sides on all rows are set
            boolean[] rowMarker = new boolean[borders.size() + 1];

            // The same test runs per column for the row boundaries, using top and bottom borders.
            outer:
            for( int col = 0; col < marker.length - 1; col++ )
            {
                // we do a vertical scan top to bottom until we find 2 paints equal, and check all lines
                LinkedList<Paint> paintStack = new LinkedList<>(); // test the paints, if we get a match, then we have a
                                                                   // border at this line anyway
                int firstIdx = 0;

                for( int row = 0; row < borders.size(); row++ )
                {
                    CellBorders cb = borders.get( row ).get( col );
                    // push the paint repetitive on top
                    LineShape l = cb.getShape( CellBorders.Side.top );
                    if( l != null )
                    {
                        if( l.getStroke() != null && l.getStrokePaint() != null )
                        {
                            rowMarker[row] = true;
                        }

                        Paint p = cb.getPaint( CellBorders.Side.top );

                        if( p != null )
                        {
                            if( paintStack.isEmpty() )
                                firstIdx = row;

                            // push on stack
                            paintStack.push( p );
                        }
                    }

                    l = cb.getShape( CellBorders.Side.bottom );
                    if( l != null )
                    {
                        if( l.getStroke() != null && l.getStrokePaint() != null )
                        {
                            rowMarker[row + 1] = true;
                        }

                        Paint p = cb.getPaint( CellBorders.Side.bottom );

                        if( p != null && !paintStack.isEmpty() )
                        {
                            Paint p2 = paintStack.poll();

                            if( PaintComparator.DEFAULT.isEqual( p, p2 ) )
                            {
                                // match, clear the stack
                                if( paintStack.isEmpty() )
                                {
                                    rowMarker[firstIdx] = true; // mark top as set
                                    rowMarker[row + 1] = true; // mark bottom as set
                                }
                            }
                        }
                    }
                }

                for( boolean b : rowMarker )
                {
                    if( !b )
                    {
                        // keep looking for a column in the x pattern that really is present as y line
                        continue outer;
                    }
                }

                break;
            }

            boolean gridVerified = true;

            // remove all columns not tagged
            for( int col = marker.length - 2; col >= 1; col-- ) // no need to test first and last
            {
                if( !marker[col] )
                {
                    this.columnGrid.removeCluster( col );
                    gridVerified = false;
                }
            }

            // remove all rows not tagged
            for( int row = rowMarker.length - 2; row >= 1; row-- ) // no need to test first and last
            {
                if( !rowMarker[row] )
                {
                    this.rowGrid.removeCluster( row );
                    gridVerified = false;
                }
            }

            return gridVerified;
        }

        /**
         * rebuild grids if the lines were changed
         */
        public void rebuildGrids()
        {
            rowGrid = new ClusterList( 5.0 );
            columnGrid = new ClusterList( 4.0 );

            // The outer edges are always verified grid lines, so the grid has at least two values
            // on each axis before any line is assigned.
            this.rowGrid.addValue( bounds.getY(), bounds.getWidth() ).setVerified( true );
            this.rowGrid.addValue( bounds.getMaxY(), bounds.getWidth() ).setVerified( true );

            this.columnGrid.addValue( bounds.getX(), bounds.getHeight() ).setVerified( true );
            this.columnGrid.addValue( bounds.getMaxX(), bounds.getHeight() ).setVerified( true );

            // detect rows and columns
            detectLines( candidateHorizontalLines.stream().filter( line -> line.getBounds().getWidth() > 10 ).collect( Collectors.toList() ),
                         candidateVerticalLines.stream().filter( line -> line.getBounds().getHeight() > 5 ).collect( Collectors.toList() ), true );
        }

        /**
         * group lines for large row/column groups
         * 
         * @param allHorizontal list of horizontal lines to test
         * @param allVertical list of vertical lines to test
         * @param strong currently not evaluated
         */
        private void detectLines( List<LineShape> allHorizontal, List<LineShape> allVertical, boolean strong )
        {
            LineAssigner assigner = new LineAssigner();

            // There are three passes. The first accepts lines whose ends both lie on grid lines.
            // The second, collect-only, gathers the end positions of lines that connect through
            // assigned lines and merges the ones seen more than once. The third accepts lines
            // again against the enlarged grid.
            assignLines( allHorizontal, allVertical, assigner );

            // temporary hide lines spanning more than 2 ruler groups
            assigner.setCollectOnly( true );

            assignLines( allHorizontal, allVertical, assigner );

            // commit changes
            assigner.setCollectOnly( false );
            assignLines( allHorizontal, allVertical, assigner );
        }

        private void assignLines( List<@Nonnull LineShape> allHorizontal, List<@Nonnull LineShape> allVertical, @Nonnull LineAssigner assigner )
        {
            if( allHorizontal.isEmpty() && allVertical.isEmpty() )
            {
                return;
            }

            boolean added;

            do
            {
                // as long as we have lines that are valid to add
                List<LineShape> leftovers = new ArrayList<>( allHorizontal.size() );
                List<LineShape> leftoversV = new ArrayList<>( allVertical.size() );
                added = false;

                // first horizontals
                for( LineShape l : allHorizontal )
                {
                    if( acceptLine( l, assigner ) )
                    {
                        assigner.addLine( l );

                        added = true;
                    }
                    else
                    {
                        leftovers.add( l );
                    }
                }
                // then verticals
                for( LineShape l : allVertical )
                {
                    if( acceptLine( l, assigner ) )
                    {
                        assigner.addLine( l );

                        added = true;
                    }
                    else
                    {
                        leftoversV.add( l );
                    }
                }

                // save new intermediate lists
                allHorizontal.clear();
                allHorizontal.addAll( leftovers );
                allVertical.clear();
                allVertical.addAll( leftoversV );
                // no lines or no new added lines...
            } while( added && ( !allHorizontal.isEmpty() || !allVertical.isEmpty() ) );
            // in collect mode, apply the collected rulers
            if( assigner.isCollectOnly() )
            {
                assigner.applyExtras();
            }
        }

        /**
         * Helper to hold all informaton for adding lines
         */
        private class LineAssigner
        {
            private ClusterList columnExtras = new ClusterList( 4.0 );
            private ClusterList rowExtras = new ClusterList( 4.0 );
            private ElementSearch<LineShape> horizontalLineSearch = null;

            private ElementSearch<LineShape> verticalLineSearch = null;

            /**
             * Flag is set while testing for lines already used by the table. This variant of the call will NOT actually
             * add any lines that spans more than one grid, but it will collect lines belonging to each grid to make the
             * decision if the line matches or not.
             */
            private boolean collectOnly = false;

            private Set<LineShape> assignedLines = new HashSet<>();

            /**
             * create a new line assigner and collect the lines that already match the current grids
             */
            public LineAssigner()
            {
                // This is the set of lines that already are fully matched, so they can be accepted without any secondary test...
                for( LineShape shape : horizontalLines )
                {
                    // This runs when the assigner is created, so only lines already on the current
                    // grids count as assigned before claiming starts.
                    if( rowGrid.findCluster( shape.getY() ) != null )
                    {
                        assignedLines.add( shape );
                    }
                    else if( columnGrid.findCluster( shape.getX1() ) != null && columnGrid.findCluster( shape.getX2() ) != null )
                    {
                        assignedLines.add( shape );
                    }
                }

                for( LineShape shape : verticalLines )
                {
                    if( columnGrid.findCluster( shape.getX() ) != null )
                    {
                        assignedLines.add( shape );
                    }
                    else if( rowGrid.findCluster( shape.getY1() ) != null && rowGrid.findCluster( shape.getY2() ) != null )
                    {
                        assignedLines.add( shape );
                    }
                }
            }

            /**
             * Add a line to the grids and mark it as assigned
             * 
             * @param l the line
             */
            public void addLine( LineShape l )
            {
                int d = l.getType() == ElementType.LineHorizontal ? 1 : 0;

                ( d == 1 ? rowGrid : columnGrid ).addValue( d == 1 ? l.getY() : l.getX(), l.getLineLength() );

                assignedLines.add( l );
            }

            /**
             * Test if the line connects to at least two grid lines through lines that are already assigned. If so, its
             * end positions are collected as extra rulers.
             *
             * @param l the line as found.
             *
             * @return true if it fits.
             */
            public boolean claimLine( LineShape l )
            {

                // get all lines in ruler area
                boolean vertical = l.getType() == ElementType.LineVertical;

                ElementSearch<LineShape> searcher = getLineSearch( vertical );

                ClusterList rulers = vertical ? rowGrid : columnGrid;

                Line2D line = l.getLine();
                double spos = vertical ? line.getY1() : line.getX1();
                double epos = vertical ? line.getY2() : line.getX2();

                Collection<LineShape> matching = searcher.getElementsInArea( l.getBounds() );

                Set<ValueCluster> endNodes = new HashSet<>();

                // collect grids in the assign step
                for( LineShape l2 : matching )
                {
                    if( !this.assignedLines.contains( l2 ) )
                        continue;

                    ValueCluster c = rulers.findCluster( vertical ? l2.getY() : l2.getX() );
                    if( c != null )
                    {
                        endNodes.add( c );
                    }
                }

                // one for start, one for endpoint
                if( endNodes.size() >= 2 )
                {
                    ClusterList rulers2 = vertical ? rowExtras : columnExtras;

                    if( rulers.findCluster( spos ) == null )
                        rulers2.addValue( spos, 1 );
                    if( rulers.findCluster( epos ) == null )
                        rulers2.addValue( epos, 1 );

                    this.assignedLines.add( l );

                    return true;
                }

                return false;
            }

            /**
             * set helper for searching to just collect and not accept lines, or to accept again
             * 
             * @param collectOnly true to disable line accept
             */
            public void setCollectOnly( boolean collectOnly )
            {
                this.collectOnly = collectOnly;
            }

            /**
             * true if we are currently confirming new lines
             * 
             * @return the collectOnly
             */
            public boolean isCollectOnly()
            {
                return collectOnly;
            }

            /**
             * add the extra collected rulers
             */
            public void applyExtras()
            {
                mergeExtras( TableCandidate.this.columnGrid, columnExtras );
                mergeExtras( TableCandidate.this.rowGrid, rowExtras );
            }

            private void mergeExtras( ClusterList columnGrid2, ClusterList columnExtras2 )
            {
                if( columnExtras2 == null || columnExtras2.getSize() == 0 )
                    return;

                for( int idx = 0; idx < columnExtras2.getSize(); idx++ )
                {
                    ValueCluster cl = columnExtras2.getCluster( idx );
                    // only rulers that were collected more than once
                    if( cl.getWeight() > 1 )
                        columnGrid2.addValue( cl.getMean(), cl.getWeight(), true );
                }
            }

            private ElementSearch<LineShape> getLineSearch( boolean vertical )
            {
                if( vertical )
                {
                    // Searching along a vertical line needs the crossing horizontal lines, so the
                    // names are swapped on purpose. Both indexes are built lazily over the bounds
                    // at first use, with a slack of 4.
                    if( horizontalLineSearch == null )
                    {
                        horizontalLineSearch = new ElementSearch( TableCandidate.this.bounds );

                        if( TableCandidate.this.horizontalLines != null )
                            horizontalLineSearch.addAll( TableCandidate.this.horizontalLines );
                        // leave some slack
                        horizontalLineSearch.setSearchAreaTolerance( 4 );
                    }

                    return horizontalLineSearch;
                }

                if( verticalLineSearch == null )
                {
                    verticalLineSearch = new ElementSearch( TableCandidate.this.bounds );

                    if( TableCandidate.this.verticalLines != null )
                        verticalLineSearch.addAll( TableCandidate.this.verticalLines );

                    verticalLineSearch.setSearchAreaTolerance( 4 );
                }

                return verticalLineSearch;
            }

        }

        /**
         * test if this particular line matches the rulers.
         *
         * For collecting, do not use a line that spans more than two ruler groups.You need to convert in a second run. For
         * post fill, accept all lines.
         *
         * @param l line to test
         * @param assigner parameter helper
         * @return true if the line perfectly fits into the bounds of the table
         */
        public boolean acceptLine( LineShape l, LineAssigner assigner )
        {
            Line2D lineBounds = l.getLine();

            // get the bounds of the outline
            double x1 = lineBounds.getX1();
            double y1 = lineBounds.getY1();
            double x2 = lineBounds.getX2();
            double y2 = lineBounds.getY2();

            if( x1 > x2 )
            {
                double d = x2;
                x2 = x1;
                x1 = d;
            }

            if( y1 > y2 )
            {
                double d = y2;
                y2 = y1;
                y1 = d;
            }

            // This is exact zero, which holds for lines made axis-aligned by the sorter's
            // direction normalizing. Anything else is treated as vertical.
            boolean horizontal = y2 - y1 == 0;

            ValueCluster c1;
            ValueCluster c2;

            if( horizontal )
            {
                // A line that spans the full table width, within 2.2 at each end, is always
                // accepted.
                if( Math.abs( x1 - this.bounds.getX() ) < 1 + 1.2 && Math.abs( x2 - this.bounds.getMaxX() ) < 1 + 1.2 )
                {
                    // inside boundings, so we must accept!
                    return true;
                }
                if( !isCoveredBy( x1, x2, this.columnGrid, !assigner.isCollectOnly() ) )
                {
                    // no line good to match - even if we could use a non-border
                    return false;
                }

                c1 = this.columnGrid.findCluster( x1 );
                c2 = this.columnGrid.findCluster( x2 );
            }
            else
            {
                if( Math.abs( y1 - this.bounds.getMinY() ) < 1 + 1.2 && Math.abs( y2 - this.bounds.getMaxY() ) < 1 + 1.2 )
                {
                    // inside boundings, so we must accept!
                    return true;
                }

                if( !isCoveredBy( y1, y2, this.rowGrid, !assigner.isCollectOnly() ) )
                {
                    // no need checking for closeline, if not inside grid
                    return false;
                }

                c1 = this.rowGrid.findCluster( y1 );
                c2 = this.rowGrid.findCluster( y2 );
            }

            // in collect mode the assigner decides
            if( assigner.isCollectOnly() )
            {
                return assigner.claimLine( l );
            }

            // both ends must meet a marked or verified grid line or another line
            boolean mark1 = ( c1 != null && ( c1.isMarked() || c1.isVerified() ) );
            boolean mark2 = ( c2 != null && ( c2.isMarked() || c2.isVerified() ) );

            for( LineShape l2 : assigner.getLineSearch( !horizontal ).getElementsInArea( LocationUtils.getNormedBounds( l ) ) )
            {
                // rude estimation
                if( !mark1 && l2.getLine().ptSegDist( x1, y1 ) < 1 + 1.2 )
                {
                    mark1 = true;
                }
                if( !mark2 && l2.getLine().ptSegDist( x2, y2 ) < 1 + 1.2 )
                {
                    mark2 = true;
                }

                if( mark1 && mark2 )
                {
                    break;
                }
            }

            return mark1 && mark2;
        }

        private boolean isCoveredBy( double y1, double y2, @Nonnull ClusterList rows, boolean requireExact )
        {
            if( !requireExact )
            {
                // look at fertile grounds first
                boolean ruler1 = rows.hasCluster( y1 );
                boolean ruler2 = rows.hasCluster( y2 );

                if( !ruler1 && !ruler2 )
                {
                    // should have at least one...
                    return false;
                }

                if( ruler1 && ruler2 )
                {
                    // fertile and inside...
                    return true;
                }

                // must at least overlap
                int idx1 = ruler1 ? rows.findIndex( y1 ) : rows.findNearestIndex( y1, 100000 );
                int idx2 = ruler2 ? rows.findIndex( y2 ) : rows.findNearestIndex( y2, 100000 );

                if( ruler1 )
                {
                    if( idx2 <= idx1 )
                    {
                        return false;
                    }
                }
                else
                { // has some air
                    if( idx1 + 1 >= idx2 )
                    {
                        // but at least 1 more for ruler 2
                        return false;
                    }
                }
            }
            else
            {
                boolean ruler1 = rows.hasCluster( y1 );
                boolean ruler2 = rows.hasCluster( y2 );

                if( !ruler1 || !ruler2 )
                {
                    // should have exact both
                    return false;
                }
            }

            // good cluster found, at least one ruler is ok
            return true;

        }

        /**
         * set the lists and mark used to inside
         * 
         * @param allHorizontal horizontal lines for content detection
         * @param allVertical vertical lines for content detection
         * @param uncutHorizontal horizontal lines for further detection
         * @param uncutVertical vertical lines for further detection
         */
        public void setLineLists( @Nonnull List<@Nonnull LineShape> allHorizontal, @Nonnull List<@Nonnull LineShape> allVertical, //
                                  @Nonnull List<@Nonnull LineShape> uncutHorizontal, @Nonnull List<@Nonnull LineShape> uncutVertical )
        {
            // candidate lines so far
            this.horizontalLines = filterLinesInside( allHorizontal );
            this.verticalLines = filterLinesInside( allVertical );
            // all possible candidates (other tables might hold other lines...)
            this.candidateHorizontalLines = filterLinesInside( uncutHorizontal );
            this.candidateVerticalLines = filterLinesInside( uncutVertical );
        }

        @SuppressWarnings( "unchecked" )
        @Nonnull
        public List<@Nonnull LineShape> filterLinesInside( @Nonnull List<@Nonnull LineShape> checkList )
        {
            double loose = 0.275;
            double x1 = searchArea.getX() - loose;
            double y1 = searchArea.getY() - loose;
            double x2 = searchArea.getMaxX() + loose;
            double y2 = searchArea.getMaxY() + loose;

            if( clipArea != null && !clipArea.isRectangular() )
            {
                // With a non-rectangular clip, the size filter below is skipped, and a line must
                // lie fully inside the area.
                return checkList.stream().filter( l -> clipArea.contains( LocationUtils.getOutline( l ) ) )
                                                   .collect( Collectors.toList() );
            }

            Rectangle2D searchArea2 = new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );

            // Lines 5 units or shorter on both axes are dropped before the overlap test.
            return checkList.stream().filter( l -> l.getBounds().getWidth() > 5 || l.getBounds().getHeight() > 5 ).filter( l -> BaseTableFilter.contains( searchArea2,
                                                                                                                                          l.getBounds() ) ) //
                            .collect( Collectors.toList() );
        }

        public boolean isCandidateElement( DrawableElement text )
        {
            Rectangle2D normed = this.clipArea != null ? getStrokeAdjustedBounds( text ) : LocationUtils.getNormedBounds( text );
            // get second, lower half of text (if horizontal)
            if( text.getType() == ElementType.TextWord && text.getRotation() == 0 )
            {
                // Unrotated words are tested by their lower half only, so text rising above a
                // border does not count as crossing it.
                normed = new Rectangle2D.Double( normed.getX(), normed.getCenterY(), normed.getWidth(), normed.getHeight() / 2.0 );
            }

            // An element is a candidate when it meets the bounds but is neither fully inside the
            // search area nor inside the clip. Such an element crosses the table edge.
            return ( !BaseTableFilter.contains( searchArea, normed ) ) && ( clipArea == null || !clipArea.contains( normed ) )
                    && LocationUtils.intersects( this.bounds, normed );
        }

        /**
         * adjust bounds
         * 
         * @param bounds2 the new table bounds
         */
        private void initBounds( @Nonnull Rectangle2D bounds2 )
        {
            // The search area is the bounds grown by 1.1 on each side. For 100 by 50 at (10, 20)
            // it is 102.2 by 52.2 at (8.9, 18.9).
            double grow = 1.1;
            this.bounds = new Rectangle2D.Double( bounds2.getX(), bounds2.getY(), bounds2.getWidth(), bounds2.getHeight() );

            this.searchArea = new Rectangle2D.Double( bounds2.getX() - grow, bounds2.getY() - grow, bounds2.getWidth() + grow * 2, bounds2.getHeight()
                    + grow * 2 );
        }

        private static Rectangle2D getStrokeAdjustedBounds( PagedElement element )
        {
            double half = 0.1;
            // adjust bounds on elements that contain strokes
            if( element == null )
            {
                return null;
            }

            Rectangle2D bounds = LocationUtils.getNormedBounds( element );
            if( bounds == null )
            {
                return null;
            }

            if( element instanceof LineShape )
            {
                double lw = half;
                if( ( ( LineShape )element ).getStroke() != null )
                {
                    // The stroke width is rounded, with a minimum of 0.1, and half of it is added
                    // on each side. A 1.6 stroke grows the height by 2.
                    lw = Math.max( half, Math.round( ( ( LineShape )element ).getStroke().getLineWidth() ) );
                }

                if( element.getType() == ElementType.LineHorizontal )
                {
                    bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY() - ( lw / 2 ), bounds.getWidth(), bounds.getHeight() + lw );
                }

                if( element.getType() == ElementType.LineVertical )
                {
                    bounds = new Rectangle2D.Double( bounds.getX() - ( lw / 2 ), bounds.getY(), bounds.getWidth() + lw, bounds.getHeight() );
                }
            }

            // Zero-size bounds are widened by 0.1 so that containment tests can succeed.
            if( bounds.getWidth() == 0 )
            {
                bounds = new Rectangle2D.Double( bounds.getX() - ( half / 2 ), bounds.getY(), bounds.getWidth() + ( half ), bounds.getHeight() );
            }

            if( bounds.getHeight() == 0 )
            {
                bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY() - ( half / 2 ), bounds.getWidth(), bounds.getHeight() + ( half ) );
            }

            return bounds;
        }
    }

}
