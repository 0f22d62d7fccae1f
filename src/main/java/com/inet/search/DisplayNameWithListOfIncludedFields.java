/*
 * Holds a display name together with the names of the fields it was built from. The constructor
 * rejects null for either value, so neither getter returns null.
 */
package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;

@InternalApi
public class DisplayNameWithListOfIncludedFields
{

    private String name;

    private List<String> includedFields;

    /**
     * @param name the display name
     * @param includedFields the included fields
     */
    public DisplayNameWithListOfIncludedFields( String name, List<String> includedFields )
        throws IllegalArgumentException
    {
        if( name == null || includedFields == null )
        {
            throw new IllegalArgumentException( "At least one of constructor's args is null." );
        }
        this.name = name;
        // The list is stored as given, not copied, so later changes made by the caller show
        // through getIncludedFields.
        this.includedFields = includedFields;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the includedFields
     */
    public List<String> getIncludedFields()
    {
        return includedFields;
    }
}
