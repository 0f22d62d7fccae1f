package com.inet.report.renderer.html.tree;

/**
 * Interface to build a JSON command for the groups
 */
public interface GroupTree
{
    /**
     * Add a new group
     * 
     * @param level the Level of the group
     * @param hash DOM Element id where the group starts.
     * @param name name for the group
     * @param display The displayed name of the group
     * @return a unique id to add data to this group
     */
    public String addGroup( int level, String hash, String name, String display );

    /**
     * Create group tree command
     * 
     * @return JSON string
     */
    public String toJson2();
}
