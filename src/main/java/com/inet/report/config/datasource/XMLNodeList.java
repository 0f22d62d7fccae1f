package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The sub nodes of an {@link XMLNode} in document order.
 */
public class XMLNodeList implements Iterable<XMLNode> {

    private final ArrayList<XMLNode> nodes = new ArrayList<>();

    /**
     * Appends a node.
     *
     * @param node the node
     */
    public void addNode( XMLNode node ) {
        nodes.add( node );
    }

    /**
     * Returns the count of nodes.
     *
     * @return the count
     */
    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Returns the node at the given position.
     *
     * @param index the position, 0 based
     * @return the node
     */
    public XMLNode getNode( int index ) {
        return nodes.get( index );
    }

    /**
     * Returns an iterator over the nodes in document order.
     *
     * @return the iterator
     */
    @Override
    public Iterator<XMLNode> iterator() {
        return nodes.iterator();
    }
}
