package com.inet.report.renderer.html.tree;

import java.util.ArrayList;

/**
 * List of group tree nodes.
 */
public class GroupNodeList extends ArrayList<GroupNode> implements NodeContainer {

    /**
     * add a new node to this list.
     *
     * @param name the name of the node.
     * @param url  the request url.
     * @return the new create group node.
     */
    @Override
    public GroupNode addGroupNode(String name, String url) {
        // The node is appended at the end, so the list size after adding is the new node's 1-based
        // position.
        GroupNode newNode = new GroupNode();
        newNode.setNode(name);
        newNode.setRequestUrl(url);
        this.add(newNode);
        return newNode;
    }

}
