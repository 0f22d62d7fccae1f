package com.inet.report.renderer.html.tree;

/**
 * Each group think of their initial positions. Which data has to offer is been written in the group.
 */
public class GroupProperty {

    private String      mark;
    private int         count;
    private int         level;

    private boolean     heightWasSetExplicitly;

    private boolean     yPosWasSetExplicitly;

    /**
     * Constructor.
     *
     * @param mark the group mark.
     * @param level the group level.
     */
    public GroupProperty(String mark, int level) {
        this.mark = mark;
        this.level = level;
    }

    /**
     * return the unique mark for this group.
     * @return the mark.
     */
    public String getMark() {
        return mark;
    }

    /**
     * Create the next part of this group.
     * @param heightWasSetExplicitly whether the height was set explicitly
     * @param parent the parent part or null
     * @return the new group part
     */
    public GroupPart getGroupPart(boolean heightWasSetExplicitly, GroupPart parent) {
        // Overwrites the flag shared by all earlier parts of this group, so they report the latest
        // value.
        this.heightWasSetExplicitly = heightWasSetExplicitly;
        String id = getGroupPartID();
        String selector = getGroupPartselector();
        // Incremented after the id is built, so the first part gets the bare mark and later ones
        // mark_1, mark_2, ...
        count++;
        return new GroupPart(this, id, selector, parent, heightWasSetExplicitly);
    }

    public String getGroupPartID() {
        // Shows the id the next part will receive, not the last one created.
        return count != 0 ? mark + "_" + count : mark;
    }

    private String getGroupPartselector() {
        return count != 0 ? mark + "_" + count : mark;
    }

    void setFlagYPosHasBeenSetExplicitly(boolean explicitly) {
        yPosWasSetExplicitly = explicitly;
    }

    boolean isHeightHasBeenSetExplicitly() {
        return heightWasSetExplicitly;
    }

    boolean isYPosHasBeenSetExplicitly() {
        return yPosWasSetExplicitly;
    }
}
