/*
 * Runs one comparison of two documents as a task planner job. run resolves both documents to URLs,
 * streams them into a new comparison persistence, waits for the comparison future while mirroring
 * its progress, then picks result and export objects by export format and returns them with
 * placeholder properties. The cancelled flag, set by stopRequested or by a failed wait, is checked
 * between these steps and read by CancellableInputStream to cut uploads short. When cancelled, the
 * finally block deletes the stored comparison. evaluateCondition tests the differenceCount that
 * run stores, so it is only meaningful after run.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.message.ProgressState;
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
import com.inet.pdfc.taskplanner.result.ComparisonResult;
import com.inet.pdfc.taskplanner.result.ConsoleTextResult;
import com.inet.pdfc.taskplanner.result.ExportResultContainer;
import com.inet.pdfc.taskplanner.result.JsonResult;
import com.inet.pdfc.taskplanner.result.PdfExportResult;
import com.inet.pdfc.taskplanner.result.PngExportResult;
import com.inet.pdfc.taskplanner.result.PrinterResult;
import com.inet.pdfc.taskplanner.result.ReportExportResult;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Job to compare two documents and create pdfs, reports and so on from it.
 */
public class SingleComparisonJob extends AbstractComparisonJob
{

    private String profileName;

    /**
     * Read from the comparison metadata at the end of run and tested by evaluateCondition; it
     * stays 0 until a run completes.
     */
    private int differenceCount;

    /**
     * Assigned at the start of each run; stopRequested and the cleanup in run's finally block use
     * it to find the persistence, and while it is null stopRequested only sets the flag.
     */
    private GUID comparisonId;

    private String firstDocument;

    private String secondDocument;

    /**
     * Shared by run, stopRequested and CancellableInputStream; once true, run returns null at its
     * next check and its finally block removes the stored comparison.
     */
    private boolean cancelled = false;

    public SingleComparisonJob( @Nonnull JobDefinition definition )
    {
        super( definition );
        firstDocument = definition.getProperty( "comparison.document1" );
        secondDocument = definition.getProperty( "comparison.document2" );
        profileName = definition.getProperty( "comparison.profile" );
    }

    /**
     * Gives the document's last-modified time for saveDocument, with 0 meaning unknown: on an I/O
     * or URI error, or for any protocol other than http, https or file.
     */
    @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD" }, justification = "Only administrative users are allowed to access paths here. HTTP/s connections will be checked directly." )
    private long getLastModified2( URL url )
    {
        // startsWith matches both http and https; the value comes from the connection's
        // Last-Modified header, which URLConnection reports as 0 when it is absent.
        if( url.getProtocol().startsWith( "http" ) )
        {
            try
            {
                return url.openConnection().getLastModified();
            }
            catch( IOException e )
            {
                return 0;
            }
        }
        else if( "file".equals( url.getProtocol() ) )
        {
            try
            {
                // File.lastModified also returns 0 when the file does not exist.
                return new File( url.toURI() ).lastModified();
            }
            catch( URISyntaxException e )
            {
                return 0;
            }
        }

        // fallback when an unsupported protocol is used
        return 0;
    }

    /**
     * Any null return means the job was stopped; IO, quota and argument failures are wrapped into
     * TaskExecutionException by the outer catch.
     */
    @Override
    @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD" }, justification = "Only administrative users are allowed to access file paths here." )
    protected JobResultContainer run() throws TaskExecutionException
    {
        URL url1 = toDocumentUrl( firstDocument, true );
        URL url2 = toDocumentUrl( secondDocument, false );

        try
        {

            // Set on the field before any persistence exists, so a stop request arriving during
            // the uploads can find and cancel this comparison.
            comparisonId = GUID.generateNew();
            GUID userId = UserManager.getInstance().getCurrentUserAccountID();
            UserSession userSession = new UserSession( userId, comparisonId.toString() );
            ComparePersistence persistence = getPersistenceFactory()
                    .createPersistence( comparisonId, userSession, "taskplanner.pdfc" );

            if( profileName != null )
            {
                // The profile property holds an ID string; if parsing it throws
                // IllegalArgumentException, the outer catch wraps it.
                persistence.setProfile( GUID.valueOf( profileName ) );
            }

            String name1 = getDocumentName( firstDocument );
            String name2 = getDocumentName( secondDocument );

            // A stop between steps ends the run with null, and the finally block then deletes what
            // was already stored.
            if( cancelled )
            {
                return null;
            }
            // The wrapper makes reads report end of data once the job is cancelled;
            // try-with-resources closes the URL stream even if saveDocument fails.
            try( InputStream is1 = new CancellableInputStream( url1.openStream() ) )
            {
                persistence.saveDocument( name1, getLastModified2( url1 ), is1, true, true );
            }

            if( cancelled )
            {
                return null;
            }
            try( InputStream is2 = new CancellableInputStream( url2.openStream() ) )
            {
                persistence.saveDocument( name2, getLastModified2( url2 ), is2, false, true );
            }

            if( cancelled )
            {
                return null;
            }

            CompareRunner compareRunner = CompareRunnerFactory.createRunner();
            PersistenceObserver observer = new PersistenceObserver()
            {
                @Override
                public <T> void changed( EventType<T> eventType, T info, boolean cancel )
                {
                    if( eventType == EventType.PROGRESS )
                    {
                        // Each PROGRESS event is forwarded as the job progress, truncated to int;
                        // other event types are ignored.
                        setProgress( (int)( (ProgressState)info ).calculateProgressValue() );
                    }
                }

                @Override
                public boolean isValid()
                {
                    // Always valid, so the observer stays registered until the finally block below
                    // removes it.
                    return true;
                }
            };
            // Registered before the comparison starts so that no progress events are missed.
            persistence.addObserver( observer );

            if( cancelled )
            {
                return null;
            }
            CompletableFuture<?> future = persistence.comparePersistence( compareRunner );
            try
            {
                // Blocks until the comparison finishes; only after this are the metadata and
                // settings read below complete.
                future.get();
            }
            catch( InterruptedException exception )
            {
                // Marking the job cancelled makes the outer finally delete the unfinished
                // comparison.
                cancelled = true;
                throw new TaskExecutionException( exception );
            }
            catch( ExecutionException exception )
            {
                cancelled = true;
                // The cause is passed on so the task error shows the comparison's own failure
                // instead of the wrapper.
                throw new TaskExecutionException( exception.getCause() );
            }
            catch( CancellationException exception )
            {
                // comparison aborted from stopRequested
                if( cancelled )
                {
                    // A cancellation caused by stopRequested ends quietly with null; any other
                    // cancellation is rethrown unchanged because it is unchecked.
                    return null;
                }
                throw exception;
            }
            finally
            {
                // Removed on every outcome so the persistence does not keep a reference to this
                // job.
                persistence.removeObserver( observer );
            }

            // The collapse and markup options are written into the comparison settings after
            // comparing, so the exports built from this comparison use them.
            Settings settings = persistence.getSettings();
            settings.setEnabled( isCollapse(), Settings.OPTION.ONLYPAGESWITHDIFFS );
            settings.setEnabled( isExportMarkup(), Settings.METAOPTION.ALLOUTLINEMARKER );
            persistence.setSettings( settings );

            List results = new ArrayList<>();
            List exportResults = new ArrayList<>();

            // add export results
            ComparisonJobFactory.EXPORT export = getExportFormat();
            // Chooses what the run produces: report and images add an export plus console text,
            // text and json add a single result, and every other format falls to the PDF export
            // with console text and printing.
            switch( export )
            {
                case report:
                    exportResults.add( new ReportExportResult( comparisonId, isDetailed(), getReportFormat() ) );
                    results.add( new ConsoleTextResult( comparisonId, ConsoleTextResult.OutputType.text ) );
                    break;

                case images:
                    exportResults.add( new PngExportResult( comparisonId, isCollapse() ) );
                    results.add( new ConsoleTextResult( comparisonId, ConsoleTextResult.OutputType.text ) );
                    results.add( new PrinterResult( comparisonId, isCollapse() ) );
                    break;
                case text:
                    results.add( new ConsoleTextResult( comparisonId, ConsoleTextResult.OutputType.textAndFile ) );
                    break;
                case json:
                    results.add( new JsonResult( comparisonId ) );
                    break;
                default:
                    exportResults.add( new PdfExportResult( comparisonId, isCollapse(), false, isScaleToFit(), isHeaderFooter(), isExportComments(), isExportMarkup(), !isPortrait(),
                                                            isFontEmbeddingDisabled(), getExportDocuments(), getPageDimension() ) );
                    results.add( new ConsoleTextResult( comparisonId, ConsoleTextResult.OutputType.text ) );
                    results.add( new PrinterResult( comparisonId, isCollapse() ) );
                    break;
            }
            // Added for every export format.
            results.add( new ComparisonResult( comparisonId ) );

            // A missing count reads as 0; a non-numeric value throws NumberFormatException, an
            // IllegalArgumentException, which the outer catch wraps.
            differenceCount = Integer.parseInt( persistence.getMetaData().getProperty( "differences.count", "0" ) );

            ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
            ProfilePersistence profile = null;
            if( profileName != null )
            {
                profile = profilePersistenceManager.getUserProfile( userId, profileName );
            }
            // Without a profile name, or when the named profile is not found, the first of the
            // user's profiles is used, and its name goes into the job properties.
            if( profile == null )
            {
                List<ProfilePersistence> allProfiles = profilePersistenceManager.getAllProfiles( userId );
                profile = allProfiles.get( 0 );
            }

            // These keys match the placeholders offered by the factory; unlike the definition,
            // comparison.profile here holds the profile's name instead of its ID.
            HashMap<String, String> jobProperties = new HashMap<>();
            jobProperties.put( "comparison.document1", name1 );
            jobProperties.put( "comparison.document2", name2 );
            jobProperties.put( "comparison.differences", Integer.toString( differenceCount ) );
            jobProperties.put( "comparison.exportformat", TaskPlannerMessages.getMessage( "format." + export ) );
            jobProperties.put( "comparison.profile", profile.getName() );
            jobProperties.put( "comparison.id", comparisonId.toString() );

            return new ExportResultContainer( results, exportResults, jobProperties, comparisonId, userSession );
        }
        catch( QuotaExceededException | IllegalArgumentException | IOException ex )
        {
            throw new TaskExecutionException( ex );
        }
        finally
        {
            // Cleanup only on cancel: a stopped or failed run should not leave a stored comparison
            // behind, while a finished one stays for its results.
            if( cancelled && comparisonId != null )
            {
                try
                {
                    PluginManager.getSingleInstance( PersistenceFactory.class ).remove( comparisonId, false );
                }
                catch( AccessDeniedException | IllegalStateException | IOException e )
                {
                    TaskPlannerServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Only sets the flag before run has created a comparison ID; afterwards it also cancels the
     * running comparison, which makes future.get in run throw CancellationException.
     */
    @Override
    public void stopRequested()
    {
        cancelled = true;
        if( comparisonId != null )
        {
            try
            {
                ComparePersistence persistence = getPersistenceFactory().getPersistence( comparisonId );
                if( persistence != null )
                {
                    persistence.cancel( null, false );
                }
            }
            catch( AccessDeniedException | IOException ex )
            {
                TaskPlannerServerPlugin.LOGGER.error( ex );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean evaluateCondition( ConditionDefinition condition )
    {
        // A missing condition or an empty threshold always passes; otherwise the job passes when
        // it found at least the threshold number of differences, for example threshold "3" passes
        // with 3 or 5 differences and fails with 2.
        if( condition == null )
        {
            return true;
        }
        else
        {
            String expected = condition.getProperty( "comparison.differences" );
            if( !StringFunctions.isEmpty( expected ) )
            {
                int expectedValue;
                try
                {
                    expectedValue = Integer.parseInt( expected );
                }
                catch( Exception ex )
                {
                    // Any parse failure is reported with a localized message instead of the raw
                    // NumberFormatException.
                    throw new IllegalArgumentException( TaskPlannerMessages.getMessage( "condition.differences.numericError" ) );
                }
                return differenceCount >= expectedValue;
            }
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobSummaryInfo getSummaryInfo()
    {
        List<SummaryEntry> summaryEntries = new ArrayList<>();
        // Lists the document names, then the profile name if it can be resolved, then the export
        // format, with the difference threshold in a separate condition list.
        summaryEntries.add( new SummaryEntry( TaskPlannerMessages.getMessage( "documents" ), getComparisonName( firstDocument, secondDocument ) ) );
        if( profileName != null )
        {
            try
            {
                ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
                ProfilePersistence profile = profilePersistenceManager.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), profileName );
                if( profile != null )
                {
                    summaryEntries.add( new SummaryEntry( TaskPlannerMessages.getMessage( "profile" ), profile.getName() ) );
                }
            }
            catch( IllegalStateException | IOException e )
            {
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
        }
        ComparisonJobFactory.EXPORT exportformat = getExportFormat();
        String reportEntry = "";
        if( exportformat == ComparisonJobFactory.EXPORT.report )
        {
            // Only the report format gets its sub-format appended in parentheses after the
            // localized export name.
            reportEntry = " (" + getReportFormat() + ")";
        }
        summaryEntries.add( new SummaryEntry( TaskPlannerMessages.getMessage( "export.format" ), TaskPlannerMessages.getMessage( "format." + exportformat ) + reportEntry ) );

        List<SummaryEntry> conditionSummary = new ArrayList<>();
        if( getDefinition().getCondition() != null )
        {
            String value = getDefinition().getCondition().getProperty( "comparison.differences" );
            if( !StringFunctions.isEmpty( value ) )
            {
                conditionSummary.add( new SummaryEntry( TaskPlannerMessages.getMessage( "condition.differences" ), value ) );
            }
        }

        return new JobSummaryInfo( summaryEntries, conditionSummary );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() throws ValidationException
    {
        // All errors are collected first so one ValidationException reports every invalid property
        // at once.
        List<String> errors = new ArrayList<>();
        checkFileProperty( errors, "document1", "comparison.document1" );
        checkFileProperty( errors, "document2", "comparison.document2" );
        checkProfile( profileName, errors );

        if( errors.size() > 0 )
        {
            throw new ValidationException( errors );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getResultFlavors()
    {
        return ComparisonJobFactory.FLAVORS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws ValidationException
    {
        // Only checks that a set difference threshold is numeric, so a bad value is rejected here
        // instead of later in evaluateCondition.
        if( getDefinition().getCondition() == null )
        {
            return;
        }

        String expected = getDefinition().getCondition().getProperty( "comparison.differences" );
        if( !StringFunctions.isEmpty( expected ) )
        {
            try
            {
                Integer.parseInt( expected );
            }
            catch( Exception ex )
            {
                throw new ValidationException( new String[] { TaskPlannerMessages.getMessage( "condition.differences.numericError" ) } );
            }
        }
    }

    /**
     * Input stream that reports the end of data as soon as the job was cancelled.
     */
    public class CancellableInputStream extends InputStream
    {

        /**
         * The wrapped stream; close always closes it, also after a cancel.
         */
        private InputStream delegate;

        /**
         * Instantiates a new cancelable input stream
         *
         * @param delegate the given real input stream
         */
        public CancellableInputStream( @Nonnull InputStream delegate )
        {
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException
        {
            // Once cancelled, every read reports end of stream, so saveDocument stops reading and
            // the run reaches its next cancel check.
            return cancelled ? -1 : delegate.read();
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            return cancelled ? -1 : delegate.read( b, off, len );
        }

        @Override
        public int read( byte[] b ) throws IOException
        {
            return cancelled ? -1 : delegate.read( b );
        }

        @Override
        public void close() throws IOException
        {
            delegate.close();
        }

        @Override
        public int available() throws IOException
        {
            // Reports no buffered bytes after a cancel, matching the end-of-stream reads.
            return cancelled ? 0 : delegate.available();
        }

        @Override
        public long skip( long n ) throws IOException
        {
            // Skip, mark and reset pass straight through without checking the cancelled flag.
            return delegate.skip( n );
        }

        @Override
        public boolean markSupported()
        {
            return delegate.markSupported();
        }

        @Override
        public synchronized void mark( int readlimit )
        {
            delegate.mark( readlimit );
        }

        @Override
        public synchronized void reset() throws IOException
        {
            delegate.reset();
        }
    }
}
