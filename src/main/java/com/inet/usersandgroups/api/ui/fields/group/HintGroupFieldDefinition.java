package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The field is not connected to the backend, it contains a hint.
 * The fix display value is returned via {@link #getHint()}
 */
public abstract class HintGroupFieldDefinition extends GroupFieldDefinition<String>
{
    /**
     * Create a new instance of the field.
     * 
     * @param group group wherein the field is located
     * @param priority the priority to sort the field in its panel
     */
    public HintGroupFieldDefinition( String group, int priority )
    {
        // Has no field key, so the base validate finds no field and never rejects anything.
        super( group, null, "fieldtype_hint", priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        String value = getHint();
        FieldValue fieldValue = new FieldValue( value );
        // Hints are never shown in the preview.
        fieldValue.setVisibleInPreview( false );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String editorValue )
    {
        return editorValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return null;
    }

    /**
     * The value of the hint.
     * 
     * @return the hint
     */
    public abstract String getHint();
}
