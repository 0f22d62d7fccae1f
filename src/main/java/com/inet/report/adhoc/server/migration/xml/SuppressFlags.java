package com.inet.report.adhoc.server.migration.xml;

/**
 * Column and row flags of a cross tab option.
 */
public class SuppressFlags extends XmlElementReader
{
    /**
     * Keys into CrossTabInfo options; setOption rejects any other key.
     */
    public static final Integer SUPPRESS_IF_EMPTY = 0;

    public static final Integer SUPPRESS_TOTALS = 1;

    public static final Integer TOTALS_IN_HEADER = 2;

    private boolean column;

    private boolean row;

    /**
     * @param column
     * @param row
     */
    public SuppressFlags( boolean column, boolean row )
    {
        this.column = column;
        this.row = row;
    }

    /**
     * Creates flags with both values <code>false</code>.
     */
    public SuppressFlags()
    {
        // Both flags stay at the boolean default false.
        super();
    }

    /**
     * @return Returns the column.
     */
    public boolean getColumn()
    {
        return column;
    }

    /**
     * @return Returns the row.
     */
    public boolean getRow()
    {
        return row;
    }
}
