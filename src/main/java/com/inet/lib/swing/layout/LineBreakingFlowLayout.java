package com.inet.lib.swing.layout;

import com.inet.viewer.WrapFlowLayout;

/**
 * A flow layout that breaks its rows at the width of the container and reports the height of all rows as its
 * preferred size, so that a panel with this layout grows in height instead of cutting off components.
 */
public class LineBreakingFlowLayout extends WrapFlowLayout {

    /**
     * Create a layout with the given alignment and gaps.
     *
     * @param align the alignment, e.g. FlowLayout.LEFT
     * @param hgap the horizontal gap between components
     * @param vgap the vertical gap between rows
     */
    public LineBreakingFlowLayout( int align, int hgap, int vgap ) {
        super( align, hgap, vgap );
    }
}
