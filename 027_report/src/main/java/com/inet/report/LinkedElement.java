package com.inet.report;

import java.io.PrintWriter;

/**
 * This is the Linked Element class.  This class is used with TableCell
 * Elements when they are linked and stands in for another cell.
 *
 */
public final class LinkedElement extends TableCellBase {


  /**
   * The TableCell that this Element refers to
   */
  TableCellBase peer;


  /**
   * The Constructor
   * @param context the Context
   */
  LinkedElement(DocumentContext context) {
    // A linked cell has no layout of its own. It answers size queries through its peer, which must
    // be set before getWidth or getHeight is called.
    super(205, context);
  }


  /**
   * Does nothing, since this is just a dummy element
   * @param writer the PrintWriter to write the output to
   * @param level the identation level
   */
  final void writeElement(PrintWriter writer, int level) {
  }


  /**
   * Gets the master Element.
   * @return the linked Element
   */
  final TableCellBase getMaster() {
    // Returns null until peer has been assigned.
    return peer;
  }


  /**
   * Gets the Cell that this Cell owns.  This is used during
   * layout to determine column widths, heights, etc.  Here it is
   * the linked Element.
   */
  final TableCellBase getSpanOwner() {
    return peer;
  }


  /**
   * Always zero, so a linked cell adds nothing of its own to column or row sums.
   */
  final int getBaseWidth() {
    return 0;
  }


  final int getBaseHeight() {
    return 0;
  }


  public final int getWidth() {
    // The condition reduces to "rows differ and columns match". Any other placement, including a
    // diagonal peer, yields zero.
    final TableCellBase linked = this.peer;
    // a linked cell in the same column but another row supplies the width
    return !(linked.row != this.row && (linked.row == this.row || linked.column == this.column)) ? this.getBaseWidth() : linked.getBaseWidth();
  }


  public final int getHeight() {
    final TableCellBase linked = this.peer;
    // a linked cell in the same row but another column supplies the height
    return !(linked.column != this.column && (linked.row == this.row || linked.column == this.column)) ? this.getBaseHeight() : linked.getBaseHeight();
  }


}
