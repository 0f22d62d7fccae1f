/*
 * Draws each row of the CCPacksPanel tree as a tristate checkbox that carries the node's
 * translated text. One static panel and checkbox back every instance and every row: the
 * constructor sizes them from the tree's maximum width and the checkbox height, and
 * getTreeCellRendererComponent restyles and returns that same panel for each cell. Since the
 * widgets are reused, each call has to set colors, text, enabled flag and state again.
 */
package com.inet.setup.panels;

import com.inet.lib.swing.widgets.TristateCheckBox;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * A {@link TreeCellRenderer} to show a tree with checkboxes and labels.
 *
 */
class CheckBoxNodeRenderer implements TreeCellRenderer
{
    /**
     * Static, so every renderer instance configures and returns this same panel.
     */
    private static final JPanel RENDERER_PANEL = new JPanel();

    private static final TristateCheckBox CHECKBOX = TristateCheckBox.create("");

    /**
     * These colors are read from UIManager once, when the class is loaded.
     */
    private static final Color TREE_SELECTION_FOREGROUND = UIManager.getColor("Tree.selectionForeground");

    private static final Color TREE_SELECTION_BACKGROUND = UIManager.getColor("Tree.selectionBackground");

    private static final Color TREE_TEXT_FOREGROUND = UIManager.getColor("Tree.textForeground");

    private static final Color TREE_TEXT_BACKGROUNG = UIManager.getColor("Tree.textBackground");

    public CheckBoxNodeRenderer( CCPacksPanel t )
    {
        CHECKBOX.setTristateSelectionAllowed( true );

        // Each cell panel is made as wide as the tree's maximum width and as tall as the
        // checkbox's preferred height.
        int treeWidth = t.getTree().getMaximumSize().width;
        int height = CHECKBOX.getPreferredSize().height;
        int cellWidth = treeWidth;
        double[][] sizes = { { TableLayout.PREFERRED }, //
                { TableLayout.PREFERRED } };
        RENDERER_PANEL.setLayout( new TableLayout( sizes ) );
        RENDERER_PANEL.setBackground( TREE_TEXT_BACKGROUNG );
        // In TableLayout, "0,0,r,t" puts the checkbox in the single cell, aligned right and top.
        RENDERER_PANEL.add( CHECKBOX, "0,0,r,t" );
        RENDERER_PANEL.setMinimumSize( new Dimension( cellWidth, height ) );
        RENDERER_PANEL.setPreferredSize( new Dimension( cellWidth, height ) );
        // The -2 top and 2 bottom insets shift the contents up two pixels within the fixed cell
        // height.
        RENDERER_PANEL.setBorder( BorderFactory.createEmptyBorder( -2, 0, 2, 0 ) );
    }

    public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus )
    {

        // Selected rows use the tree selection colors and others the text colors, on both the
        // checkbox and the panel behind it.
        if( selected )
        {
            CHECKBOX.setForeground( TREE_SELECTION_FOREGROUND );
            CHECKBOX.setBackground( TREE_SELECTION_BACKGROUND );
            RENDERER_PANEL.setForeground( TREE_SELECTION_FOREGROUND );
            RENDERER_PANEL.setBackground( TREE_SELECTION_BACKGROUND );
        }
        else
        {
            CHECKBOX.setForeground( TREE_TEXT_FOREGROUND );
            CHECKBOX.setBackground( TREE_TEXT_BACKGROUNG );
            RENDERER_PANEL.setForeground( TREE_TEXT_FOREGROUND );
            RENDERER_PANEL.setBackground( TREE_TEXT_BACKGROUNG );
        }

        // Only CheckBoxNode values update text, enabled flag and state; other values just get the
        // colors.
        if( (value != null) && (value instanceof CheckBoxNode) )
        {
            CheckBoxNode node = (CheckBoxNode)value;
            if( node.isPartial() )
            {
                // A partial node is first set unchecked and then marked with the partial state
                // below.
                CHECKBOX.setSelected( false );
            }
            else
            {
                CHECKBOX.setSelected( node.isSelected() );
            }
            CHECKBOX.setText( node.getTranslatedText() );
            CHECKBOX.setEnabled( node.isEnabled() );
            // states: 2 = partial, 0 = selected, 1 = not selected
            if( node.isPartial() )
            {
                CHECKBOX.setState( 2 );
            }
            else if( node.isSelected() )
            {
                CHECKBOX.setState( 0 );
            }
            else
            {
                CHECKBOX.setState( 1 );
            }
        }
        return RENDERER_PANEL;
    }

    /**
     * Returns the same shared panel that getTreeCellRendererComponent returns.
     */
    public Component getCheckRenderer()
    {
        return RENDERER_PANEL;
    }
}
