package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

/**
 * Hilfsklasse zum erstellen des Gruppenbaums
 */
public class GroupTree implements TreeBuilder
{

    /**
     * Every id this tree returns starts with this letter.
     */
    private final static String PREFIX = "G";

    private final static String EMPTY_NODE_NAME = "";

    /**
     * Level of the node added most recently, or -1 before the first one.
     */
    private int lastLevel = -1;

    /**
     * One running count per level, indexed by level. Index 0 is the root and is never counted.
     */
    private int[] counters;

    /**
     * The most recent node at each level. Index 0 holds the root list, so nodes[level - 1] is
     * always the parent of a new node.
     */
    private ChildContainer[] nodes;

    /**
     * Erstellt GroupTree mit Maximalem level
     * 
     * @param maxTreeLevel größtmöglicher level
     */
    public GroupTree( final int maxTreeLevel )
    {
        // Sized maxTreeLevel + 1 so levels 1..maxTreeLevel can be used directly as indexes.
        counters = new int[maxTreeLevel + 1];
        nodes = new ChildContainer[maxTreeLevel + 1];
        nodes[0] = new NodeList2();
    }

    /**
     * Fügt eine neue Node dem Baum bei
     * 
     * @param level level der neuen node
     * @param page Seite für diese Node
     * @param name name der Node
     * @return id die Node
     */
    @Override
    public String addNode(final int level, final String page, final String name )
    {
        // The level must be between 1 and maxTreeLevel. Level 0 would make nodes[level - 1] go out
        // of range.
        counters[level]++;

        // The id is built before deeper counters are reset. It reads only counters 1..level, so
        // the order does not change the result.
        final String idString = buildId( level );

        final PageLocation info = new PageLocation( page, idString );
        // A new node at this level starts a new branch, so deeper numbering restarts at 1 and the
        // old deeper nodes can no longer be parents.
        for( int i = level + 1; i < counters.length; i++ )
        {
            counters[i] = 0;
            nodes[i] = null;
        }

        if( lastLevel == -1 )
            {
            lastLevel = 0;
            }
        if( lastLevel < level )
        {
            //        wenn wir einen level überspringen wollen so müssen wir den übersprungenen eine leere Node als Parent zuweisen
            for( int i = lastLevel + 1; i < level; i++ )
            {
                // Each skipped level gets an unnamed node that shares the new node's page
                // location.
                nodes[i] = nodes[i - 1].addChild( EMPTY_NODE_NAME, info );
            }
        }
        lastLevel = level;

        // The parent is either the last node one level up or the unnamed node just added for a
        // skipped level.
        nodes[level] = nodes[level - 1].addChild( name, info );
        return idString;
    }

    private String buildId( final int level )
    {
        // id bauen
        final StringBuilder idBuilder = new StringBuilder( GroupTree.PREFIX );
        // Joins the counters of levels 1..level with '-'. For example, counters {_, 3, 2} at level
        // 2 give "G3-2".
        for( int i = 1; i <= level; i++ )
        {
            if( i != 1 )
            {
                idBuilder.append( '-' );
            }
            idBuilder.append( counters[i] );
        }
        final String idString = idBuilder.toString();
        return idString;
    }

    /**
     * Erzeugt den GroupTree JSON-String
     * 
     * @return den GroupTree als Json-String
     */
    @Override
    public String toJsonString()
    {

        final StringBuilder result = new StringBuilder();
        Json json = new Json();
        // Only the root list is serialized. The nested children lists carry the rest of the tree.
        json.toJson(nodes[0], result );
        return result.toString();
    }
}
