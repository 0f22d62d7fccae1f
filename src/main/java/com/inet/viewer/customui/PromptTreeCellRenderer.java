/*
 * Renders parameter tree nodes using the icon and text of the PromptData held by each node,
 * keeping the default rendering when none is set.
 */
package com.inet.viewer.customui;

import com.inet.viewer.PromptData;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Item Renderer des Params-Trees
 */
public class PromptTreeCellRenderer extends DefaultTreeCellRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Each node must be a DefaultMutableTreeNode whose user object is a PromptData or null.
        PromptData data = (PromptData)((DefaultMutableTreeNode)value).getUserObject();
        if (data != null)
        {
            setIcon(data.getIcon());
            setText(data.toString());
        }

        return this;
    }

}
