package com.inet.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TreeKeyHandler
        extends KeyAdapter {

    final SwingGroupView$1 outer;

    TreeKeyHandler(SwingGroupView$1 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Any key press restores the tree selection: row 0 when selectedRow is negative, otherwise
        // selectedRow.
        if (outer.this$0.selectedRow < 0)
            outer.this$0.tree.setSelectionRow(0);
        else
            outer.this$0.tree.setSelectionRow(outer.this$0.selectedRow);
    }
}
