package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Basic implementation of a field showing a double value.
 */
public abstract class DoubleGroupFieldDefinition extends GroupFieldDefinition<Double>
{

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param priority the priority to sort the field in its panel
     */
    public DoubleGroupFieldDefinition( String group, String fieldKey, int priority )
    {
        super( group, fieldKey, "fieldtype_double", priority );
    }

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public DoubleGroupFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
    {
        super( group, fieldKey, fieldtype, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        Double value = 0.d;
        if( userGroupInfo != null )
        {
            value = (Double) userGroupInfo.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }

        // A missing value stays null instead of becoming "0", so the editor shows it as empty.
        final FieldValue fieldValue = new FieldValue( value != null ? value.toString() : null );
        // The intValue truncation means values between 0 and 1, such as 0.5, are hidden from the
        // preview.
        fieldValue.setVisibleInPreview( value != null && value.intValue() > 0 );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double convertFromString( String editorValue )
    {
        try
        {
            return Double.valueOf( editorValue );
        }
        catch( NumberFormatException | NullPointerException e )
        {
            // Unparsable text and null both convert to 0 instead of failing.
            return 0.d;
        }
    }
}
