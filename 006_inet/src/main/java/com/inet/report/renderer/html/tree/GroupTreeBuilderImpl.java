/*
 * Builds the group tree from a flat sequence of nodes tagged with nesting levels, then serializes
 * it to JSON. A stack holds the top-level list followed by the latest node on each deeper level.
 * Each addNode trims the stack back to the new node's parent, attaches the node there and pushes
 * it. It then derives the node's id from the child counts along the stack.
 */
package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * A builder for the group tree.
 */
public class GroupTreeBuilderImpl implements GroupTreeBuilder {

    /**
     * Level of the first node added; every later level is measured relative to it.
     */
    private int rootLevel = -1;

    private final ArrayList<GroupNodeContainer> nodeStack = new ArrayList<>();

    /**
     * Create a new builder with an empty top level node list.
     */
    public GroupTreeBuilderImpl()
    {
        nodeStack.add( new GroupNodeList() );
    }

    @Override
    public String addNode( int level, String linkHtml, String node, String requestUrl )
    {
        if( level <= 0 )
        {
            throw new IllegalArgumentException( "invalid node level: " + level );
        }

        if( rootLevel == -1 )
        {
            rootLevel = level;
        }

        if( requestUrl == null )
        {
            requestUrl = "";
        }

        // Example: first level 2, then level 3, gives tree level 2, so the parent is the stack
        // entry at index 1. A level must not be below the first one and may rise at most one step
        // above the current depth.
        int treeLevel = level - rootLevel + 1;
        removeNodesFrom( treeLevel );
        GroupNodeContainer parent = nodeStack.get( treeLevel - 1 );
        GroupNode newGroupNode = parent.addGroupNode( node, requestUrl );
        nodeStack.add( newGroupNode );
        String nodePath = buildNodeId( treeLevel );
        newGroupNode.setLink( new LinkHtml( linkHtml, nodePath ) );
        return nodePath;
    }

    /**
     * Example: the second top-level node, then its third child, gives G2-3. Index 0 counts the
     * top-level nodes and each later entry counts its own children; the new node itself is not
     * read.
     */
    private String buildNodeId( int treeLevel )
    {
        StringBuilder newPath = new StringBuilder( "G" );
        for( int i = 0; i < treeLevel; i++ )
        {
            if( i != 0 )
            {
                newPath.append( '-' );
            }
            GroupNodeContainer n = nodeStack.get( i );
            newPath.append( n.size() );
        }
        return newPath.toString();
    }

    @Override
    public String toJson2()
    {
        StringBuilder json = new StringBuilder();
        // Only the top-level list is passed to the serializer; deeper nodes are reached through
        // each node's children.
        new Json().toJson( nodeStack.get( 0 ), json );
        return json.toString();
    }

    private void removeNodesFrom( int newTreeLevel )
    {
        for( int i = nodeStack.size() - 1; i >= newTreeLevel; i-- )
        {
            nodeStack.remove( i );
        }
    }
}
