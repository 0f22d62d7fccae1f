package com.inet.report.renderer.crosstab;

import com.inet.report.Element;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

/**
 * A label for a crosstab row or column.
 */
public class CrossTabLabel extends CrossTabCell2 {

  /**
   * Child labels form the hierarchy that CrossTabLabelLayout reduces to leaves. The list is
   * returned directly, so callers fill it in place.
   */
  private List<CrossTabLabel> children = new ArrayList<CrossTabLabel>();

  private boolean lastInGroup;
  private int level;
  /**
   * Spans default to 1, which is a single grid cell.
   */
  private int columnSpan = 1;
  private int rowSpan = 1;
  private int indentation;
  private boolean vertical;
  /**
   * Stays -1 until a group index is set.
   */
  private int groupIndex = -1;

  public CrossTabLabel( Object value, Element element, int position ) {
    super( value, element, position );
  }

  @Override
  public Element positionElement( int x, int y, int availableWidth, int availableHeight ) {
    Insets insets = getInsets();
    Element element = getElement();
    element.setX( x );
    element.setY( y );
    // With indentation, the element keeps its own width (vertical) or height (horizontal), and the
    // far inset takes the rest. For example, availableWidth 2000, left inset 300 and element width
    // 1000 give a right inset of 700.
    if ( vertical ) {
      if ( indentation == 0 ) {
        element.setWidth( availableWidth - insets.left - insets.right );
      } else {
        insets.right = availableWidth - insets.left - element.getWidth();
      }
      element.setHeight( availableHeight - insets.top - insets.bottom );
    } else {
      if ( indentation == 0 ) {
        element.setHeight( availableHeight - insets.top - insets.bottom );
      } else {
        insets.bottom = availableHeight - insets.top - element.getHeight();
      }
      element.setWidth( availableWidth - insets.left - insets.right );
    }
    return element;
  }

  @Override
  Insets computeInsets() {
    CrossTabAxisBase axis = getAxis();

    int column = getColumn();
    int row = getRow();
    Insets insets = axis.getCellInsets( column, row );
    int top = insets.top;
    int left = insets.left;
    int bottom = insets.bottom;
    int right = insets.right;

    // A spanning label takes its right or bottom inset from the last cell it covers. For example,
    // column 2 with span 3 uses the right inset of column 4.
    if ( columnSpan > 1 ) {
      Insets insets2 = axis.getCellInsets( column + columnSpan - 1, row );
      right = insets2.right;
    }
    if ( rowSpan > 1 ) {
      Insets insets2 = axis.getCellInsets( column, row + rowSpan - 1 );
      bottom = insets2.bottom;
    }
    // Vertical labels indent from the left and horizontal ones from the top. initSizes adds the
    // same amount to the cell size so the content still fits.
    if ( indentation > 0 ) {
      if ( vertical ) {
        left += indentation;
      } else {
        top += indentation;
      }
    }
    return new Insets( top, left, bottom, right );
  }

  /**
   * copies this label to the given position
   * 
   * @param column the target column of the new label
   * @param row the target row of the new label
   * @param columnSpan the new column span
   * @param rowSpan the new row span
   * @return the copied label
   */
  CrossTabLabel copyAt( int column, int row, int columnSpan, int rowSpan ) {
    CrossTabLabel copiedLabel = (CrossTabLabel)copy();
    copiedLabel.setColumn( column );
    copiedLabel.setRow( row );
    copiedLabel.setColumnSpan( columnSpan );
    copiedLabel.setRowSpan( rowSpan );
    return copiedLabel;
  }

  /**
   * @return row span
   */
  public int getRowSpan() {
    return rowSpan;
  }

  /**
   * @param rowSpan the row span
   */
  void setRowSpan( int rowSpan ) {
    this.rowSpan = rowSpan;
  }

  /**
   * @return column span
   */
  public int getColumnSpan() {
    return columnSpan;
  }

  /**
   * Sets the column span.
   * @param colSpan cell span to set
   */
  void setColumnSpan( int colSpan ) {
    columnSpan = colSpan;
  }

  public List<CrossTabLabel> getChildren() {
    return children;
  }

  boolean isLastInGroup() {
    return lastInGroup;
  }

  public void setLastInGroup( boolean lastInGroup ) {
    this.lastInGroup = lastInGroup;
  }

  /**
   * @return hierarchy level
   */
  int getLevel() {
    return level;
  }

  /**
   * @param level hierarchy level
   */
  void setLevel( int level ) {
    this.level = level;
  }

  int getIndentation() {
    return indentation;
  }

  void setIndentation( int indentation ) {
    this.indentation = indentation;
  }

  void setVertical( boolean vertical ) {
    this.vertical = vertical;
  }

  /**
   * Returns the group index of this label.
   *
   * @return the group index, -1 if none is set.
   */
  public int getGroupIndex() {
    return groupIndex;
  }

  /**
   * Sets the group index of this label.
   * 
   * @param groupIndex The index
   */
  public void setGroupIndex( int groupIndex ) {
    this.groupIndex = groupIndex;
  }
}
