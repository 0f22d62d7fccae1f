package com.inet.report.renderer.html.tree;

/**
 * Interface for groups of nodes.
 */
public interface GroupNodeContainer {

    /**
     * Add a child group node with the given name.
     * @param nodeName The name of the node shown in the group tree.
     * @param path the request url of the node.
     * @return the node added.
     */
    public GroupNode addGroupNode( String nodeName, String path );

    /**
     * @return the size of the children.
     */
    public int size();
}
