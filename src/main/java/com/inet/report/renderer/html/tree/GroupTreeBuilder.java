package com.inet.report.renderer.html.tree;

/**
 * The group tree builder for html.
 */
public interface GroupTreeBuilder {

    /**
     * Add a node to the builder.
     *
     * @param groupLevel the level of nesting
     * @param linkHtml the anchor to the node
     * @param node the name of the node
     * @param requestUrl the request url of the node
     * @return the id of the node, built from the child counts of all parent levels.
     */
    String addNode( int groupLevel, String linkHtml, String node, String requestUrl );

    /**
     * Create the JSON representation of the group tree.
     * @return the json data.
     */
    String toJson2();
}
