package com.inet.report.renderer.html.tree;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Manage the group tree structure.
 */
public class DirectGroupTree implements GroupTreeProvider {

    private static final String PREFIX = "G";

    private static final String      EMPTY_STRING = "";
    /**
     * Stack of open containers: index 0 is the root list, index i the last node added at level i.
     */
    private final ArrayList<NodeContainer> currentLevelNodes;
    private int baseLevel;

    /**
     * Default constructor.
     */
    public DirectGroupTree() {
        baseLevel = -1;
        currentLevelNodes = new ArrayList<>();
        currentLevelNodes.add(new GroupNodeList());
    }

    /**
     * set a group node to the group tree.
     *
     * @param level  the level where the node was found.
     * @param title  the title name for the browser.
     * @param name   the name of the node.
     * @param url    the url to address the node.
     * @return the id of the new node.
     */
    @Override
    public String addNode(int level, String title, String name, String url) {
        if (level <= 0) {
            throw new IllegalArgumentException("invalid node level: " + level);
        }
        // A later node with a lower level than the first one is placed at the top level.
        if (baseLevel == -1) {
            //special case - the renderer starts not from zero.
            baseLevel = level;
        }
        if (url == null) {
            url = EMPTY_STRING;
        }

        // Rebase so the first level ever added becomes 1; e.g. base 3 and level 4 give 2, which
        // indexes the container at position 1.
        level = Math.max(1, level - baseLevel + 1);
        // Drops the stack entries deeper than the new level, so the node is added under the latest
        // node one level up.
        clearHigherGroupCountss(level);
        GroupNode currentNode = currentLevelNodes.get(level - 1).addGroupNode(name, url);
        // The new node sits at stack index level and becomes the parent for the next, deeper
        // level.
        currentLevelNodes.add(currentNode);

        // Built after the add, so each segment is the child count at that depth; e.g. counts 2 and
        // 3 give "G2-3".
        String ankerId = getAnkerId(level);
        LinkHtml l = new LinkHtml(title, ankerId);
        currentNode.setLink(l);
        return ankerId;
    }

    private String getAnkerId(int level) {
        StringBuilder ankerId = new StringBuilder(PREFIX);
        int idx = 0;
        while (idx < level) {
            if (idx != 0) {
                ankerId.append('-');
            }
            ankerId.append(currentLevelNodes.get(idx).size());
            idx++;
        }
        return ankerId.toString();
    }

    /**
     * get the group tree tree for the current layer.
     * @return The tree structure as a JSON string.
     */
    @Override
    public String getGroupTree() {
        StringBuilder buffer = new StringBuilder();
        Json json = new Json();
        json.toJson(currentLevelNodes.get(0), buffer);
        return buffer.toString();
    }

    /**
     * Truncates the stack to levelIndex entries; index 0, the root list, is never removed for
     * levels of 1 or more.
     */
    private void clearHigherGroupCountss(int levelIndex) {
        int dim = currentLevelNodes.size() - 1;
        while (dim >= levelIndex) {
            currentLevelNodes.remove(dim);
            dim--;
        }
    }
}
