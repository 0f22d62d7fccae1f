package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Defines a selection field.
 *
 * @param <T> the type of the selected value.
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> implements ConfigurableDefaultValue {

    /**
     * @param groupKey the grouping key.
     * @param field the related user field.
     * @param prio the priority
     */
    public SelectUserFieldDefinition( String groupKey, UserField<T> field, int prio )
    {
        super( groupKey, "fieldtype_select", prio, field);
    }

    @Override
    public SelectFieldValue getFieldValue( UserAccount account )
    {
        // Stays empty unless a selected value is present, so the preview flag below depends only
        // on the selected option's value, not on its JSON form.
        String assignedValueString = "";
        String valueStr;
        SelectOption value = getValue( account );
        if( value != null && value.getValue() != null )
        {
            // The whole option is serialized as JSON, so the client receives both the value and
            // its label.
            valueStr = (new Json()).toJson( value );
            assignedValueString = value.getValue();
        }
        else
        {
            // A missing selection is sent as an option with an empty value and an empty label
            // rather than as null, so the client always receives an object.
            valueStr = (new Json()).toJson( new SelectOption( "", "" ) );
        }
        SelectFieldValue selectFieldValue = new SelectFieldValue( getGroupingType(), getGroupKey(), getFieldKey(), valueStr, allowsCustomValue() );
        selectFieldValue.setVisibleInPreview( assignedValueString != null && !assignedValueString.isEmpty() );
        selectFieldValue.setAllowsMultipleValues( allowsMultipleValues() );
        selectFieldValue.setEnabled( isEnabled() );
        return selectFieldValue;
    }

    /**
     * Returns the selected value.
     *
     * @param account the account.
     * @return the value.
     */
    public abstract SelectOption getValue( UserAccount account );

    /**
     * Returns all select options.
     *
     * @param account the account.
     * @param filter  an optional filter
     * @param from    start index
     * @param count   max number of results
     * @return the results
     */
    public abstract SelectOptionResult getOptions( UserAccount account, String filter, int from, int count );

    /**
     * Gets whether a gui element should allow arbitrary custom values in addition to listed SelectOptions. The default
     * value is <code>false</code>.
     *
     * @return if arbitrary values are allowed
     */
    public boolean allowsCustomValue()
    {
        return false;
    }

    /**
     * Gets if multiple values may be selected for the element or not. The default value is <code>false</code>.
     *
     * @return if multiple values are allowed
     */
    public boolean allowsMultipleValues()
    {
        return false;
    }

    /**
     * The raw value is wrapped as an option with an empty label and stored as JSON. The superclass
     * then calls convertFromString on this JSON text, not on the raw value.
     */
    @Override
    public void setDefaultValue(String value)
    {
        SelectOption selectOption = new SelectOption(value, "");
        String valueStr = (new Json()).toJson(selectOption);
        super.setDefaultValue(valueStr);
    }
}
