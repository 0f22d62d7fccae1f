package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout whose preferred size equals its minimum size, found by wrapping the visible
 * components into rows at the container's current width. The reported height grows with the
 * wrapped rows.
 */
public class ToolBarLayout
    extends FlowLayout
{

    /**
     * Constructs layout with left alignment, 0 horizontal gap and 0 vertical gap.
     */
    public ToolBarLayout()
    {
        this( 0, 0, 0 );
    }

    /**
     * Constructs layout with given alignment, horizontal gap and vertical gap.
     * @param align alignment
     * @param hgap horizontal gap
     * @param vgap vertical gap
     */
    public ToolBarLayout( int align, int hgap, int vgap )
    {
        super( align, hgap, vgap );
    }

    /**
     * Returns the same size as {@link #minimumLayoutSize(Container)}.
     * @param target the container to layout
     * @return the minimum dimension needed for the container
     */
    @Override
    public Dimension preferredLayoutSize( Container target )
    {
        return minimumLayoutSize( target );
    }

    /**
     * Returns the minimum dimension needed to layout the visible components contained in the specified target
     * container, wrapping the components into rows that fit the width of the container.
     * @param target the container to layout
     * @return the minimum dimension needed for the container
     */
    @Override
    public Dimension minimumLayoutSize( Container target )
    {
        // Holds the AWT tree lock while reading and sizing the children.
        synchronized( target.getTreeLock() )
        {
            Insets insets = target.getInsets();

            // Usable row width. For a container not yet laid out (width 0) it is negative, so
            // every visible component after the first starts a new row. This value is also the
            // returned width.
            int space = target.getWidth() - ( insets.left + insets.right + getHgap() * 2 );

            int count = target.getComponentCount();

            int rowWidth = 0;
            int y = insets.top + getVgap();
            int rowHeight = 0;

            for( int i = 0; i < count; i++ )
            {
                Component m = target.getComponent( i );

                if( m.isVisible() )
                {
                    Dimension d = m.getPreferredSize();
                    // Sizes each visible child to its preferred size as a side effect of
                    // measuring.
                    m.setSize( d.width, d.height );

                    // A component wider than space still goes on a row of its own. E.g. with space
                    // 100, hgap 0 and widths 40, 40, 40, the rows are 80 and 40.
                    if( rowWidth != 0 && rowWidth + d.width > space )
                    {
                        // start a new row
                        rowWidth = d.width;

                        // Closes the previous row: its height and one vgap are added.
                        y += getVgap() + rowHeight;
                        rowHeight = d.height;
                    }
                    else
                    {
                        if( rowWidth > 0 )
                        {
                            rowWidth += getHgap();
                        }
                        rowWidth += d.width;
                        rowHeight = Math.max( rowHeight, d.height );
                    }
                }
            }
            // Height is top inset + vgap + each finished row with its vgap + last row + vgap +
            // bottom inset. Hidden components take no space.
            return new Dimension( space, y + rowHeight + getVgap() + insets.bottom );
        }
    }
}
