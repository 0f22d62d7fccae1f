/*
 * Runs a comparison of two PDF sources as a job that can be queued, paused, resumed and cancelled.
 * The constructor takes the thread's current session or marks that it must own one. prepare either
 * builds a new comparator after a disk-space check, or restores one from the pause file. call0
 * then runs it. pause stops the comparator, writes job data, cost estimate and comparator state to
 * a temporary file, and clears jobData and comparator. While jobData is null, status updates go to
 * the listener saved at pause time. The memory estimate is a scaled figure derived from bytes per
 * page of both documents.
 */
package com.inet.pdfc.plugin.pool;

import com.inet.cache.CacheManager;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.thread.NamedTask;
import com.inet.thread.job.AlreadyFinishedException;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.PausableJob;
import com.inet.thread.job.StoppableCallable;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.TerminatedByPausing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A pausable job to execute a PDFC comparison.
 */
public class ComparisonJob extends StoppableCallable<ResultModel> implements NamedTask, PausableJob<ResultModel> {

    /**
     * Generator data to be used, when started.
     */
    private ComparisonJobData jobData;
    /**
     * An estimate of the memory required by the comparison in bytes, negative if not yet calculated.
     */
    private long estimatedCost = -1;

    /**
     * Either the session that was current when the job was constructed, or one created lazily by
     * getSession when there was none.
     */
    private PdfcSession session;

    /**
     * True when no session was current at construction. In that case cleanUp also cleans the
     * session that getSession creates; a captured session is left alone.
     */
    private boolean ownsSession = false;
    /**
     * The currently created comparator.
     */
    private AbstractComparator comparator;
    /**
     * A temporary file where the paused state of a running job is saved.
     */
    private File pauseFile;
    /**
     * The presenters of the job data, kept while the job is paused since they are not serialised.
     */
    private BasePresenter[] pausedPresenters;
    /**
     * The external listener of the job data, kept while the job is paused.
     */
    private DataGeneratorListener pausedListener;

    /**
     * A human readable description of the job.
     */
    private String description;

    /**
     * Becomes true once the job reaches any state other than READY or TERMINATED, or once prepare
     * starts. After that, READY no longer sends QUEUED positions.
     */
    private boolean reportsClosed = false;
    
    /**
     * Create a job from job data defining the comparison to be made
     * 
     * @param jobData data to create the job
     */
    public ComparisonJob(ComparisonJobData jobData) {
        try {
            // PdfcSession.getSession throws IllegalStateException when no session is available.
            // The field then stays null until getSession creates one.
            session = PdfcSession.getSession();
        } catch (IllegalStateException e) {
            PDFCCore.LOGGER_COMPARE.debug("No session defined for compare job, creating session with temporary cache");
            ownsSession = true;
        }
        this.jobData = jobData;
        this.description = String.format("Compare %s with %s", getJobData().getFirstSource().getName(), getJobData().getSecondSource().getName());
    }

    @Override
    public void jobStateChanged(ManageableJobState state, int positionInQueue) {
        // Both listener branches are needed because jobData is null after pause or terminate, and
        // only the listener kept from the pause can still be told.
        switch (state) {
            case READY:
                if (reportsClosed) {
                    return;
                }
                ProgressState progressState = new ProgressState(State.QUEUED, positionInQueue);
                if (jobData != null) {
                    jobData.getListener().addData(progressState);
                } else if (pausedListener != null) {
                    pausedListener.addData(progressState);
                }
                break;
            case TERMINATED:
                ProgressState progressState2 = new ProgressState(State.CANCELED);
                if (jobData != null) {
                    jobData.getListener().addData(progressState2);
                } else if (pausedListener != null) {
                    pausedListener.addData(progressState2);
                }
                break;
            default:
                // any other state ends the reporting of queue positions
                reportsClosed = true;
                break;
        }
    }

    protected ComparisonJobData getJobData() {
        return jobData;
    }

    private long estimateCost() {
        // The estimate is computed only once; prepare also restores it from the pause file when a
        // paused job resumes.
        if (estimatedCost >= 0) {
            return estimatedCost;
        }
        try {
            PdfSource file1 = jobData.getFirstSource();
            PdfSource file2 = jobData.getSecondSource();
            // A separate session with its own render cache is used for reading the reduced
            // documents, and it is cleaned up in the finally block, so the job's session is not
            // touched by estimation.
            PdfcSession estimateSession = PdfcSession.createSession(new PdfcRenderCache(true));
            long cost1, cost2;
            try {
            try (PdfcSession.DocumentScope scope = estimateSession.createScope(true); Document document1 = DocumentReader.getInstance().readDocumentReduced(file1)) {
                int pageNum = document1.getEstimatedPageNum();
                // Bytes per estimated page; for example a 10,000,000 byte file with 20 pages gives
                // 500,000. Math.max avoids dividing by a zero page count, and an empty file costs
                // 0.
                cost1 = file1.getSize() == 0 ? 0 : (file1.getSize() / Math.max(1, pageNum));
            }
            try (PdfcSession.DocumentScope scope = estimateSession.createScope(false); Document document2 = DocumentReader.getInstance().readDocumentReduced(file2)) {
                int pageNum = document2.getEstimatedPageNum();
                cost2 = file2.getSize() == 0 ? 0 : (file2.getSize() / Math.max(1, pageNum));
            }
            } finally {
                estimateSession.cleanUp();
            }
            // For example 500,000 + 250,000 bytes per page times 400 gives 300,000,000 bytes. That
            // lies between 150 MiB and 300 MiB, so scaleEstimate keeps it.
            estimatedCost = (cost1 + cost2) * 400;
            estimatedCost = scaleEstimate(estimatedCost);
        } catch (ArithmeticException e) {
            // Any failure falls back to 2,000,000 bytes, which estimatedMemory reports as 1 MiB
            // because of integer division.
            estimatedCost = 2000000L;
        } catch (Throwable e) {
            PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.cannotReadDocument, e));
            estimatedCost = 2000000L;
        }
        return estimatedCost;
    }

    /**
     * Scales the raw estimate: estimates below 75 MiB are scaled up, estimates above 300 MiB are scaled down
     * and estimates in between are kept.
     * 
     * @param cost the raw estimate in bytes
     * @return the scaled estimate
     */
    private long scaleEstimate(long cost) {
        long lowLimit = 150L * 1024 * 1024; /* 150 MiB */
        if (cost < lowLimit) {
            // Values from 75 MiB up to 300 MiB pass through unchanged, since only the two inner
            // ifs alter cost.
            long ll2 = lowLimit / 2;
            if (cost < ll2) {
                // The factor grows from 1 at 75 MiB towards 4 near zero. For example, 37.5 MiB
                // gives (1 + 0.5)^2 = 2.25 and becomes about 84.4 MiB.
                double f = cost * Math.pow((1 + (ll2 - cost) / (double)ll2), 2);
                cost = (long)f;
            }
        } else {
            long highlimit = 2 * lowLimit;
            if (cost > highlimit) {
                long segmentLength = (1l << 31) - highlimit;
                // The factor falls from 1 at 300 MiB to 0.25 at 2^31 bytes and stays 0.25 above
                // that, because Math.min caps cost. For example, exactly 2^31 bytes becomes 512
                // MiB.
                double f = cost * Math.pow(0.5 + ((1l << 31) - Math.min(1l << 31, cost)) / (double)segmentLength / 2, 2);
                cost = (long)f;
            }
        }
        return cost;
    }

    @Override
    protected ResultModel call0() throws Exception {
        return runComparison();
    }

    /**
     * prepare must have run first, because comparator is only assigned there.
     */
    protected ResultModel runComparison() throws Exception {
        boolean paused = false;
        try {
            comparator.runCompare();
        } catch (TerminatedByPausing e) {
            // Pausing skips cleanUp in the finally block, so the pause file and an owned session
            // survive until prepare resumes the job.
            paused = true;
            throw e;
        } catch (Throwable t) {
            // The error goes to the external listener if there is one, otherwise to the job data's
            // listener. It is logged here only if no listener marked it as logged, and it is then
            // rethrown.
            ErrorData errorData = new ErrorData(ExceptionDataFactory.createExceptionData(t), comparator.getErrorSource().ordinal(), true);
            if(jobData.getExternalListener() != null) {
                jobData.getExternalListener().addData(errorData);
            } else {
                if(jobData.getListener() != null) {
                    jobData.getListener().addData(errorData);
                }
            }
            if(!errorData.isLogged()) {
                PDFCCore.LOGGER_COMPARE.error(PdfcException.create(PdfcErrorCode.errorWhileComparing, t));
            }
            throw t;
        } finally {
            // Runs after both success and failure, but not after pausing, deleting any pause file and an owned session.
            if (!paused) {
                cleanUp();
            }
        }
        // This is null for job data built with an external listener, since that constructor
        // creates no result model.
        return jobData.getResult();
    }

    private void checkDiskSpace() throws PdfcException {
        try {
            long fs1 = jobData.getFirstSource().getSize();
            long fs2 = jobData.getSecondSource().getSize();
            // For example, sources of 3 MB and 2 MB need 10 MB, or 40 MB when images are created.
            // CacheManager signals a shortage with IllegalStateException, which is turned into
            // insufficientTempSpace.
            long cacheSize = 2 * (fs1 + fs2); // estimate for data stored while comparing
            if(jobData.getProperties().isCreateImages()) {
                cacheSize *= 4; // estimate for data stored while comparing
            }
            CacheManager.checkHardDiskSpace(cacheSize);
        } catch (IllegalStateException e) {
            throw PdfcException.create(PdfcErrorCode.insufficientTempSpace, e);
        }
    }

    private DataGeneratorListener createListener() {
        ResultModel model = jobData.getResult();
        DataGeneratorListener listener;
        // With a result model, presenters are bound to the model, and progress comes from model
        // change events through a ComparisonJobListener without a delegate. Without a model, a
        // ComparisonJobListener wraps the external listener and takes progress from ProgressState
        // chunks.
        if (model != null) {
            new ResultModelUpdater(model).setImageCache(getSession().getStoreMap());
            for (BasePresenter presenter : jobData.getPresenters()) {
                presenter.setModel(model);
            }
            model.addChangeListener(new ComparisonJobListener(null));
            listener = jobData.getListener();
        } else {
            ComparisonJobListener comparisonListener = new ComparisonJobListener(jobData.getListener());
            listener = comparisonListener;
        }
        return listener;
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public PdfcSession getSession() {
        if (session == null) {
            synchronized (this) {
                // Checked a second time inside the lock so that concurrent callers create only one
                // session.
                if (session == null) {
                    session = PdfcSession.createSession(() -> new PdfcRenderCache());
                }
            }
        }
        return session;
    }

    @Override
    public void pause() throws AlreadyFinishedException {
        try {
            writePauseData();
        } catch (IOException | InterruptedException e) {
            // PausableJob.pause does not allow these checked exceptions
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int estimatedMemory() {
        long res = estimateCost();
        // Bytes to whole MiB; for example 300,000,000 becomes 286.
        return res == 0 ? 0 : (int)(res / 1024 / 1024);
    }

    @Override
    public long memorySize() {
        return getSession().memorySize();
    }

    @Override
    public long swapSize() {
        return getSession().swapSize();
    }

    @Override
    public void terminate(TerminatedBy terminatedBy) {
        try {
            // With jobData present, CANCELING and then CANCELED are always sent, even if stopping
            // is interrupted. A paused job only informs its saved listener. Either way, the
            // finally block deletes the pause file and cleans an owned session.
            if (jobData != null) {
                jobData.getListener().addData(new ProgressState(State.CANCELING));
                try {
                    // Threads are stopped only while the callable is running; in a prepared or
                    // paused state there is nothing to stop.
                    if (getCallableState() == CallableState.RUNNING) {
                        comparator.stopThreads(State.CANCELING);
                        stop();
                    }
                } catch (InterruptedException e) {
                    //nothing to do here
                } finally {
                    jobData.getListener().addData(new ProgressState(State.CANCELED));
                }
                if (comparator != null) {
                    comparator.cleanUp();
                }
                // Clearing jobData sends later state changes to pausedListener, if any.
                jobData = null;
            } else {
                if(pausedListener != null) {
                    pausedListener.addData(new ProgressState(State.CANCELED));
                }
            }
        } finally {
            PDFCCore.LOGGER_COMPARE.info(Msg.getMsg("Status.canceled"));
            cleanUp();
        }
    }

    @Override
    public long objectHandles() {
        return getSession().objectHandles();
    }

    @Override
    public String name() {
        return toString();
    }

    @Override
    public String getTaskName() {
        return name();
    }

    @SuppressWarnings("resource")
    private void writePauseData() throws IOException, InterruptedException, AlreadyFinishedException {
        try {
            // The comparator threads stop before the callable. If the callable had already
            // finished, the pause arrived too late and nothing is written.
            comparator.stopThreads(State.PAUSED);
            if (stop() == StoppableCallable.CallableState.FINISHED) {
                //The pause command came too late
                throw new AlreadyFinishedException();
            }
            pauseFile = File.createTempFile("PausedPDFCComparationData", "pdfc");
            try (FileOutputStream fos = new FileOutputStream(pauseFile);
                    ObjectOutputStream os = new ObjectStreams.CacheObjectOutputStream(new FastBufferedOutputStream(fos))) {
                // Presenters and the external listener are transient in ComparisonJobData, so they
                // are kept here and handed back through restore in prepare.
                pausedListener = jobData.getExternalListener();
                pausedPresenters = jobData.getPresenters();
                if(jobData.getResult() != null) {
                    for (BasePresenter presenter : jobData.getPresenters()) {
                        // Presenters are detached from the model before it is serialised together
                        // with the job data.
                        presenter.setModel(null);
                    }
                }
                // The write order of job data, cost and comparator state must match the read order
                // in prepare.
                os.writeObject(jobData);
                os.writeLong(estimatedCost);
                comparator.writeOnPause(os);
            }
            PDFCCore.LOGGER_COMPARE.info(Msg.getMsg("Status.paused"));
            jobData.getListener().addData(new ProgressState(State.PAUSED));
            // Clearing jobData and comparator marks the job as paused for jobStateChanged,
            // terminate and prepare.
            jobData = null;
            comparator = null;
        } catch(AlreadyFinishedException afe) {
            PDFCCore.LOGGER_COMPARE.debug(afe);
            throw afe;
        } catch (Throwable t) {
            PDFCCore.LOGGER_COMPARE.fatal(t);
            throw t;
        }
    }

    private void cleanUp() {
        if (pauseFile != null) {
            // Setting the field to null also makes a later prepare take the fresh-start path.
            pauseFile.delete();
            pauseFile = null;
        }
        if(ownsSession && session != null) {
            session.cleanUp();
        }
    }

    @Override
    public void prepare() throws Exception {
        // Once preparation starts, queue positions are no longer reported.
        reportsClosed = true;
        try {
            if (pauseFile != null) {
                // The job's session is bound to the current thread before the paused state is read
                // back.
                session.setThreadLocal();
                try (FileInputStream fis = new FileInputStream(pauseFile); ObjectInputStream is = new ObjectStreams.CacheObjectInputStream(new FastBufferedInputStream(fis))) {
                    jobData = (ComparisonJobData)is.readObject();
                    jobData.restore(pausedPresenters, pausedListener);
                    estimatedCost = is.readLong();
                    DataGeneratorListener listener = createListener();
                    comparator = ComparatorFactory.create(jobData.getProfile());
                    comparator.setProperties(jobData.getProperties());
                    comparator.restore(is, jobData.getFirstSource(), jobData.getSecondSource(), listener);
                } finally {
                    // The file is deleted whether or not restoring succeeds, but the field stays
                    // set until cleanUp.
                    pauseFile.delete();
                }
            } else {
                checkDiskSpace();
                comparator = ComparatorFactory.create(jobData.getProfile());
                comparator.setProperties(jobData.getProperties());
                DataGeneratorListener listener = createListener();
                comparator.prepare(jobData.getFirstSource(), jobData.getSecondSource(), listener);
            }
        } catch (Throwable t) {
            // The comparator may still be null if creating it failed; error source 0 is used in
            // that case.
            ErrorData errorData = new ErrorData(ExceptionDataFactory.createExceptionData(t), comparator != null ? comparator.getErrorSource().ordinal() : 0, true);
            ProgressState errorState = new ProgressState(State.ERROR);
            if(jobData != null && jobData.getExternalListener() != null) {
                jobData.getExternalListener().addData(errorData);
                jobData.getExternalListener().addData(errorState);
            } else if(jobData != null && jobData.getListener() != null) {
                jobData.getListener().addData(errorData);
                jobData.getListener().addData(errorState);
            }
            if(!errorData.isLogged()) {
                PDFCCore.LOGGER_COMPARE.error(PdfcException.create(PdfcErrorCode.errorWhileComparing, t));
            }
            throw t;
        }
    }

    @Override
    public String jobType() {
        return Msg.getMsg("Job.comparisonJobTypeName");
    }

    /**
     * Listener that forwards data and updates the progress of the job.
     */
    private class ComparisonJobListener implements DataGeneratorListener, ResultModel.ResultModelChangeListener {

        private DataGeneratorListener delegate;

        public ComparisonJobListener(DataGeneratorListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void addData(Chunk chunk) {
            // Only instances built with a listener receive addData. The instance with a null
            // delegate is registered just as a model change listener.
            delegate.addData(chunk);
            if (chunk instanceof ProgressState) {
                ProgressState s = (ProgressState)chunk;
                switch (s.getId()) {
                    case CANCELED:
                    case CANCELING:
                    case ERROR:
                    case CLOUDCOMPARE:
                        break;
                    default:
                        // Progress is rounded and clamped to 0..100; for example 103.6 becomes
                        // 100. Cancel, error and cloud-compare states leave progress unchanged.
                        getProgressUpdater().updateProgress(Math.max(0, Math.min(100, Math.round(s.calculateProgressValue()))));
                        break;
                }
            }
        }

        @Override
        public boolean errorOcurred(ExceptionData error, boolean forceAbort, BasePresenter.ERROR_SOURCE errorSource) {
            return false;
        }

        @Override
        public void modelChanged(ResultModel.ChangeInfo changeInfo) {
            if (changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.PROGRESS_UPDATE) {
                // Only PROGRESS_UPDATE changes move the job's progress; the same 0..100 clamp
                // applies.
                getProgressUpdater().updateProgress(Math.max(0, Math.min(100, Math.round(changeInfo.getProgress()))));
            }
        }
    }
}
