package com.inet.usersandgroups.api.user.search;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.index.SearchTagProvider;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One implementation of a {@link DisplayNameCustomizer} that uses as much user data as possible
 * to generate a good display name.
 * 
 *
 */
public class UserDisplayNameCustomizer implements DisplayNameCustomizer
{

    /**
     * Keys name the entries read from the cache entry map.
     */
    private String firstNameKey;

    private String lastNameKey;

    private String emailKey;

    private String loginIdKey;

    private String loginSettingsKey;

    private String userAccountIdKey;

    /**
     * Default UserDisplayNameCustomizer with the default field names
     */
    public UserDisplayNameCustomizer()
    {
        this.firstNameKey = "firstname";
        this.lastNameKey = "lastname";
        this.emailKey = "email";
        this.loginIdKey = "loginid";
        this.loginSettingsKey = "loginsettings";
        this.userAccountIdKey = "useraccountid";
    }

    /**
     * UserDisplayNameCustomizer with custom field names
     * 
     * @param firstNameKey     name of the firstname field in the cache entry map
     * @param lastNameKey      name of the lastname field in the cache entry map
     * @param emailKey         name of the email field in the cache entry map
     * @param loginIdKey       name of the loginid field in the cache entry map
     * @param loginSettingsKey name of the loginsettings field in the cache entry map
     * @param userAccountIdKey name of the useraccount-id field in the cache entry map
     */
    public UserDisplayNameCustomizer( String firstNameKey, String lastNameKey, String emailKey, String loginIdKey, String loginSettingsKey,
                                      String userAccountIdKey )
    {
        this.firstNameKey = firstNameKey;
        this.lastNameKey = lastNameKey;
        this.emailKey = emailKey;
        this.loginIdKey = loginIdKey;
        this.loginSettingsKey = loginSettingsKey;
        this.userAccountIdKey = userAccountIdKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider,
                                                                                         Map<String, Object> cacheEntry )
    {
        // Priority is first and last name, last name, first name, first email address, first login
        // setting, account ID. keyList records the fields the chosen name came from.
        List<String> keyList = new ArrayList<>();
        Object lastname = cacheEntry.get( lastNameKey );
        Object firstname = cacheEntry.get( firstNameKey );

        String lastName = lastname == null ? null : String.valueOf( lastname );
        String firstName = firstname == null ? null : String.valueOf( firstname );
        // Empty strings count as missing.
        boolean hasLastName = lastName != null && lastName.length() > 0;
        boolean hasFirstName = firstName != null && firstName.length() > 0;

        if( hasLastName )
        {
            if( hasFirstName )
            {
                StringBuffer name = new StringBuffer();
                name.append( firstName ).append( ' ' ).append( lastName );
                // A combined name over 50 characters falls back to the last name alone. For
                // example, a 30-character first name plus a space plus a 25-character last name is
                // 56 characters, so only the last name is used.
                if( name.length() > 50 )
                {
                    keyList.add( lastNameKey );
                    return new DisplayNameWithListOfIncludedFields( lastName, keyList );
                }
                keyList.add( firstNameKey );
                keyList.add( lastNameKey );
                return new DisplayNameWithListOfIncludedFields( name.toString(), keyList );
            }

            keyList.add( lastNameKey );
            return new DisplayNameWithListOfIncludedFields( lastName, keyList );
        }

        if( hasFirstName )
        {
            keyList.add( firstNameKey );
            return new DisplayNameWithListOfIncludedFields( firstName, keyList );
        }

        Object email = cacheEntry.get( emailKey );
        String emails = email == null ? null : String.valueOf( email );

        String firstEmailAddress = EmailAddressHelper.get().getFirstEmailAddress( emails );
        // Only a non-null address is used; otherwise the next source is tried.
        if( firstEmailAddress != null )
        {
            keyList.add( emailKey );
            return new DisplayNameWithListOfIncludedFields( firstEmailAddress, keyList );
        }

        Object loginsettings = cacheEntry.get( loginSettingsKey );
        // Only the first login setting is considered. If it is not a LoginSettings, the account ID
        // is used.
        if( loginsettings instanceof List && !((List<?>)loginsettings).isEmpty() )
        {
            Object loginobject = ((List<?>)loginsettings).get( 0 );
            if( loginobject instanceof LoginSettings )
            {
                LoginSettings settings = (LoginSettings)loginobject;
                String displayName = settings.getDisplayName();
                // Both keys are reported, although the name comes from the login setting.
                keyList.add( loginIdKey );
                keyList.add( loginSettingsKey );
                return new DisplayNameWithListOfIncludedFields( displayName, keyList );
            }
        }

        // If the entry has no ID, String.valueOf yields the text "null".
        String userAccountId = String.valueOf( cacheEntry.get( userAccountIdKey ) );
        keyList.add( userAccountIdKey );
        return new DisplayNameWithListOfIncludedFields( userAccountId, keyList );
    }

}
