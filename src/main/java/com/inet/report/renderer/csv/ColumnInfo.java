package com.inet.report.renderer.csv;

/**
 * 
 * Class ColumnInfo contains information about a single column, this class is used as custom data of
 * every field element in every used section.
 * 
 *  
 */
public class ColumnInfo {
    private int valueType;
    private int index;
    private int alignment;
    private boolean repeated;
    private int groupLevel;

    /**
     * Creates a new instance.
     * 
     * @param index the column index
     * @param groupLevel the group level of the section
     */
    public ColumnInfo( int index, int groupLevel ) {
        // SectionCollector passes an odd level for group headers (level*2+1) and an even one for
        // footers (level*2). ColumnData sorts its elements by this value.
        super();
        this.index = index;
        this.groupLevel = groupLevel;
    }

    public int getValueType() {
        return valueType;
    }

    public int getAlignment() {
        return alignment;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Repeated is the only state here that can change after construction.
     */
    public void setRepeated( boolean repeat ) {
        this.repeated = repeat;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public int getGroupLevel() {
        return groupLevel;
    }
}
