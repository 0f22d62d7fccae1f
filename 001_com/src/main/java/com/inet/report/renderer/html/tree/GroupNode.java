package com.inet.report.renderer.html.tree;

/**
 * Representing a node of the text groups. 
 *
 */
public class GroupNode implements NodeContainer {

    /**
     * Node name; null until setNode is called.
     */
    private String node;
    private LinkHtml link;
    private String url;
    /**
     * Created once per node, so size() and getChilds() never see null.
     */
    private final GroupNodeList childs;

    /**
     * Default Constructor has created a empty node.
     */
    public GroupNode() {
        childs = new GroupNodeList();
    }

    /**
     * add a new node to this node.
     * @param name the name of the node.
     * @param url the request url.
     * @return the new node who was add and must become to the current node.
     */
    @Override
    public GroupNode addGroupNode(String name, String url) {
        // Delegates to the child list, so the returned node is a child of this node, not a
        // sibling.
        return childs.addGroupNode(name, url);
    }

    /**
     * set the setting name.
     * @param pname - the name of the node.
     */
    public void setNode(String pname) {
        node = pname;
    }

    /**
     * return the name of the node.
     * @return the name of the node or null.
     */
    public String getNode() {
        return node;
    }

    /**
     * set the anker link element.
     * @param plink - the link element.
     */
    public void setLink(LinkHtml plink) {
        link = plink;
    }

    /**
     * return the link object.
     * @return the link or null.
     */
    public LinkHtml getLink() {
        return link;
    }

    /**
     * URL to move to this group tree node.
     * @param purl the url.
     */
    public void setRequestUrl(String purl) {
        url = purl;
    }

    /**
     * return the url configuration.
     * @return the request url.
     */
    public String getRequestUrl() {
        return url;
    }

    /**
     * get the list of the child elements.
     * @return the sub list.
     */
    public GroupNodeList getChilds() {
        return childs;
    }

    /**
     * return the size of the current child elements.
     * @return the list size.
     */
    @Override
    public int size() {
        return childs.size();
    }
}
