/*
 * Holds the child nodes of one tree level as a list; addChild creates a node with the given name
 * and request URL, appends it at the end and returns it.
 */
package com.inet.report.renderer.html.tree;

import java.util.ArrayList;

/**
 * Liste der Baumstrukturknoten
 */
public class GroupNodeList extends ArrayList<GroupNode> implements NodeContainer
{
    /**
     * Neuen Knoten zum Baum hinzufügen
     */
    @Override
    public GroupNode addChild( String node, String requestUrl )
    {
        GroupNode newNode = new GroupNode();
        newNode.setNode( node );
        newNode.setRequestUrl( requestUrl );
        add( newNode );
        return newNode;
    }
}
