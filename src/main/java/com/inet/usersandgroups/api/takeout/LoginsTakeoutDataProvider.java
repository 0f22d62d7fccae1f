/*
 * Builds one takeout section listing a user's logins. Each login setting is matched against the
 * registered authentication descriptions, and each match becomes a text entry labelled with that
 * authentication type's display name and holding the login ID. Login settings whose source matches
 * no description are skipped. The section title comes from the localized logins message and
 * carries the same priority 41 that getPriority reports.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * returns the data for the login settings of a user: one entry per login with the display name of the
 * authentication type as label and the login ID as data
 *
 */
@InternalApi
public class LoginsTakeoutDataProvider implements TakeoutDataProvider
{

    @Override
    public List<TakeoutData> getTakeoutData( GUID accountID )
    {
        List<LoginSettings> loginSettings =
            UserManager.getRecoveryEnabledInstance().getUserAccount( accountID ).getLoginSettings();
        List<TakeoutDataEntry> data = new ArrayList<>();

        for( LoginSettings settings : loginSettings )
        {
            String loginSource = settings.getLoginSource();
            String authTypeDisplayName = null;
            for( AuthenticationDescription authDesc : LoginManager.getAllAuthenticationDescriptions() )
            {
                // The source "system" matches the description whose provider is a
                // SystemAuthenticationProvider, whatever that description's name. Any other source
                // must equal the description's name, and the first match wins.
                if( ( "system".equals( loginSource ) && authDesc.getProvider() instanceof SystemAuthenticationProvider )
                    || Objects.equals( loginSource, authDesc.getName() ) )
                {
                    authTypeDisplayName = authDesc.getDisplayName();
                    break;
                }
            }
            if( authTypeDisplayName != null )
            {
                String loginID = settings.getLoginID();
                data.add( new TextTakeoutDataEntry( authTypeDisplayName, loginID ) );
            }
        }

        // A single section is returned even when no login matched, in which case its entry list is
        // empty. The icon URL is null.
        return Collections.singletonList(
            new TakeoutData( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.logins.name" ),
                             null, data, 41 ) );

    }

    /**
     * This value must stay equal to the priority passed to TakeoutData above, so changing one
     * requires changing the other.
     */
    @Override
    public int getPriority()
    {
        return 41;
    }
}
