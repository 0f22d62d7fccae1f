package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;

/**
 * {@link GroupFieldDefinition} for a select field.
 * 
 * @param <T> The type of the return value after this field definition is saved.
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T>
{
    /**
     * Creates a new group field definition for a select field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     */
    public SelectGroupFieldDefinition( String groupKey, String fieldKey, int priority )
    {
        super( groupKey, fieldKey, "fieldtype_select", priority );
    }
    
    /**
     * Creates a new group field definition for a select field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param displayType the display type of the field. This can be the name of a string field definition in the client or a
     *            custom name.
     * @param priority The order of the field in the group. Fields with a higher number will displayed first in the
     *            group. The {@link UserGroupField} defines the keys and order of the system-managed group fields.
     */
    public SelectGroupFieldDefinition( String groupKey, String fieldKey, String displayType, int priority )
    {
        super( groupKey, fieldKey, displayType, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectFieldValue getFieldValue( UserGroupInfo userGroup )
    {
        String value = "";
        SelectOption selectValue = getValue( userGroup );
        String json = "";
        // A null option, or one with no value, falls back to an empty entry so the client still
        // has something to display.
        if( selectValue != null && selectValue.getValue() != null )
        {
            json = new Json().toJson( selectValue );
            value = selectValue.getValue();
        }
        else
        {
            // if the select option result is null provide a empty option entry so the client can load all options async
            json = new Json().toJson( new SelectOption( "", "" ) );
        }
        // The preview shows the field only when a non-empty value is selected.
        SelectFieldValue ret = new SelectFieldValue( getGroupingType(), getGroupKey(), getFieldKey(), json, allowsCustomValue() );
        ret.setVisibleInPreview( value != null && !value.isEmpty() );
        ret.setAllowsMultipleValues( allowsMultipleValues() );
        return ret;
    }

    /**
     * Get the value of select select field for the given group.
     * 
     * @param userGroup the group to return the field value from
     * @return the selected value
     */
    public abstract SelectOption getValue( UserGroupInfo userGroup );

    /**
     * Get the options for a select field by filter, start offset and chunk size.
     * 
     * @param group the group this field is added to
     * @param currentVal the current value of the filter field
     * @param chunkStartIndex the start index for client side paging
     * @param chunkSize the maximum number of elements that should be returned
     * @return the filtered options in the requested chunk of a virtual option set
     */
    public abstract SelectOptionResult getOptions( UserGroupInfo group, String currentVal, int chunkStartIndex, int chunkSize );

    /**
     * @return true if the select field allows also to create custom values which are not part of the select
     */
    public boolean allowsCustomValue()
    {
        return false;
    }

    /**
     * @return true if the select field allows to select multiple values and saves the value as json array
     */
    public boolean allowsMultipleValues()
    {
        return false;
    }
}
