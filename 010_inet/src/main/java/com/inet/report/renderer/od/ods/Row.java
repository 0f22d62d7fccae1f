/*
 * One horizontal band of the grid between startRow and endRow, created by CellGrid with one Cell
 * per gap in the column edges. Its two counters start at zero and are raised by y position through
 * CellGrid.incrementRowCounterA and incrementRowCounterB.
 */
package com.inet.report.renderer.od.ods;

import java.util.ArrayList;

class Row {
   private final ArrayList<Cell> cells = new ArrayList<>();
   private final int height;
   private final int startRow;
   private final int endRow;
   private final int rowIndex;
   private int counterA;
   private int counterB;

   Row( int startRow, int endRow, int[] columnEdges, int rowIndex ) {
      this.startRow = startRow;
      this.endRow = endRow;
      height = endRow - startRow;
      // Cells are created before rowIndex is set, which is harmless because Cell reads the index
      // from this Row only when asked.
      for( int iy = 0; iy < columnEdges.length - 1; iy++ ) {
         Cell cell = new Cell( this, columnEdges[iy], columnEdges[iy + 1], iy );
         cells.add( cell );
      }
      this.rowIndex = rowIndex;
   }

   int getStartRow() {
      return startRow;
   }

   int getEndRow() {
      return endRow;
   }

   ArrayList<Cell> getCells() {
      return cells;
   }

   int getHeight() {
      return height;
   }

   int getRowIndex() {
      return rowIndex;
   }

   void incrementCounterA() {
      counterA++;
   }

   int getCounterA() {
      return counterA;
   }

   void incrementCounterB() {
      counterB++;
   }

   int getCounterB() {
      return counterB;
   }
}
