/*
 * Builds the user-profile field that lists an account's stay-logged-in sessions and lets the
 * client delete some of them. getFieldValue reads the sessions from StayLoggedInHandler, marks the
 * current one, flags others that have a recently used matching HTTP session as active, swaps
 * provider names for display names and sends all of it as JSON in a StayLoggedInSessionDefinition.
 * The client sends that structure back with its deleted list filled in; convertFromString parses
 * it and save removes the matching server-side sessions.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.authentication.stayloggedin.StayLoggedInSession;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.SuppressFBWarnings;
import javax.servlet.http.HttpSession;

/**
 * Display of all user session field.
 *
 */
@InternalApi
public class StayLoggedInSessionsUserFieldDefinition extends UserFieldDefinition<StayLoggedInSessionDefinition>
    implements CoreUserFieldDefinition
{
    /**
     * @param groupKey the group to add this field
     * @param key the unique key of the field
     * @param prio the prio of the field
     */
    public StayLoggedInSessionsUserFieldDefinition( String groupKey, String key, int prio)
    {
        // Uses the key-based constructor, so no UserField backs this definition: getDefaultValue
        // yields null and setDefaultValue has no effect.
        super( groupKey, key, "fieldtype_stayloggedinsessions", prio );
    }

    @Override
    @SuppressFBWarnings(value = "UNSAFE_HASH_EQUALS", justification = "Double for loop make a timeing attack inpossible.")
    public FieldValue getFieldValue( UserAccount account )
    {
        // Starts empty so that a null account still flows through getActiveSession and produces an
        // empty JSON session list.
        List<StayLoggedInSession> sessions = new ArrayList<>();
        if( account != null )
        {
            sessions = StayLoggedInHandler.getSessions( account.getID() );
        }
        StayLoggedInSession currentSession = StayLoggedInHandler.getActiveSession( sessions );
        List<AuthenticationDescription> ads = new ArrayList<>( LoginManager.getAllAuthenticationDescriptions() );
        ArrayList<StayLoggedInSessionDescription> list = new ArrayList<>();
        for( StayLoggedInSession session : sessions )
        {
            String browser = session.getBrowser().getDisplayName();
            String os = session.getOS().getDisplayName();
            long lastUse = session.getLastUse();
            String provide = session.getProvider();
            String clientID = session.getClientID();
            String hashToken = session.getHashToken();

            boolean isActive = false;
            // Identity comparison with the session chosen by getActiveSession; the current session
            // skips the HTTP scan and is reported through the current flag, with its active flag
            // left false.
            if( session != currentSession )
            {
                // check if there is a active http session open for this client id
                long inactiveTime = System.currentTimeMillis() - 180000L;
                // Looks for a live HTTP session whose stored StayLoggedInSession has the same
                // client ID and hash token; the first such match ends the scan whether or not it
                // was recent, e.g. a match last accessed four minutes ago leaves isActive false.
                for( HttpSession httpSession : ExpandableHttpSessionListener.getActiveSessions() )
                {
                    try
                    {
                        StayLoggedInSession sls =
                            (StayLoggedInSession)httpSession.getAttribute( StayLoggedInSession.class.getName() );
                        if( sls != null && sls.getClientID().equals( clientID ) )
                        {
                            if( sls.getHashToken().equals( hashToken ) )
                            {
                                if( httpSession.getLastAccessedTime() >= inactiveTime )
                                {
                                    // only sessions accessed within the last 3 minutes are considered to be active
                                    isActive = true;
                                }
                                break;
                            }
                        }
                    }
                    catch( IllegalStateException e )
                    {
                        // session is already invalid
                    }
                }
            }

            // Maps the provider name to a display name; the loop does not stop at a match, so
            // later descriptions are compared against the already replaced value.
            for( AuthenticationDescription ad : ads )
            {
                if( ad.getProvider().name().equals( provide ) )
                {
                    provide = ad.getDisplayName();
                }
            }
            // The OS ID is the lower-case enum name, while the browser ID keeps the enum name
            // unchanged.
            list.add( new StayLoggedInSessionDescription( hashToken, clientID, provide, os, session.getOS().name().toLowerCase(), browser,
                                                          session.getBrowser().name(), lastUse, currentSession == session, isActive ) );
        }
        String value = new Json().toJson( new StayLoggedInSessionDefinition( list ) );
        FieldValue fieldValue = new FieldValue( value );
        // The list is never null here, so preview visibility depends only on whether the account
        // has any sessions.
        fieldValue.setVisibleInPreview(list != null && !list.isEmpty());
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    @Override
    public StayLoggedInSessionDefinition convertFromString( String value )
    {
        // Empty input gives a definition with no sessions and an empty deleted list, so a later
        // save deletes nothing.
        if( StringFunctions.isEmpty( value ) )
        {
            return new StayLoggedInSessionDefinition( new ArrayList<StayLoggedInSessionDescription>() );
        }
        return new Json().fromJson( value, StayLoggedInSessionDefinition.class );
    }

    @Override
    public void save( UserAccount account, UserUpdateData userUpdateData, Object value )
    {
        // Only the deleted list sent by the client is used; its sessions list is ignored.
        ArrayList<StayLoggedInSessionDescription> deleted = ( (StayLoggedInSessionDefinition)value ).getDeleted();
        List<StayLoggedInSession> toDelete = new ArrayList<>();
        // Unlike the base save, nothing is added to the update data; with a null account the call
        // has no effect.
        if( account != null )
        {
            List<StayLoggedInSession> sessions = new ArrayList<>();
            sessions = StayLoggedInHandler.getSessions( account.getID() );
            // Each description is matched by client ID and hash token against the sessions stored
            // for this account, so only real sessions of that account reach deleteSessions and
            // unmatched descriptions are dropped.
            for( StayLoggedInSessionDescription description : deleted )
            {
                for( StayLoggedInSession session : sessions )
                {
                    if( Objects.equals( session.getClientID(), description.getClientID() )
                        && Objects.equals( session.getHashToken(), description.getHashToken() ) )
                    {
                        toDelete.add( session );
                        break;
                    }
                }
            }
            StayLoggedInHandler.deleteSessions( account.getID(), toDelete );
        }
    }

    @Override
    public String getLabel()
    {
        // Returns null instead of the base class's label from the user field or its fallback text
        // built from the field key.
        return null;
    }
}
