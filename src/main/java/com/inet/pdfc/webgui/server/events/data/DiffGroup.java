package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;

import java.util.ArrayList;

/**
 * Data for a DiffGroup
 */
@JsonData
public class DiffGroup {

    private GroupType type;
    /**
     * Lists are stored by reference; a setter replaces the list and does not merge it.
     */
    private ArrayList<PageDiffRectangle> firstRects;
    private ArrayList<PageDiffRectangle> secondRects;
    private String tooltip;
    /**
     * diffs, markers and tooltip can be set only through the constructor.
     */
    private ArrayList<Diff> diffs;
    private ArrayList<Marker> markers;

    /**
     * Used only for JSON deserialization, which leaves every field null.
     */
    @SuppressWarnings("unused")
    private DiffGroup() {

    }

    /**
     * @param type type
     * @param firstRects boundingBox in the first Document
     * @param secondRects boundingBox in the second Document
     * @param tooltip tooltip
     * @param diffs differences
     * @param markers Array of markers
     */
    public DiffGroup( GroupType type, ArrayList<PageDiffRectangle> firstRects, ArrayList<PageDiffRectangle> secondRects, String tooltip, ArrayList<Diff> diffs, ArrayList<Marker> markers ) {
        super();
        this.type = type;
        this.firstRects = firstRects;
        this.secondRects = secondRects;
        this.tooltip = tooltip;
        this.diffs = diffs;
        this.markers = markers;
    }

    /**
     * @return The type attribute
     */
    public GroupType getType() {

        return type;
    }

    /**
     * @param groupType Set the value of the type attribute.
     */
    public void setType( GroupType groupType ) {

        this.type = groupType;
    }

    /**
     * @param firstRects Set the value of the firstRects attribute.
     */
    public void setFirstRects( ArrayList<PageDiffRectangle> firstRects ) {

        this.firstRects = firstRects;
    }

    /**
     * @param secondRects Set the value of the secondRects attribute.
     */
    public void setSecondRects( ArrayList<PageDiffRectangle> secondRects ) {

        this.secondRects = secondRects;
    }

    /**
     * @return The firstRects attribute
     */
    public ArrayList<PageDiffRectangle> getFirstRects() {

        return firstRects;
    }

    /**
     * @return The secondRects attribute
     */
    public ArrayList<PageDiffRectangle> getSecondRects() {

        return secondRects;
    }
}
