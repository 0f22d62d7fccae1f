package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ordered list of the sub nodes of an {@link XMLNode}.
 */
public class XMLNodeList implements Iterable<XMLNode>
{
    private final List<XMLNode> nodes = new ArrayList<XMLNode>();

    /**
     * Append a node at the end of the list.
     * 
     * @param node the node, must not be null
     */
    void addNode( XMLNode node )
    {
        this.nodes.add( node );
    }

    /**
     * @return the number of nodes in this list
     */
    public int getNodeCount()
    {
        return this.nodes.size();
    }

    /**
     * Get the node at the given index.
     * 
     * @param index the index, starting with 0
     * @return the node
     * @throws IndexOutOfBoundsException if the index is not in the range 0 to getNodeCount()-1
     */
    public XMLNode getNode( int index )
    {
        return this.nodes.get( index );
    }

    /**
     * @return an iterator over the nodes in their order
     */
    @Override
    public Iterator<XMLNode> iterator()
    {
        return this.nodes.iterator();
    }
}
