package com.inet.report.renderer.html.tree;

/**
 * Helper class to create a group tree.
 */
public interface TreeBuilder {

  /**
   * Add a group node to this tree.
   * @param level the group level
   * @param page the name of the html page
   * @param node the group node name
   * @param url the url of the page.
   */
  String addGroup( int level, String page, String node, String url );

  /**
   * @return the json string.
   */
  String toJson2();
}
