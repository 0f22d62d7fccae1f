package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.Objects;

/**
 * The color and visibility setting of the highlights of a sort filter. It is named by the extension name of the filter
 * and has the same key as the setting the filter's visualization uses.
 */
@InternalApi
public class HighlightSetting implements ColorSetting
{
    private final String name;

    /**
     * Create the setting for a filter.
     *
     * @param name the extension name of the filter
     */
    public HighlightSetting( String name )
    {
        this.name = name;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String getTyp()
    {
        return "OPTION";
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof HighlightSetting && Objects.equals( name, ((HighlightSetting)obj).name );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( name );
    }

    @Override
    public String toString()
    {
        return name;
    }
}
