/*
 * A list of group tree nodes that builds each added node from a name and url, appends it and
 * returns it.
 */
package com.inet.report.renderer.html.tree;

import java.util.ArrayList;

public class GroupNodeList extends ArrayList<GroupNode> implements NodeContainer {

  @Override
  public GroupNode addNode(String name, String url) {
    GroupNode newNode = new GroupNode();
    newNode.setNode(name);
    newNode.setUrl(url);
    this.add(newNode);
    return newNode;
  }

}
