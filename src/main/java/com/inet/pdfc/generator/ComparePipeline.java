/*
 * Coordinates one comparison between two page-producing parser threads and one consuming thread.
 * Parsers push pages in through addPage and mark each side done with finishSide, while runTask
 * loops on the shared monitor, waiting up to a second at a time until the page source can compare,
 * and then sends partial diff groups to the data listener. Once both sides are done, a final batch
 * flagged as last is sent, even if it is empty. Failures and stop requests from other threads are
 * stored in fields that the loop checks on each pass. After deserialization the transient fields
 * are null, so reset must supply them and recreate both lock objects.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.job.TerminatedByPausing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public class ComparePipeline implements Serializable, Callable {

    /**
     * Per-side completion flags, written under the monitor by finishSide; the loop ends only when
     * both are set.
     */
    private boolean firstDone;
    private boolean secondDone;
    /**
     * Diff groups are minified before sending unless the session property "minify" equals "false",
     * ignoring case.
     */
    private boolean minify = true;

    private transient InfoData infoData;

    private transient DataSource<Page> pageSource;

    /**
     * Notified by fail, by sendStopSignal and by each loop pass that finds the source able to
     * compare, waking any thread waiting on it.
     */
    private transient Object diffLock = new Object();

    private transient DataGeneratorListener dataListener;

    private transient ProgressReporter progressTracker;

    /**
     * Guards the done flags and wakes processLoop when a page arrives, a side finishes or a stop
     * is sent.
     */
    private transient Object monitor = new Object();

    /**
     * Set by fail from any thread; checkInterrupted rethrows it so the loop aborts.
     */
    private transient Throwable failure;
    /**
     * An error recorded by a parser, such as an exceeded page quota; the loop still ends normally
     * and runTask then reports it to the client instead of failing.
     */
    private transient Throwable reportedError;

    /**
     * Set by sendStopSignal; the next checkInterrupted turns it into TerminatedByPausing.
     */
    private transient boolean stopRequested;

    public ComparePipeline( InfoData infoData, DataSource<Page> pageSource, DataGeneratorListener dataListener, ProgressReporter progressTracker) {
        this.infoData = infoData;
        this.pageSource = pageSource;
        this.dataListener = dataListener;
        this.progressTracker = progressTracker;

        // initialize minify setting
        if ( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession session ) {
            Properties sessionProperties = session.getSessionProperties();
            if ( sessionProperties != null && "false".equalsIgnoreCase( sessionProperties.getProperty( "minify" ) ) ) {
                minify = false;
            }
        }
    }

    /**
     * Rebinds the pipeline to new collaborators and fresh locks; the done flags and the minify
     * setting keep their values.
     */
    public void reset(InfoData infoData, DataSource<Page> pageSource, DataGeneratorListener dataListener, ProgressReporter progressTracker ) {
        this.infoData = infoData;
        this.pageSource = pageSource;
        this.dataListener = dataListener;
        this.progressTracker = progressTracker;
        diffLock = new Object();
        monitor = new Object();
    }
    /**
     * Parsers pass -1 for the count of the side they are not reading.
     */
    public void forwardProgress( int pageCount, int secondPageCount ) {
        this.pageSource.setTotalPages(pageCount, secondPageCount);
    }

    /**
     * The page is added before the notify, so the woken loop sees it when it checks the source
     * state.
     */
    public void addPage(Page page, boolean first) {
        this.pageSource.addPage(page, first );
        synchronized(monitor) {
            monitor.notify();
        }
    }

    /**
     * When this call completes the second side, a closing InfoData built from the reporter's
     * success and failure counts is sent and those counts are forwarded as totals; in either case
     * the source is told that the side is finished and the loop is woken.
     */
    public void finishSide(boolean first) {
        synchronized(monitor) {
            if(first) {
                firstDone = true;
            } else {
                secondDone = true;
            }
            if(firstDone && secondDone) {
                this.dataListener.addData(
                            new InfoData(this.infoData.getFirstFile(), this.infoData.getSecondFile(), this.progressTracker.getSuccessCount(), this.progressTracker.getFailureCount(), this.infoData.getProfile())
                        );
                forwardProgress( this.progressTracker.getSuccessCount(), this.progressTracker.getFailureCount() );
            }
            this.pageSource.setFinished(first);
            monitor.notify();
        }
    }

    public Void runTask() throws Exception {
        try {
            processLoop();
            // Throwing the reported error routes it into the catch below, where it is recognised
            // by identity and sent as error data rather than rethrown.
            if(reportedError != null) {
                throw reportedError;
            } else {
                return null;
            }
        } catch(TerminatedByPausing e) {
            throw e;
        } catch (Throwable e) {
            if(!(e instanceof InterruptedException)) {
                PDFCCore.LOGGER_CORE.error(PdfcException.create( PdfcErrorCode.errorWhileComparing, e ));
            }
            if(e != reportedError) {
                fail(e);
                if(e instanceof Error) {
                    throw (Error)e;
                } else {
                    throw (Exception)e;
                }
            } else {
                // report the quota error to the client
                this.dataListener.addData(new ErrorData(ExceptionDataFactory.createExceptionData(reportedError), 3, true));
            }
        }

        return null;
    }

    /**
     * Each pass checks for failure, stop or interrupt, then waits under the monitor if the source
     * cannot compare, starts over if it still cannot, and otherwise sends the diffs found so far
     * outside the monitor. An interrupt returns without the final call to emitDiffs.
     */
    private void processLoop() throws Throwable {
        while(!firstDone || !secondDone) {
            if (checkInterrupted()) {
                return;
            }

            synchronized(monitor) {
                // Checked again under the monitor because finishSide may have set both flags since
                // the while test.
                if(firstDone && secondDone) {
                    break;
                }

                if (pageSource.getState() != DataSource.SourceState.canCompare && !(firstDone && secondDone)) {
                    // The timed wait lets the loop check the state again after at most one second
                    // even if a notify came before the wait began.
                    monitor.wait(1000);
                }
                if (checkInterrupted()) {
                    return;
                }

                if (pageSource.getState() != DataSource.SourceState.canCompare) {
                    continue;
                }
                synchronized(diffLock) {
                    diffLock.notifyAll();
                }
            }

            // Skipped once both sides are done, because the call after the loop sends the last
            // batch.
            if(!(firstDone && secondDone)) {
                emitDiffs(false);
            }
        }
        emitDiffs(true);
    }

    /**
     * A non-empty list is minified in place when enabled and sent as PartialDiffs; a null or empty
     * result is sent only when last is true, as an empty list, so the final call always produces a
     * message.
     */
    private void emitDiffs(boolean last) throws InterruptedException {
        List<CompareDiffGroup> diffs = this.pageSource.getDiffGroups( last );
        if( diffs != null && diffs.size() > 0 ) {
            if ( diffs.size() > 0 ) {
                if ( minify ) {
                    for( CompareDiffGroup group : diffs ) {
                        group.minifyDiffs();;
                    }
                }
                this.dataListener.addData( new PartialDiffs(diffs, last ));
            }
        } else {
            if( last ) {
                this.dataListener.addData( new PartialDiffs( new ArrayList<>(0), last ) );
            }
        }
    }

    /**
     * A stored failure takes precedence over a stop request, and both over an interrupt; the
     * interrupt flag is only read, not cleared.
     */
    private boolean checkInterrupted() throws Throwable {
        if(failure != null) {
            throw failure;
        }
        if(stopRequested) {
            throw new TerminatedByPausing();
        }
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        return false;
    }

    public void setReportedError(Throwable e) {
        this.reportedError = e;
    }

    public void fail(Throwable e) {
        failure = e;
        synchronized(diffLock) {
            diffLock.notifyAll();
        }
    }

    /**
     * Resets the page source and wakes waiters on both locks, so a waiting loop reaches
     * checkInterrupted promptly and throws TerminatedByPausing.
     */
    protected void sendStopSignal() {
        stopRequested = true;
        pageSource.reset();
        synchronized(diffLock) {
            diffLock.notifyAll();
        }
        synchronized(monitor) {
            monitor.notifyAll();
        }
    }

    public boolean hasFailure() {
        return failure != null;
    }

    @Override
    public Object call() throws Exception {
        return runTask();
    }
}
