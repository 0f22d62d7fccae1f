/*
 * Reacts to property changes of elements placed in the columns of a cross tab, and resizes or
 * re-lays out those columns to match. The event source is cast to Element and its parent to
 * CrossTabColumn, so the listener may only be registered on such elements. Text elements and all
 * other elements are handled in two branches. In both, a width change resizes columns, a height
 * change leads to a vertical layout, and a border change is reported to the cross tab on the
 * column that the border affects.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * Adjusts the columns of a {@link CrossTab} when a property of an element inside one of its columns changes.
 */
final class CrossTabResizeListener implements PropertyChangeListener, Serializable {
  /**
   * Cross tab whose columns are adjusted; set only by the constructor.
   */
  private CrossTab crossTab;


  public CrossTabResizeListener(CrossTab crossTab) {
    this.crossTab = crossTab;
  }


  /**
   * Invoked when a property changes.
   */
  public final void propertyChange(PropertyChangeEvent evt) {
    // A source that is not an Element, or whose parent is not a CrossTabColumn, throws
    // ClassCastException in these two casts.
    Element e1 = (Element)evt.getSource();
    CrossTabColumn ctc1 = (CrossTabColumn)e1.parentElement;

    if (e1 instanceof Text) {
      int ci1 = crossTab.indexOfColumn(ctc1);
      if (evt.getPropertyName() == "width") {
        // The column becomes as wide as the text plus both insets plus the margin on both sides:
        // width 100, insets 5 and 5 and margin 3 give 116.
        crossTab.resizeColumn(ctc1, e1.width + ctc1.leftInset + ctc1.rightInset + 2 * crossTab.getMarginX());
      }
      if (evt.getPropertyName() == "height") {
        // The loop below walks only the columns after the changed one, from the last down to
        // ci1+1. It sums their full heights with margins and insets, their plain field heights,
        // and their smallest allowed height.
        int oldHeight = 0;
        int minimumColumnHeight = 0;
        int sumColumnHeight = 0;
        // calculate the old height
        for (int i1 = crossTab.columns.length-1; i1 > ci1; i1--) {
          oldHeight += crossTab.columns[i1].fieldElement.height + 2 * crossTab.getMarginY() + crossTab.columns[i1].topInset + crossTab.columns[i1].bottomInset;
          sumColumnHeight += crossTab.columns[i1].fieldElement.height;
          minimumColumnHeight += crossTab.rowSpacing + 2 * crossTab.getMarginY() + crossTab.columns[i1].topInset + crossTab.columns[i1].bottomInset;
        }
        // calculate the new height
        int row1 = 0;
        if (crossTab.columns.length > 1 && ci1 < crossTab.columns.length-1) {
          // When the changed column is the last one, row1 stays 0 and the minimum below takes
          // over.
          row1 = e1.height + crossTab.columns[ci1+1].topInset + crossTab.columns[0].bottomInset + 2 * crossTab.getMarginY();
        }
        // Keeps the following columns from shrinking below rowSpacing plus margins and insets
        // each.
        if (row1 < minimumColumnHeight) {
          row1 = minimumColumnHeight;
        }
        // set new height
        for (int i1 = crossTab.columns.length-1; i1 > ci1; i1--) {
          // Each later column gets a share of the height difference in proportion to its field
          // height. With a sum of 60, a column of 20 gets rel1 3, so a difference of 30 adds 10.
          // The int cast truncates each share.
          double rel1 = ((double)sumColumnHeight / crossTab.columns[i1].fieldElement.height);
          int pad1 = (int)((row1 - oldHeight) / rel1);
          crossTab.columns[i1].fieldElement.height += pad1;
        }
        // Positions are recomputed only after every height has been changed.
        crossTab.layoutColumnsVertically();
      }

      // A top border change is reported on the next column if there is one, otherwise on the
      // text's own column.
      if (evt.getPropertyName() == "top border") {
        if (crossTab.columns.length > 1 && ci1 < crossTab.columns.length-1) {
          crossTab.onColumnChanged(crossTab.columns[ci1+1]);
        } else {
          crossTab.onColumnChanged(ctc1);
        }
      }
      // With several columns, a bottom border change is always reported on the last column.
      if (evt.getPropertyName() == "bottom border") {
        if (crossTab.columns.length > 1) {
          crossTab.onColumnChanged(crossTab.columns[crossTab.columns.length-1]);
        } else {
          crossTab.onColumnChanged(ctc1);
        }
      }
      if (evt.getPropertyName() == "left border" ||
        evt.getPropertyName() == "right border") {
        crossTab.onColumnChanged(ctc1);
      }
    } else { // other elements than text
      if (evt.getPropertyName() == "height") {
        crossTab.layoutColumnsVertically();
      }
      if (evt.getPropertyName() == "width") {
        int ci1 = crossTab.indexOfColumn(ctc1);
        // pc1 sums the current widths of the changed column and all columns after it, and nc1 sums
        // their minimum widths. If ci1 is the last column, the loop does not run and only that
        // column counts.
        int pc1 = crossTab.columns[crossTab.getColumnCount() - 1].width;
        int nc1 = crossTab.columnSpacing + 2 * crossTab.getMarginX();
        nc1 += crossTab.columns[crossTab.columns.length-1].leftInset + crossTab.columns[crossTab.columns.length-1].rightInset;
        for (int i1 = crossTab.columns.length-2; i1 >= ci1; i1--) {
          pc1 += crossTab.columns[i1].width;
          nc1 += crossTab.columnSpacing + 2 * crossTab.getMarginX() + crossTab.columns[i1].leftInset + crossTab.columns[i1].rightInset;
        }
        int padding = e1.width - pc1 + 2 * crossTab.getMarginX() + crossTab.columns[crossTab.columns.length-1].leftInset + ctc1.rightInset;
        // Raises the padding so that the columns together never become narrower than the minimum
        // nc1.
        if (nc1 > padding + pc1) {
          padding = nc1 - pc1;
        }
        // spread the padding over the columns relative to their widths
        for (int i2 = crossTab.columns.length-1; i2 >= ci1; i2--) {
          // Padding is spread in proportion to width: with pc1 200, a column of width 50 gets rel1
          // 4, so a padding of 40 adds 10.
          double rel1 = ((double)pc1) / crossTab.columns[i2].width;
          crossTab.resizeColumn(crossTab.columns[i2], (int)(crossTab.columns[i2].width + padding / rel1));
        }
      }
      // For elements other than text, a left border change is reported on the last column.
      if (evt.getPropertyName() == "left border") {
        crossTab.onColumnChanged(crossTab.columns[crossTab.columns.length-1]);
      }
      if (evt.getPropertyName() == "top border" ||
        evt.getPropertyName() == "bottom border" ||
        evt.getPropertyName() == "right border") {
        crossTab.onColumnChanged(ctc1);
      }
    }
  }
}
