package com.inet.report.renderer.html.tree;

import com.inet.report.SkipDotNetCapitalizing;

/**
 * Generic container for grouping Headfer/footer on different levels in one tree.
 * 
 */
@SkipDotNetCapitalizing
public interface NodeContainer {

    /**
     * create a new group node.
     * @param name - the name of the node.
     * @param url - the url of the node.
     * @return the new group node for add some name properties to the current node.
     */
    GroupNode addGroupNode(String name, String url);
    

    /**
     * count of the current group node elements.
     * @return the size or 0
     */
    int size();
}
