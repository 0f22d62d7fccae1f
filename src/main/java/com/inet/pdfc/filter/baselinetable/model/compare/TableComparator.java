/*
 * Finds the differences between two tables and returns them as CompareDiffGroup objects. compare()
 * aligns the rows, and then the columns, with ShortestPath and LineCostModel, turning unmatched
 * lines into added-or-removed groups through addUnmatchedGroups and matchSpanRanges. It then walks
 * every matched row and column pair and diffs the cell contents and fill colors, first merging
 * cell areas whose spans differ between the tables. Groups are gathered in a TreeMap keyed by
 * GridPosition, so the output is ordered by the index pair they were filed under. Some steps also
 * change the tables: matchSpanRanges adds children to cells, and compare() keeps per-call state
 * (mergedCells, chainedDiffGroups) to link each group to its neighbours.
 */
package com.inet.pdfc.filter.baselinetable.model.compare;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.CellElement;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.CellKind;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.ColumnElement;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.RowElement;
import com.inet.pdfc.filter.baselinetable.utils.ShortestPath;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.ShapeFillDiff;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Compares two tables
 */
public class TableComparator
{

  /**
   * Passed to AbstractComparator.simpleDiff for cell content diffs and for the replace cost in
   * LineCostModel.
   */
  private IProfile profile;

  /**
   * Decides whether two cell fill colors count as equal in diffCellChildren.
   */
  private PaintComparator paintComparator;

  /**
   * Element-level equality used by areCellsEqual and matchesSplitChildren.
   */
  private IElementComparator elementComparator;

  /**
   * Create a new TableComparator instance
   *
   * @param profile The profile to use for seetings and control
   */
  public TableComparator(IProfile profile)
  {
    elementComparator = ElementComparatorFactory.createComparator(profile);
    paintComparator = new PaintComparator(profile);
    this.profile = profile;
  }

  /**
   * Returns true only if both lists have the same length and every pair of cells matches. A
   * matching pair has widths within 1.1 units (100.0 vs 101.0 passes, 100.0 vs 101.2 fails), the
   * same number of children, and children that are pairwise equal under elementComparator. A pair
   * of nulls at the same index is accepted.
   */
  public boolean areCellsEqual( List<@Nonnull DrawableElement> cells1, List<@Nonnull DrawableElement> cells2 )
  {
    if( cells1.size() != cells2.size() )
    {
      return false;
    }
    List<DrawableElement> cell1ChildList = new ArrayList<>();
    List<DrawableElement> cell2ChildList = new ArrayList<>();
    for( int i = 0; i < cells1.size(); i++ )
    {
      // Every element must be a CellElement; anything else fails at this cast.
      CellElement ce1 = (CellElement)cells1.get( i );
      CellElement ce2 = (CellElement)cells2.get( i );
      if( ce1 == null || ce2 == null )
      {
        if( ce1 == ce2 )
        { // both null
          continue;
        }
        return false;
      }
      // check width
      if( Math.abs( ce1.getBounds().getWidth() - ce2.getBounds().getWidth() ) > 1.1 )
      {
        return false;
      }
      // check content
      if( ce1.getChildren().size() != ce2.getChildren().size() )
      {
        return false;
      }
      // Children are flattened in cell order. Because each cell pair was checked for equal child
      // counts, position i in both flat lists belongs to the same cell pair, so the second loop
      // compares like with like.
      cell1ChildList.addAll( ce1.getChildren() );
      cell2ChildList.addAll( ce2.getChildren() );
    }
    for( int i = 0; i < cell1ChildList.size(); i++ )
    {
      DrawableElement elem1 = cell1ChildList.get( i );
      DrawableElement elem2 = cell2ChildList.get( i );
      if( !elementComparator.isEqual( elem1, elem2 ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Works in three phases: align rows, align columns, then diff each matched cell pair. Throws
   * IllegalStateException if either table is null.
   */
  public List<CompareDiffGroup> compare( TableInformation table1, TableInformation table2 )
  {
    if( table1 == null || table2 == null )
    {
      throw new IllegalStateException( "TableComparator requires a pair of tables to compare" );
    }

    List<RowElement> rows1 = table1.getRows();
    List<RowElement> rows2 = table2.getRows();

    // TreeMap ordering (first index, then second index) fixes the order of the returned groups.
    // Several groups can share one key and keep their insertion order.
    Map<@Nonnull GridPosition, @Nonnull List<CompareDiffGroup>> diffGroups = new TreeMap<>();

    List<Pair<Integer>> rowMatches = new ArrayList<>();
    // find row deletions/insertions
    List<DiffRange> rowMods = findLineChanges( toTableLines( rows1 ), toTableLines( rows2 ), rowMatches );
    addUnmatchedGroups( rowMods, true, table1, table2, diffGroups );

    List<Pair<Integer>> colMatches = new ArrayList<>();
    // find column deletions/insertions
    List<DiffRange> colMods = findLineChanges( buildLines( table1.getStartPage(), rows1 ), buildLines( table2.getStartPage(), rows2 ), colMatches );
    addUnmatchedGroups( colMods, false, table1, table2, diffGroups );

    // Marks which line indices of each table were matched, so the cell-group collectors skip
    // inserted or deleted lines.
    boolean[] rowMap1 = markIndices( true, rowMatches, table1.getRowCount() );
    boolean[] rowMap2 = markIndices( false, rowMatches, table2.getRowCount() );
    boolean[] colMap1 = markIndices( true, colMatches, table1.getColumnCount() );
    boolean[] colMap2 = markIndices( false, colMatches, table2.getColumnCount() );

    // Holds the cells absorbed into a merged area, all of them except the top-left one.
    // takeUnclaimed hands them back as null so that their content is not diffed a second time.
    Set<CellElement> mergedCells = new HashSet<>();
    // Groups whose following elements are still unknown. They get the next fully present cell
    // pair, or the edge just right of the row, as their "after" elements.
    List<CompareDiffGroup> chainedDiffGroups = new ArrayList<>();
    for( Pair<Integer> rp : rowMatches )
    {
      RowElement row1 = rows1.get( rp.get( true ) );
      RowElement row2 = rows2.get( rp.get( false ) );
      // The starting "previous cell" for each row is a 1-unit-wide strip just left of the row,
      // built by createEdgeBounds with before=true. The first diff in the row anchors in front of
      // it.
      CellElement last1 = new CellElement( rp.get( true ), 0, CellKind.none, row1.getPageIndex(), createEdgeBounds( row1.getBounds(), true, false ), null, new ArrayList<DrawableElement>(), row1.getElementID().getDescendant() );
      CellElement last2 = new CellElement( rp.get( false ), 0, CellKind.none, row2.getPageIndex(), createEdgeBounds( row2.getBounds(), true, false ), null, new ArrayList<DrawableElement>(), row2.getElementID().getDescendant() );
      for( Pair<Integer> cp : colMatches )
      {
        // Cells are looked up by matched column index, so cells in inserted or deleted columns are
        // never visited here.
        CellElement cell1 = takeUnclaimed( row1.getCell( cp.get( true ) ), mergedCells );
        CellElement cell2 = takeUnclaimed( row2.getCell( cp.get( false ) ), mergedCells );
        if( cell1 == null && cell2 == null )
        {
          // both cells were merged before. Nothing to do here.
          continue;
        }
        // One side is null here only because takeUnclaimed swallowed a cell that was merged
        // earlier. The other side is reported as an added-or-removed table cell.
        if( cell1 == null || cell2 == null )
        {
          if( cell1 != null && cell2 == null )
          {
            // cell is only present in the first table
            List<PagedElement> before1 = Arrays.asList( new PagedElement[] {
              new StructureElement( ElementType.TableCell, cell1.getBounds(), new ArrayList<>(), cell1.getPage(), (cell1.getChildren().size() > 0 ? cell1.getChildren().get( 0 ).getElementID() : table1.getStartMarker().getElementID()).getDescendant() )
            } );
            ArrayList<PagedElement> before2 = new ArrayList<>();
            // The cell structure element is the group content and last1/last2 are the elements in
            // front of it. The elements after are left null and are filled in later through
            // chainedDiffGroups.
            CompareDiffGroup rdg = new CompareDiffGroup( before1, before2, last1.toPagedElement(), last2.toPagedElement(), null, null, GroupType.AddedOrRemoved );
            addGroup( rdg, rp.get( true ), rp.get( false ), diffGroups );
            chainedDiffGroups.add( rdg );
          }

          if( cell1 == null && cell2 != null )
          {
            // cell is only present in the second table
            ArrayList<PagedElement> before1 = new ArrayList<>();
            List<PagedElement> before2 = Arrays.asList( new PagedElement[] {
              new StructureElement( ElementType.TableCell, cell2.getBounds(), new ArrayList<>(), cell2.getPage(), (cell2.getChildren().size() > 0 ? cell2.getChildren().get( 0 ).getElementID() : table2.getStartMarker().getElementID()).getDescendant() )
            } );
            CompareDiffGroup rdg = new CompareDiffGroup( before1, before2, last1.toPagedElement(), last2.toPagedElement(), null, null, GroupType.AddedOrRemoved );
            addGroup( rdg, rp.get( true ), rp.get( false ), diffGroups );
            chainedDiffGroups.add( rdg );
          }
          // The present cell becomes the anchor for the next group on its side; the missing side
          // keeps its previous anchor.
          last1 = cell1 != null ? cell1 : last1;
          last2 = cell2 != null ? cell2 : last2;
          continue;
        }
        // connect previous diff groups with this new cell to form a sequence
        if( chainedDiffGroups.size() > 0 )
        {
          PagedElement end1 = cell1.toPagedElement();
          PagedElement end2 = cell2.toPagedElement();
          chainedDiffGroups.forEach( dg -> dg.setElementsAfterGroup( end1, end2 ) );
          chainedDiffGroups.clear();
        }

        List<List<CellElement>> cellSet1 = null;
        List<List<CellElement>> cellSet2 = null;
        int rowCount1 = 0;
        int rowCount2 = 0;
        int colCount1 = 0;
        int colCount2 = 0;

        // Merge handling applies only if at least one cell is regular and neither is spanned.
        // collectCellGroups measures how many matched rows and columns share each start cell's
        // span.
        if( (cell1.getKind().isRegular() || cell2.getKind().isRegular()) && cell1.getKind() != CellKind.spanned && cell2.getKind() != CellKind.spanned )
        {
          cellSet1 = collectCellGroups( cell1.getRow(), cell1.getColumn(), table1, rowMap1, colMap1 );
          cellSet2 = collectCellGroups( cell2.getRow(), cell2.getColumn(), table2, rowMap2, colMap2 );
          rowCount1 = cellSet1.size();
          rowCount2 = cellSet2.size();
          colCount1 = rowCount1 > 0 ? cellSet1.get( 0 ).size() : 0;
          colCount2 = rowCount2 > 0 ? cellSet2.get( 0 ).size() : 0;

          // Equal extents on both sides need no merging; the cells are diffed as they are.
          if( rowCount1 != rowCount2 || colCount1 != colCount2 )
          {
            int maxCCount = Math.max( colCount1, colCount2 );
            int maxRCount = Math.max( rowCount1, rowCount2 );
            // Both cells regular with both dimensions different falls through to a plain diff.
            // Example: cell1 spans 2x1, cell2 spans 1x1 and both are regular; the columns agree (1
            // == 1), so both sides are rebuilt as 2x1 areas and compared as merged cells.
            if( !cell1.getKind().isRegular() || !cell2.getKind().isRegular() || rowCount1 == rowCount2 || colCount1 == colCount2 )
            {
              // only compare regular (not merged) cells to merged cells, if both sides have the same number of rows/columns ( if not, it is an insertion or deletion, and not a modification)
              cellSet1 = collectSizedCellGroups( cell1.getRow(), cell1.getColumn(), maxRCount, maxCCount, table1, rowMap1, colMap1 );
              cellSet2 = collectSizedCellGroups( cell2.getRow(), cell2.getColumn(), maxRCount, maxCCount, table2, rowMap2, colMap2 );
              if( cellSet1 == null || cellSet2 == null )
              { // Nothing can be matched, compare unmerged cells itself
                addCellDiffs( diffGroups, chainedDiffGroups, rp, last1, last2, cell1, cell2 );
                last1 = cell1 != null ? cell1 : last1;
                last2 = cell2 != null ? cell2 : last2;
                continue;
              }
              // Merging records every absorbed cell in mergedCells, so later column steps of this
              // row and later rows skip them.
              CellElement merged1 = mergeCells( cellSet1, mergedCells );
              CellElement merged2 = mergeCells( cellSet2, mergedCells );
              diffCellChildren( diffGroups, chainedDiffGroups, rp, last1, last2, merged1, merged2 );
              last1 = cell1 != null ? cell1 : last1;
              last2 = cell2 != null ? cell2 : last2;
              continue;
            }
          }
        }
        addCellDiffs( diffGroups, chainedDiffGroups, rp, last1, last2, cell1, cell2 );
        last1 = cell1 != null ? cell1 : last1;
        last2 = cell2 != null ? cell2 : last2;
      }
      // Groups still pending at the end of the row are closed with a 1-unit strip just right of
      // the row.
      if( chainedDiffGroups.size() > 0 )
      {
        MinifiedDrawableElement before1 = new MinifiedDrawableElement( createEdgeBounds( row1.getBounds(), false, false ), ElementType.TableCell, row1.getPageIndex(), row1.getElementID() );
        MinifiedDrawableElement before2 = new MinifiedDrawableElement( createEdgeBounds( row2.getBounds(), false, false ), ElementType.TableCell, row2.getPageIndex(), row2.getElementID() );
        chainedDiffGroups.forEach( dg -> dg.setElementsAfterGroup( before1, before2 ) );
        chainedDiffGroups.clear();
      }
    }
    // Flattens the per-key lists in key order.
    List<CompareDiffGroup> ret = new ArrayList<>();
    diffGroups.values().forEach( dg -> ret.addAll( dg ) );
    return ret;
  }

  /**
   * Returns an array of length max with true at each index taken from the chosen side of the
   * pairs. Example: pairs (0,0),(2,1), side one, max 3 gives [true, false, true]. An index of max
   * or more would throw.
   */
  private boolean[] markIndices( boolean isIndex1, List<Pair<Integer>> matches, int max )
  {
    boolean[] ret = new boolean[max];
    matches.forEach( p -> ret[p.get( isIndex1 )] = true );
    return ret;
  }

  /**
   * Collects the block of cells that share the start cell's span, moving down matched rows and
   * right along matched columns. Each row stops at the first matched column whose cell differs,
   * and that column also becomes the limit for later rows. Collection ends when the first matched
   * cell of a row differs. Example: a 2x2 span over matched lines gives [[a,b],[c,d]].
   */
  private List<List<CellElement>> collectCellGroups( int startRow, int startColumn, TableInformation ti, boolean[] rowMap, boolean[] colMap )
  {
    List<List<CellElement>> cellSet1 = new ArrayList<>();
    CellElement dummy = ti.getCell( true, startRow, startColumn );
    int maxCols = ti.getColumnCount();
    List<CellElement> rowList = null;
    rows:
    for( int r = startRow; r < ti.getRowCount(); r++ )
    {
      if( rowMap[r] )
      {
        // A row list is stored only once the next matched row begins; the last one is added after
        // the loop.
        if( rowList != null )
        {
          cellSet1.add( rowList );
        }
        rowList = new ArrayList<>();
        for( int c = startColumn; c < maxCols; c++ )
        {
          if( colMap[c] )
          {
            CellElement ce = ti.getCell( true, r, c );
            if( ce.sameSpan( dummy ) )
            {
              rowList.add( ce );
            }
            else if( c == startColumn )
            {
              // The row whose first cell differs is dropped entirely, so the result keeps only the
              // complete rows above it.
              rowList = null;
              break rows;
            }
            else
            {
              maxCols = c;
              break;
            }
          }
        }
      }
    }
    if( rowList != null && !rowList.isEmpty() )
    {
      cellSet1.add( rowList );
    }
    return cellSet1;
  }

  /**
   * Builds a grid of up to targetRowCount matched rows by targetColCount matched columns starting
   * at the given cell. It may be smaller at the table edge. Returns null if the area contains
   * another cell whose kind is neither none nor spanned, meaning an independent cell would be
   * swallowed.
   */
  private List<List<CellElement>> collectSizedCellGroups( int startRow, int startColumn, int targetRowCount, int targetColCount, TableInformation ti, boolean[] rowMap, boolean[] colMap )
  {
    List<List<CellElement>> cellSet1 = new ArrayList<>();
    int r = startRow;
    while( cellSet1.size() < targetRowCount && r < rowMap.length )
    {
      if( !rowMap[r] )
      {
        r++;
        continue;
      }
      int c = startColumn;
      List<CellElement> rowList = new ArrayList<>();
      // The row list is added before it is filled, so it can stay short when the matched columns
      // run out.
      cellSet1.add( rowList );
      while( rowList.size() < targetColCount && c < colMap.length )
      {
        if( !colMap[c] )
        {
          c++;
          continue;
        }

        CellElement ce = ti.getCell( true, r, c );
        if( r != startRow || c != startColumn )
        {
          if( ce.getKind() != CellKind.none && ce.getKind() != CellKind.spanned )
          {
            return null;
          }
        }
        c++;
        rowList.add( ce );
      }
      r++;
    }
    return cellSet1;
  }

  /**
   * Returns a synthetic cell that keeps the first cell's row, column, kind, page, color and ID.
   * Its bounds are the union of all the cells, and its children are those of every non-spanned
   * cell in row-major order. The list must hold at least one row, and the first row at least one
   * cell.
   */
  private CellElement mergeCells( List<List<CellElement>> cells, Set<CellElement> mergedCells )
  {
    CellElement first = cells.get( 0 ).get( 0 );
    @Nonnull
    List<@Nonnull DrawableElement> children = new ArrayList<>();
    List<CellElement> inBounds = new ArrayList<>();
    for( int r = 0; r < cells.size(); r++ )
    {
      List<CellElement> row = cells.get( r );
      for( int c = 0; c < row.size(); c++ )
      {
        CellElement cnext = row.get( c );
        if( r != 0 || c != 0 )
        {
          // create list of merged cells, so duplicate elements will be ignored
          mergedCells.add( cnext );
        }
        // Spanned cells are skipped for content, so the span's content is taken from its owning
        // cell.
        if( cnext.getKind() != CellKind.spanned )
        {
          children.addAll( cnext.getChildren() );
        }
        inBounds.add( cnext );
      }
    }
    return new CellElement( first.getRow(), first.getColumn(), first.getKind(), first.getPage(), LocationUtils.getJoinedBounds( inBounds ), first.getColor(), children, first.getElementID() );
  }

  /**
   * Returns null for a cell that mergeCells absorbed and removes the mark, so each absorbed cell
   * is suppressed once. Other cells are returned unchanged.
   */
  private CellElement takeUnclaimed( CellElement cell2, Set<CellElement> mergedCells )
  {
    if( mergedCells.contains( cell2 ) )
    {
      mergedCells.remove( cell2 );
      cell2 = null;
    }
    return cell2;
  }

  /**
   * Delegates to diffCellChildren.
   */
  private void addCellDiffs( Map<@Nonnull GridPosition, @Nonnull List<CompareDiffGroup>> diffGroups, List<CompareDiffGroup> chainedDiffGroups, Pair<Integer> p, CellElement last1, CellElement last2, CellElement cell1, CellElement cell2 )
  {
    diffCellChildren( diffGroups, chainedDiffGroups, p, last1, last2, cell1, cell2 );
  }

  /**
   * Diffs the children of two cells with simpleDiff and drops groups that only re-break words.
   * Groups that lack front elements get last1/last2; the last group is queued for chaining if it
   * lacks following elements. All groups are filed under the row pair. A Modified group with a
   * ShapeFillDiff is added if the fill colors differ.
   */
  private void diffCellChildren( Map<@Nonnull GridPosition, @Nonnull List<CompareDiffGroup>> diffGroups, List<CompareDiffGroup> chainedDiffGroups, Pair<Integer> p, CellElement last1, CellElement last2, CellElement cell1, CellElement cell2 )
  {
    List<CompareDiffGroup> contentGroups = AbstractComparator.simpleDiff( cell1.getChildren(), cell2.getChildren(), profile, true );
    if( contentGroups != null && contentGroups.size() > 0 )
    {
      removeEquivalentGroups( contentGroups );
      if( contentGroups.size() > 0 )
      {
        CompareDiffGroup first = contentGroups.get( 0 );
        // Only the first group needs front anchors; the later groups follow the earlier ones
        // inside the same cell.
        if( first.getBeforeFirst() == null || first.getBeforeSecond() == null )
        {
          first.setElementsInFrontOfGroup( last1.toPagedElement(), last2.toPagedElement() );
        }
        contentGroups.forEach( dg -> addGroup( dg, p.get( true ), p.get( false ), diffGroups ) );

        CompareDiffGroup last = contentGroups.get( contentGroups.size() - 1 );
        if( last.getAfterFirst() == null || last.getAfterSecond() == null )
        {
          chainedDiffGroups.add( last );
        }
      }
    }
    if( !paintComparator.isEqual( cell1.getColor(), cell2.getColor() ) )
    {
      if( cell1.getKind() != CellKind.spanned && cell2.getKind() != CellKind.spanned )
      {
        // color comparison only makes sense when no cell in the sequence ist marked with 'spanned', as this hints at contents of a merged cell
        List groups = new ArrayList<>();
        groups.add( new ShapeFillDiff( cell1.getColor(), cell2.getColor() ) );
        Modification m = new Modification( DiffGroup.GroupType.Modified, cell1, cell2, groups );
        CompareDiffGroup dg = new CompareDiffGroup( m, DiffGroup.GroupType.Modified );
        addGroup( dg, p.get( true ), p.get( false ), diffGroups );
      }
    }
  }

  /**
   * Files a group under the (index1, index2) key, creating the list on first use.
   */
  private void addGroup( CompareDiffGroup g, int index1, int index2, Map<@Nonnull GridPosition, @Nonnull List<CompareDiffGroup>> diffGroups )
  {
    GridPosition gp = new GridPosition( index1, index2 );
    List<CompareDiffGroup> list = diffGroups.get( gp );
    if( list == null )
    {
      list = new ArrayList<>();
      diffGroups.put( gp, list );
    }
    list.add( g );
  }

  /**
   * Sort key for the diff map: ordered by row, then by column. equals and hashCode use the same
   * two fields, which keeps them consistent with compareTo.
   */
  private static class GridPosition
      implements Comparable
  {

    private int row;

    private int column;

    /**
     * Create new position
     * 
     * @param row The row of the position
     * @param column The column of the position
     */
    public GridPosition(int row, int column)
    {
      this.row = row;
      this.column = column;
    }

    /**
     * Negative, zero or positive as for Integer.compare, with the row deciding first. Example:
     * (1,5) sorts before (2,0), and (2,0) before (2,3).
     */
    public int compareWith( @Nonnull GridPosition other )
    {
      int c = Integer.compare( row, other.row );
      if( c == 0 )
      {
        c = Integer.compare( column, other.column );
      }
      return c;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      // Standard 31-based mix. For (1,2): 31*1+1 = 32, then 31*32+2 = 994.
      final int prime = 31;
      int result = 1;
      result = prime * result + row;
      result = prime * result + column;
      return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( obj == null )
      {
        return false;
      }
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      GridPosition other = (GridPosition)obj;
      if( row != other.row )
      {
        return false;
      }
      if( column != other.column )
      {
        return false;
      }
      return true;
    }

    /**
     * Comparable is raw, so the argument is cast and a non-GridPosition argument throws
     * ClassCastException.
     */
    @Override
    public int compareTo( @Nonnull Object o )
    {
      return this.compareWith( (GridPosition)o );
    }
  }

  /**
   * Removes added-or-removed groups whose removed and added sides hold the same text, either as
   * plain joined labels or once the break offsets of split words are written as '-'. Example: a
   * split word labelled "table" with a break offset of 3 joins as "tab-le", which equals the added
   * words "tab-" and "le".
   */
  private void removeEquivalentGroups( List<CompareDiffGroup> diffGroups )
  {
    for( ListIterator<CompareDiffGroup> itGroup = diffGroups.listIterator(); itGroup.hasNext(); )
    {
      CompareDiffGroup group = itGroup.next();
      if( group.getType() != GroupType.AddedOrRemoved )
      {
        continue;
      }
      List<PagedElement> added = group.getAddedElements();
      List<PagedElement> removed = group.getRemovedElements();
      // A group needs both sides filled to be a rewording; pure insertions and deletions stay.
      if( added.size() < 1 || removed.size() < 1 )
      {
        continue;
      }
      if( !(isWordSequence( added ) && isWordSequence( removed )) )
      {
        continue;
      }
      // Two single unsplit words can only differ in text here, so such groups are kept without
      // joining labels.
      if( added.size() == 1 && removed.size() == 1 )
      {
        if( !(isSplitWord( added.get( 0 ) ) || isSplitWord( removed.get( 0 ) )) )
        {
          // if there is exactly one word in both list they can only be equal, if a word was split into two elements
          continue;
        }
      }
      String labels1 = joinLabels( removed, false );
      String labels2 = joinLabels( added, false );
      if( labels1.equals( labels2 ) )
      {
        itGroup.remove();
      }
      else
      {
        // check if one text is split by additional breaks
        labels1 = joinLabels( removed, true );
        labels2 = joinLabels( added, true );
        if( labels1.equals( labels2 ) )
        {
          itGroup.remove();
        }
      }
    }
  }

  /**
   * Concatenates the labels with no separator. If addedBreaks is set, each split word gets a '-'
   * at every break offset. The offsets must lie in the label's range in ascending order, or
   * substring throws.
   */
  private String joinLabels( List<PagedElement> elements, boolean addedBreaks )
  {
    StringBuilder sb = new StringBuilder();
    for( PagedElement e : elements )
    {
      if( addedBreaks && e.getType() == ElementType.TextWord && ((WordElement)e).hasAdditionalBounds() )
      {
        WordElement we = (WordElement)e;
        List<AdditionalBoundsInfo> additionals = we.getAdditionalBounds();
        String label = we.getLabel();
        int start = 0;
        for( AdditionalBoundsInfo abi : additionals )
        {
          sb.append( label.substring( start, abi.getBreakOffset() ) );
          sb.append( '-' );
          start = abi.getBreakOffset();
        }
        sb.append( label.substring( start ) );
      }
      else
      {
        sb.append( e.getLabel() );
      }
    }
    return sb.toString();
  }

  /**
   * True for a single TextWord. For several elements it is true at once if the first is a split
   * word. Otherwise all must be TextWords with exactly one line change. Example: words spanning x
   * 10–40 and 50–70 at y 100, then x 10–30 at y 112, have one change and return true. Empty lists
   * and zero or two changes return false.
   */
  private boolean isWordSequence( List<PagedElement> elements )
  {
    if( elements.size() == 1 )
    {
      return elements.get( 0 ).getType() == ElementType.TextWord;
    }
    if( elements.size() > 1 )
    {
      int cur = 0;
      PagedElement e1 = elements.get( cur++ );
      if( isSplitWord( e1 ) )
      {
        return true;
      }
      boolean lo = false;

      while( cur < elements.size() )
      {
        PagedElement e2 = elements.get( cur++ );
        if( e1.getType() != ElementType.TextWord || e2.getType() != ElementType.TextWord )
        {
          return false;
        }
        Rectangle2D b1 = e1.getBounds();
        Rectangle2D b2 = e2.getBounds();
        // A line change is a word starting left of the previous word's right edge with a larger y.
        boolean addedLine = b1.getMaxX() > b2.getMinX() && b1.getY() < b2.getY();
        if( addedLine )
        {
          if( lo ) // only one added line
          {
            return false;
          }
          lo = true;
        }
        e1 = e2;
      }
      return lo;
    }
    return false;
  }

  /**
   * A split word is a TextWord that carries additional bounds.
   */
  private boolean isSplitWord( PagedElement e1 )
  {
    if( e1.getType() != ElementType.TextWord )
    {
      return false;
    }
    WordElement we = (WordElement)e1;
    return we.hasAdditionalBounds();
  }

  /**
   * Merges adjacent ranges in place and lets matchSpanRanges discard ranges caused by split
   * spanned cells. Each remaining range becomes one AddedOrRemoved group of whole row or column
   * elements, filed under the range's start indices. Does nothing for an empty list.
   */
  private void addUnmatchedGroups( List<DiffRange> matches, boolean isRow, TableInformation tt1, TableInformation tt2, Map<@Nonnull GridPosition, @Nonnull List<CompareDiffGroup>> diffGroups )
  {
    if( matches.size() == 0 )
    {
      return;
    }

    Iterator<DiffRange> it = matches.iterator();
    DiffRange cur = null;
    while( it.hasNext() )
    {
      DiffRange next = it.next();
      if( cur == null )
      {
        cur = next;
        continue;
      }
      // Example: a range at first index 3 with one first-table line and second index 2 with none
      // absorbs the next range at (4, 2). The merged range keeps this range's leading and trailing
      // lines.
      if( cur.isAdjacent( next ) )
      {
        cur.merge( next );
        it.remove();
      }
      else
      {
        cur = next;
      }
    }

    matchSpanRanges( matches, isRow, tt1, tt2, true, diffGroups );
    matchSpanRanges( matches, isRow, tt1, tt2, false, diffGroups );

    for( DiffRange line : matches )
    {
      List<PagedElement> elements1 = line.getFirstElements();
      List<PagedElement> elements2 = line.getSecondElements();

      DrawableElement before1 = line.getLeadingFirst() != null ? line.getLeadingFirst().toElement() : null;
      DrawableElement before2 = line.getLeadingSecond() != null ? line.getLeadingSecond().toElement() : null;
      DrawableElement after1 = line.getTrailingFirst() != null ? line.getTrailingFirst().toElement() : null;
      DrawableElement after2 = line.getTrailingSecond() != null ? line.getTrailingSecond().toElement() : null;
      CompareDiffGroup cdg = new CompareDiffGroup( elements1, elements2, before1, before2, after1, after2, DiffGroup.GroupType.AddedOrRemoved );
      addGroup( cdg, line.firstIndex, line.secondIndex, diffGroups );
    }

  }

  /**
   * Handles ranges that have lines on only one side ("main") and may just be a spanned cell split
   * into more lines. The first pass checks whether a span covers the range. The second pass tests,
   * per crossing line, whether the inserted content plus a neighbour cell equals the matching cell
   * of the other table. Fully explained ranges are removed. Finally, span content in kept ranges
   * is copied to the line after them.
   */
  protected void matchSpanRanges( List<DiffRange> matches, boolean isRow, TableInformation tt1, TableInformation tt2, boolean forSecond, Map<@Nonnull GridPosition, @Nonnull List<CompareDiffGroup>> diffGroups )
  {
    // Row ranges are checked against vertical spans, column ranges against horizontal ones.
    CellKind spanMode = isRow ? CellKind.vertical : CellKind.horizontal;
    TableInformation ttMain = forSecond ? tt2 : tt1;
    TableInformation ttOther = forSecond ? tt1 : tt2;
    // Number of crossing lines: columns when rows are compared, rows when columns are.
    int target = ttMain.getCount( !isRow );
    for( Iterator<DiffRange> rangeIter = matches.iterator(); rangeIter.hasNext(); )
    {
      DiffRange rg = rangeIter.next();
      List<TableLine> mainLines = forSecond ? rg.getSecondLines() : rg.getFirstLines();
      if( mainLines.isEmpty() )
      {
        continue;
      }
      List<TableLine> otherLines = forSecond ? rg.getFirstLines() : rg.getSecondLines();
      if( !otherLines.isEmpty() )
      {
        continue;
      }

      boolean trailingCheck = false;
      boolean leadingCheck = false;
      int removeStart = forSecond ? rg.secondIndex : rg.firstIndex;
      int removeEnd = removeStart + mainLines.size();

      // Stops at the first crossing line whose span covers the whole range. It records whether
      // that span starts before the range (leading) and continues right after it (trailing).
      for( int otherIndex = 0; otherIndex < target; otherIndex++ )
      {
        List<CellElement> otherTable = ttMain.getCells( !isRow, otherIndex );
        int b = removeEnd + 1;
        CellElement possibleHeaderCell = null;
        // find the first cell above the range that is not covered by a span
        for( int i = removeStart; i >= 0; i-- )
        {
          CellElement ce = otherTable.get( i );
          if( ce.getKind() == CellKind.spanned )
          {
            continue;
          }
          if( ce.getKind() == spanMode )
          {
            b = i;
            possibleHeaderCell = ce;
          }
          break;
        }
        if( possibleHeaderCell != null )
        {
          boolean spansRange = true;
          for( int i1 = b + 1; i1 < removeEnd; i1++ )
          {
            if( !otherTable.get( i1 ).sameSpan( possibleHeaderCell ) )
            {
              spansRange = false;
              break;
            }
          }
          if( spansRange )
          {
            // check leading part
            leadingCheck |= b < removeStart;

            // check trailing part
            trailingCheck |= (otherTable.size() > removeEnd && otherTable.get( removeEnd ).sameSpan( possibleHeaderCell ));
            break;
          }
        }
      }
      boolean checked = true;
      List<CompareDiffGroup> tempGroups = new ArrayList<>();
      // Per crossing line, changedCells holds the range cells that are not spanned. header is the
      // last cell of the span kind; a none cell clears it.
      for( int col = 0; col < target; col++ )
      {
        List<CellElement> changedCells = new ArrayList<>();

        CellElement header = null;
        boolean removeAdded = false;
        for( TableLine ln : mainLines )
        {
          CellElement c = ln.cells.get( col );
          CellKind kind = c.getKind();
          if( kind != CellKind.spanned )
          {
            changedCells.add( c );
          }
          if( kind == spanMode )
          {
            header = c;
          }
          else
          {
            if( kind == CellKind.none )
            {
              header = null;
            }
          }
        }

        if( changedCells.isEmpty() )
        {
          // all cells are covered by the span above or below
          continue;
        }

        // A content-bearing span that keeps going past the range is genuine data, so the range is
        // kept.
        if( header != null )
        {
          int headerIndex = forSecond ? rg.secondIndex : rg.firstIndex;
          CellElement nextCell = ttMain.getCell( isRow, headerIndex + mainLines.size(), col );
          // a header that continues after the range and has content keeps the range
          if( nextCell != null && nextCell.sameSpan( header ) && !(header).getChildren().isEmpty() )
          {
            checked = false;
          }
        }
        else
        {
          List<DrawableElement> addedElements = changedCells.stream().flatMap( c -> c.getChildren().stream() ).collect( Collectors.toList() );
          // Empty inserted content defers any Replaced groups into tempGroups; they are filed only
          // if the whole range is removed.
          if( addedElements.isEmpty() )
          {
            removeAdded = true;
          }
          boolean leadingRemoved = false;
          boolean trailingRemoved = false;
          if( leadingCheck )
          {
            CellElement oc = ttOther.getCell( isRow, (forSecond ? rg.firstIndex : rg.secondIndex) - 1, col );
            CellElement mc = ttMain.getCell( isRow, (forSecond ? rg.secondIndex : rg.firstIndex) - 1, col );
            // The leading case matches when the other table's cell before the range holds the main
            // cell before the range's children followed by the inserted children.
            leadingRemoved = oc != null && matchesSplitChildren( oc.getChildren(), mc.getChildren(), addedElements );
            if( leadingRemoved )
            {
              List<PagedElement> leadingOther = new ArrayList<>( changedCells );
              leadingOther.add( 0, mc );
              List<PagedElement> removed = CollectionUtils.toList( new PagedElement[] {
                oc
              } );
              List<PagedElement> added = leadingOther;

              CompareDiffGroup cdg = new CompareDiffGroup(
                                                           forSecond ? removed : added,
                                                           forSecond ? added : removed,
                                                           rg.leadingFirst.toElement(),
                                                           rg.leadingSecond.toElement(),
                                                           rg.trailingFirst.toElement(),
                                                           rg.trailingSecond.toElement(),
                                                           GroupType.Replaced );
              if( removeAdded )
              {
                tempGroups.add( cdg );
              }
              else
              {
                addGroup( cdg, rg.firstIndex, rg.secondIndex, diffGroups );
              }
              // The preceding main cell takes over the inserted children, so the later
              // cell-by-cell diff sees the combined content.
              mc.getChildren().addAll( addedElements );
            }
          }
          if( trailingCheck && !leadingRemoved )
          {
            CellElement oc = ttOther.getCell( isRow, forSecond ? rg.firstIndex : rg.secondIndex, col );
            CellElement mc = ttMain.getCell( isRow, (forSecond ? rg.secondIndex : rg.firstIndex) + mainLines.size(), col );
            // The trailing case matches when the other table's cell holds the inserted children
            // followed by the children of the main cell after the range.
            trailingRemoved = oc != null && matchesSplitChildren( oc.getChildren(), addedElements, mc.getChildren() );
            if( trailingRemoved )
            {
              List<PagedElement> trailingOther = new ArrayList<>( changedCells );
              trailingOther.add( mc );
              List<PagedElement> removed = CollectionUtils.toList( new PagedElement[] {
                oc
              } );
              List<PagedElement> added = trailingOther;

              CompareDiffGroup cdg = new CompareDiffGroup(
                                                           forSecond ? removed : added,
                                                           forSecond ? added : removed,
                                                           rg.leadingFirst.toElement(),
                                                           rg.leadingSecond.toElement(),
                                                           rg.trailingFirst.toElement(),
                                                           rg.trailingSecond.toElement(),
                                                           GroupType.Replaced );
              if( removeAdded )
              {
                tempGroups.add( cdg );
              }
              else
              {
                addGroup( cdg, rg.firstIndex, rg.secondIndex, diffGroups );
              }
              // Prepended so that the content order matches the other table's cell.
              mc.getChildren().addAll( 0, addedElements );
            }
          }
          if( !leadingRemoved && !trailingRemoved )
          {
            // at least one cell has content that can't be matched by split cells, so do not remove the diff group
            checked = false;
          }
        }
      }

      // All crossing lines were explained by split content, so the range produces no
      // added-or-removed group.
      if( checked )
      {
        rangeIter.remove();

        // add the groups that were created for the split content
        if( !tempGroups.isEmpty() )
        {
          tempGroups.forEach( g -> addGroup( g, rg.firstIndex, rg.secondIndex, diffGroups ) );
        }
      }
    }

    // move the children of spanned cells to the line following the range
    for( DiffRange rg : matches )
    {
      List<TableLine> mainLines = forSecond ? rg.getSecondLines() : rg.getFirstLines();
      for( int lineNo = 0; lineNo < mainLines.size(); lineNo++ )
      {
        TableLine line = mainLines.get( lineNo );
        cells:
        for( int c = 0; c < line.cells.size(); c++ )
        {
          CellElement anchor = line.cells.get( c );
          if( anchor.getKind() != spanMode )
          {
            continue;
          }
          // test if cells below are the same (thus it is not a helper row, but a real change)
          for( int nextLine = lineNo + 1; nextLine < mainLines.size(); nextLine++ )
          {
            TableLine nextMainLine = mainLines.get( nextLine );
            CellElement nextCell = nextMainLine.getCells().get( c );
            if( !nextCell.sameSpan( anchor ) )
            {
              // not the same cell, can't be handled here
              continue cells;
            }
          }
          if( ttOther.getCount( isRow ) < anchor.getIndex( isRow ) + mainLines.size() - lineNo )
          {
            continue;
          }
          List<CellElement> protoLine = ttMain.getCells( isRow, anchor.getIndex( isRow ) + mainLines.size() - lineNo );
          if( protoLine == null )
          {
            // no matching line that could be checked (at end of the table)
            continue;
          }
          CellElement dest = protoLine.get( c );
          if( dest.sameSpan( anchor ) )
          {
            List<DrawableElement> add = anchor.getChildren();
            dest.getChildren().addAll( add );
          }

        }
      }
    }
  }

  /**
   * True only if original is exactly childrenStart followed by childrenEnd under
   * elementComparator. Example: sizes 3, 1 and 2 compare original[0] with start[0], and
   * original[1] and original[2] with end[0] and end[1].
   */
  private boolean matchesSplitChildren( @Nonnull List<@Nonnull DrawableElement> original, @Nonnull List<@Nonnull DrawableElement> childrenStart, @Nonnull List<@Nonnull DrawableElement> childrenEnd )
  {
    if( original.size() != childrenStart.size() + childrenEnd.size() )
    {
      return false;
    }
    for( int i = 0; i < childrenStart.size(); i++ )
    {
      if( !elementComparator.isEqual( original.get( i ), childrenStart.get( i ) ) )
      {
        return false;
      }
    }
    for( int i1 = childrenStart.size(); i1 < original.size(); i1++ )
    {
      if( !elementComparator.isEqual( original.get( i1 ), childrenEnd.get( i1 - childrenStart.size() ) ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * One row line per row, keeping each row's page, index and cells.
   */
  private List<TableLine> toTableLines( List<RowElement> rows )
  {
    return rows.stream().map( row -> new TableLine( row.getPageIndex(), true, row.getIndex(), row.getCells() ) ).collect( Collectors.toList() );
  }

  /**
   * Transposes the rows into column lines, taking the column count from the first row; the row
   * list must not be empty.
   */
  private List<TableLine> buildLines( int pageIndex, List<RowElement> rows )
  {
    List<TableLine> colLines = new ArrayList<>();
    int colCount = rows.get( 0 ).getCellCount();
    for( int c = 0; c < colCount; c++ )
    {
      List<CellElement> cols = new ArrayList<>();
      for( RowElement row : rows )
      {
        cols.add( row.getCell( c ) );
      }
      TableLine ln = new TableLine( pageIndex, false, c, cols );
      colLines.add( ln );
    }
    return colLines;
  }

  /**
   * Turns the ShortestPath edit script into ranges. A change with no "from" is a second-table
   * line, one with no "to" is a first-table line, and a change with both is a match recorded in
   * matches. Each range's leading lines are the last matched pair before it; its trailing lines
   * are the next matched pair. Both lists must be non-empty.
   */
  private List<DiffRange> findLineChanges( List<TableLine> rows1, List<TableLine> rows2, List<Pair<Integer>> matches )
  {
    List<ShortestPath<TableComparator.TableLine>.Change> path = new ShortestPath<TableComparator.TableLine>( new LineCostModel() ).findPath( rows1, rows2 );
    List<DiffRange> mods = new ArrayList<>();
    // Before any match, ranges are anchored to virtual lines just before the first line.
    TableLine leadingRow1 = rows1.get( 0 ).shifted( true );
    TableLine leadingRow2 = rows2.get( 0 ).shifted( true );
    for( ShortestPath.Change c : path )
    {
      int index1 = c.getIndex1();
      int index2 = c.getIndex2();
      TableLine first = null;
      if( c.getFrom() == null )
      {
        DiffRange tc = new DiffRange( null, first = (TableLine)c.getTo(), leadingRow1, leadingRow2, index1, index2 );
        mods.add( tc );
        if( first == null )
        {
          throw new IllegalStateException(); // no valid input?!?
        }
      }
      else
      {
        if( c.getTo() == null )
        {
          DiffRange tc = new DiffRange( (TableLine)c.getFrom(), null, leadingRow1, leadingRow2, index1, index2 );
          mods.add( tc );
        }
        else
        {
          leadingRow1 = (TableLine)c.getFrom();
          leadingRow2 = (TableLine)c.getTo();
          
          // Back-fills trailing lines on all ranges created since the previous match, stopping at
          // the first range that already has them.
          for( int mi = mods.size()-1; mi >= 0; mi-- )
          {
            DiffRange last = mods.get( mi );
            if( last.getTrailingFirst() == null )
            {
              last.setTrailing( leadingRow1, leadingRow2 );
            }
            else
            {
              break;
            }
          }
          matches.add( new Pair<Integer>( index1, index2 ) );
        }
      }
    }

    // add trailing rows
    TableLine trailingRow1 = rows1.get( rows1.size() - 1 ).shifted( false );
    TableLine trailingRow2 = rows2.get( rows2.size() - 1 ).shifted( false );
    for( int mi = mods.size()-1; mi >= 0; mi-- )
    {
      DiffRange last = mods.get( mi );
      if( last.getTrailingFirst() == null )
      {
        last.setTrailing( trailingRow1, trailingRow2 );
      }
      else
      {
        break;
      }
    }
    return mods;
  }

  /**
   * Returns a 1-unit strip touching the rectangle. For (10,20,100,30): before/vertical gives
   * (9,20,1,30), before/horizontal gives (10,19,100,1), after/vertical gives (110,20,1,30) and
   * after/horizontal gives (10,50,100,1).
   */
  private Rectangle2D.Float createEdgeBounds( Rectangle2D cur, boolean before, boolean isHorizontalForUpDown )
  {
    float x = (float)cur.getX();
    float w = (float)cur.getWidth();
    float y = (float)cur.getY();
    float h = (float)cur.getHeight();
    if( before )
    {
      if( isHorizontalForUpDown )
      {
        return new Rectangle2D.Float( x, y - 1, w, 1 );
      }
      return new Rectangle2D.Float( x - 1, y, 1, h );
    }
    else
    {
      if( isHorizontalForUpDown )
      {
        return new Rectangle2D.Float( x, y + h, w, 1 );
      }
      return new Rectangle2D.Float( x + w, y, 1, h );
    }
  }

  /**
   * A row or column as an ordered list of cells, with bounds and a drawable element that are
   * computed lazily and cached.
   */
  private class TableLine
  {
    private int index;

    private int pageIndex;

    private boolean isRow;

    private List<CellElement> cells;

    /**
     * Either computed once by getBounds or set directly by shifted.
     */
    private Rectangle2D bounds;

    private DrawableElement element;

    /**
     * Create a new line as a list of cells
     * 
     * @param pageIndex The page index of the line
     * @param isRow If true, the cells form a row, otherwise a column
     * @param index The index of the line
     * @param cells The list of cells
     */
    public TableLine(int pageIndex, boolean isRow, int index, List<CellElement> cells)
    {
      this.pageIndex = pageIndex;
      this.isRow = isRow;
      this.index = index;
      this.cells = cells;
    }

    /**
     * Gets the bounds of the row or column
     *
     * @return The bounds computed from the cells of this line
     */
    public Rectangle2D getBounds()
    {
      // Rows take the horizontal union and the vertical overlap of their cells; columns take the
      // vertical union and the horizontal overlap of their non-spanned cells. A cell spanning
      // several lines therefore does not widen the line. Example row: cells (0,10,50,20) and
      // (50,10,50,40) give (0,10,100,20).
      if( bounds == null )
      {
        double minX = isRow ? Double.MAX_VALUE : Double.MIN_VALUE;
        double minY = isRow ? Double.MIN_VALUE : Double.MAX_VALUE;
        double maxX = isRow ? Double.MIN_VALUE : Double.MAX_VALUE;
        double maxY = isRow ? Double.MAX_VALUE : Double.MIN_VALUE;
        for( CellElement ce : cells )
        {
          if( ce == null )
          {
            continue;
          }
          Rectangle2D b = ce.getBounds();
          if( isRow )
          {
            minX = Math.min( minX, b.getX() );
            maxX = Math.max( maxX, b.getMaxX() );
            minY = Math.max( minY, b.getY() );
            maxY = Math.min( maxY, b.getMaxY() );
          }
          else
          {
            if( ce.getKind() != CellKind.spanned )
            {
              minX = Math.max( minX, b.getX() );
              maxX = Math.min( maxX, b.getMaxX() );
            }
            minY = Math.min( minY, b.getY() );
            maxY = Math.max( maxY, b.getMaxY() );
          }
        }
        bounds = new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
      }
      return bounds;
    }

    /**
     * Builds a RowElement or ColumnElement with float bounds and no children. Its ID descends from
     * the first cell's ID, or is DUMMY for lines without cells, such as shifted lines.
     */
    public DrawableElement toElement()
    {
      if( element == null )
      {
        Rectangle2D b = getBounds();
        ElementID refID = cells.isEmpty() ? ElementID.DUMMY : cells.get( 0 ).getElementID().getDescendant();
        Rectangle2D.Float bx2 = new Rectangle2D.Float( (float)b.getX(), (float)b.getY(), (float)b.getWidth(), (float)b.getHeight() );
        if( isRow )
        {
          element = new RowElement( pageIndex, index, bx2, new ArrayList<>(), refID );
        }
        else
        {
          element = new ColumnElement( pageIndex, index, bx2, new ArrayList<>(), refID );
        }
      }
      return element;
    }

    public List<CellElement> getCells()
    {
      return cells;
    }

    /**
     * Create the same line before/after
     * 
     * @param header true, if the new line should be before this line, false for after
     * @return A new line that is just before/after.
     */
    public TableLine shifted( boolean header )
    {
      // Returns a cell-less line with index ±1 whose bounds are an edge strip: above or below for
      // rows, left or right for columns.
      TableLine ret = new TableLine( pageIndex, isRow, header ? index - 1 : index + 1, new ArrayList<CellElement>() );
      ret.bounds = createEdgeBounds( getBounds(), header, isRow ); // bounds are taken directly from current line 
      return ret;
    }
  }

  private class LineCostModel
      implements ShortestPath.CostModel<TableLine>
  {

    /**
     * Adding or removing a line costs 1.
     */
    @Override
    public double removeCost( TableLine sl )
    {
      return 1.0;
    }

    @Override
    public double addCost( TableLine sl )
    {
      return 1.0;
    }

    /**
     * Cost is the share of children that simpleDiff reports as added or removed, times 2.1.
     * Example: 4 and 4 children with one added and one removed cost 2/8*2.1 = 0.525, while a total
     * mismatch costs 2.1, more than a removal plus an addition (2.0). Two lines without content
     * cost 0.
     */
    @Override
    public double replaceCost( TableLine a, TableLine b )
    {
      int totalSize = 0;
      List<DrawableElement> ac = new ArrayList<>( 5 * a.getCells().size() );
      for( CellElement c : a.getCells() )
      {
        // Spanned cells and null cells add nothing, so span content counts only at its owning
        // cell.
        if( c == null || c.getKind() == CellKind.spanned )
        {
          continue;
        }
        List<DrawableElement> children = c.getChildren();
        if( children.isEmpty() )
        {
          continue;
        }
        ac.addAll( children );
      }
      List<DrawableElement> bc = new ArrayList<>( 5 * b.getCells().size() );
      for( CellElement c : b.getCells() )
      {
        if( c == null || c.getKind() == CellKind.spanned )
        {
          continue;
        }
        List<DrawableElement> children = c.getChildren();
        if( children.isEmpty() )
        {
          continue;
        }
        bc.addAll( children );
      }

      totalSize += ac.size() + bc.size();

      if( ac.size() + bc.size() == 0 )
      {
        return totalSize;
      }
      List<CompareDiffGroup> dgs = AbstractComparator.simpleDiff( ac, bc, profile, false );
      int replaceSize = 0;
      for( CompareDiffGroup g : dgs )
      {
        // count added and removed elements
        replaceSize += g.getAddedElements().size();
        replaceSize += g.getRemovedElements().size();
      }
      return (double)replaceSize / totalSize * 2.1; // replacement cost is slightly higher than add+remove, but scaled to the diff of the contents
    }
  }

  /**
   * A run of consecutive lines present in only one table. It stores the start index for each table
   * and the neighbouring lines before and after the run, used as anchors for the resulting group.
   */
  private class DiffRange
  {
    @Nonnull
    private List<@Nonnull TableLine> firstLines;

    @Nonnull
    private List<@Nonnull TableLine> secondLines;
    
    private TableLine leadingFirst, leadingSecond;
    private TableLine trailingFirst, trailingSecond;
    
    private int firstIndex, secondIndex;

    /**
     * Create a new range of added or removed lines.
     * 
     * @param line1 The line of the first table, or null
     * @param line2 The line of the second table, or null
     * @param before1 The line before the range in the first table
     * @param before2 The line before the range in the second table
     * @param index1 The index in the first table
     * @param index2 The index in the second table
     */
    public DiffRange(TableLine line1, TableLine line2, TableLine before1, TableLine before2, int index1, int index2)
    {
      firstLines = (line1 != null ? CollectionUtils.toList( new TableLine[] {line1} ) : new ArrayList<TableLine>());
      secondLines = (line2 != null ? CollectionUtils.toList( new TableLine[] {line2} ) : new ArrayList<TableLine>());
      
      this.leadingFirst = before1;
      this.leadingSecond = before2;
      this.firstIndex = index1;
      this.secondIndex = index2;
    }
    
    public void setTrailing( TableLine first, TableLine second )
    {
      this.trailingFirst = first;
      this.trailingSecond = second;
    }
    
    public TableLine getLeadingFirst()
    {
      return leadingFirst;
    }
    
    public TableLine getLeadingSecond()
    {
      return leadingSecond;
    }
    
    public TableLine getTrailingFirst()
    {
      return trailingFirst;
    }
    
    public TableLine getTrailingSecond()
    {
      return trailingSecond;
    }

    public List<PagedElement> getSecondElements()
    {
      return secondLines.stream().map( tl -> tl.toElement() ).collect( Collectors.toList() );
    }

    public List<PagedElement> getFirstElements()
    {
      return firstLines.stream().map( tl -> tl.toElement() ).collect( Collectors.toList() );
    }

    /**
     * Checks whether the next range directly follows this one
     * 
     * @param next The next change to check
     * @return true, if the next change could be merged.
     */
    public boolean isAdjacent( DiffRange next )
    {
      // Example: a range at (3, 2) with one first line and no second lines is adjacent to a range
      // at (4, 2).
      return next.firstIndex == firstIndex + firstLines.size() && next.secondIndex == secondIndex + secondLines.size();
    }

    /**
     * Merge two adjacent ranges
     * @param next The second range that is merged into this one
     */
    public void merge( DiffRange next )
    {
      // Only the lines are appended; the leading and trailing lines of this range stay.
      firstLines.addAll( next.firstLines );
      secondLines.addAll( next.secondLines );
    }

    public List<TableLine> getFirstLines()
    {
      return firstLines;
    }

    public List<TableLine> getSecondLines()
    {
      return secondLines;
    }
  }
}
