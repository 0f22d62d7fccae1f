/*
 * Rates how table-like a ScanTable's borders are by walking every cell once in calculate and
 * storing the result for getScore. A missing cell or a single visible cell gives 0, and a table
 * where every unmerged cell has strokes on all four sides gives 1. Otherwise a base value of 1 or
 * 0.75 is scaled down by factors for missing outer strokes, rows without a full bottom border,
 * cells with visible borders or row spans, and cells lacking a stroke. copy returns a new scorer
 * that has not yet calculated.
 */
package com.inet.pdfc.filter.baselinetable.model.scan.score;

import com.inet.pdfc.filter.baselinetable.model.scan.CellBorders.Side;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable.BorderStyle;

import javax.annotation.Nonnull;

/**
 * Calculate a table score based on the borders.
 */
public class BorderScorer implements TableScorer
{
  /**
   * Result of the last calculate; 0 until calculate runs.
   */
  private double score;

  @Override
  public double getScore()
  {
    return score;
  }

  @Nonnull
  @Override
  public TableScorer copy()
  {
    return new BorderScorer();
  }

  @Override
  public void calculate( ScanTable table )
  {
    this.score = 1;
    // Counts cells with a visible border or a row span, merged cells included.
    int tmp = 0;
    // Counts rows other than the last whose unmerged cells all draw a bottom border.
    int mergedCellsBottomBorders = 0;
    boolean allHorizontalBordersDrawn = true;
    // Stays true only while every checked first-column left border and last-column right border
    // has a stroke.
    boolean hasFullStroke = true;
    int cellsWithFullBorder = 0;
    int borderwithShapecells = 0;
    boolean fullVisibleCells = true;
    int rows = table.getRowCount();
    int visibleCell = 0;
    for( int r = 0; r < rows; r++ )
    {
      boolean hasFullHorizontalBottom = true;
      for( int c = 0; c < table.getColumnCount(); c++ )
      {
        com.inet.pdfc.filter.baselinetable.model.scan.ScanTable.TableCell cell = table.getCell( r, c );
        if( cell == null )
        {
          this.score = 0;
          return;
        }
        if( cell.isVisibleBorder() || cell.hasRowSpan() )
        {
          tmp++;
        }

        // Merged cells are left out of every style check and of visibleCell.
        if( cell.isMerged() )
        {
          continue;
        }
        visibleCell++;

        BorderStyle bottom = cell.getStyle( Side.bottom );
        hasFullHorizontalBottom = hasFullHorizontalBottom & bottom.isDrawn();
        BorderStyle left = cell.getStyle( Side.left );
        if( c == 0 )
        {
          hasFullStroke = hasFullStroke & left.hasStroke();
        }
        BorderStyle right = cell.getStyle( Side.right );
        if( c == table.getColumnCount() - 1 )
        {
          hasFullStroke = hasFullStroke & right.hasStroke();
        }
        BorderStyle top = cell.getStyle( Side.top );

        if( left.isDrawn() && right.isDrawn() && top.isDrawn() && bottom.isDrawn() )
        {
          cellsWithFullBorder++;
        }

        if( !left.hasStroke() || !right.hasStroke() || !top.hasStroke() || !bottom.hasStroke() )
        {
          fullVisibleCells = false;
          if( ( cell.isVisibleBorder() || cell.hasRowSpan() ) )
          {
            borderwithShapecells++;
          }
        }
      }
      if( r < rows - 1 && hasFullHorizontalBottom )
      {
        mergedCellsBottomBorders++;
      }
    }
    // Single cell tables are not tables.
    if( visibleCell == 1 )
    {
      this.score = 0;
      return;
    }

    if( fullVisibleCells )
    {
      this.score = 1;
      return;
    }

    // count includes merged cells.
    int count = rows * table.getColumnCount();
    // Integer division: a 3 by 3 table has count 9, so fewer than 4 fully bordered cells lowers
    // the base to 0.75.
    if( cellsWithFullBorder < count / 2 )
    {
      this.score = 0.75;
    }

    // For 5 rows, at least 3 rows with a full bottom border are needed, since 5 / 2 is 2.
    if( allHorizontalBordersDrawn && hasFullStroke && mergedCellsBottomBorders > rows / 2 )
    {
      // Nice complete table
      this.score = 1;
    }

    if( !allHorizontalBordersDrawn )
    {
      this.score *= 0.98;
    }
    if( !hasFullStroke )
    {
      this.score *= 0.98;
    }
    // With 4 rows and 3 full bottom rows the factor is 0.8 + 0.2 * 4 / 4 = 1; with none it is
    // 0.85.
    this.score *= 0.8 + ((1 - 0.8) * (mergedCellsBottomBorders + 1.0) / rows);
    // If every cell has a visible border or row span (tmp equals count), this factor drops to
    // 0.75.
    this.score *= 0.75 + (0.25 * (count - tmp) / count);
    this.score *= 0.8 + ((1 - 0.8) * (visibleCell - borderwithShapecells) / visibleCell);
  }
}
