package com.inet.pdfc.rpc.websocket;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.error.RpcErrorCode;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.ResultVerbosity;
import com.inet.pdfc.rpc.websocket.results.ChunkObserver;
import com.inet.pdfc.rpc.websocket.results.DiffCountPresenter;
import com.inet.pdfc.rpc.websocket.results.ErrorObserver;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CancellationException;

/**
 * Session state for a comparison via websocket connection.
 */
public class CompareSession implements Serializable {

    /**
     * Bit field: 1 = first document saved, 2 = second saved, 4 = comparison already started.
     */
    private int uploadState;

    private String firstDocumentName;

    private String secondDocumentName;

    private GUID comparisonID;

    private Properties profileProperties;

    private ResultVerbosity verbosity = ResultVerbosity.differenceCount;

    private ComparatorProperties comparatorProperties;

    private CompareRunner compareRunner;

    /** the user session of the logged-in user who started this comparison. */
    private UserSession userSession;

    /** the observer that is registered for this comparison */
    private PersistenceObserver persistenceObserver;

    private GUID userAccountID;

    private GUID persistenceID;

    /** create a session for the comparison with the given guid */
    public CompareSession( GUID comparisonID ) {
        this.comparisonID = comparisonID;
        // Captured at construction, since later calls may run on threads without the user context.
        userAccountID = UserManager.getInstance().getCurrentUserAccountID();
        if( userAccountID == null ) {
            // a logged-in user account is required
            throw new AccessDeniedException();
        }
        // create the user session with the user account id and the comparison id
        userSession = new UserSession( userAccountID, comparisonID.toString() );
    }

    private PersistenceFactory getPersistenceFactory() {
        return ServerPluginManager.getInstance().getSingleInstanceByName( PersistenceFactory.class, "filepersistence", true );
    }

    /**
     * Synchronized so concurrent uploads create only one persistence for this session.
     */
    private ComparePersistence getComparePersistence() throws IOException, QuotaExceededException {
        synchronized( this ) {
            PersistenceFactory persistenceFactory = getPersistenceFactory();
            ComparePersistence persistence;
            if( persistenceID == null ) {
                persistence = persistenceFactory.createPersistence( comparisonID, userSession, "comparison.rpc" );
                persistenceID = persistence.getGUID();
            } else {
                persistence = persistenceFactory.getPersistence( persistenceID );
            }
            return persistence;
        }
    }

    /**
     * Save a file name to use for the document contents.
     *
     * @param filename incoming file name
     * @param first true for the expected file, false for the actual file.
     */
    public void setDocumentName( String filename, boolean first ) throws IOException {
        if( first ) {
            firstDocumentName = filename;
        } else {
            secondDocumentName = filename;
        }
    }

    /**
     * Upload a pdf document into the session.
     *
     * @param stream content of the document.
     * @param first whether the document is the 'first' or 'second' file of the comparison
     * @param connection to which the result will be sent.
     * @throws IOException If an I/O error occurs.
     * @throws QuotaExceededException if too much data is uploaded
     */
    public void uploadDocument( InputStream stream, boolean first, WebsocketConnection connection ) throws IOException, QuotaExceededException {
        String filename = first ? firstDocumentName : secondDocumentName;
        ComparePersistence persistence = getComparePersistence();
        if( persistence == null ) {
            return;
        }
        try {
            persistence.saveDocument( filename, System.currentTimeMillis(), stream, first, false );
        } finally {
            // The stream is closed here even if saving fails, so callers must not reuse it.
            stream.close();
        }

        boolean allDocsUploaded;
        synchronized( this ) {
            // Setting the start bit in the same block as the check guarantees startComparison runs
            // once even if the uploads race, e.g. 1|2 = 3 starts it, and a repeated upload sees 7.
            this.uploadState = uploadState | ( first ? 1 : 2 );
            allDocsUploaded = uploadState == 3;
            if( allDocsUploaded ) {
                uploadState |= 0x04;
            }
        }
        if( allDocsUploaded ) {
            startComparison( connection );
        }
    }

    /**
     * Set the profile properties for the comparison.
     *
     * @param properties the new profile properties.
     * @throws IOException if the profile cannot be saved
     * @throws QuotaExceededException if the limit of the current user scope is reached
     */
    public void setProperties( Properties properties ) throws IOException, QuotaExceededException {
        // Kept locally as well, because startComparison hands these properties to the runner
        // directly.
        profileProperties = properties;
        ComparePersistence persistence = getComparePersistence();
        if( persistence == null ) {
            return;
        }
        if( properties != null ) {
            DefaultProfile profile = new DefaultProfile();
            profile.getProperties().putAll( properties );
            persistence.setProfile( profile );
        } else {
            persistence.setProfile( (DefaultProfile)null );
        }
    }

    /**
     * Set the profile to use for the comparison.
     *
     * @param profileName to use. If null or empty, do no set any profile.
     * @throws IOException if the profile cannot be saved
     * @throws PdfcException if the profile is not found
     */
    public void setProfileName( String profileName ) throws IOException, PdfcException {
        // An empty name clears only the local properties; a profile already set on the persistence
        // stays.
        if( profileName == null || profileName.isEmpty() ) {
            profileProperties = null;
        } else {
            ComparePersistence persistence = getComparePersistence();
            if( persistence == null ) {
                return;
            }
            ProfilePersistence profile = loadProfile( profileName );

            persistence.setProfile( profile.getGUID() );
        }
    }

    /**
     * Load a profile by its name.
     *
     * @param profileName to load
     * @return the loaded profile persistence
     * @throws PdfcException if profile is not found
     */
    private ProfilePersistence loadProfile( String profileName ) throws PdfcException {
        try {
            ProfilePersistenceManager ppm = PluginManager.getSingleInstance( ProfilePersistenceManager.class );

            ProfilePersistence profile = ppm.getUserProfile( userAccountID, profileName );
            if( profile == null ) {
                List<ProfilePersistence> allProfiles = ppm.getAllProfiles( userAccountID );

                StringBuilder internationalizedProfileNames = new StringBuilder();
                for( ProfilePersistence pp : allProfiles ) {
                    internationalizedProfileNames.append( " '" );
                    internationalizedProfileNames.append( pp.getName( Locale.ENGLISH ) );
                    internationalizedProfileNames.append( "'," );
                }
                // Lists the available names in the error; the substring drops the trailing comma.
                // With no profiles at all the builder is empty and substring(0, -1) throws.
                throw PdfcException.create( RpcErrorCode.invalidProfileName, profileName, internationalizedProfileNames.substring( 0, internationalizedProfileNames.length() - 1 ) );
            }
            return profile;
        } catch( PdfcException e ) {
            throw e;
        } catch( IOException e ) {
            throw PdfcException.create( e );
        }
    }

    /**
     * Start the comparison now that the documents are uploaded.
     *
     * @param connection to which results are sent.
     * @throws IOException If an I/O error occurs.
     * @throws QuotaExceededException if the limit of the current user scope is reached
     */
    public void startComparison( WebsocketConnection connection ) throws IOException, QuotaExceededException {
        ComparePersistence persistence = getComparePersistence();
        if( persistence == null ) {
            return;
        }

        persistence.notifyUserAccess( userSession, UserState.ACTIVE );

        CompareRunnerFactory compareRunnerFactory = CompareRunnerFactory.createFactory();
        // The "rpc" factory is replaced with the pooled one, presumably to avoid delegating back
        // to this plugin.
        if( "rpc".equalsIgnoreCase( compareRunnerFactory.getExtensionName() ) ) {
            // switch to the pooled compare runner factory
            compareRunnerFactory = ServerPluginManager.getInstance().getSingleInstanceByName( CompareRunnerFactory.class, "pooled",
                    true );
        }
        // Stored so cancel() can stop it from another thread.
        compareRunner = compareRunnerFactory.createInstance();

        // both documents must be present
        if( persistence.getDocument( true ) == null ) {
            throw new IllegalStateException( "Missing first file!" );
        }
        if( persistence.getDocument( false ) == null ) {
            throw new IllegalStateException( "Missing second file!" );
        }

        //all required files have been uploaded at this point.

        if( profileProperties != null ) {
            DefaultProfile profile = new DefaultProfile();
            profile.getProperties().putAll( profileProperties );
            compareRunner.setProfile( profile );
        }

        BasePresenter presenter;
        // differencesList and finalModel are rejected here, so clients may only use
        // differenceCount and progressiveModel.
        switch( verbosity ) {
            case differenceCount:
                presenter = new DiffCountPresenter( connection );
                persistenceObserver = new ErrorObserver( connection );
                persistence.addObserver( persistenceObserver );
                break;
            case progressiveModel: {
                //an observer has to be added in order to respond to updates to the
                //persistence
                presenter = null;
                String createImages = comparatorProperties != null ? comparatorProperties.getProperty( ComparatorProperty.createImages ) : null;
                // Images are on unless createImages is explicitly "false", case-insensitively.
                boolean imagesEnabled = createImages == null || !"false".equalsIgnoreCase( createImages );
                persistenceObserver = new ChunkObserver( connection, persistence, imagesEnabled );
                persistence.addObserver( persistenceObserver );
            }
            break;
            default:
                throw new IllegalArgumentException( "Verbosity type '" + verbosity + "' not supported yet." );
        }
        if( comparatorProperties != null ) {
            // Add override properties
            for( ComparatorProperty comparatorProperty : ComparatorProperty.values() ) {
                // Copies every property, including ones unset in the override object, so the
                // runner receives null for them.
                compareRunner.setComparerProperty( comparatorProperty, comparatorProperties.getProperty( comparatorProperty ) );
            }
        }
        // now that all is setup, we can start the actual comparison.
        persistence.comparePersistence( compareRunner ).whenComplete( ( v, e ) -> {
            // Runs on the comparison's completion thread; exactly one of error, CANCEL or QUIT
            // goes to the client.
            if( e != null ) {
                if( !(e instanceof CancellationException) ) {
                    connection.sendEvent( EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage( e ) );
                } else {
                    connection.sendEvent( EventCommand.CANCEL.name(), null );
                }
            } else {
                // at this point, the comparison is done. we may present the results.
                presentResults( presenter );
                // signal that the comparison is complete.
                connection.sendEvent( EventCommand.QUIT.name(), connection.getSession().getId() );
            }
        } );

    }

    /**
     * Present the final results
     *
     * @param presenter to produce the final data
     */
    private void presentResults( BasePresenter presenter ) {
        if( presenter != null ) {
            try {
                ComparePersistence persistence = getComparePersistence();
                if( persistence == null ) {
                    return;
                }

                // Runs the presenter on the finished results synchronously.
                persistence.executeImmediatelyPresenters( null, new BasePresenter[] { presenter } );

            } catch( IOException e ) {
                PDFCRPCServerPlugin.LOGGER.error( e );
            } catch( Exception e ) {
                PDFCRPCServerPlugin.LOGGER.error( e );
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Last resort cleanup if the connection listener never ran.
        releasePersistence( true );
    }

    /**
     * Release the persistence when the connection is closed.
     * 
     * @param removePersistence true to remove the persistence data
     * @throws IOException if the storage could not be removed
     */
    public void releasePersistence( boolean removePersistence ) throws IOException {
        // A null id means release already removed the data or no persistence was ever created.
        if( persistenceID == null ) {
            // the session is already closed or was never really started. 
            return;
        }

        ComparePersistence comparePersistence = null;
        // Looked up under the owner's account because this may run outside a request thread.
        try (UserAccountScope scope = UserAccountScope.create( userAccountID )) {
            comparePersistence = getPersistenceFactory().getPersistence( persistenceID );
        }
        if( comparePersistence == null ) {
            return;
        }

        //notify the persistence that this user account is no longer accessing and there is no persistence observer available
        //the persistence observer can be null if this method has already been called
        comparePersistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
        if( persistenceObserver != null ) {
            comparePersistence.removeObserver( persistenceObserver );
        }

        if( removePersistence ) {
            //again the user context is switched to the userAccountId of this session. it's important that the right user is used
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstanceByName( PersistenceFactory.class, "filepersistence",
                    true );
            try (UserAccountScope uas = UserAccountScope.create( userAccountID )) {
                persistenceFactory.remove( comparisonID, true );
            } catch( IOException | AccessDeniedException e ) {
                PDFCRPCServerPlugin.LOGGER.error( "Unable to remove comparison " + comparePersistence.getGUID() + " because of '" + e.getMessage() + "'" );
                PDFCRPCServerPlugin.LOGGER.warn( e );

                StringBuilder sb = new StringBuilder();
                // log the connected users
                for( UserSession us : comparePersistence.getViewers() ) {
                    if( sb.length() > 0 ) {
                        sb.append( ", " );
                    }

                    UserAccount ua;
                    ua = UserManager.getInstance().getUserAccount( us.getUserID() );
                    sb.append( ua != null ? ua.getDisplayName() : "user#" + us.getUserID() );
                    // Flags viewers inactive for more than 15 minutes (1000 * 60 * 15 ms).
                    sb.append( " IDLE=" ).append( System.currentTimeMillis() - us.getLastAccess() > 1000 * 60 * 15 );
                }
                PDFCRPCServerPlugin.LOGGER.warn( "Connected viewers are " + sb + ", state is  " + comparePersistence.getCompareState().getState() );
            }
            // Cleared even if removal failed, so later calls return early.
            this.persistenceID = null;
        }

    }

    /**
     * Set the verbosity type for results.
     *
     * @param verbosity new value
     */
    public void setVerbosity( ResultVerbosity verbosity ) {
        // Null falls back to the default differenceCount.
        this.verbosity = verbosity != null ? verbosity : ResultVerbosity.differenceCount;
    }

    /**
     * Set the comparator properties for this comparison.
     *
     * @param comparatorProperties new value
     */
    public void setComparatorProperties( ComparatorProperties comparatorProperties ) {
        this.comparatorProperties = comparatorProperties;
    }

    /**
     * Cancel the current comparison immediately.
     *
     */
    public void cancel() {
        // Does nothing before the comparison has started.
        if( compareRunner != null ) {
            compareRunner.cancel();
        }
    }

}
