/*
 * Stores one level's group tree children in insertion order; addGroupNode builds a node from a
 * name and request url, appends it and returns it.
 */
package com.inet.report.renderer.html.tree;

import java.util.ArrayList;

/**
 * The children list of a group node.
 */
public class GroupNodeList extends ArrayList<GroupNode> implements GroupNodeContainer
{
    @Override
    public GroupNode addGroupNode( String name, String path )
    {
        GroupNode newNode = new GroupNode();
        newNode.setNode( name );
        newNode.setRequestUrl( path );
        add( newNode );
        return newNode;
    }
}
