package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

@InternalApi
public class TextTakeoutDataEntry extends AbstractTakeoutDataEntry
{
    private String label;

    private final static TakeoutDataType type = TakeoutDataType.text;

    /**
     * The varargs array is stored as given; calling with no values gives an empty array, and an
     * explicit null array leaves data null.
     */
    private String[] data;

    /**
     * Create a new {@link TakeoutDataEntry} with the given data.
     *
     * @param label the label
     * @param data the data that is presented
     */
    public TextTakeoutDataEntry( @Nullable String label, @Nullable String... data )
    {
        // Label and data may both be null.
        this.label = label;
        this.data = data;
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
