package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * List of comparisons and their display groups
 */
@JsonData
public class Comparisons {

    /**
     * May hold groups cut by ComparisonGroup.copy, while comparisons lists every entry.
     */
    private ArrayList<ComparisonGroup> displayList;

    private ArrayList<Comparison> comparisons;

    /**
     * Create a new instance
     */
    public Comparisons() {
        // constructor for the JSON creation
    }

    /**
     * Create a new instance.
     * 
     * @param displayList display list, this can be restricted to a specific
     *            item size
     * @param comparisons list with all comparison
     */
    public Comparisons( ArrayList<ComparisonGroup> displayList, ArrayList<Comparison> comparisons ) {
        // Both lists are stored by reference and may be null when the object is created by the
        // JSON deserializer.
        this.displayList = displayList;
        this.comparisons = comparisons;
    }

    /**
     * The visible groups.
     * 
     * @return the groups for the display. Can be null.
     */
    public List<ComparisonGroup> getDisplayList() {
        return displayList;
    }

    /**
     * The list of all comparisons.
     * 
     * @return all available comparisons.
     */
    public List<Comparison> getComparisons() {
        return comparisons;
    }
}
