package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

/**
 * Entry shown as a bold table head cell; it always holds exactly one data element.
 */
@InternalApi
public class TableHeaderTakeoutDataEntry extends AbstractTakeoutDataEntry
{

    private String label;

    private final static TakeoutDataType type = TakeoutDataType.tableheader;

    private String[] data;

    /**
     * Create a new {@link TakeoutDataEntry} with the given data.
     *
     * @param label the label
     * @param data the data that is presented
     */
    public TableHeaderTakeoutDataEntry( String label, String data )
    {
        this.label = label;
        // Wraps the single value so getData() has the same array shape as other entries.
        this.data = new String[]{ data };
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public String[] getData()
    {
        return data;
    }

    @Override
    public TakeoutDataType getType()
    {
        return type;
    }

}
