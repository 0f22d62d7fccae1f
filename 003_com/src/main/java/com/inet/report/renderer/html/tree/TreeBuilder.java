package com.inet.report.renderer.html.tree;

/**
 * Builds a tree from nodes added one at a time in document order and returns an id for each node.
 */
public interface TreeBuilder {

  /**
   * adds a new node to the tree.
   * @return id
   */
  public abstract String addNode(final int level, final String page, final String name);

  /**
   * @return the tree as JSON structure
   */
  public abstract Object toJsonString();

}
