/*
 * Extends the task planner result container so that file results also include exports that are
 * computed only when asked for. When FILE results are requested, each export task is submitted as
 * a job to the shared JobManager, and the caller then waits until every job is done. The exported
 * files are appended after the file results that were already delivered. A task that throws
 * becomes a FailedFileResult, which rethrows the exception when its size, type or content is read.
 * Cleanup releases every task, then removes each tracked comparison or disconnects its user
 * session, depending on whether the comparison carries a name.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A {@link ResultContainer} that allows performing multiple exports in parallel
 * to several result types.
 */
public class ExportResultContainer extends ResultContainer {

    /**
     * This is a copy of the constructor argument and is never null, because an absent list becomes
     * empty; getResults and cleanup iterate it without checks.
     */
    private List<ExportResult.ExportTask> exportTasks;

    /**
     * Maps each comparison GUID to the user session that cleanup disconnects from it when the
     * comparison is kept.
     */
    private Map<GUID, UserSession> sessions;

    /**
     * @param deliveredResults see {@link ResultContainer}
     * @param exportTasks tasks that will deliver more results that then retured in {@link #getResults(ResultFlavor)}
     * @param failures see {@link ResultContainer}
     * @param guid the main guid, will be used for the session to get the comparison in exports
     * @param userSession the session connected to the #guid
     */
    public ExportResultContainer( List<Result> deliveredResults, List<? extends ExportResult.ExportTask> exportTasks, HashMap<String, String> failures, GUID guid, UserSession userSession ) {
        super( deliveredResults, failures );
        // Copying into a new list means later changes to the caller's list do not change which
        // exports run.
        this.exportTasks = exportTasks != null ? new ArrayList<>( exportTasks ) : new ArrayList<>();
        this.sessions = new HashMap<GUID, UserSession>();
        // The single-comparison form builds a map holding exactly this one GUID and session pair.
        this.sessions.put( guid, userSession );
    }

    /**
     * @param deliveredResults see {@link ResultContainer}
     * @param exportTasks tasks that will deliver more results that then retured in {@link #getResults(ResultFlavor)}
     * @param failures see {@link ResultContainer}
     * @param sessions a map of guid session pairs
     */
    public ExportResultContainer( List<Result> deliveredResults, List<? extends ExportResult.ExportTask> exportTasks, HashMap<String, String> failures, Map<GUID, UserSession> sessions ) {
        super( deliveredResults, failures );
        // The map is stored as given, not copied; cleanup iterates over it, so it must not be
        // null.
        this.sessions = sessions;
        this.exportTasks = exportTasks != null ? new ArrayList<>( exportTasks ) : new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getFlavors() {
        // FILE is added even when no delivered result has that flavor, because the export tasks
        // produce their file results only when files are requested.
        List<ResultFlavor> flavors = super.getFlavors();
        if( !flavors.contains( ResultFlavor.FILE ) ) {
            flavors.add( ResultFlavor.FILE );
        }
        return flavors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Result> getResults( ResultFlavor flavor ) {
        // Other flavors come only from the delivered results; the export tasks run only for FILE.
        if( flavor != ResultFlavor.FILE ) {
            return super.getResults( flavor );
        }
        JobManager jobManager = JobManager.instance();
        // The jobs reuse the calling thread's session when one exists, otherwise they get a new
        // base session.
        RunnableSession session = SessionLocator.exists() ? SessionLocator.getCurrent() : new BaseRunnableSession();
        List<CompletableFuture<List<FileResult>>> futures = new ArrayList<>();
        // Every task is submitted before any result is awaited, so the exports can run in
        // parallel.
        for( ExportResult.ExportTask task : exportTasks ) {
            CompletableFuture<List<FileResult>> future = jobManager.submitJob( new Job<List<FileResult>>() {

                private List<FileResult> runExport() throws Exception {
                    try {
                        // An exception is not allowed to fail the job; it is wrapped in a
                        // FailedFileResult, so the other exports still complete and the error only
                        // shows when that file is read.
                        return task.getFileResults();
                    } catch( Exception ex ) {

                        List<FileResult> result = new ArrayList<>();
                        result.add( new FailedFileResult( ex ) );
                        return result;
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public RunnableSession getSession() {
                    return session;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public int estimatedMemory() {
                    // These are fixed resource figures reported to the job manager, the same for
                    // every export task.
                    return 50;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long memorySize() {
                    return 10;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long swapSize() {
                    return 0;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void terminate( TerminatedBy arg0 ) {
                    // just let it end
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long objectHandles() {
                    return 10;
                }

                @Override
                public String name() {
                    // The job manager shows the task's description as the job name, for example
                    // "Image Export of GUID " followed by the GUID for a PNG export.
                    return task.getDescription();
                }

                @Override
                public String jobType() {
                    return TaskPlannerMessages.getMessage( "job.export" );
                }

                @Override
                public List<FileResult> call() throws Exception {
                    return runExport();
                }

            } );

            futures.add( future );
        }
        // Delivered file results come first, followed by the export results in the order the tasks
        // were listed, whichever job finishes first.
        List<Result> exportResults = new ArrayList<>();
        exportResults.addAll( super.getResults( ResultFlavor.FILE ) );
        for( CompletableFuture<List<FileResult>> future : futures ) {
            // join blocks until this job is done; runExport already turns a thrown Exception into
            // a result, so only failures outside that catch surface here.
            List<FileResult> results = future.join();
            // A task that returns null adds nothing to the list.
            if( results != null ) {
                exportResults.addAll( results );
            }
        }
        return exportResults;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() {
        super.cleanup();
        // Each export task frees its own temporary files or open archives here.
        exportTasks.forEach( t -> t.release() );
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        try {
            for( Map.Entry<GUID, UserSession> entry : sessions.entrySet() ) {
                GUID guid = entry.getKey();
                UserSession session = entry.getValue();
                // A comparison that no longer exists is skipped.
                ComparePersistence persistence = persistenceFactory.getPersistenceSystemAccess( guid );
                if( persistence == null ) {
                    continue;
                }
                //only delete results without a name, named ones are just disconnected
                Object name = persistence.getTagValue( PersistenceFactory.TAG.NAME );
                // If the comparison has a non-empty name, it is kept and only the user is marked
                // as disconnected; if the name is null or an empty string, the comparison is
                // removed.
                if(name != null && !name.toString().isEmpty() ) {
                    persistence.notifyUserAccess( session, UserState.DISCONNECTED );
                } else {
                    persistenceFactory.remove( guid, false );
                }
            }
        } catch( IOException e ) {
            // ignore
        }
    }

    /**
     * Stands in for an export that threw. Its file name is the exception's simple class name, for
     * example "IOException". Size, content type and content all rethrow the original exception, so
     * the failure reaches whoever reads the file.
     */
    private final class FailedFileResult implements FileResult {

        private final Exception exception;

        private FailedFileResult( Exception exception ) {
            this.exception = exception;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void cleanup() throws Exception {
            // nothing to clean up
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getFileSize() throws Exception {
            throw exception;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFileName() {
            return exception.getClass().getSimpleName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFileContentType() throws Exception {
            throw exception;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public InputStream getFileContent() throws Exception {
            throw exception;
        }
    }

    /**
     * A {@link ExportTask} export task interface
     */
    public interface ExportTask extends ExportResult.ExportTask {
    }
}
