package com.inet.report.renderer.base;

import java.awt.Point;
import java.util.Arrays;

/**
 * Records the farthest positions of the group areas
 */
public final class GroupLayoutTree {

  /**
   * Recorded positions for group sections.
   */
  private final Point[] positions;

  /**
   * @param groups GroupSections[]
   */
  public GroupLayoutTree( GroupSections[] groups ) {
    // Null entries are skipped but still take up an index slot. A non-null entry must have a
    // header; the footer may be null.
    for( int i = 0; i < groups.length; i++ ) {
      GroupSections gs = groups[i];
      if( gs != null ) {
        AreaRenderer area = gs.getHeader();
        int indexHeader;
        int indexFooter;
        // Header and footer indices are chosen by area type. Indices may be as large as
        // groups.length, which is why positions has one extra slot.
        switch( area.getArea().getType() ) {
          case 0:
            indexHeader = 0;
            indexFooter = i + 1;
            break;
          case 1:
            indexHeader = 1;
            indexFooter = 0;
            break;
          default:
            indexHeader = i + 1;
            indexFooter = indexHeader;
            break;
        }
        area.setIndex( indexHeader );
        area = gs.getFooter();
        if( area != null ) {
          area.setIndex( indexFooter );
        }
      }
    }
    // groups.length + 1 slots, so index i + 1 for the last group still fits.
    positions = new Point[groups.length + 1];
  }

  /**
   * Reset the tree
   */
  public void reset() {
    Arrays.fill( positions, null );
  }

  /**
   * Add area positions for the current layout
   * 
   * @param cell cell to check
   * @param left left position of the cell
   * @param bottom bottom position of the cell
   */
  public void recordPosition( int left, int bottom, RenderCell cell ) {
    int index = cell.getLayout().getIndex();
    Point point = positions[index];
    if( point != null ) {
      // The stored point is kept only if it is at least as far on both axes. Otherwise both
      // coordinates are replaced, so one of them may get smaller.
      if( point.y >= bottom && point.x >= left ) {
        return;
      }
      point.setLocation( left, bottom );
    } else {
      positions[index] = new Point( left, bottom );
    }
  }

  /**
   * Find farthest position down and left for specified group
   * 
   * @param area area to search for
   * @return farthest position of group
   */
  public Point findFarthestPoint( AreaRenderer area ) {
    int index = area.getIndex();
    Point point = null;
    // Consumes every slot from this area's index upward, so a second call for the same area
    // returns null until positions are recorded again.
    for( int i = positions.length - 1; i >= index; i-- ) {
      Point newPoint = positions[i];
      positions[i] = null;
      if( point == null ) {
        point = newPoint;
      } else if( newPoint != null
                 && ( newPoint.x > point.x || ( newPoint.y > point.y && newPoint.x == point.x ) ) ) {
        point = newPoint;
      }
    }
    return point;
  }
}
