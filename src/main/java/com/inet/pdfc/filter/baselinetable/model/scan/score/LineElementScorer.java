/*
 * Rates a ScanTable by how well its line elements fit its row and column grids, how many cells
 * have visible borders or row spans, and whether it reaches minRows rows, then scales the result
 * by weight. Each line that crosses grid intervals without both ends lying on grid lines lowers
 * the score a little. A minRows of 0 or a single-column table gives 0. copy makes a new scorer
 * with the same minRows and weight.
 */
package com.inet.pdfc.filter.baselinetable.model.scan.score;

import com.inet.pdfc.filter.baselinetable.model.scan.ClusterList;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class LineElementScorer implements TableScorer
{
  private double score;

  private double weight;

  private int minRows;

  /**
   * @param minRows the minimum rows the table must have to get full score.
   * @param weight the score weight for the total score.
   */
  public LineElementScorer( int minRows, double weight )
  {
    this.minRows = minRows;
    this.weight = weight;
  }

  @Override
  public double getScore()
  {
    return score;
  }

  @Override
  public TableScorer copy()
  {
    return new LineElementScorer( minRows, weight );
  }

  @Override
  public void calculate( ScanTable table )
  {
    // Returning here also keeps minRows out of the later division rows / minRows.
    if( minRows == 0 )
    {
      this.score = 0;
      return;
    }
    this.score = 1;

    int tmp = 0;
    int rows = table.getRowCount();
    for( int r = 0; r < rows; r++ )
    {
      for( int c = 0; c < table.getColumnCount(); c++ )
      {
        com.inet.pdfc.filter.baselinetable.model.scan.ScanTable.TableCell cell = table.getCell( r, c );
        if( cell.isVisibleBorder() || cell.hasRowSpan() )
        {
          tmp++;
        }
      }
    }
    
    
    ClusterList x = table.getColumnGrid();
    ClusterList y = table.getRowGrid();
    List<DrawableElement> elements = table.getElements();
    int tol = 3;    
    for( DrawableElement n : elements )
    {
      switch( n.getType() )
      {
        case Line:
        case LineHorizontal:
        case LineVertical:
          // floorIndex maps each end of the line's bounds to the grid interval it lies in;
          // differing indices mean the line crosses a grid boundary.
          Rectangle2D r = LocationUtils.getNormedBounds( n );
          int xBegin = x.floorIndex( r.getX() );
          int xEnd = x.floorIndex( r.getMaxX() );
          // The y bounds are looked up in the row grid and the x bounds in the column grid.
          int yBegin = y.floorIndex( r.getY() );
          int yEnd = y.floorIndex( r.getMaxY() );
          // The xIndex pair looks up row-grid hits within 3 units and the yIndex pair looks up
          // column-grid hits within 2; -1 means no grid line is near.
          int xIndex = y.findNearestIndex( r.getY(), tol );
          int xIndexEnd = y.findNearestIndex( r.getMaxY(), tol );
          int yIndex = x.findNearestIndex( r.getX(), tol-1 );
          int yIndexEnd = x.findNearestIndex( r.getMaxX(), tol-1 );
          // A horizontal line on a row line or a vertical line on a column line is never
          // penalised; any other line is penalised if it crosses columns without both x ends on
          // column lines, or crosses rows without both y ends on row lines.
          if( !( n.getType() == ElementType.LineHorizontal && xIndex >= 0 ||
            n.getType() == ElementType.LineVertical && yIndex >= 0 ) &&
            (xBegin != xEnd && (yIndex == -1 || yIndexEnd == -1) ||
            (yBegin != yEnd && (xIndex == -1 || xIndexEnd == -1) )))
          {
            // The factor grows with the number of intervals crossed: with 3 rows, 3 columns and 2
            // intervals it is 0.95 + 0.05 / 6 * 2, about 0.967.
            score *= 0.95 + (1 - 0.95)/(table.getRowCount()+table.getColumnCount()) * (xEnd - xBegin + yEnd-yBegin);
          }
          break;

        default:
          break;
      }
    }


    // Single Column tables are not tables.
    if( table.getColumnCount() == 1 )
    {
      this.score = 0;
      return;
    }
    int count = rows * table.getColumnCount();

    // If no cell has a visible border or row span the factor is 1; if every cell does it is 0.3.
    score *= 0.3 + 0.7 * (count - tmp) / count;

    // too few rows
    score *= 0.5 + 0.5 * Math.min( rows / minRows, 1 );

    // weight
    score *= weight;
  }

}
