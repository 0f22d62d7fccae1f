/*
 * Renders group tree nodes with colors copied from the renderer defaults and an icon chosen per
 * row. A property change event stores a highlighted row number. getTreeCellRendererComponent then
 * draws that row, when it is not selected, with a dashed border in the unselected colors. Row 0
 * gets the root icon, a node whose element subtype is 3 gets the magnifier icon, and other nodes
 * get the expanded or collapsed group icon.
 */
package com.inet.viewer.customui;

import com.inet.viewer.SwingGroupView;
import com.inet.viewer.DashedBorder;
import com.inet.viewer.ElementInfo;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class GroupTreeCellRenderer extends DefaultTreeCellRenderer implements PropertyChangeListener
{
    /**
     * Row to highlight, set by propertyChange; -1 highlights nothing.
     */
    private int selectedRow = -1;

    private Color selectedBackground;

    private Color unselectedBackground;

    private Color selectedForeground;

    private Color unselectedForeground;

    private Border highlightBorder = new DashedBorder(SwingGroupView.ICON_GROUP.getIconWidth());

    /**
     * Creates the renderer and copies the default colors.
     */
    public GroupTreeCellRenderer()
    {
        // The four colors are captured once here, so later changes to the renderer's default
        // colors do not reach the rendering.
        selectedBackground = copyWithAlpha(getBackgroundSelectionColor());
        unselectedBackground = copyWithAlpha(getBackgroundNonSelectionColor());
        selectedForeground = copyWithAlpha(getTextSelectionColor());
        unselectedForeground = copyWithAlpha(getTextNonSelectionColor());
    }

    /**
     * Copies color with alpha
     * 
     * @param color The color
     * @return The copied color
     */
    private Color copyWithAlpha(Color color)
    {
        // A null default becomes fully transparent black rather than null; the boolean argument
        // keeps the original alpha.
        return color == null ? new Color(0, 0, 0, 0) : new Color(color.getRGB(), true);
    }

    /**
     * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    @Override
    @SuppressWarnings("boxing")
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // The highlight applies only to rows that are not selected, so selection colors take
        // precedence.
        if (!sel && selectedRow == row)
        {
            setBorder(highlightBorder);
            setBackground(unselectedBackground);
            setForeground(unselectedForeground);
        }
        else
        {
            setBorder(null);
            setBackground(sel ? selectedBackground : unselectedBackground);
            setForeground(sel ? selectedForeground : unselectedForeground);
        }
        // A JLabel does not paint its background while non-opaque, so the colors set above would
        // not show without this.
        setOpaque(true);

        // Checked by row, not node, so whatever node is shown first gets the root icon.
        if (row == 0)
        {
            setIcon(SwingGroupView.ICON_ROOT);
        }
        else if (isMagnifierNode(value))
        {
            setIcon(SwingGroupView.ICON_MAGNIFIER);
        }
        else if (expanded)
        {
            setIcon(SwingGroupView.ICON_GROUP_EXPANDED);
        }
        else
        {
            setIcon(SwingGroupView.ICON_GROUP);
        }
        return this;
    }

    /**
     * Checks if it is the magnifier node
     * 
     * @param value The node
     * @return true, if it is the magnifier node
     */
    private boolean isMagnifierNode(Object value)
    {
        // The node's user object is cast to ElementInfo, so every node rendered from row 1 on must
        // carry one.
        if (((ElementInfo)((DefaultMutableTreeNode)value).getUserObject()).getSubtype() == 3)
            return true;
        return false;
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        // The event's new value must be an Integer row number.
        selectedRow = (Integer)event.getNewValue();
    }

}
