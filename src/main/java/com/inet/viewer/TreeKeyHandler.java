/*
 * On every key press, selects in the outer view's tree the row held in selectedRow, or the first
 * row when selectedRow is negative.
 */
package com.inet.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TreeKeyHandler
        extends KeyAdapter {

    final SwingGroupView outer;

    TreeKeyHandler(SwingGroupView outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (outer.selectedRow < 0)
            outer.tree.setSelectionRow(0);
        else
            outer.tree.setSelectionRow(outer.selectedRow);
    }
}
