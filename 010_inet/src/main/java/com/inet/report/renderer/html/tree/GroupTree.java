package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Helper class to create a group tree.
 */
public class GroupTree implements TreeBuilder {
  /**
   * Stays -1 until the first group is added. That group's level then counts as node level 1.
   */
  private       int                  baseLevel  = -1;
  /**
   * Index 0 holds the root list. Index n holds the node last added at node level n, so entry n is
   * the parent for level n+1.
   */
  private final ArrayList<NodeContainer> groupNodes = new ArrayList<>();

  /**
   * The constructor.
   */
  public GroupTree() {
    super();
    groupNodes.add(new GroupNodeList());
  }

  /**
   * Add a group node to this tree.
   * @param level the group level
   * @param page the name of the html page
   * @param node the group node name
   * @param url the url of the page.
   */
  @Override
  public String addGroup(int level, String page, String node, String url) {
    if (level <= 0) {
      throw new IllegalArgumentException("invalid node level: " + level);
    }
    if (baseLevel == -1) { // the first added level becomes node level 1.
      baseLevel = level;
    }
    if( url == null ) {
      url = "";
    }
    // Example: the first level is 3, so a later level 5 gives node level 3. The level must not be
    // below the first added level, and at most one deeper than the previous group, or the get
    // below fails.
    int nodeLevel = level - baseLevel + 1;
    // Drops the deeper path entries so that the parent of this level sits at index nodeLevel-1.
    trimNodes(nodeLevel);
    GroupNode groupNode = groupNodes.get(nodeLevel - 1).addNode(node, url);
    groupNodes.add(groupNode);
    // Built after the node is added, so the id counts the new node. Example: the second child
    // under the first top node gives "G1-2".
    String section = buildGroupId(nodeLevel);
    groupNode.setLink(new LinkHtml(page, section));
    return section;
  }

  /**
   * Build a simple group node id for the html tree in the section.
   * It always starts with 'G', followed by the child counts of each level separated by '-'.
   *
   * @param nodeLevel the level, must be > 0
   * @return the string
   */
  private String buildGroupId(int nodeLevel) {
    StringBuilder str = new StringBuilder("G");
    for (int i = 0; i < nodeLevel; i++) {
      if (i != 0) {
        str.append('-');
      }
      str.append(groupNodes.get(i).size());
    }
    return str.toString();
  }

  /**
   * @return the json string.
   */
  @Override
  public String toJson2() {
    StringBuilder json = new StringBuilder();
    new Json().toJson(groupNodes.get(0), json);
    return json.toString();
  }


  private void trimNodes(int nodeLevel) {
    for (int i = groupNodes.size() - 1; i >= nodeLevel; i--) {
      groupNodes.remove(i);
    }
  }

}
