/*
 * Provides the name field for an authentication group as a searchable select that also accepts
 * free text. The editor sends the selection as a JSON SelectOption, and convertFromString takes
 * its value out. validate then checks that value, and save writes it as the group name. getOptions
 * pages through the names that AuthGroupManager matches for the filter, with the typed filter text
 * always offered as the first option.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fieldgroups.GeneralAuthenticationGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.user.AuthGroupManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Select of the group name. Offers a dropdown menu with the groups from the {@link AuthGroupManager} and also
 * allows a custom value.
 */
public class AuthenticationGroupNameFieldDefinition extends SelectGroupFieldDefinition<String>
{
    /**
     * Create a new instance of the field.
     * 
     * @param prio the priority to sort the field in its panel
     */
    public AuthenticationGroupNameFieldDefinition( int prio )
    {
        super( GeneralAuthenticationGroupFieldPanelDefinition.FIELD_PANEL_KEY, "groupname.authentication",
               prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String editorValue )
    {
        // Null or empty input is returned unchanged, so it reaches validate and is rejected there.
        if( !StringFunctions.isEmpty( editorValue ) )
        {
            return new Json().fromJson( editorValue, SelectOption.class ).getValue();
        }
        return editorValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return UsersAndGroups.getFieldDisplayName( "groupname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        super.validate( value );
        // The base field validation runs first, then this blank check, so whitespace-only names
        // fail too.
        if( value == null || ((String)value).trim().isEmpty() )
        {
            throw new ClientMessageException( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.validation.namenotset" ) );
        }
        try
        {
            BasicFieldValidation.throwIfLengthExceedsLimit( (String)value, 100 );
        }
        catch( Throwable e )
        {
            // Any failure from the length check, including non-ClientMessageException ones, is
            // rewrapped so its message reaches the client.
            throw new ClientMessageException( e.getMessage() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // Unlike the base save, which stores the value under the field key, this sets the group
        // name directly.
        userGroupUpdateData.setName( (String)value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOption getValue( UserGroupInfo userGroup )
    {
        // With no group, an empty option is returned, with the same text as value and label.
        String groupName = userGroup != null ? userGroup.getName() : "";
        return new SelectOption( groupName, groupName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOptionResult getOptions( UserGroupInfo userGroup, String filter, final int offset, int chunkSize )
    {
        final List<String> groups = AuthGroupManager.getInstance().createDisplayValuesIterator( filter );
        List<SelectOption> result = new ArrayList<>();
        // the filter value itself as first option
        int pos = offset;
        // Position 0 of the paged list is the filter text, and group i sits at position i+1.
        if( offset == 0 && chunkSize > 0 )
        {
            result.add( new SelectOption( filter, filter ) );
            pos++;
        }
        // add the matching authentication groups
        final int endPosExclusive = Math.min( pos + chunkSize - 1, groups.size() );
        // The loop subtracts one from pos to turn the list position back into a group index.
        for( int i = pos - 1; i < endPosExclusive; i++ )
        {
            final String group = groups.get( i );
            result.add( new SelectOption( group, group ) );
        }
        // The extra one counts the filter entry, so 25 matching groups report a total of 26.
        return new SelectOptionResult( groups.size() + 1, result );
    }

    /**
     * Returning true lets the typed filter text be saved even when it names no listed group.
     */
    @Override
    public boolean allowsCustomValue()
    {
        return true;
    }
}
