package com.inet.report.renderer.html.tree;

import java.util.ArrayList;

/**
 * Liste von Child-Knoten
 */
@SuppressWarnings("serial")
public class NodeList2 extends ArrayList<TreeNode2> implements ChildContainer
{

    /**
     * Fügt ein Kind hinzu
     * 
     * @param name Namen der Node
     * @param info Position
     * @return die neue Node
     */
    @Override
    public TreeNode2 addChild( String name, PageLocation info )
    {
        // Always creates a new node, even when a node with the same name already exists.
        // Duplicates are kept in insertion order.
        TreeNode2 treeNode = new TreeNode2();
        treeNode.setName( name );
        treeNode.setInfo( info );
        add( treeNode );
        return treeNode;
    }
}
