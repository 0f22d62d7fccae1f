package com.inet.report.renderer.html.tree;

/**
 * Build the group tree Structur.
 * This way, the viewer through the navigation (tree) can show the groups structure.
 * In Addition, the Viewer be capable of being sent via a URL post data to the correct position in the page.
 */
public interface GroupTreeProvider {

    /**
     * Any node in the Grouptree
     *
     * @param level the level of the node. The first level must be 1, the last level is the detail level.
     * @param description the description of the group (e.g. the group value).
     * @param key the key of the group - must be unique.
     * @param url the request URL. The url must contain the key as parameter.
     * @return ankerId - the link Id in the page.
     */
    String addNode(int level, String description, String key, String url);

    /**
     * Returns the Group Tree structure as JSON object-array.
     * @return the Group Tree structure as JSON object-array.
     */
    String getGroupTree();
}
