/*
 * Serves the "drive.compare" service call, which builds a new comparison from two drive documents
 * for the current user and returns the comparison's URL path. invoke hands the request to
 * createComparison, which resolves both documents and an optional profile XML, picks a profile,
 * creates a compare persistence tied to a session made of the current account and the client's
 * polling ID, attaches both documents and can start the run. importProfile turns a profile XML on
 * the drive into a user profile, reusing an equal one if present. ViewerObserver and
 * DisconnectTimerTask both disconnect the creating session: one when another viewer joins, the
 * other after a fixed delay.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.feature.Content;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service to create new drive comparison.
 */
public class CreateComparisonHandler extends ServiceMethod<CreateComparisonHandler.NewComparisonData, CreateComparisonResponse>
{

    /**
     * Request body sent by the client, filled from JSON.
     */
    @JsonData
    public static class NewComparisonData
    {

        /**
         * Reference to the first document, passed unchanged to Drive.resolve.
         */
        private String document1;

        private String document2;

        /**
         * Reference to a profile XML on the drive; null means the profile comes from the user's
         * saved view options or the fallbacks instead.
         */
        private String profile;

        /**
         * Combined with the current account ID into the UserSession that the persistence, the
         * observer and the timer task all share.
         */
        private String pollingID;

        /**
         * When false the comparison is created and filled but not run.
         */
        private boolean startComparison;
    }

    @Override
    public String getMethodName()
    {
        return "drive.compare";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Create a new comparison.
     * 
     * @param request the request that lead to this call
     * @param response the response
     * @param data the data send from the client, containing URIs of the documents to compare and configuration URI (may be null)
     * @return reference to the new comparison
     * @throws IOException if an error occurs
     */
    public CreateComparisonResponse createComparison( HttpServletRequest request, HttpServletResponse response, NewComparisonData data )
            throws IOException
    {
        // Obtained through getDrive, so a subclass that overrides it changes where both documents
        // and the profile are resolved.
        Drive drive = getDrive();
        DriveEntry entry1 = drive.resolve( data.document1 );
        // A reference that resolves to nothing and an entry that no longer exists both end in the
        // same client message.
        if( entry1 == null || !entry1.exists() )
        {
            throw new ClientMessageException( PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfc.drive.error.first" ) );
        }
        DriveEntry entry2 = drive.resolve( data.document2 );
        if( entry2 == null || !entry2.exists() )
        {
            throw new ClientMessageException( PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfc.drive.error.second" ) );
        }
        DriveEntry profileEntry = null;
        if( data.profile != null )
        {
            // A profile that was given but cannot be found aborts the call before anything is
            // created.
            profileEntry = drive.resolve( data.profile );
            if( profileEntry == null || !profileEntry.exists() )
            {
                throw new ClientMessageException( "Profile XML not found" );
            }
        }


        GUID profileID = null;
        if( profileEntry != null )
        {
            // May return the GUID of an existing profile rather than a new one, see importProfile.
            profileID = importProfile( profileEntry );
        }
        else
        {
            // The user field holds the viewer options as JSON; its "configuration" value is taken
            // as a profile GUID.
            String configOptions = UserManager.getInstance().getCurrentUserAccount()
                                                      .getValue( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS );
            try
            {
                if( configOptions != null )
                {
                    Json gson = new Json();
                    ViewOptionsData viewdata = gson.fromJson( configOptions, ViewOptionsData.class );
                    String configID = viewdata.get( "configuration" );
                    if( configID != null )
                    {
                        profileID = new GUID( configID );
                    }
                }
            }
            catch( JsonException e )
            {
                // Unreadable JSON is only logged, so the call goes on to the fallback profiles
                // below.
                PDFCWebGuiServerPlugin.LOGGER.error( e );
            }
            if( profileID == null )
            {
                // Fallback when no profile is known yet: the current user's profile with the GUID
                // "textonly", if the manager returns one.
                final ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
                final ProfilePersistence profile = profilePersistenceManager.getProfile( UserManager.getInstance().getCurrentUserAccountID(),
                                                                                        new GUID( "textonly" ) );
                if( profile != null )
                {
                    profileID = profile.getGUID();
                }
                
                final java.util.List<ProfilePersistence> listAllProfiles = profilePersistenceManager.getAllProfiles( UserManager.getInstance().getCurrentUserAccountID() );
                if( !listAllProfiles.isEmpty() )
                {
                    profileID = listAllProfiles.get(0).getGUID();
                }
            }
        }

        PersistenceFactory pFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence persistence;
        // The same session object is used for every later access notification, so the observer and
        // timer act on exactly this creator.
        UserSession session = new UserSession( UserManager.getInstance().getCurrentUserAccountID(), data.pollingID );
        try
        {
            // A fresh GUID becomes the comparison's ID and ends up in the returned path.
            persistence = pFactory.createPersistence( GUID.generateNew(), session, null );
        }
        catch( QuotaExceededException e )
        {
            // A quota problem shows its own message to the user; the other failures below are
            // logged first and then turned into a user-friendly message.
            throw new ClientMessageException( "Cannot create the comparison. " + e.getMessage() );
        }
        catch( AccessDeniedException | IllegalArgumentException | IOException e1 )
        {
            PDFCCore.LOGGER_CORE.error( e1 );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e1 ));
        }
        try
        {
            // Registers the creator as idle before the observer is added, so the creator counts as
            // a viewer from the start.
            persistence.notifyUserAccess( session, UserState.IDLE );
            persistence.addObserver( new ViewerObserver( session, persistence ) );
            // make sure the user is disconnected after some time, if notify was not called in time
            DefaultTimer.getInstance().schedule( new DisconnectTimerTask( persistence, session ), 10000 );
            // Each document is handed over as a "drive:" URL built from its entry ID; entry1 goes
            // in with the flag true and entry2 with false.
            persistence.setDocument( new URI( "drive:" + entry1.getID() ).toURL(), true, true );
            persistence.setDocument( new URI( "drive:" + entry2.getID() ).toURL(), false, true );
        }
        catch( IOException | URISyntaxException e )
        {
            throw new ClientMessageException( "Cannot create the comparison. " + e.getMessage() );
        }

        if( profileID != null )
        {
            // Left unset when no profile could be determined at all.
            persistence.setProfile( profileID );
        }
        if( data.startComparison ) {
            try
            {
                // A runner from CompareRunnerFactory performs the comparison; state and I/O errors
                // are logged and reported to the client.
                persistence.comparePersistence( CompareRunnerFactory.createRunner() );
            }
            catch( IllegalStateException | IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
                throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
            }
        }

        // Example: with context path "/app" the content becomes "/app/comparison/" followed by the
        // GUID.
        return new CreateComparisonResponse(
                                             // Context path is needed
                                             ProxyHttpServletRequest.getContextPath( request ) + "/comparison/" + String.valueOf( persistence.getGUID() ) );
    }

    /**
     * Method to receive the {@link Drive}.
     * 
     * @return current drive
     */
    @Nonnull
    protected Drive getDrive()
    {
        return Drive.getInstance();
    }

    /**
     * Import a profile XML into PDFC as a profile persistence
     * 
     * @param profileEntry the entry with the XML document
     * @return the GUID of the imported profile persistence
     * @throws IllegalArgumentException If entry is not a file
     * @throws DriveIOException if reading the profile failed
     * @throws IOException if writing the profile failed
     */
    public static GUID importProfile( DriveEntry profileEntry ) throws IllegalArgumentException, DriveIOException, IOException
    {
        // Only entries with the Content feature, that is files, can be read as profile XML.
        if( !profileEntry.hasFeature( Content.class ) )
        {
            throw new IllegalArgumentException( profileEntry.getName() + " is not a file" );
        }
        @Nullable
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        // Profiles are stored per user, so an anonymous call cannot import.
        if( userID == null )
        {
            throw new IllegalArgumentException( "Cannot import profile '" + profileEntry.getName()
                                                + "' as there is no user to import for." );
        }

        String name = profileEntry.getName();
        // The suffix check ignores case: "Settings.XML" gives the fallback name "Settings" by
        // cutting the last four characters.
        if( name.toLowerCase().endsWith( ".xml" ) )
        {
            name = name.substring( 0, name.length() - 4 );
        }
        final SourceProfile importedProfile;
        try (InputStream in = profileEntry.getFeature( Content.class ).getInputStream())
        {
            importedProfile = new SourceProfile( in, name );
        }

        final ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );

        // check that the content was not imported before
        Properties importedProperties = new Properties();
        // Name and description are dropped from both sides so a profile with equal settings
        // matches even when it was renamed or described differently.
        importedProperties.putAll( importedProfile.getProperties() );
        importedProperties.remove( "PROFIL_NAME" );
        importedProperties.remove( "PROFIL_DESCRIPTION" );
        for( ProfilePersistence profile : profilePersistenceManager.getAllProfiles( userID ) )
        {
            // Only the user's own profiles are compared; profiles of any other scope never stop a
            // new import.
            if( profile.getScope() != ProfilePersistence.SCOPE.USER )
            {
                continue;
            }
            Properties oldProperties = new Properties();
            oldProperties.putAll( profile.getProfile().getProperties() );
            oldProperties.remove( "PROFIL_NAME" );
            oldProperties.remove( "PROFIL_DESCRIPTION" );
            if( oldProperties.equals( importedProperties ) )
            {
                // import not required, the same content is already there
                return profile.getGUID();
            }
        }
        // name not unique anymore then add a serial number
        String profileName = importedProfile.getString( "PROFIL_NAME" );
        // A null PROFIL_NAME skips the renaming and the profile is created as read.
        if( profileName != null && !profilePersistenceManager.checkProfileName( userID, profileName ) )
        {
            int i = 2;
            String newName = profileName + " (" + i + ")";
            // Tries increasing numbers until checkProfileName accepts one: if "Report" and "Report
            // (2)" are taken, the result is "Report (3)". The loop stops at "Report (10000)" at
            // the latest.
            while( !profilePersistenceManager.checkProfileName( userID, newName ) && i < 10000 )
            {
                newName = profileName + " (" + (++i) + ")";
            }
            importedProfile.putValue( "PROFIL_NAME", newName );
        }

        // Only reached when no equal user profile exists, so each distinct content is stored once
        // per user.
        return profilePersistenceManager.create( userID, importedProfile ).getGUID();
    }
    
    @Override
    @SuppressWarnings( "unchecked" )
    public CreateComparisonResponse invoke( HttpServletRequest request, HttpServletResponse response, CreateComparisonHandler.NewComparisonData data ) throws IOException
    {
        // The unchecked warning is suppressed on this override; all work is done in
        // createComparison.
        return createComparison( request, response, data );
    }

    /**
     * Observer that disconnects the creating session as soon as another viewer joined the comparison.
     */
    private static class ViewerObserver implements PersistenceObserver
    {

        /**
         * The creator's session, the one to disconnect once someone else views the comparison.
         */
        private UserSession session;

        private ComparePersistence persistence;

        public ViewerObserver( UserSession session, ComparePersistence persistence )
        {
            this.session = session;
            this.persistence = persistence;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValid()
        {
            // Always valid, so the observer stays registered until it removes itself.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> void changed( EventType<T> type, T eventData, boolean currentUserChange )
        {
            // Event data for VIEWERS_CHANGED is cast to a list of user sessions; other event types
            // are ignored.
            if( type == EventType.VIEWERS_CHANGED )
            {
                java.util.List<UserSession> viewers = (java.util.List<UserSession>)eventData;
                for( UserSession viewer : viewers )
                {
                    // The observer must still be registered, so the disconnect happens at most
                    // once even if several events arrive.
                    if( !viewer.getSessionID().equals( session.getSessionID() )
                        && persistence.getObservers().contains( this ) )
                    {
                        // Removed before the disconnect notice, so events raised by that notice do
                        // not reach this observer again.
                        persistence.removeObserver( this );
                        try
                        {
                            persistence.notifyUserAccess( session, UserState.DISCONNECTED );
                        }
                        catch( IOException e )
                        {
                        }
                        // One other viewer is enough; the remaining entries are not checked.
                        return;
                    }
                }
            }
        }

    }

    /**
     * Task to disconnect clients after some time.
     */
    private static class DisconnectTimerTask extends DefaultTimerTask
    {

        private ComparePersistence persistence;

        private UserSession session;

        public DisconnectTimerTask( ComparePersistence persistence, UserSession session )
        {
            this.persistence = persistence;
            this.session = session;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void runImpl() throws Throwable
        {
            // Marks the creator's session disconnected when the timer fires, whether or not the
            // observer did so already.
            persistence.notifyUserAccess( session, UserState.DISCONNECTED );
        }
    }
}
