/*
 * Handles the "compare" API path by reading two uploaded or linked PDFs, an optional profile and a
 * result type from the request, then storing them as a new comparison and starting it. The steps
 * run in order: check the user, resolve a profile, create the persistence, set both passwords in
 * parallel, and poll until the password requirement is known. It then starts the compare, waits
 * for it when the result type delivers a result, and passes the outcome to the ResultHandler for
 * that type. If there is no handler, or the result type is WEBGUI and an error was swallowed, the
 * request ends with a redirect to the comparison's result path. Temporary upload files are removed
 * on every exit path.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.command.guid.CommandResult;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.ComparisonInputFile;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.comparisonapi.model.compare.CompareRequestData;
import com.inet.pdfc.comparisonapi.server.data.OutputRequestHandler;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Groups this operation under "PDF Comparison" in the generated OpenAPI documentation; the Swagger
 * annotations do not change runtime behaviour.
 */
@Tag(name = "PDF Comparison", description = "Operations for comparing PDF documents")
public class CompareCommand extends OutputRequestHandler
{
    /**
     * Create instance for api path compare
     */
    public CompareCommand()
    {
        // Registers the path segment that routes requests to this handler.
        super( "compare" );
    }

    @Operation(summary = "Compare two PDF files", description = "Initiates a comparison between two PDF files. Files can be provided either via direct upload or URLs. An optional comparison profile can be specified to customize the comparison settings. The comparison will be processed asynchronously and a GUID will be returned to track the status.",
    responses = { @ApiResponse(responseCode = "200", description = "Comparison initiated successfully. Returns a comparison ID (GUID) that can be used to track the comparison status and retrieve results.", content = @Content(schema = @Schema(implementation = ComparisonGUID.class))),
                  @ApiResponse(responseCode = "400", description = "Invalid request parameters. Common causes: missing files, invalid file format, unsupported PDF version, corrupted files, invalid profile configuration"),
                  @ApiResponse(responseCode = "401", description = "User not authenticated"),
                  @ApiResponse(responseCode = "403", description = "User does not have permission to perform comparisons"),
                  @ApiResponse(responseCode = "413", description = "Files too large or user quota exceeded. Check quota limits using the info endpoint.") })
    @RequestBody(description = "Comparison request data containing the files to compare and optional settings", required = true,
                 content = @Content(schema = @Schema(implementation = CompareRequestData.class)))
    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "The redirect URL is created from internally known parameters without user interaction.")
    public OutputElement buildOutput( @Parameter(description = "HTTP request containing comparison data") @Nonnull HttpServletRequest request,
                                      @Parameter(description = "HTTP response for returning results") @Nonnull HttpServletResponse response,
                                      @Parameter(description = "Optional path parameters") @Nullable List<String> pathElements,
                                      @Parameter(description = "Whether to run in preview mode") boolean isPreview )
                                                                                                                    throws IOException
    {
        // All later steps read from this parsed object. Both files are accessed further down
        // without a null check, so the parser is relied on to supply them.
        CompareRequestData requestData = CompareRequestData.from( request );

        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in account no comparison can be owned, so the response is set to
        // forbidden and null is returned, which means no output element is written.
        if( userAccount == null )
        {
            ResponseWriter.forbidden( response );
            return null;
        }
        ProfilePersistenceManager profileManager = ComparisonUtils.getProfilePersistenceManager();
        ProfilePersistence profile;
        String nameOfConfigFile = null;
        // The profile is chosen with this priority: an uploaded profile file, then a named profile
        // of the user, then the first profile of the global list.
        if( requestData.getProfile() != null && requestData.getProfile().hasFileStream() )
        {
            ComparisonInputFile file = requestData.getProfile().getFileStream();
            try( InputStream stream = file.openStream() )
            {
                // An uploaded profile borrows the GUID of the first global profile and the current
                // user's ID. The stream is closed when the try block ends, so SourceProfile has to
                // read it inside its constructor.
                profile = new ProfilePersistence( ComparisonUtils.getProfilePersistenceManager().getAllProfiles( null ).get( 0 ).getGUID(),
                                                  userAccount.getID(), new SourceProfile( stream, file.getFileName() ) );
            }
            // A non-null file name is what later makes createComparePersistence set the profile
            // object itself rather than a profile GUID.
            nameOfConfigFile = file.getFileName();
        }
        else if( requestData.getProfileName() != null )
        {
            // if a profile is provide and did not exist then we throw a exception with a list of all existing profile.
            String name = requestData.getProfileName();
            // Looks the name up only among the profiles visible to this user ID; null means it was
            // not found.
            profile = profileManager.getUserProfile( userAccount.getID(), name );

            if( profile == null )
            {
                // Builds the list of profile names for the error message, for example "A", "B"
                // becomes "A,B," and then "A,B" once the trailing comma is removed. An empty list
                // stays empty.
                StringBuilder profiles = new StringBuilder();
                for( ProfilePersistence p : (List<ProfilePersistence>)(List)profileManager.getAllProfiles( userAccount.getID() ) )
                {
                    profiles.append( p.getName() ).append( "," );
                }
                if( profiles.length() != 0 )
                {
                    profiles.deleteCharAt( profiles.length() - 1 );
                }
                // The 404 status is set before the exception is thrown so the client gets both the
                // status and the message that lists the available profiles.
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.profile.notfound", name, profiles ) );
            }
        }
        else
        {
            // If the global profile list is empty, get(0) throws IndexOutOfBoundsException.
            profile = profileManager.getAllProfiles( null ).get( 0 );
        }

        // The debug lines are prefixed with the HTTP session ID so that the entries of concurrent
        // requests can be told apart.
        String sessionID = SessionStore.getHttpSessionId();
        ComparisonAPIPlugin.LOGGER.debug( sessionID + " Compare: first file => " + requestData.getFile1().getFileStream().getFileName() );
        ComparisonAPIPlugin.LOGGER.debug( sessionID + " Compare: second file => " + requestData.getFile2().getFileStream().getFileName() );
        ComparisonAPIPlugin.LOGGER.debug( sessionID + " Compare: name => " + requestData.getName() );
        ComparisonAPIPlugin.LOGGER.debug( sessionID + " Compare: hasProfile => " + ( profile != null ) );
        ComparisonAPIPlugin.LOGGER.debug( sessionID + " Compare: resultParameter => " + requestData.getResultType() );
        // Generated before the try block so the quota handler and the final redirect can still
        // refer to it if creation fails.
        GUID guid = GUID.generateNew();
        try
        {
            // Only the WEBGUI result type marks the stored documents as launched.
            boolean launched = requestData.getResultType() == ResultType.WEBGUI;
            ComparePersistence comparePersistence = createComparePersistence( requestData.getFile1().getFileStream(),
                                                                              requestData.getFile2().getFileStream(), requestData.getName(), profile,
                                                                              nameOfConfigFile, guid, userAccount.getID(), launched );
            // The persistence's own GUID is used from here on for logging, handlers, removal and
            // redirects.
            guid = comparePersistence.getGUID();

            // Both passwords are set on separate pool threads, with true meaning the first
            // document and false the second.
            ThreadPool.Work work1 = ThreadPool.DEFAULT.startSubThread( () -> comparePersistence.setPassword( true,
                                                                                                  requestData.getFile1().getPasswordDecoded().toCharArray() ),
                                                            new BaseRunnableSession() );
            ThreadPool.Work work2 = ThreadPool.DEFAULT.startSubThread( () -> comparePersistence.setPassword( false,
                                                                                                  requestData.getFile2().getPasswordDecoded().toCharArray() ),
                                                            new BaseRunnableSession() );
            // Blocks until both password tasks have finished, so the metadata polled below
            // reflects both documents.
            work1.get();
            work2.get();

            ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " Compare: create id => " + guid + "\tfor User " + userAccount.getID() );
            // A fresh runner is created per request, so changing its comparer properties affects
            // only this comparison.
            CompareRunner compareRunner = CompareRunnerFactory.createRunner();
            // disable highlighting because the ResultType do not need them
            if( requestData.getResultType() == ResultType.COUNT //
                || requestData.getResultType() == ResultType.LOG //
                || requestData.getResultType() == ResultType.REPORT )
            {
                // COUNT, LOG and REPORT results do not use highlight data, so building it is
                // turned off for them.
                compareRunner.setComparerProperty( ComparatorProperty.createHighlightData, Boolean.toString( false ) );
            }

            // wait up to 10 seconds until it is known whether the pdf documents require a password
            long limit = 10000L;
            // Polls in 10 ms steps for at most 10000 ms, which is up to 1000 rounds, until both
            // password flags are present. If a flag is still missing when time runs out it stays
            // null and does not stop the compare.
            String firstPasswordRequired = comparePersistence.getMetaData().getProperty( "first.passwordrequired" );
            String secondPasswordRequired = comparePersistence.getMetaData().getProperty( "second.passwordrequired" );
            while( ( firstPasswordRequired == null || secondPasswordRequired == null ) && limit > 0 )
            {
                try
                {
                    Thread.sleep( 10 );
                    limit -= 10;
                    firstPasswordRequired = comparePersistence.getMetaData().getProperty( "first.passwordrequired" );
                    secondPasswordRequired = comparePersistence.getMetaData().getProperty( "second.passwordrequired" );
                }
                catch( InterruptedException e )
                {
                    // do nothing
                }
            }
            // If either document reports that a password is needed, an IllegalStateException is
            // thrown; the handler below turns it into 403 for non-WEBGUI result types.
            if( "true".equalsIgnoreCase( firstPasswordRequired ) || "true".equalsIgnoreCase( secondPasswordRequired ) )
            {
                throw new IllegalStateException( ComparisonAPIPlugin.MSG.getMsg( "error.passwordRequired", guid ) );
            }

            // Starts the comparison and returns a future that completes when it ends.
            CompletableFuture<?> future = ( comparePersistence.comparePersistence( compareRunner ) );
            // wait for the comparison if the result type delivers a result
            if( requestData.getResultType().getDelivers() )
            {
                // wait for the comparison
                ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " with id => " + guid + " wait for the result" );
                try
                {
                    // Waits at most getTimeoutSeconds(), which is 120 seconds given the 2 * 60 *
                    // 1000 ms set in ComparisonUtils.
                    future.get( ComparisonUtils.getTimeoutSeconds(), TimeUnit.SECONDS );
                }
                catch( TimeoutException e )
                {
                    // On timeout the client is redirected to <api>/comparison/<guid>/result/<type
                    // in lower case> to collect the result later. The finally block still clears
                    // the temporary files.
                    response.sendRedirect( ComparisonUtils.createRedirectURL( request, comparePersistence.getGUID() + "/result/"
                                    + requestData.getResultType().getType().toLowerCase() ) );
                    return null;
                }
                catch( CancellationException | InterruptedException e )
                {
                    // ignore this
                }
                catch( ExecutionException e )
                {
                    // The cause is rethrown inside the outer try, so a QuotaExceededException or
                    // IllegalStateException raised during the compare reaches its own catch block
                    // below instead of the general one.
                    Throwable cause = e.getCause();
                    if( cause instanceof Exception )
                    {
                        throw (Exception)cause;
                    }
                    throw e;
                }
            }
            // wait for initialize the state in the max time of 10 seconds
            long included = 10000L;
            // Gives the comparison up to 10 seconds, in 10 ms sleeps, to leave IDLE before the
            // result handler reads its state.
            while( comparePersistence.getCompareState().getState() == State.IDLE && included > 0 )
            {
                try
                {
                    Thread.sleep( 10 );
                    included -= 10;
                }
                catch( InterruptedException e )
                {
                    // do nothing
                }
            }
            // A comparison still in IDLE is only logged as a warning; processing continues.
            if( comparePersistence.getCompareState().getState() == State.IDLE )
            {
                ComparisonAPIPlugin.LOGGER.warn( "Comparison was in idle with the pdfc webapi." );
            }
            // The free flag is stored as the "pdfcfree" meta property of the comparison.
            if( requestData.isFree() )
            {
                comparePersistence.setMetaProperty( "pdfcfree", Boolean.TRUE.toString() );
            }

            // Result types without a registered handler skip this block and end with the redirect
            // below.
            ResultHandler handler = CommandResult.getCommandResultHandlers().get( requestData.getResultType() );
            if( handler != null )
            {
                // The handler builds the response body from the comparison GUID, the user and the
                // free flag.
                OutputElement execute = handler.handle( request, response, guid, userAccount, requestData.isFree() );

                // After the handler has run, the user's link to the comparison is marked as
                // DISCONNECTED for free requests and as IDLE otherwise.
                UserSession us = new UserSession( userAccount.getID(), guid.toString() );
                if( requestData.isFree() )
                {
                    comparePersistence.notifyUserAccess( us, UserState.DISCONNECTED );
                }
                else
                {
                    comparePersistence.notifyUserAccess( us, UserState.IDLE );
                }
                // The finally block still runs after this return and clears the temporary files.
                return execute;
            }
        }
        catch( QuotaExceededException e )
        {
            // For WEBGUI the quota error is swallowed and the method falls through to the
            // redirect. Every other result type has the new comparison removed and gets 403 with
            // the quota message.
            ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " quota exceeded " + e );
            if( !ResultType.WEBGUI.equals( requestData.getResultType() ) )
            {
                if( guid != null )
                {
                    ComparisonUtils.getPersistenceFactory().remove( guid, false );
                }
                response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                throw new ClientMessageException( e.getMessage() );
            }
        }
        catch( IllegalStateException e )
        {
            // This also catches the password-required case from above; for WEBGUI it falls through
            // to the redirect instead of failing.
            ComparisonAPIPlugin.LOGGER.debug( e );
            if( !ResultType.WEBGUI.equals( requestData.getResultType() ) )
            {
                response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                throw new ClientMessageException( e.getMessage() );
            }
        }
        catch( Exception e )
        {
            // Any other error, including the unwrapped compare failure, becomes an IOException
            // unless the result type is WEBGUI.
            ComparisonAPIPlugin.LOGGER.debug( e );
            if( !ResultType.WEBGUI.equals( requestData.getResultType() ) )
            {
                throw new IOException( e );
            }
        }
        finally
        {
            // Runs on success, on return and on every thrown exception, so uploaded temp files
            // never outlive the request.
            requestData.clearTemporaryFiles();
        }

        // redirect to the result command of the comparison
        String url = request.getRequestURL().toString().split( "comparison" )[0] + "comparison/" + guid //
                        + "/result/" + ( requestData.getResultType() == null ? "" : requestData.getResultType().getType().toLowerCase() )
                        + ( requestData.isFree() ? "?free" : "" );

        // add the format parameter to the url if the response format is not JSON
        ResponseFormat format = ResponseFormat.fromRequest( request );
        // The redirect URL keeps the request URL up to the first "comparison" and adds
        // "comparison/<guid>/result/<type>", plus "?free" for free requests. A non-JSON format is
        // then appended with "&" after "?free" and with "?" otherwise, so the query string stays
        // valid.
        if( !ResponseFormat.JSON.equals( format ) )
        {
            url += ( requestData.isFree() ? "&" : "?" ) + "format=" + format.toString();
        }
        // Ends the request with a redirect, so the method returns null and the caller writes no
        // output element.
        response.sendRedirect( url );
        return null;
    }

    /**
     * Create a {@link ComparePersistence}.
     *
     * @param file1 first pdf file.
     * @param file2 second pdf file
     * @param name the title of the comparison, can be null
     * @param profilePersistence the profile for the comparison
     * @param configurationName the file name of an uploaded profile, can be null
     * @param comparisonGUID the id for the new persistence
     * @param userId the id of the user
     * @param launched <code>true</code>, if the WebGUI was "launched".
     * @return the created persistence.
     * @throws IOException persistence could not create
     * @throws QuotaExceededException quota is exceeded
     */
    private ComparePersistence createComparePersistence( @Nonnull ComparisonInputFile file1, @Nonnull ComparisonInputFile file2, String name,
                                                         @Nonnull ProfilePersistence profilePersistence, String configurationName,
                                                         @Nonnull GUID comparisonGUID, GUID userId, boolean launched )
                                                                                                                       throws IOException,
                                                                                                                       QuotaExceededException
    {
        // The session links the user to the new comparison ID and is what the persistence is
        // created for.
        UserSession us = new UserSession( userId, comparisonGUID.toString() );
        // Creation can throw QuotaExceededException, which the caller maps to 403 for non-WEBGUI
        // result types.
        ComparePersistence comparePersistence = ComparisonUtils.getPersistenceFactory().createPersistence( comparisonGUID, us,
                                                                                                           "comparison.api" );

        if( name != null )
        {
            // The title is stored only when a name was given, so an empty title is never written
            // for a null name.
            comparePersistence.setMetaProperty( "title", name );
        }
        if( configurationName != null )
        {
            // An uploaded profile has no usable stored GUID of its own, so its file name is
            // recorded and the profile object itself is attached.
            comparePersistence.setMetaProperty( "configuration.filename", configurationName );
            comparePersistence.setProfile( profilePersistence.getProfile() );
        }
        else
        {
            // A stored profile is attached by GUID, falling back to the GUID of the first global
            // profile when it has none.
            if( profilePersistence.getGUID() == null )
            {
                comparePersistence.setProfile( ComparisonUtils.getProfilePersistenceManager().getAllProfiles( null ).get( 0 ).getGUID() );
            }
            else
            {
                comparePersistence.setProfile( profilePersistence.getGUID() );
            }
        }
        // The first document is saved with the flag true and the second with false. Each stream is
        // closed as soon as its document is stored.
        try( InputStream stream = file1.openStream() )
        {
            comparePersistence.saveDocument( file1.getFileName(), file1.getTimestamp(), stream, true, launched );
        }
        try( InputStream stream = file2.openStream() )
        {
            comparePersistence.saveDocument( file2.getFileName(), file2.getTimestamp(), stream, false, launched );
        }
        return comparePersistence;
    }

    /**
     * Ties this command to its entry in the help system.
     */
    @Override
    public String getHelpPageKey()
    {
        return "comparisonapi-compare";
    }

    @Override
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, List<String> pathParts )
    {
        // Only requests that carry both file1 and file2 as plain parameters are considered here;
        // without them the answer is FALSE.
        if( request.getParameter( "file1" ) != null && request.getParameter( "file2" ) != null )
        {
            String parameter = request.getParameter( "result" );
            // A missing result parameter, or one that maps to NOTHING, leaves the decision to the
            // base handler; any other result type returns TRUE.
            if( parameter == null || ResultType.findByType( parameter ) == ResultType.NOTHING )
            {
                return super.coreServletHasToHandleRequest( request, pathParts );
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
