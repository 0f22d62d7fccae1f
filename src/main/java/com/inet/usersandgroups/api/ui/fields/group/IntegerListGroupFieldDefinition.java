package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of a field showing one or more integer values.
 */
public abstract class IntegerListGroupFieldDefinition extends GroupFieldDefinition<List<Integer>>
{
    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param priority the priority to sort the field in its panel
     */
    public IntegerListGroupFieldDefinition( String group, String fieldKey, int priority )
    {
        super( group, fieldKey, "fieldtype_integer_list", priority );
    }

    /**
     * Create a new instance of the field.
     *
     * @param group group wherein the field is located
     * @param fieldKey the key of the field
     * @param fieldtype the field type
     * @param priority the priority to sort the field in its panel
     */
    public IntegerListGroupFieldDefinition( String group, String fieldKey, String fieldtype, int priority )
    {
        super( group, fieldKey, fieldtype, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        String validFields = "";
        if( userGroupInfo != null )
        {
            // Stored as a delimited string, which is parsed here with the same rules as editor
            // input.
            validFields = userGroupInfo.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }

        final List<Integer> validFieldsList = convertFromString( validFields );
        FieldValue fieldValue = new FieldValue( new Json().toJson( validFieldsList ) );
        fieldValue.setVisibleInPreview( validFieldsList != null && validFieldsList.size() > 0 );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> convertFromString( String editorValue )
    {
        List<Integer> result = new ArrayList<>();
        if( editorValue != null && !editorValue.isEmpty() )
        {
            // Commas and semicolons are both accepted as separators. For example, "1,2;3" gives
            // [1, 2, 3].
            editorValue = editorValue.replace( ',', ';' );
            final String[] fields = editorValue.split( ";" );
            for( String value : fields )
            {
                try
                {
                    // Blank or non-numeric items are logged and skipped, so a bad entry does not
                    // discard the rest. For example, "1,x,3" gives [1, 3].
                    result.add( Integer.valueOf( value.trim() ) );
                }
                catch( NumberFormatException e )
                {
                    UsersAndGroups.LOGGER.error( e );
                }
            }
        }
        return result;
    }
}
