/*
 * Runs a batch comparison of two folders. The constructor reads the folders, profile, match mode
 * and export settings from the job definition. run() turns both folders into storage entries,
 * checks access, pairs their files with a FileMatcher chosen by the match mode and passes each
 * pair to processPair. processPair records one-sided pairs in the summary; for two-sided pairs it
 * starts an asynchronous comparison whose completion adds to differenceCount under a shared lock
 * and lowers a counter that run() waits on. Afterwards run() builds per-comparison or report
 * results plus text summaries, and evaluateCondition tests the accumulated differenceCount against
 * the job condition.
 */
package com.inet.pdfc.taskplanner.job;

import static com.inet.pdfc.taskplanner.utils.TaskPlannerMessages.getMessage;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.StaticLogger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.presenter.JsonSummaryPresenter;
import com.inet.pdfc.taskplanner.job.ComparisonJobFactory.EXPORT;
import com.inet.pdfc.taskplanner.job.FileMatcher.FileMatchMode;
import com.inet.pdfc.taskplanner.result.BatchResultContainer;
import com.inet.pdfc.taskplanner.result.ComparisonResult;
import com.inet.pdfc.taskplanner.result.ImageExportResult;
import com.inet.pdfc.taskplanner.result.JsonResult;
import com.inet.pdfc.taskplanner.result.JsonSummaryResult;
import com.inet.pdfc.taskplanner.result.OverviewResult;
import com.inet.pdfc.taskplanner.result.PdfExportResult;
import com.inet.pdfc.taskplanner.result.ReportResult;
import com.inet.pdfc.taskplanner.result.TextExportResult;
import com.inet.pdfc.util.BatchSummaryCreator;
import com.inet.pdfc.util.Pair;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.persistence.StorageEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Batch Comparison Job. It matchs the files in the first folder with the files in the second folder.
 */
public class BatchComparisonJob extends AbstractComparisonJob
{

    /**
     * Raw value of the first folder property; run() reads it as a URL, or as a local file path if
     * it is not a valid URL.
     */
    private String folder1Path;

    private String folder2Path;

    private String profileName;

    /**
     * Sum of the differences of all finished comparisons, added in each completion callback under
     * the shared lock and later read by evaluateCondition and the result properties.
     */
    private int differenceCount = 0;

    /**
     * One progress value per pair that has a file on both sides, indexed by the partIndex handed
     * out in processPair; updateProgress averages it.
     */
    private int[] fileProgress;

    /**
     * Set by stopRequested under the guids lock; processPair checks it under the same lock before
     * registering a new comparison, and the wait loops in run() poll it.
     */
    private boolean stopped;

    /**
     * Ids of the comparisons that were started; every access in processPair and stopRequested
     * synchronizes on this list, and run() builds one set of results per entry.
     */
    private List<GUID> guids = new ArrayList<>();

    private BatchSummaryCreator summaryCreator = new BatchSummaryCreator( 70 );

    /**
     * Created only when the export format is json; each finished comparison feeds its result into
     * it, and run() then turns it into a JSON summary result.
     */
    private JsonSummaryPresenter jsonPresenter;

    /**
     * Defaults to pattern matching when the job sets no match mode or sets an unknown one.
     */
    private FileMatchMode matchMode = FileMatchMode.pattern;

    private String displayName;

    /**
     * When true, a failing pair aborts the whole batch; when false, the failure is logged as a
     * warning and the pair is skipped.
     */
    private boolean failOnError;

    /**
     * Holds an error raised by a worker thread or by a finished comparison under failOnError; the
     * wait loops stop once it is set, and run() rethrows it.
     */
    private Throwable failure;

    /**
     * Creates a new object.
     *
     * @param jobDefinition the job definition
     */
    public BatchComparisonJob( @Nonnull JobDefinition jobDefinition )
    {
        super( jobDefinition );
        folder1Path = jobDefinition.getProperty( "comparison.folder1" );
        folder2Path = jobDefinition.getProperty( "comparison.folder2" );
        displayName = getMessage( "job.batch.displayname" );
        // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
        // property turns failOnError off.
        failOnError = Boolean.valueOf( jobDefinition.getProperty( "batch.failOnError" ) );
        profileName = jobDefinition.getProperty( "comparison.profile" );
        // The match mode is stored as the enum constant's name, so valueOf must match it exactly;
        // for example "alphabetical" works, while "Alphabetical" is logged and the default is
        // kept.
        String matchMode_ = jobDefinition.getProperty( "files.match" );
        if( matchMode_ != null )
        {
            try
            {
                matchMode = FileMatchMode.valueOf( matchMode_ );
            }
            catch( Exception e )
            {
                TaskPlannerServerPlugin.LOGGER.error( "Unknown file matching type '" + matchMode_ + "', using default of '" + matchMode + "'" );
            }
        }
        if( ComparisonJobFactory.EXPORT.json.name().equals( jobDefinition.getProperty( "comparison.exportformat" ) ) )
        {
            // The presenter is built without an output stream because its output is taken later
            // through JsonSummaryResult rather than written to a stream.
            jsonPresenter = new JsonSummaryPresenter( (SupplierWithIOException<OutputStream>)null );
        }
    }

    /**
     * Rejects folders the current user may not read: file URLs need hosting access and drive URLs
     * need the drive permission, while other protocols pass through without a check.
     */
    private void checkUrlAccess( URL url )
    {
        if( "file".equals( url.getProtocol() ) && !hasHostingAccess() )
        {
            throw new AccessDeniedException( Permission.CONFIGURATION );
        }
        if( "drive".equals( url.getProtocol() ) && !hasDriveAccess() )
        {
            throw new AccessDeniedException( new Permission( "drive" ) );
        }
    }

    /**
     * Resolves and checks both folders, pairs their files, runs the comparisons and waits for all
     * of them, then collects the results. It returns an empty container when stopped, and wraps
     * IO, argument and quota errors in a TaskExecutionException; on a quota error it first removes
     * every persistence created so far.
     */
    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here." )
    protected JobResultContainer run() throws TaskExecutionException
    {
        if( folder1Path == null )
        {
            throw new IllegalArgumentException( getMessage( "error.notset.folder1" ) );
        }
        if( folder2Path == null )
        {
            throw new IllegalArgumentException( getMessage( "error.notset.folder2" ) );
        }

        URL folder1URL;
        // A value such as "C:/docs" is not a valid URL, so it is read as a file path and turned
        // into a file URL; if that also fails, the first URL error is reported.
        try
        {
            folder1URL = new URL( folder1Path );
        }
        catch( MalformedURLException e1 )
        {
            try
            {
                File file1 = new File( folder1Path );
                folder1URL = file1.toURI().toURL();
            }
            catch( MalformedURLException ex )
            {
                throw new TaskExecutionException( e1 );
            }
        }

        URL folder2URL;
        try
        {
            folder2URL = new URL( folder2Path );
        }
        catch( MalformedURLException e1 )
        {
            try
            {
                File file2 = new File( folder2Path );
                folder2URL = file2.toURI().toURL();
            }
            catch( MalformedURLException ex )
            {
                throw new TaskExecutionException( e1 );
            }
        }

        // required by security
        checkUrlAccess( folder1URL );
        checkUrlAccess( folder2URL );
        // A folder that cannot be resolved becomes null, which is reported as unreadable.
        StorageEntry root1 = StorageEntry.resolve( folder1URL );
        StorageEntry root2 = StorageEntry.resolve( folder2URL );
        if( root1 == null )
        {
            throw new IllegalArgumentException( getMessage( "error.cannotread.folder1", folder1Path ) );
        }
        if( root2 == null )
        {
            throw new IllegalArgumentException( getMessage( "error.cannotread.folder2", folder2Path ) );
        }

        try
        {
            // get match settings
            FileMatcher matcher;
            // Alphabetical, alphanumeric and chronological share the sorting collector, which gets
            // the mode itself. Cross comparison and pattern get their own matchers, and pattern is
            // also the fallback. Every matcher is built with flatten false, so files are only
            // paired within the same relative sub folder.
            switch( matchMode )
            {
                case alphabetical:
                case alphanumeric:
                case chronological:
                    matcher = new SortingBatchDataCollector( matchMode, false );
                    break;
                case crossCompare:
                    matcher = new CrossMatchJob( false );
                    break;
                case pattern:
                default:
                    matcher = new PatternMatchJob( false );
                    break;
            }
            List<Pair<StorageEntry>> comparefiles = matcher.setLeftRoot( root1 )
                                                           .setRightRoot( root2 )
                                                           .match();

            // Matching can take long on big trees, so a stop during it ends the job before any
            // comparison starts.
            if( stopped )
            {
                return new ResultContainer( new ArrayList<>() );
            }

            AtomicInteger index = new AtomicInteger();
            Object lock = new Object();
            // Only pairs with both sides become comparisons, so only they get a progress slot; for
            // example three pairs where one has no right file give an array of length 2.
            fileProgress = new int[(int)comparefiles.stream().filter( p -> p.get( true ) != null && p.get( false ) != null ).count()];
            guids.clear();
            // Maps each comparison id to the user session created for it; it is passed to the
            // result container so the results can be read later.
            final Map<GUID, UserSession> sessions = new ConcurrentHashMap<>();
            final GUID user = UserManager.getInstance().getCurrentUserAccountID();
            // Hands out consecutive partIndex values to the two-sided pairs; the first one gets 0,
            // and that index selects its slot in fileProgress.
            AtomicInteger openJobs = new AtomicInteger();

            // The job manager's maximum pool size limits the thread count, and a value of zero or
            // less is raised to one.
            int threads = JobManager.THREAD_POOL_MAX_SIZE.get();
            if( threads <= 0 )
            {
                threads = 1;
            }
            threads = 1;
            // The worker threads are used only with more than one thread and over 100 pairs;
            // otherwise the pairs run one after another on this thread.
            if( threads > 1 && comparefiles.size() > 100 )
            {
                // process the pairs with several threads
                ConcurrentLinkedDeque<Pair<StorageEntry>> pairs = new ConcurrentLinkedDeque<Pair<StorageEntry>>( comparefiles );
                // All workers share one session object and attach it to their own thread, so they
                // run in the context of the calling job.
                BaseRunnableSession session = new BaseRunnableSession();
                for( int i = 0; i < threads; i++ )
                {
                    new Thread( () -> {
                        session.setThreadLocal();
                        while( true )
                        {
                            // index counts the comparisons still running; above 16 a worker waits
                            // 100 ms and checks again instead of taking more pairs. If the job was
                            // stopped or failed, or the sleep is interrupted, the worker ends.
                            if( index.get() > 16 )
                            {
                                if( !stopped && failure == null )
                                {
                                    try
                                    {
                                        Thread.sleep( 100 );
                                        continue;
                                    }
                                    catch( InterruptedException e )
                                    {
                                        // done
                                    }
                                }
                                break;
                            }

                            // pollFirst on the shared deque gives each pair to exactly one worker;
                            // an empty deque ends the worker.
                            Pair<StorageEntry> entry = pairs.pollFirst();
                            if( entry == null )
                            {
                                break;
                            }

                            try
                            {
                                processPair( entry, user, openJobs, index, lock, sessions );
                            }
                            catch( QuotaExceededException | AccessDeniedException | IllegalArgumentException | IOException e )
                            {
                                // The error is stored rather than thrown so that the main thread,
                                // which polls failure, can end the wait and rethrow it.
                                failure = e;
                                break;
                            }
                        }
                    }, Thread.currentThread().getName() + "-Executor #" + (i + 1) ).start();
                }

                // Waits until the workers have taken every pair. The 250 ms timeout makes the loop
                // recheck the queue, the stop flag and failure even when no completion calls
                // notify.
                while( !pairs.isEmpty() && !stopped && failure == null )
                {
                    try
                    {
                        synchronized( lock )
                        {
                            lock.wait( 250 );
                        }
                    }
                    catch( InterruptedException e )
                    {
                        throw new TaskExecutionException( e );
                    }
                }
            }
            else
            {
                for( Pair<StorageEntry> entry : comparefiles )
                {
                    // Each call here only starts the comparison of its pair; the comparisons
                    // finish asynchronously and are waited for below.
                    processPair( entry, user, openJobs, index, lock, sessions );
                }
            }

            // wait for all compare jobs to finish
            while( index.get() > 0 && !stopped && failure == null )
            {
                synchronized( lock )
                {
                    try
                    {
                        lock.wait( 250 );
                    }
                    catch( InterruptedException e )
                    {
                        throw new TaskExecutionException( e );
                    }
                }
            }

            if( failure != null )
            {
                // Rethrows the stored error unchanged, so the catch blocks below may wrap it in a
                // TaskExecutionException.
                throw ErrorCode.throwAny( failure );
            }

            if( stopped )
            {
                return new ResultContainer( new ArrayList<>() );
            }

            EXPORT exportType = getExportFormat();
            List<Result> renderResults = new ArrayList<>();
            List<Result> results = new ArrayList<>();
            Map<String, String> properties = new HashMap<>();
            // These properties describe the batch in the result: the folder names, the localized
            // export format and the total difference count.
            properties.put( "comparison.folder1", root1.getName() );
            properties.put( "comparison.folder2", root2.getName() );
            properties.put( "comparison.exportformat", getMessage( "format." + exportType ) );
            properties.put( "comparison.differences", Integer.toString( differenceCount ) );
            ProfilePersistenceManager profileService = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
            ProfilePersistence profile = null;
            // A named profile is looked up for the current user; if no name is set or nothing is
            // found, the first of the user's available profiles is used.
            if( profileName != null )
            {
                profile = profileService.getUserProfile( user, profileName );
            }
            if( profile == null )
            {
                List<ProfilePersistence> availableProfiles = profileService.getAllProfiles( user );
                profile = availableProfiles.get( 0 );
            }
            if( profile != null )
            {
                properties.put( "comparison.profile", profile.getName() );
            }

            // Every export format except report gives each comparison its own results plus a
            // ComparisonResult; report builds a single ReportResult over all ids.
            if( exportType != EXPORT.report )
            {
                for( GUID g : guids )
                {
                    switch( exportType )
                    {
                        // Images and pdf put their files into renderResults, which are passed to
                        // the container apart from the other results; text and json add only their
                        // own export result.
                        case images:
                            renderResults.add( new ImageExportResult( g, isCollapse() ) );
                            results.add( new OverviewResult( g, isCollapse() ) );
                            break;
                        case text:
                            results.add( new TextExportResult( g, TextExportResult.OutputType.textAndFile ) );
                            break;
                        case json:
                            results.add( new JsonResult( g ) );
                            break;
                        default:
                            renderResults.add( new PdfExportResult( g,
                                                               isCollapse(),
                                                               isPdfForNoDiffs(),
                                                               isScaleToFit(),
                                                               isHeaderFooter(),
                                                               isExportComments(),
                                                               isExportMarkup(),
                                                               !isPortrait(),
                                                               isFontEmbeddingDisabled(),
                                                               getExportDocuments(),
                                                               getPageDimension() ) );
                            results.add( new OverviewResult( g, isCollapse() ) );
                            break;
                    }
                    results.add( new ComparisonResult( g ) );
                }
            }
            else
            {
                renderResults.add( new ReportResult(
                                                      guids,
                                                      isShowDiagrams(),
                                                      isDetailed(),
                                                      isAppendSettings(),
                                                      getReportFormat(),
                                                      displayName,
                                                      folder1Path,
                                                      folder2Path,
                                                      profile.getProfile() ) );
            }

            if( jsonPresenter != null )
            {
                try
                {
                    // The presenter has received every comparison's result in the completion
                    // callbacks, so it is finalized here, after all comparisons are done.
                    jsonPresenter.onInit();
                    results.add( new JsonSummaryResult( jsonPresenter ) );
                }
                catch( Exception e )
                {
                    throw new TaskExecutionException( e );
                }
            }

            // The batch summary is written into an in-memory logger, and the collected text
            // becomes a plain text result.
            BufferedLogger logger = new BufferedLogger();
            summaryCreator.setLogger( logger );
            summaryCreator.printResultAndClear();
            results.add( new StringTextResult( logger.toString(), "text/plain" ) );

            // The anonymous subclass extends cleanup: after the base cleanup it removes each
            // comparison whose metadata has no title, while titled ones are kept. Ids that no
            // longer exist are skipped, and errors are logged so the remaining ids are still
            // handled.
            return new BatchResultContainer( results, renderResults, properties, sessions )
            {
                @Override
                public void cleanup()
                {
                    super.cleanup();
                    PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                    for( GUID id : guids )
                    {
                        try
                        {
                            ComparePersistence persistence = persistenceFactory.getPersistence( id );
                            if( persistence == null )
                            {
                                continue;
                            }
                            if( persistence.getMetaData().getProperty( "title", "" ).isEmpty() )
                            {
                                persistenceFactory.remove( id, false );
                            }
                        }
                        catch( AccessDeniedException | IOException e )
                        {
                            TaskPlannerServerPlugin.LOGGER.error( e );
                        }
                    }
                }
            };
        }
        catch( QuotaExceededException e )
        {
            // A quota error removes every persistence created so far, logging failures only at
            // debug level so the loop goes on, and then reports the quota error.
            PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
            for( GUID id : guids )
            {
                try
                {
                    factory.remove( id, true );
                }
                catch( AccessDeniedException | IOException e1 )
                {
                    TaskPlannerServerPlugin.LOGGER.debug( e1 );
                }
            }
            throw new TaskExecutionException( e );
        }
        catch( IllegalArgumentException | IOException e )
        {
            throw new TaskExecutionException( e );
        }
    }

    /**
     * Handles one matched pair. A pair with only a right file is stored as added and one with only
     * a left file as removed. A full pair gets a new id, session and persistence, then its
     * comparison is started asynchronously. A completion callback updates the summary, the JSON
     * presenter and differenceCount. Errors are thrown only when failOnError is set.
     */
    private void processPair( Pair<StorageEntry> entry, GUID user, AtomicInteger openJobs, AtomicInteger index, Object lock, Map<GUID, UserSession> sessions )
        throws QuotaExceededException,
        AccessDeniedException,
        IllegalArgumentException,
        IOException
    {
        if( entry.get( true ) == null )
        {
            summaryCreator.storeAdded( entry.get( false ).getName() );
            return;
        }
        if( entry.get( false ) == null )
        {
            summaryCreator.storeRemoved( entry.get( true ).getName() );
            return;
        }

        GUID guid = GUID.generateNew();
        UserSession userSession = new UserSession( user, guid.toString() );
        // The index is taken before any step that can fail, so each full pair keeps a distinct
        // progress slot even when its comparison is later skipped.
        final int partIndex = openJobs.getAndIncrement();
        ComparePersistence persistence1 = getPersistenceFactory().createPersistence( guid, userSession, "taskplanner.pdfc", partIndex == 0 );
        sessions.put( guid, userSession );

        // System Profile Settings
        if( profileName != null )
        {
            // The profile property is read as a GUID string here, unlike in run() and
            // getSummaryInfo, which look the profile up by name.
            persistence1.setProfile( GUID.valueOf( profileName ) );
        }

        // set Documents
        try
        {
            // The first folder's file is set as the first document and the second folder's file as
            // the second; a failure skips the pair unless failOnError is set.
            persistence1.setDocument( entry.get( true ).toURL(), true, false );
            persistence1.setDocument( entry.get( false ).toURL(), false, false );
        }
        catch( Throwable e )
        {
            if( failOnError )
            {
                throw ErrorCode.throwAny( e );
            }
            PDFCCore.LOGGER_COMPARE.warn( e );
            return;
        }

        // get default settings and apply the ones from the job definition
        Settings settings = persistence1.getSettings();
        // Maps the job options to comparison settings: collapse shows only pages with differences,
        // export markup enables outline markers, and the pdf-for-no-diffs flag controls export
        // only on differences.
        settings.setEnabled( isCollapse(), new VisibilitySetting[] {Settings.OPTION.ONLYPAGESWITHDIFFS} );
        settings.setEnabled( isExportMarkup(), new VisibilitySetting[] {Settings.METAOPTION.ALLOUTLINEMARKER} );
        settings.setEnabled( isPdfForNoDiffs(), new VisibilitySetting[] {Settings.EXPORT.ONLY_ON_DIFFERENCES} );
        persistence1.setSettings( settings );

        // prepare the comparison without highlight data
        final CompareRunner runner = CompareRunnerFactory.createRunner();
        // The batch exports do not use highlight data, so it is not computed.
        runner.setComparerProperty( ComparatorProperty.createHighlightData, "false" );

        synchronized( guids )
        {
            // order matters!
            if( stopped )
            {
                return;
            }
            guids.add( guid );
        }
        // Raised before the comparison starts, so the completion callback cannot lower index below
        // the number of running comparisons.
        index.incrementAndGet();

        try
        {
            // The observer only forwards progress events, turning each into the percentage stored
            // for this pair's slot.
            final PersistenceObserver observer = new PersistenceObserver()
            {

                @Override
                public boolean isValid()
                {
                    return true;
                }

                @Override
                public <T> void changed( EventType<T> eventType, T arg1, boolean arg2 )
                {
                    if( eventType == EventType.PROGRESS )
                    {
                        updateProgress( partIndex, (int)( (ProgressState)( arg1 ) ).calculateProgressValue() );
                    }
                }
            };
            persistence1.addObserver( observer );
            // The callback runs when the comparison completes, normally or with an error in p. It
            // first removes the observer so later events no longer touch the progress.
            persistence1.comparePersistence( runner ).whenComplete( ( v, p ) -> {
                persistence1.removeObserver( observer );
                synchronized( lock )
                {
                    try
                    {
                        // gather information
                        int differences = Integer.parseInt( persistence1.getMetaData().getProperty( "differences.count", "0" ) );
                        summaryCreator.storeResultForSummary( entry.get( true ).getName(), entry.get( false ).getName(), differences );
                        if( jsonPresenter != null )
                        {
                            jsonPresenter.executeImmediately( persistence1.getResult() );
                        }
                        // This runs on the completion thread under the lock, so overlapping
                        // completions are counted exactly.
                        differenceCount += differences;
                    }
                    catch( Exception e )
                    {
                        // An error while gathering results is only logged, so the steps below
                        // still lower index and wake the waiting thread.
                        TaskPlannerServerPlugin.LOGGER.error( e );
                    }

                    index.decrementAndGet();
                    // A failed comparison stops the batch only with failOnError; the stop cancels
                    // the other comparisons and the wait loops then rethrow the stored error.
                    if( p != null && failOnError )
                    {
                        failure = p;
                        stopRequested();
                    }
                    // Wakes the thread waiting in run() so it checks the counters at once instead
                    // of waiting out its 250 ms timeout.
                    lock.notify();
                }
            } );
        }
        catch( Throwable e )
        {
            // The comparison could not start, so its id and the running count are taken back;
            // otherwise run() would wait forever for a completion that never comes.
            synchronized( guids )
            {
                guids.remove( guid );
            }
            index.decrementAndGet();
            if( failOnError )
            {
                throw ErrorCode.throwAny( e );
            }
            PDFCCore.LOGGER_COMPARE.warn( e );
        }
    }

    /**
     * Updates one pair's slot and sets the job progress to the integer average of all slots.
     * Example: slots 100, 50, 0 and 0 sum to 150, and 150 / 4 gives 37. An unchanged value returns
     * early, so the sum is not recomputed.
     */
    private void updateProgress( int index, int progress )
    {
        if( progress == fileProgress[index] )
        {
            return;
        }
        fileProgress[index] = progress;
        int completedProgress = 0;
        for( int value : fileProgress )
        {
            completedProgress += value;
        }
        completedProgress = completedProgress / fileProgress.length;
        setProgress( completedProgress );
    }

    /**
     * Sets the stop flag and cancels every comparison started so far. Holding the guids lock makes
     * sure processPair either sees the flag or has already listed its id for cancelling; a failing
     * cancel is logged and the others still run.
     */
    @Override
    public void stopRequested()
    {
        synchronized( guids )
        {
            stopped = true;
            guids.forEach( g -> {
                try
                {
                    ComparePersistence cp = getPersistenceFactory().getPersistence( g );
                    cp.cancel( null, false );
                }
                catch( AccessDeniedException | IOException e )
                {
                    TaskPlannerServerPlugin.LOGGER.warn( e );
                }
            } );
        }
    }

    /**
     * Reads the difference condition from the job definition. Without a condition, or with an
     * empty threshold, the job counts as met. Otherwise the total differences must exceed the
     * threshold strictly: threshold 5 is met by 6 differences but not by 5. A non-numeric
     * threshold raises an IllegalArgumentException.
     */
    @Override
    protected boolean evaluateCondition( ConditionDefinition condition )
    {
        ConditionDefinition cond = getDefinition().getCondition();
        if( cond == null )
        {
            return true;
        }
        String differences = getDefinition().getCondition().getProperty( "comparison.differences" );
        if( !StringFunctions.isEmpty( differences ) )
        {
            int minDiff;
            try
            {
                minDiff = Integer.parseInt( differences );
            }
            catch( Exception e )
            {
                throw new IllegalArgumentException( getMessage( "condition.differences.numericError" ) );
            }
            return minDiff < differenceCount;
        }
        return true;
    }

    /**
     * Builds the entries shown for this job: the folders, the profile when it is set and can be
     * found, and the export format with a detail. Any difference threshold goes into the separate
     * condition entries.
     */
    @Override
    public JobSummaryInfo getSummaryInfo()
    {
        List<SummaryEntry> entries = new ArrayList<>();

        entries.add( new SummaryEntry( getMessage( "folders" ), getComparisonName( folder1Path, folder2Path ) ) );
        if( profileName != null )
        {
            try
            {
                // A failing profile lookup is only logged, so the summary is still built without
                // the profile entry.
                ProfilePersistenceManager profileService = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
                ProfilePersistence profile = profileService.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), profileName );
                if( profile != null )
                {
                    entries.add( new SummaryEntry( getMessage( "profile" ), profile.getName() ) );
                }
            }
            catch( IllegalStateException | IOException e )
            {
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
        }
        EXPORT export = getExportFormat();
        String additional = "";
        // Pdf and images add whether files are exported always or only with differences, and
        // report adds its report format; for example a report in PDF format shows the format name
        // followed by " (PDF)".
        if( export == EXPORT.pdf || export == EXPORT.images )
        {
            additional = " (" + getMessage( "export." + ( isPdfForNoDiffs() ? "diffsOnly" : "always" ) ) + ")";
        }
        if( export == EXPORT.report )
        {
            additional = " (" + getReportFormat() + ")";
        }
        entries.add( new SummaryEntry( getMessage( "export.format" ), getMessage( "format." + export ) + additional ) );

        List<SummaryEntry> conditionEntries = new ArrayList<>();
        if( getDefinition().getCondition() != null )
        {
            String differences = getDefinition().getCondition().getProperty( "comparison.differences" );
            if( !StringFunctions.isEmpty( differences ) )
            {
                conditionEntries.add( new SummaryEntry( getMessage( "condition.differences" ), differences ) );
            }
        }
        return new JobSummaryInfo( entries, conditionEntries );
    }

    /**
     * Collects every problem with both folder properties and the profile before throwing, so one
     * ValidationException lists them all.
     */
    @Override
    public void validate() throws ValidationException
    {
        List<String> msgs = new ArrayList<>();

        checkFileProperty( msgs, "folder1", "comparison.folder1" );
        checkFileProperty( msgs, "folder2", "comparison.folder2" );

        checkProfile( profileName, msgs );

        if( msgs.size() > 0 )
        {
            throw new ValidationException( msgs );
        }
    }

    /**
     * Starts from the factory's default flavors and adds PRINT for the images and pdf exports. An
     * error while reading the export format keeps the defaults.
     */
    @Override
    public List<ResultFlavor> getResultFlavors()
    {
        List<ResultFlavor> flavors = new ArrayList<>( ComparisonJobFactory.RESULT_FLAVORS );
        try
        {
            EXPORT export = getExportFormat();
            switch( export )
            {
                case images:
                case pdf:
                    flavors.add( ResultFlavor.PRINT );
                default:
                    break;
            }
        }
        catch( Exception e )
        {
            // keep the default flavors
        }
        return flavors;
    }

    /**
     * Checks the difference threshold: without a condition or with an empty threshold there is
     * nothing to check, and a value such as "5" passes while "five" raises a ValidationException.
     */
    @Override
    public void execute() throws ValidationException
    {
        ConditionDefinition cond = getDefinition().getCondition();
        if( cond == null )
        {
            return;
        }
        String differences = getDefinition().getCondition().getProperty( "comparison.differences" );
        if( !StringFunctions.isEmpty( differences ) )
        {
            try
            {
                Integer.parseInt( differences );
            }
            catch( Exception e )
            {
                throw new ValidationException( new String[] { getMessage( "condition.differences.numericError" ) } );
            }
        }
    }

    /**
     * Collects everything logged through it into memory, one line per message with its optional
     * prefix, so the batch summary can become a text result.
     */
    public static class BufferedLogger extends StaticLogger
    {

        private StringBuilder sb = new StringBuilder();

        /**
         * Creates a new object.
         */
        public BufferedLogger()
        {
            super( "" );
            // The base setter is called directly because this class overrides setLogLevel to
            // ignore calls. The level stays at DEBUG, so no message is filtered out.
            super.setLogLevel( LogLevel.DEBUG.getValue() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void log( LogLevel log, String prefix, Object msg )
        {
            // Appends the prefix, if given, then the message and a line break, whatever the level.
            if( prefix != null )
            {
                sb.append( prefix );
            }
            sb.append( msg ).append( '\n' );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return sb.toString();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void error( String prefix, Object msg )
        {
            if( prefix != null )
            {
                sb.append( prefix );
            }
            sb.append( msg ).append( '\n' );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setLogLevel( int level )
        {
            // ignore !!!
        }

    }

}
