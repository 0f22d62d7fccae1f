package com.inet.report.configuration.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Container based FlowLayout that is not limited by size.
 * <p/>
 */
public class PageLayout implements LayoutManager {

    /**
     * Horizontal gap.
     */
    private int hgap;

    /**
     * Vertical gap.
     */
    private int vgap;

    /**
     * This is the height reached by the last layoutContainer run. It is 0 until the container has
     * been laid out once.
     */
    private int prefH;
    private boolean equalHGap = true;

    /**
     * Creates a new instance of <code>PageLayout</code>.
     *
     * @param hgap the horizontal gap between components.
     * @param vgap the vertical gap between components.
     */
    public PageLayout(int hgap, int vgap)
    {
        // Defaults to equal gaps, so rows are packed to the left.
        this(hgap,vgap,true);
    }

    /**
     * Creates a new instance of <code>PageLayout</code>.
     *
     * @param hgap                 the horizontal gap between components.
     * @param vgap                 the vertical gap between components.
     * @param isEqualHorizontalGap whether all components of a row use the same horizontal gap
     */
    public PageLayout(int hgap, int vgap, boolean isEqualHorizontalGap)
    {
        this.hgap = hgap;
        this.vgap = vgap;
        this.equalHGap = isEqualHorizontalGap;
    }

    /**
     * Does nothing. Not used.
     *
     * @param name the name.
     * @param comp the component.
     * @see LayoutManager
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     * Does nothing. Not used.
     *
     * @param comp the component.
     */
    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Returns the minimum size.
     *
     * @param target the container to find the size for.
     * @return the minimum layout size.
     */
    public Dimension minimumLayoutSize(Container target)
    {
        // The minimum is the single row preferred size, so it is never smaller than all visible
        // components side by side.
        return preferredLayoutSize(target);
    }

    /**
     * Returns the preferred size.
     *
     * @param target the <code>Container</code> to find preferred layout size for.
     * @return Returns the preferred layout size.
     */
    public Dimension preferredLayoutSize(Container target)
    {
        synchronized (target.getTreeLock()) {
            // the preferred size places all visible components in a single row
            Dimension pref = new Dimension(0, 0);
            int count = target.getComponentCount();
            boolean empty = true;

            for (int i = 0; i < count; i++) {
                Component c = target.getComponent(i);
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();

                    // the height of the layout is the maximum height
                    pref.height = Math.max(pref.height, d.height);

                    // the first component adds only its width
                    if (empty) {
                        empty = false;
                    } else { // the other elements are followed by a horizontal gap
                        pref.width += hgap;
                    }
                    pref.width += d.width;
                }
            }

            // Adjust size for insets and one-row component
            Insets insets = target.getInsets();
            // Besides the insets, one gap is added on each outer side. Two visible components 50
            // and 30 wide, with hgap 5 and no insets, give 50 + 5 + 30 + 10 = 95.
            pref.width += insets.left + insets.right + hgap * 2;
            pref.height += insets.top + insets.bottom + vgap * 2;
            return pref;
        }
    }

    /**
     * use the flow layout algorithm to layout the components into rows.
     *
     * @param target the container to layout.
     */
    public void layoutContainer(Container target)
    {

        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            // This is the usable row width without the insets and the outer gap on both sides. It
            // matches the offset insets.left + hgap where rows start.
            int maxwidth = target.getWidth()
                    - (insets.left + insets.right + hgap * 2);
            int count = target.getComponentCount();
            int x = 0, y = insets.top + vgap;
            int rowh = 0, start = 0;
            int extrawidth = 0;

            // move components
            for (int i = 0; i < count; i++) {
                Component comp = target.getComponent(i);
                if (comp.isVisible()) {
                    Dimension d = comp.getPreferredSize();
                    // Every visible component is sized to its preferred size. Invisible ones are
                    // neither sized nor moved.
                    comp.setSize(d.width, d.height);

                    /* When the current row of buttons has reached the maximum
           * width and the next button is about to be "placed", then the 
           * previous buttons are move towards the maximum width. The amount
           * of free space depends on the total pixel width that has been
           * left out and the horizontal gap between the buttons.
           */
                    if (x != 0 && x + d.width + hgap > maxwidth) {
                        // free width left in the current row
                        extrawidth = maxwidth - x;
                        // A row is only closed when it already holds a component, so a component
                        // wider than the row gets a row of its own instead of leaving an empty
                        // row.
                        moveComponents(target, insets.left + hgap, y,
                                extrawidth,
                                rowh, start, i, 0);
                        // search next row 
                        x = d.width;
                        // The next row starts below the tallest component of the closed row, and
                        // the current component opens it.
                        y += vgap + rowh;
                        rowh = d.height;
                        start = i;
                    } else {
                        if (x > 0) {
                            x += hgap;
                        }
                        x += d.width;

                        // The row height is always equal to the maximum height 
                        // of the buttons
                        rowh = Math.max(rowh, d.height);
                    }
                }
            }
            // The last row is flushed here with end equal to the component count. moveComponents
            // uses that to keep the last row packed to the left.
            extrawidth = maxwidth - x;
            moveComponents(target, insets.left + hgap, y, extrawidth,
                    rowh, start, count, 0);

            prefH = y + rowh + vgap;
        }
    }

    /**
     * Moves the specified components onto the specified location.
     * The extra width is calculated so that the components do not fill
     * the whole horizontal space.
     *
     * @param target     the container to layout.
     * @param x          The X location where the first component must be placed
     * @param y          The Y location where the first component must be placed
     * @param extrawidth The total horizontal space that must be considered
     * @param height     The maximum height of the components.
     * @param start      The index of the first component that must be moved
     * @param end        The index after the last component that must be moved
     * @param hgapExtra  The extra horizontal gap in equal gap mode
     */
    private void moveComponents(Container target, int x, int y,
                                int extrawidth,
                                int height, int start, int end, int hgapExtra)
    {
        synchronized (target.getTreeLock()) {
            if (this.equalHGap) {
                for (int i = start; i < end; i++) {
                    Component comp = target.getComponent(i);
                    if (comp.isVisible()) {
                        // Every call in this class passes hgapExtra 0, so this mode packs each row
                        // to the left with plain hgap spacing.
                        int gap = i == start ? 0 : hgapExtra;
                        // Components are bottom aligned within the row height.
                        comp.setLocation(x + gap,
                                y + (height - comp.getHeight()));
                        x += comp.getWidth() + hgap + gap;
                    }
                }
            } else {
                int cgap = 0;
                int count = target.getComponentCount();
                // the last row and single component rows keep the normal gap
                if (count != end && end - start != 1) {
                    // Free width is spread over the gaps, and the remainder goes to the last one.
                    // For example, 10 pixels over 4 components give gaps of 3, 3 and 4, so the row
                    // ends at maxwidth. Each gap gets at least 1 pixel while width is left.
                    cgap = extrawidth / (end - start - 1);
                    if (extrawidth > 0 && cgap == 0) {
                        cgap = 1;
                    }
                }
                for (int i = start; i < end; i++) {
                    Component comp = target.getComponent(i);
                    if (comp.isVisible()) {
                        int gap = i == start ? 0 : cgap;
                        if (cgap != 0 && i == end - 1) {
                            // extra width at the end
                            comp.setLocation(x + extrawidth,
                                    y + (height - comp.getHeight()));
                        } else {
                            comp.setLocation(x + gap,
                                    y + (height - comp.getHeight()));
                            extrawidth -= gap;
                            // Once the free width is used up, the following components keep the
                            // normal gap.
                            if (extrawidth <= 0) {
                                cgap = 0;
                            }
                        }
                        x += comp.getWidth() + hgap + gap;
                    }
                }
            }
        }

    }

    public Dimension getPreferredSize(Container parent)
    {
        // The width is fixed at 100, and the height is only valid after a layout run.
        return new Dimension(100, prefH);
    }


}
