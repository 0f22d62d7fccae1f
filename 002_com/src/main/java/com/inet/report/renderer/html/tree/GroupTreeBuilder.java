package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Ubersetzen des klassischen Baums in einen Baum in der Serialisierten Form.
 */
public class GroupTreeBuilder implements TreeBuilder
{
    /**
     * Der Level des ersten hinzugefügten Knotens
     */
    private int rootLevel = -1;

    /**
     * Liste der den Baum bildenden Objekte
     */
    private final ArrayList<NodeContainer> nodeStack = new ArrayList<NodeContainer>();

    /**
     * Konstruktor
     */
    public GroupTreeBuilder()
    {
        // Index 0 is the root list and is never removed. nodeStack.get( i ) holds the latest node
        // at path level i.
        nodeStack.add( new GroupNodeList() );
    }

    /**
     * Den Knoten zum Baum hinzufügen
     * 
     * @param level
     *            Tree level
     * @param link
     *            HREF pointing to the group's section or detail
     * @param node
     *            Node/group/section or detail name
     * @param requestUrl
     *            The URL that initials the report
     * @return ID des tag-zielknotens(node)
     */
    @Override
    public String addNode( int level, String link, String node, String requestUrl )
    {
        // Levels start at 1. Zero and negatives are rejected before rootLevel can be set from
        // them.
        if( level <= 0 )
        {
            throw new IllegalArgumentException( "invalid node level: " + level );
        }

        // Zuweisen des Stammlevels, position der Startebene
        if( rootLevel == -1 )
        {
            // The first level seen becomes path level 1. For example, a first level of 2 maps
            // later levels 2 and 3 to path levels 1 and 2.
            rootLevel = level;
        }

        if( requestUrl == null )
        {
            // Stored nodes always get a non-null request URL.
            requestUrl = "";
        }

        // die Level definieren, wo der Knoten eingefügt werden soll
        // die Stammebene der nodestack entspricht nicht immer der Hauptebene des übergebenen level
        int pathLevel = Math.max( 1, level - rootLevel + 1 );
        // Cuts the stack to pathLevel entries so its last entry is the parent. The level may drop
        // to any earlier level but may rise by only one. A jump of two makes the following get
        // fail with an index error; a level below rootLevel is placed at path level 1.
        removeNodesFrom( pathLevel );

        // der knoten hinzufügen
        NodeContainer parent = nodeStack.get( pathLevel - 1 );
        GroupNode newNode = parent.addChild( node, requestUrl );
        // Becomes the parent for a following node one level deeper.
        nodeStack.add( newNode );

        // Anchor-Link erstellen
        String nodeId = buildNodeId( pathLevel );
        // The id was built after the node was added, so the counts include it.
        newNode.setLink( new LinkHtml( link, nodeId ) );

        // gibt die ID des tag-Zielknotens zurück
        return nodeId;
    }

    /**
     * Create an unique node id based on the nodes position
     * 
     * @param pathLevel Tree level / path level
     * @return The node ID
     */
    private String buildNodeId( int pathLevel )
    {
        // Joins the child counts of the containers along the path. For example, the third child of
        // the root's second node gets "G2-3". Nodes are never removed from the tree, so the counts
        // only grow and each id is issued once.
        StringBuilder sb = new StringBuilder( "G" );
        for( int i = 0; i < pathLevel; i++ )
        {
            if( i != 0 )
            {
                sb.append( '-' );
            }
            sb.append( nodeStack.get( i ).size() );
        }
        return sb.toString();
    }

    /**
     * Liefert Baum in serialisierter Form.
     * 
     * @return Ein JSON-Text
     */
    @Override
    public String toJson2()
    {
        StringBuilder sb = new StringBuilder();
        Json json = new Json();
        // Only the root list is passed. It reaches every node through the child lists.
        json.toJson( nodeStack.get( 0 ), sb );
        return sb.toString();
    }

    /**
     * hier vorerst alle objekte löschen, die in der Ebene über dem übergebenen pathLevel liegen
     *
     * @param pathLevel Starte Level
     */
    private void removeNodesFrom( int pathLevel )
    {
        // Only the stack is cut. The removed nodes stay in the tree.
        for( int i = nodeStack.size() - 1; i >= pathLevel; i-- )
        {
            nodeStack.remove( i );
        }
    }
}
