package com.inet.pdfc.webgui.server.model;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PUBLICATION_MODE;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Creates comparison model objects from the persisted comparisons.
 */
public class ComparisonFactory
{

    private ProfilePersistenceManager profilePersistenceManager;

    private PersistenceFactory persistenceFactory;

    /**
     * Stays null when no user was given or loading failed; each comparison then looks up its
     * profile on its own.
     */
    private List<ProfilePersistence> profiles;

    /**
     * Create factory for fast creation of multiple comparisons.
     */
    public ComparisonFactory()
    {
        // Passing null leaves profiles unset, so every createComparison call looks up the profile
        // of that comparison's owner.
        this( null );
    }

    /**
     * @param userID user to whom the profiles belong
     */
    public ComparisonFactory( GUID userID )
    {
        profilePersistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        if ( userID != null )
        {
            // Loading all of the user's profiles once avoids one lookup per comparison. On
            // IOException the error is logged and profiles stays null, which switches to the
            // per-comparison lookup.
            try
            {
                profiles = profilePersistenceManager.getAllProfiles( userID );
            }
            catch ( IOException e )
            {
                PDFCWebGuiServerPlugin.LOGGER.error( e );
            }
        }
    }

    /**
     * Creates a Comparison model object based on a Comparison from the backend
     *
     * @param comparisonGUID the id of the Comparison to read from the backend
     * @return the Comparison model or null if Comparison does not exist
     * @throws IOException if Comparison cannot be read
     */
    public ComparisonInfo createComparison( GUID comparisonGUID ) throws IOException
    {
        ComparePersistence comparePersistence = persistenceFactory.getPersistenceSystemAccess( comparisonGUID );
        // A comparison that does not exist yields null, not an exception.
        if ( comparePersistence == null )
        {
            return null;
        }
        return createComparison( comparePersistence );
    }

    /**
     * Creates an Comparison model object based on a persisted comparison from the backend
     *
     * @param comparePersistence the persistence of the comparison
     * @return the Comparison model
     */
    public ComparisonInfo createComparison( ComparePersistence comparePersistence )
    {
        String firstName = comparePersistence.getMetaProperty( "first.name" );
        String secondName = comparePersistence.getMetaProperty( "second.name" );

        GUID ownerGUID = comparePersistence.getOwnerID();
        Properties metaData = comparePersistence.getMetaData();

        ProfilePersistence profile = null;

        // A missing or empty "configuration.guid" means the comparison has no profile, and profile
        // stays null.
        String profileGUIDString = metaData.getProperty( "configuration.guid" );
        if ( profileGUIDString != null && !profileGUIDString.isEmpty() )
        {
            try
            {
                // A malformed GUID string throws IllegalArgumentException. The catch below logs it
                // and leaves profile null, so one bad entry does not stop the model from being
                // built.
                GUID profileGUID = GUID.valueOf( profileGUIDString );
                if ( profiles != null )
                {
                    // Only the preloaded list is searched. A profile not in it, such as one owned
                    // by another user, gives null with no fallback to getProfile.
                    profile = profiles.stream().filter( p -> p.getGUID().equals( profileGUID ) ).findFirst().orElse( null );
                }
                else
                {
                    // The profile is looked up under the comparison's owner, not the current user.
                    profile = profilePersistenceManager.getProfile( ownerGUID, profileGUID );
                }
            }
            catch ( IllegalArgumentException | IOException e )
            {
                PDFCWebGuiServerPlugin.LOGGER.error( e );
            }
        }

        // Combines both hasPreviewImage results, e.g. "true_false". The id changes as soon as
        // either preview becomes available, so a cached preview is told apart from an earlier
        // state.
        String previewID = comparePersistence.hasPreviewImage( true ) + "_" + comparePersistence.hasPreviewImage( false );
        long size = comparePersistence.getTotalSize();
        long differences = 0;
        // A missing or non-numeric "differences.count" leaves the count at 0. parseLong(null)
        // throws too and is caught by the same catch.
        try
        {
            differences = Long.parseLong( metaData.getProperty( "differences.count" ) );
        }
        catch ( Exception e )
        {
        }
        return new ComparisonInfo( comparePersistence.getGUID(), ownerGUID, comparePersistence.getCompareState().getState(),
                                   comparePersistence.getPublicationMode(), comparePersistence.getAllowedUsersOrGroups(), metaData,
                                   firstName, secondName, previewID, profile, size, differences );
    }

    /**
     * Model class holding the data of a persisted comparison.
     */
    public static class ComparisonInfo
    {
        private GUID guid;

        private GUID owner;

        private Properties metaData;

        private String firstDocumentName;

        private String secondDocumentName;

        private String previewID;

        private long size;

        private long differences;

        private State state;

        private ProfilePersistence profile;

        private PUBLICATION_MODE publishing;

        /**
         * Copied from the Set into a list so the single recipient can be read by index. The order
         * follows the Set's iteration order.
         */
        private ArrayList<UserOrGroup> usersOrGroups;

        /**
         * Both counts stay 0 unless there is more than one recipient; only the multi-recipient
         * message uses them.
         */
        private long groupCount;

        private long userCount;


        /**
         * @param guid the id of the comparison
         * @param owner the id of the comparisons' owner
         * @param state {@link State}
         * @param publishing the publication mode of this comparison
         * @param usersOrGroups list of users or groups who have access to this comparison
         * @param metaData properties of the comparison
         * @param firstDocumentName name of the first compared file
         * @param secondDocumentName name of the second compared file
         * @param previewID id for identifying cached previews
         * @param profile the profile used to compare the two files
         * @param size the persisted size of the comparison
         * @param differences the number of differences
         */
        public ComparisonInfo( GUID guid, GUID owner, State state, PUBLICATION_MODE publishing, Set<UserOrGroup> usersOrGroups,
                               Properties metaData, String firstDocumentName, String secondDocumentName, String previewID,
                               ProfilePersistence profile, long size, long differences )
        {
            this.guid = guid;
            this.owner = owner;
            this.state = state;
            this.publishing = publishing;
            // usersOrGroups must not be null; new ArrayList(null) throws NullPointerException.
            this.usersOrGroups = new ArrayList<>( usersOrGroups );
            this.metaData = metaData;
            this.firstDocumentName = firstDocumentName;
            this.secondDocumentName = secondDocumentName;
            this.previewID = previewID;
            this.profile = profile;
            this.size = size;
            this.differences = differences;

            if ( usersOrGroups.size() > 1 )
            {
                this.userCount = usersOrGroups.stream().filter( uog -> uog.getType() == Type.user ).count();
                // Every entry that is not a user counts as a group, e.g. 5 entries with 3 users
                // give groupCount 2.
                this.groupCount = usersOrGroups.size() - userCount;
            }
        }

        /**
         * @return the id of the comparisons' owner
         */
        public GUID getOwnerID()
        {
            return owner;
        }

        /**
         * @return the id of the comparison
         */
        public GUID getID()
        {
            return guid;
        }

        /**
         * @param guiLocale the locale used for the returned object
         * @return a localized comparison for use in the WebGUI
         */
        public Comparison toComparison( final Locale guiLocale )
        {
            String publishedDescription = getPublishedDescription( guiLocale );

            // Localized profile name, or null when the comparison has no profile.
            String profile = this.profile != null ? this.profile.getName( guiLocale ) : null;

            return new Comparison( guid, owner, state, publishing, publishedDescription, metaData, firstDocumentName, secondDocumentName,
                                   previewID, profile, size, differences );
        }

        /**
         * The description of the publishing status of this comparison.
         *
         * @param locale to use for translation
         * @return a message for the user specifying who can receive the result or empty
         */
        public String getPublishedDescription( final Locale locale )
        {
            String publishedDescription = "";

            // Unpublished comparisons always return an empty string.
            if ( publishing != PUBLICATION_MODE.none )
            {
                // The lookups below run with the requested locale as the thread locale. The
                // previous value is restored in finally, also when a lookup throws.
                Locale currentThread = ClientLocale.getThreadLocale();
                try
                {
                    ClientLocale.setThreadLocale( locale );

                    UserManager userMngr = UserManager.getInstance();

                    // A viewer who is not the owner sees who published the comparison, never the
                    // list of recipients.
                    if ( !owner.equals( userMngr.getCurrentUserAccountID() ) )
                    {
                        UserAccount ownerUA = userMngr.getUserAccount( owner );
                        // An owner account that no longer exists is shown with a placeholder text
                        // instead of failing.
                        String ownerName = ownerUA != null ? ownerUA.getDisplayName()
                                : PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.by.unknown" );
                        publishedDescription = PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.by", ownerName );
                    }
                    else
                    {
                        String userMsg;
                        String groupMsg;
                        switch ( publishing )
                        {
                            case persistent_public:
                                if ( usersOrGroups.size() == 0 )
                                {
                                    // no recipients: the description stays empty
                                }
                                else if ( usersOrGroups.size() == 1 )
                                {
                                    // A single recipient is named directly. A user or group that
                                    // no longer exists gets a "deleted" placeholder.
                                    UserOrGroup uog = usersOrGroups.get( 0 );
                                    String publishedName;
                                    if ( uog.getType() == Type.user )
                                    {
                                        UserAccount user = userMngr.getUserAccount( uog.getId() );
                                        publishedName = user != null ? user.getDisplayName()
                                                : PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.custom.deleted.user" );
                                    }
                                    else
                                    {
                                        UserGroupInfo group = UserGroupManager.getInstance().getGroup( uog.getId() );
                                        publishedName =
                                                group != null ? group.getDisplayName()
                                                        : PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale,
                                                                                                    "pdfc.published.custom.deleted.group" );
                                    }

                                    publishedDescription =
                                            PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.custom", publishedName );
                                }
                                else
                                {
                                    // The message key is built from the counts. For example, 2
                                    // users and 1 group give "pdfc.published.custom.multi.single"
                                    // with the arguments "2" and "1".
                                    userMsg = userCount == 0 ? "none" : userCount == 1 ? "single" : "multi";
                                    groupMsg = groupCount == 0 ? "none" : groupCount == 1 ? "single" : "multi";

                                    publishedDescription =
                                            PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.custom." + userMsg + "."
                                                    + groupMsg, Long.toString( userCount ), Long.toString( groupCount ) );
                                }
                                break;
                            // These modes only say that the comparison is public, and only when
                            // there is at least one entry.
                            case persistent_hidden:
                                if ( usersOrGroups.size() > 0 )
                                {
                                    publishedDescription = PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( locale, "pdfc.published.public" );
                                }
                                break;
                            default:
                                publishedDescription = "";
                                break;
                        }

                    }
                }
                finally
                {
                    // Restores the caller's thread locale, even when it was null.
                    ClientLocale.setThreadLocale( currentThread );
                }
            }

            return publishedDescription;

        }

    }

}
