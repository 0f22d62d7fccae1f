package com.inet.report.renderer.html.tree;

/**
 * Common parent view of the root list and of group nodes, as used by GroupTree.
 */
public interface NodeContainer {

  /**
   * @param name the name of the node to add
   * @param url the url of the node to add
   */
  GroupNode addNode(String name, String url);

  /**
   * @return the child count
   */
  int size();

}
