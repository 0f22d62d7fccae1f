/*
 * Renders group tree rows with fixed colors captured when the renderer is built, draws a
 * RowFocusBorder around one focused row that is not selected, and picks each icon from the node's
 * level and expanded state. The focused row index arrives through propertyChange, so the renderer
 * must be registered as a listener on whatever reports that row; until then focusRow stays -1 and
 * no row gets the border.
 */
package com.inet.viewer.customui;

import com.inet.viewer.GroupTreeNode;
import com.inet.viewer.GroupTreePanel;
import com.inet.viewer.RowFocusBorder;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ColoredTreeCellRenderer
    extends DefaultTreeCellRenderer
    implements PropertyChangeListener
{
    private int focusRow = -1;

    private Color selectedBackground;
    private Color unselectedBackground;
    private Color selectedForeground;
    private Color unselectedForeground;
    private Border rowBorder =
        new RowFocusBorder( GroupTreePanel.groupIcon.getIconWidth() );

    public ColoredTreeCellRenderer()
    {
        // The look-and-feel colors are copied once at construction and used from then on; a
        // missing color becomes fully transparent black.
        this.selectedBackground =
            copyColor( getBackgroundSelectionColor() );
        this.unselectedBackground =
            copyColor( getBackgroundNonSelectionColor() );

        this.selectedForeground =
            copyColor( getTextSelectionColor() );
        this.unselectedForeground =
            copyColor( getTextNonSelectionColor() );
    }

    private Color copyColor( Color color )
    {
        if( color == null )
        {
            return new Color( 0, 0, 0, 0 );
        }

        return new Color( color.getRGB(), true );
    }

    @Override
    public Component getTreeCellRendererComponent(
        JTree groupTree,
        Object value,
        boolean sel,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocusFlag )
    {
        super.getTreeCellRendererComponent(
            groupTree, value, sel, expanded, leaf, row, hasFocusFlag );

        // The border appears only on the focus row while it is unselected; selected rows always
        // get the selection colors and no border.
        if( sel || focusRow != row )
        {
            // normal rendering
            setBorder( null );

            setBackground( sel ? selectedBackground : unselectedBackground );
            setForeground( sel ? selectedForeground : unselectedForeground );
        }
        else
        {
            setBorder( rowBorder );

            setBackground( unselectedBackground );
            setForeground( unselectedForeground );
        }

        // always opaque
        setOpaque( true );

        // icon
        if( isGroupNode( value ) )
        {
            // A node whose GroupTreeNode has level 3 gets the magnifier icon whether or not it is
            // expanded; every other node gets the expanded or collapsed group icon.
            setIcon( GroupTreePanel.magnifierIcon );
        }
        else if( expanded )
        {
            setIcon( GroupTreePanel.expandedGroupIcon );
        }
        else
        {
            setIcon( GroupTreePanel.groupIcon );
        }


        return this;
    }

    private boolean isGroupNode( Object value )
    {
        // Every tree value is expected to be a DefaultMutableTreeNode; any other type throws
        // ClassCastException here.
        DefaultMutableTreeNode node =
            (DefaultMutableTreeNode)value;

        if( node.getUserObject() instanceof GroupTreeNode
            && ( (GroupTreeNode)node.getUserObject() ).getLevel() == 3 )
        {
            return true;
        }
        return false;
    }

    @Override
    public void propertyChange( PropertyChangeEvent ev )
    {
        // The event's new value must be an Integer row index. This method does not repaint, so the
        // border moves on the tree's next repaint.
        this.focusRow = ( (Integer)ev.getNewValue() ).intValue();
    }
}
