package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

@InternalApi
public class UrlTakeoutDataEntry extends AbstractTakeoutDataEntry
{

    private String label;

    private final static TakeoutDataType type = TakeoutDataType.url;

    private String[] data;

    /**
     * Tells whether the URLs in data are absolute or relative; every URL in this entry shares the
     * same flag.
     */
    private boolean absolute;

    /**
     * Create a new {@link TakeoutDataEntry} with the given data.
     *
     * @param label the label
     * @param absolute true if the url is absolut, false if the url is relative
     * @param data the data that is presented
     */
    public UrlTakeoutDataEntry( @Nullable String label, boolean absolute, @Nullable String... data )
    {
        this.label = label;
        this.absolute = absolute;
        // The varargs array is kept as passed, so one entry can hold several URLs.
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

    /**
     * @return true if the url is absolute
     */
    public boolean isAbsolut()
    {
        return absolute;
    }

}
