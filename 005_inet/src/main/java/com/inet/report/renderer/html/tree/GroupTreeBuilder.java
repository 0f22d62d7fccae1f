/*
 * Builds a tree of report groups, returns an id for each added group, and serializes the tree to
 * JSON. The groups list is a stack holding the path from the root container at index 0 down to the
 * most recent node. Each addGroup call cuts the stack back to the new node's parent and then
 * pushes the node.
 */
package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Default implementation of {@link GroupTree}
 */
public class GroupTreeBuilder implements GroupTree
{
    /**
     * Level of the first group added; every later level is measured relative to it.
     */
    private int rootLevel = -1;

    private final ArrayList<GroupContainer> groups = new ArrayList<GroupContainer>();

    /**
     * Create a new instance of GroupTreeBuilder
     */
    public GroupTreeBuilder()
    {
        groups.add( new RootGroupNode() ); // group root group 0
    }

    @Override
    public String addGroup( int level, String hash, String name, String displayName )
    {
        if( level <= 0 )
        {
            throw new IllegalArgumentException( "invalid node level: " + level );
        }
        if( rootLevel == -1 )
        {
            rootLevel = level;
        }
        if( displayName == null )
        {
            displayName = "";
        }
        // Stack position of the new node. For example, with rootLevel 2 a level-3 group gets dst 2
        // and becomes a child of the node at index 1. A level below the first one, or more than
        // one deeper than the current node, makes the lookup below fail.
        int dst = level - rootLevel + 1;

        removeFrom( dst );
        GroupNode node = groups.get( dst - 1 ).addGroupNode( name, displayName );
        groups.add( node );
        String groupId = buildGroupId( dst );
        node.setLink( new LinkHtml( hash, groupId ) );
        return groupId;
    }

    /**
     * Joins with '-' the size() of each container from the root down to the new node's parent. For
     * example, sizes 2, 1 and 3 give G2-1-3.
     */
    private String buildGroupId( int tdst )
    {
        StringBuilder sb = new StringBuilder( "G" );
        for( int i = 0; i < tdst; i++ )
        {
            if( i != 0 )
            {
                sb.append( '-' );
            }
            sb.append( groups.get( i ).size() );
        }
        return sb.toString();
    }

    @Override
    public String toJson2()
    {
        StringBuilder sb = new StringBuilder();
        new Json().toJson( groups.get( 0 ), sb );
        return sb.toString();
    }

    /**
     * Remove all groups from a specific level to the highest level.
     * 
     * @param dst the first level to remove
     */
    private void removeFrom( int dst )
    {
        for( int i = groups.size() - 1; i >= dst; i-- )
        {
            groups.remove( i );
        }
    }

}
