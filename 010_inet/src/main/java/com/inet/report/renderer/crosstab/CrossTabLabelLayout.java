/*
 * Lays out one axis of crosstab labels as a single row (horizontal) or a single column (vertical)
 * after reducing the label tree to its leaves. The constructor runs initCells, initSizes and
 * completeLayout in that order. initCells gives each label its axis, indentation, grid lines, cell
 * position and span, and initSizes records each cell's width and height, including the
 * indentation. getCellAt maps grid coordinates back to labels by dividing by the repeat count,
 * while data and total lookups return null.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.od.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout the content of an Axis.
 */
class CrossTabLabelLayout extends CrossTabAxis {

  /**
   * initCells flattens this list in place, so the caller's list ends up holding only the leaf
   * labels.
   */
  private final List<CrossTabLabel> labels;
  /**
   * Multiplied by a label's hierarchy level to get its indentation in initCells.
   */
  private final int indentStep;

  /**
   * create a new axis with labels.
   * 
   * @param labels the labels of this axis
   * @param horizontal true if the labels are laid out horizontally
   * @param indentStep the indentation per hierarchy level
   * @param crossTabGridConfig the grid configuration
   * @param crossTabModel the model
   */
  CrossTabLabelLayout( List<CrossTabLabel> labels, boolean horizontal, int indentStep, CrossTabGridConfig crossTabGridConfig,
          CrossTabModel crossTabModel ) {
    super( horizontal, crossTabGridConfig, crossTabModel );
    this.labels = labels;
    this.indentStep = indentStep;
    // initCells must come first: initSizes reads the indentation it sets and iterates the
    // flattened list.
    initCells();
    initSizes();
    completeLayout();
  }

  @Override
  CrossTabCell getCellAt( int col, int row ) {
    CrossTabGridConfig gridConfig = getGridConfig();
    // Labels repeat along the axis the grid is oriented on, so the span of one label depends on
    // the orientation.
    int repeatCount = gridConfig.isColumnOriented() ? gridConfig.getHorizontalCount() : gridConfig.getVerticalCount();
    // Only row 0 and columns that are multiples of the repeat count hold a label; with repeatCount
    // 3, column 6 yields label 2 and column 7 yields null.
    if ( col > 0 ) {
      // column repeat
      if ( row != 0 || col < 0 || col >= getColumnCount() * repeatCount || col % repeatCount != 0 ) {
        return null;
      }
      return labels.get( col / repeatCount );
    } else if ( col == 0 ) {
      // With repeatCount 2, row 4 yields label 2 and row 3 yields null.
      if ( row < 0 || row < 0 || row >= getRowCount() * repeatCount || row % repeatCount != 0 ) {
        return null;
      }
      return labels.get( row / repeatCount );
    }
    return null;
  }

  @Override
  CrossTabCell getDrawCellAt( int col, int row ) {
    return getCellAt( col, row );
  }

  @Override
  void initCells() {
    CrossTabGridConfig gridConfig = getGridConfig();
    int repeatCount = gridConfig.getRepeatCount();
    // On an empty axis or a non-positive repeat count, the row and column counts are left unset.
    if ( labels == null || labels.isEmpty() || repeatCount <= 0 ) {
      // something must be in this axis and repeatCount must be positive
      return;
    }

    // all labels are on the leaves
    flattenLabels( labels );

    int count = labels.size();
    if ( count > 0 ) {
      if ( isHorizontal() ) {
        setColumnCount( count );
        setRowCount( 1 );
      } else {
        setColumnCount( 1 );
        setRowCount( count );
      }
    }
    CrossTabGridLineFormat topLine = gridConfig.getTopLine();
    CrossTabGridLineFormat bottomLine = gridConfig.getBottomLine();
    CrossTabGridLineFormat leftLine = gridConfig.getLeftLine();
    CrossTabGridLineFormat rightLine = gridConfig.getRightLine();
    CrossTabGridLineFormat innerVerticalLine = gridConfig.getInnerVerticalLine();
    CrossTabGridLineFormat innerHorizontalLine = gridConfig.getInnerHorizontalLine();
    // When the axis background is opaque, each label's back color is passed through
    // ValueFormatter.getOpaqueColor together with the axis color.
    boolean opaque = isOpaqueBackground();
    int backColor = getBackColor();
    CrossTabLabel label;
    int col = 0, row;
    int colS, rowS;
    boolean horizontal = isHorizontal();
    boolean columnOriented = gridConfig.isColumnOriented();
    for ( int i = 0; i < count; i++ ) {
      label = labels.get( i );
      label.setAxis( this );
      label.setVertical( !horizontal );
      // use fixed step.
      label.setIndentation( indentStep * label.getLevel() );
      row = 0;
      colS = 1;
      rowS = 1;
      if ( opaque ) {
        label.setBackColor( ValueFormatter.getOpaqueColor( backColor, label.getBackColor() ) );
      }
      if ( horizontal ) {
        col = i;
        // Column-oriented horizontal labels cover repeatCount columns each; with repeatCount 2,
        // label 3 starts at column 6 and spans 2.
        if ( columnOriented ) {
          col = col * repeatCount;
          colS = repeatCount;
        }
        label.setTopLine( topLine );
        label.setBottomLine( bottomLine );
        // Only the first and last labels get the outer left and right lines; borders between
        // neighbours use the inner vertical line.
        if ( i == 0 ) {
          label.setLeftLine( leftLine );
        } else {
          label.setLeftLine( innerVerticalLine );
        }
        if ( i == count - 1 ) {
          label.setRightLine( rightLine );
        } else {
          label.setRightLine( innerVerticalLine );
        }
      } else {
        row = i;
        // Row-oriented vertical labels cover repeatCount rows each, mirroring the horizontal case.
        if ( !columnOriented ) {
          row = row * repeatCount;
          rowS = repeatCount;
        }
        label.setLeftLine( leftLine );
        label.setRightLine( rightLine );
        if ( i == 0 ) {
          label.setTopLine( topLine );
        } else {
          label.setTopLine( innerHorizontalLine );
        }
        if ( i == count - 1 ) {
          label.setBottomLine( bottomLine );
        } else {
          label.setBottomLine( innerHorizontalLine );
        }
      }
      label.setColumn( col );
      label.setRow( row );
      label.setColumnSpan( colS );
      label.setRowSpan( rowS );
    }
  }

  @Override
  void initSizes() {
    int repeatCount = getGridConfig().getRepeatCount();
    if ( labels == null || labels.isEmpty() || repeatCount <= 0 ) {
      // something must be in this axis and repeatCount must be positive
      return;
    }
    int count = labels.size();
    CrossTabLabel label;
    for ( int i = 0; i < count; i++ ) {
      label = labels.get( i );
      // Indentation is added to the height for horizontal labels and to the width for vertical
      // ones, matching the top or left inset that CrossTabLabel.computeInsets adds.
      if ( isHorizontal() ) {
        setRowStart( label, 0 );
        setColumnStart( label, i );
        setRowEnd( label, 0 );
        setColumnEnd( label, i );
        int widthAquivalent = label.getElementWidth();
        int heightAquivalent = label.getIndentation() + label.getElementHeight();
        setColumnWidth( widthAquivalent, i );
        setRowHeight( heightAquivalent, 0 );
      } else {
        setRowStart( label, i );
        setColumnStart( label, 0 );
        setRowEnd( label, i );
        setColumnEnd( label, 0 );
        int widthAquivalent = label.getIndentation() + label.getElementWidth();
        int heightAquivalent = label.getElementHeight();
        setColumnWidth( widthAquivalent, 0 );
        setRowHeight( heightAquivalent, i );
      }
    }
  }

  /**
   * find leaves and replace the content of the list with them.
   *
   * @param list the labels to flatten
   */
  private void flattenLabels( List<CrossTabLabel> list ) {
    // Collected into a separate list first because the source list is read recursively while
    // leaves are gathered.
    List<CrossTabLabel> newList = new ArrayList<CrossTabLabel>();
    flatten( newList, list, 0, null );
    list.clear();
    list.addAll( newList );
  }

  private void flatten( List<CrossTabLabel> newList, List<CrossTabLabel> children, int depth, CrossTabLabel parent ) {
    // If any top-level label is last in its group, depth starts at 1; for [A, B(last)], A gets
    // level 1 and A's children are flattened at depth 2.
    if ( depth == 0 ) {
      // depths is getting incremental from 0 on in this call, determine the last depth level.
      for ( int i = children.size() - 1; i >= 0; i-- ) {
        CrossTabLabel label = children.get( i );
        if ( label.isLastInGroup() ) {
          depth++;
          break;
        }
      }

    }
    for ( int i = 0; i < children.size(); i++ ) {
      CrossTabLabel crossTabLabel = children.get( i );
      List<CrossTabLabel> childs = crossTabLabel.getChildren();
      if ( childs != null && !childs.isEmpty() ) {
        flatten( newList, childs, depth + 1, crossTabLabel );
      } else if ( crossTabLabel.isLastInGroup() && parent != null ) {
        // try to define the label size for the leaf level from the parent
        newList.add( parent );
        parent.setLevel( depth - 1 );
        parent.setElementHeight( crossTabLabel.getElementHeight() );
      } else {
        newList.add( crossTabLabel );
        // A top-level last-in-group label gets one level less than its siblings.
        if ( crossTabLabel.isLastInGroup() && parent == null ) {
          crossTabLabel.setLevel( depth - 1 );
        } else {
          crossTabLabel.setLevel( depth );
        }
      }
    }
  }

  /**
   * This axis holds only labels, so there are no data or total cells.
   */
  @Override
  CrossTabCell getDataCellAt( int col, int row ) {
    return null;
  }

  @Override
  CrossTabCell getTotalCellAt( int col, int row ) {
    return null;
  }

}
