/*
 * Builds the JSON payload that the user editor shows for a user's logins, and turns the edited
 * list back into login additions and removals on the update data. getFieldValue matches each
 * stored login to an authentication description to get its type, display name and color, and skips
 * token logins. save compares the submitted descriptions with the account's existing logins.
 * Logins created earlier are parked in an HTTP session map by putLoginInSession under a uid, so
 * that call must happen in the same session before save. save adds a parked login only when a
 * submitted description carries its uid.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

/**
 * Field definition for user logins.
 *
 */
public class LoginsUserFieldDefinition extends UserFieldDefinition<LoginSettingsDescription> implements CoreUserFieldDefinition {

    /**
     * Session attribute holding a HashMap from uid to LoginSettings; putLoginInSession writes it
     * and save reads it.
     */
    private static final String SESSION_KEY = "addedLoginSettings";

    /**
     * Creates a new instance.
     * 
     * @param groupKey the fields group key
     * @param userFieldKey the field key
     * @param prio the order priority of the field
     */
    public LoginsUserFieldDefinition( String groupKey, String userFieldKey, int prio ) {
        super( groupKey, userFieldKey, "fieldtype_logins", prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        // Empty default so that a null account yields an empty login list instead of a null.
        List<LoginSettings> loginSettings = new ArrayList<>();

        if( userAccount != null ) {
            loginSettings = userAccount.getLoginSettings();
        }
        // Copied into a new list because the next step may append to it.
        List<AuthenticationDescription> authDescriptions = new ArrayList<>( LoginManager.getAllAuthenticationDescriptions() );
        // When no registered description is named "master", each extension provider named "master"
        // is asked for a description built from empty settings, and null results are dropped.
        if( !authDescriptions.stream().anyMatch( d -> d.getName().equals( "master" ) ) ) {
            authDescriptions.addAll( DynamicExtensionManager.getInstance().get( AuthenticationProvider.class )
                    .stream()
                    .filter( p -> "master".equals( p.name() ) )
                    .map( p -> p.getAuthenticationDescription( new HashMap<>(), false, false ) )
                    .filter( d -> d != null )
                    .collect( Collectors.toList() ) );
        }

        List<LoginDescription> loginDescriptions = new ArrayList<>();
        for( LoginSettings login : loginSettings ) {
            String loginType = login.getLoginSource();

            if( LoginManager.isTokenLoginSource( loginType ) ) {
                // Token login should be hidden and not be deleted with the others
                continue;
            }

            // Hook for subclasses; the default implementation allows deleting every login.
            boolean deletable = isDeletable( loginSettings, login, userAccount );
            String loginID = login.getLoginID();
            String loginName = login.getDisplayName();
            AuthenticationDescription authencation = null;
            // The provider name stays the raw login source unless a non-system description
            // matches; for a "system" source it therefore stays "system".
            String providerName = loginType;
            // The first matching description wins. A "system" source is matched by provider class
            // rather than by name, so its type becomes the description's name;
            // matchesLoginSettings still finds it on save because the provider field stays
            // "system".
            for( AuthenticationDescription description : authDescriptions ) {
                if( "system".equals( loginType ) ) {
                    if( description.getProvider() instanceof SystemAuthenticationProvider ) {
                        authencation = description;
                        break;
                    }
                } else if( description.getName().equals( loginType ) ) {
                    authencation = description;
                    providerName = description.getProvider().name();
                    break;
                }
            }
            // Logins whose source has no description are sent with their source as type and
            // name, so save keeps them.
            String type = authencation != null ? authencation.getName() : loginType;
            String displayName = authencation != null ? authencation.getDisplayName() : loginType;
            String color = authencation != null ? authencation.getColor() : null;

            LoginDescription loginDescription =
                    new LoginDescription( providerName, type, displayName, color, loginID, loginName, deletable );

            loginDescriptions.add( loginDescription );
        }

        String systemAuthentitcationDisplayName = null;
        // The system authentication display name is only sent to users holding the
        // users-and-groups manager permission; everyone else gets null.
        if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            // Searches the registered descriptions only, not the list extended with "master"
            // above.
            for( AuthenticationDescription description : LoginManager.getAllAuthenticationDescriptions() ) {
                if( description.getProvider() instanceof SystemAuthenticationProvider ) {
                    systemAuthentitcationDisplayName = description.getDisplayName();
                    break;
                }
            }
        }

        LoginSettingsDescription loginSettingsDescription =
                new LoginSettingsDescription( loginDescriptions, systemAuthentitcationDisplayName );

        Json json = new Json();
        String logins = json.toJson( loginSettingsDescription );

        // Editable only for a new account (null) or one whose account type is Standard.
        LoginsFieldValue loginsFieldValue =
                new LoginsFieldValue( logins, userAccount == null || userAccount.getAccountType() == UserAccountType.Standard );
        // Shown in the preview only when at least one non-token login is listed.
        loginsFieldValue.setVisibleInPreview(loginDescriptions!=null && !loginDescriptions.isEmpty() );
        return loginsFieldValue;
    }

    /**
     * Override this method to change the standard check, if a deletion of a {@link LoginSettings} is forbidden by the
     * interface.
     *
     * @param loginSettings a list of the users current logins
     * @param login login that is checked
     * @param userAccount the changed user account
     * @return if deletion should be possible
     */
    protected boolean isDeletable( List<LoginSettings> loginSettings, LoginSettings login, UserAccount userAccount ) {
        return true;
    }

    @Override
    public LoginSettingsDescription convertFromString( String value ) {
        // A null or empty value becomes an empty login list, so save would then remove every
        // existing non-token login.
        if (StringFunctions.isEmpty(value)) {
            return new LoginSettingsDescription( new ArrayList<>(), null );
        }

        Json json = new Json();
        return json.fromJson( value, LoginSettingsDescription.class );
    }

    @Override
    public void save( UserAccount userAccount, UserUpdateData updateData, Object value ) {
        HttpSession session = SessionStore.getHttpSession();
        // Null when putLoginInSession was never called in this session; then nothing is added.
        HashMap<String, LoginSettings> addedLogins = (HashMap<String, LoginSettings>)session.getAttribute( SESSION_KEY );

        // Without an account there is nothing to remove.
        List<LoginSettings> existingLogins = userAccount != null ? userAccount.getLoginSettings() : Collections.emptyList();

        LoginSettingsDescription loginSettingsDescription = (LoginSettingsDescription)value;
        List<LoginDescription> actuallyLogins = loginSettingsDescription.getLogins();
        // Adds a description only when its uid has an entry in the session map; putLoginInSession
        // rejects null keys, so descriptions without a uid never match.
        for( LoginDescription login : actuallyLogins ) {
            if( addedLogins != null ) {
                LoginSettings addedLogin = addedLogins.get( login.getUid() );
                if( addedLogin != null ) {
                    // Add it
                    updateData.addAddedLoginSettings( addedLogin );
                }
            }
        }

        // Any existing login without a matching submitted description is removed, except token
        // logins, which are never shown and so never submitted.
        for( LoginSettings login : existingLogins ) {
            if( !matchesLoginSettings( actuallyLogins, login ) ) {
                if (!LoginManager.isTokenLoginSource( login.getLoginSource() )) {
                    // Remove it
                    updateData.addRemovedLoginSettings( login );
                }
            }
        }
    }

    /**
     * A description matches when its login type or its provider equals the login source, and its
     * login ID equals the login's ID.
     */
    private boolean matchesLoginSettings( List<LoginDescription> actuallyLogins, LoginSettings login ) {
        for( LoginDescription actuallyLogin : actuallyLogins ) {
            if( ( Objects.equals( actuallyLogin.getLogintype(), login.getLoginSource() )
                    || Objects.equals(actuallyLogin.getProvider(), login.getLoginSource()))
                            && Objects.equals( actuallyLogin.getLoginID(), login.getLoginID() ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getLabel() {
        // This field has no label.
        return null;
    }

    /**
     * Adds login to session so it will be added during the save of a {@link UserAccount} that has this login key.
     * 
     * @param key to identify added login and map it to a {@link LoginDescription}
     * @param settings to added
     */
    public static void putLoginInSession( @Nonnull String key, @Nonnull LoginSettings settings ) {
        // Both the key and the settings must be non-null; the check fails fast before the session
        // is touched.
        Objects.requireNonNull( key );
        Objects.requireNonNull( settings );
        HttpSession session = SessionStore.getHttpSession();
        // The map is created lazily and stored in the session before the put, so later calls reuse
        // it; putting the same key again replaces the earlier settings.
        HashMap<String, LoginSettings> addedLogins = (HashMap<String, LoginSettings>)session.getAttribute( SESSION_KEY );
        if( addedLogins == null ) {
            addedLogins = new HashMap<>();
            session.setAttribute( SESSION_KEY, addedLogins );
        }
        addedLogins.put( key, settings );
    }

    /**
     * FieldValue for the logins
     */
    @JsonData
    private static class LoginsFieldValue extends FieldValue {

        /**
         * Serialized with the value and tells the editor whether the login list may be changed.
         */
        private boolean editable;

        /**
         * @param value the JSON value of the logins
         * @param editable false to set it non-editable
         */
        public LoginsFieldValue(String value, boolean editable) {
            super(value);
            this.editable = editable;
        }

    }

}
