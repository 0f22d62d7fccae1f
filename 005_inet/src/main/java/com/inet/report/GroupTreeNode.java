package com.inet.report;

import com.inet.lib.util.EncodingFunctions;

/**
 * Holds information about a row in the group tree.
 */
public class GroupTreeNode {

    private ReportContext2 report;
    private String name;
    private int currentIndex;
    private int groupIndex = -1;
    private byte level;
    private byte depth;
    private int position = -1; // tree position
    private String url;
    /**
     * A startIndex of -1 marks the node invalid in GroupTree.
     */
    int startIndex = -1; // start index
    int endIndex = -1; // end index
    int startValue = -1; // start value
    int endValue = -1; // end value

    /**
     * Lets refreshName skip rereading once the name has been loaded.
     */
    private boolean valueLoaded = false; // true if the value was loaded

    /**
     * Creates a node with a fixed name and an empty url.
     * @param report report context
     * @param initialName the initial name of the node
     */
    GroupTreeNode(ReportContext2 report, String initialName) {
        name = "";
        name = initialName;
        url = "";
        this.report = report;
    }

    GroupTreeNode(ReportContext2 report, int level, int groupNumber, StringBuilder sf, boolean getValue, Object value) {
        this.report = report;
        //set the name as the value of the grouping into the representer
        if(getValue) {
            // value is needed
            String s = report.getFormulaEngine().getFormatter().toDisplayString(value, true);
            // A null display string becomes an empty name.
            name = s == null ? "" : String.valueOf(s);
            valueLoaded = true;
        } // otherwise the name is loaded later

        setLevel((byte)level);
        // Level-1 nodes of a drill-down engine get no link parameters.
        if (level == 1 && report.getEngine().isDrillDownEngine()) {
            url = "";
        } else {
            // The sort field text and group number are shifted by the report's suffix and offset
            // before being encoded as URL parameters.
            url = "&sf=" + EncodingFunctions.encodeUrlParameter(String.valueOf(sf + report.sortFieldSuffix)) //$NON-NLS-1$
                    + "&group=" + String.valueOf(groupNumber + report.groupNumberOffset); //$NON-NLS-1$
        }
    }

    /**
     * Refresh the name of this group tree node.
     * @param reread <code>true</code> if the group name need always to be reread; otherwise <code>false</code>
     */
    public void refreshName(boolean reread) {
        // Levels are 1-based while groups are 0-based.
        final Group g = report.getGroup(getLevel() - 1);

        //
        // Only read if values are not already loaded or if explicitly told
        if (!valueLoaded || reread) {
            //
            // First read is here
            try {
                boolean mustRefreshName;
                if (reread) {
                    mustRefreshName = true;
                } else {
                    //
                    // Check if we need to grab the name or not
                    if (g.refreshGroupName == null) {
                        //
                        // Save info in group object
                        mustRefreshName = !PropertiesApplier.containsFieldOfType(g.getGroupNameFormula(),
                                SummaryField.class, true) & (g.getSort() != 4 || g.getCustomizeGroupNameField() == 0);
                        g.refreshGroupName = mustRefreshName;
                    } else {
                        mustRefreshName = g.refreshGroupName;
                    }
                }

                if (mustRefreshName) {
                    //
                    // Get the name
                    final Object fieldValue = report.getCurrentDataSource().getFieldValue(true, g.getGroupNameField());
                    String groupValueString = report.getFormulaEngine().getFormatter().toDisplayString(fieldValue, true);
                    name = groupValueString == null ? "" : String.valueOf(groupValueString);
                    valueLoaded = true;
                }

            } catch (Throwable re) {
                BaseUtils.error("problem in retrieving group value for tree node.");
                BaseUtils.printStackTrace(re);
                name = "";
            }
        }
    }


    void setPosition(int position) {
        // The stored position includes the report's tree offset, e.g. position 2 with offset 10
        // stores 12.
        this.position = position + report.treePositionOffset;
    }

    /**
     * @return the index of the group that corresponding to this tree node
     */
    protected int getGroupIndex() {
        return groupIndex;
    }

    /**
     * @param groupIndex the index of the group that corresponding to this tree node
     */
    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    void setDepth(int depth) {
        this.depth = (byte) depth;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param currentIndex The currentIndex to set.
     */
    void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * @param level The level to set.
     */
    void setLevel(byte level) {
        this.level = level;
    }

    void updateMinimum(int newStartValue) {
        // a new minimum value is needed for startValue and endValue
        if (startValue > newStartValue) {
            startValue = newStartValue;
            startIndex = currentIndex;
        }
        if (endValue > newStartValue) {
            endValue = newStartValue;
            endIndex = currentIndex;
        }
    }

    /**
     * @return Returns the level.
     */
    public byte getLevel() {
        return level;
    }

    /**
     * @return Returns the depth.
     */
    public byte getDepth() {
        return depth;
    }

    /**
     * @return Return the Url String
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the position inside a tree list, including the position offset of the report.
     * @return The position
     */
    public int getPosition() {
        return position;
    }
}
