package com.inet.report.renderer.html.tree;

import com.inet.annotations.JsonData;

/**
 * A node that holds other nodes and is holded by the {@link GroupNodeList}
 */
@JsonData
public class GroupNode implements GroupNodeContainer {
    /**
     * The node the children are hanging on.
     */
    private String node;
    /**
     * The {@link LinkHtml} of this node.
     */
    private LinkHtml link;
    /**
     * The request url of this node.
     */
    private String url;
    /**
     * The children.
     */
    private final GroupNodeList childs = new GroupNodeList();

    @Override
    public GroupNode addGroupNode(String name, String path) {
        // Delegates to the child list, so the new node is appended after the existing children and
        // counts toward size().
        return childs.addGroupNode(name, path);
    }

    /**
     * @param node the node to set
     */
    public void setNode( String node )
    {
        this.node = node;
    }

    /**
     * @return the node
     */
    public String getNode() {
        return node;
    }

    /**
     * @param link the link to set
     */
    public void setLink( LinkHtml link )
    {
        this.link = link;
    }

    /**
     * @return the link
     */
    public LinkHtml getLink() {
        return link;
    }

    /**
     * @param url the url to set
     */
    public void setRequestUrl( String url )
    {
        this.url = url;
    }

    /**
     * @return the url
     */
    public String getRequestUrl()
    {
        return url;
    }

    /**
     * @return the childs
     */
    public GroupNodeList getChilds() {
        // Returns the live list, not a copy, so adding to it changes this node's children and its
        // size().
        return childs;
    }

    @Override
    public int size() {
        // Counts direct children only; the builder reads this count when numbering node ids.
        return childs.size();
    }

}
