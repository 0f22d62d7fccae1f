package com.inet.report.renderer.html.tree;

/**
 * A node of the group tree. Its children sit in their own list, so any node can act as the parent
 * container for the next level in GroupTree.
 */
public class GroupNode implements NodeContainer {
  private       String        node;
  private       LinkHtml      link;
  private       String        url;
  private final GroupNodeList childs = new GroupNodeList();

  @Override
  public GroupNode addNode(String name, String url) {
    return childs.addNode(name, url);
  }

  /**
   * @param node the node to set
   */
  public void setNode(String node) {
    this.node = node;
  }

  /**
   * Set LinkHtml to page and section.
   * @param link the link to set
   */
  public void setLink(LinkHtml link) {
    this.link = link;
  }

  /**
   * @param url the url to set
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * @return the child count
   */
  @Override
  public int size() {
    return childs.size();
  }

}
