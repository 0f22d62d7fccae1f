package com.inet.pdfc.generator;

import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;

import java.io.Serializable;

/**
 * Process the progress state. This calulate the global progress.
 *
 */
public class ProgressReporter implements PageCountListener, DocumentProgressListener, Serializable {

    /**
     * Transient, so after deserialization it stays null until reset supplies a new listener;
     * notifyListener would fail before that.
     */
    private transient DataGeneratorListener listener;

    private int successCount;
    private int failureCount;

    private int indexedCount;

    private int indexedTotal;

    /**
     * Highest progress reported so far; keeps the reported value from ever going backwards.
     */
    private int maxProgress = 0;

    /**
     * A negative value means no timer is running; the first result or page count starts it.
     */
    private long startTime = -1;

    private transient EnumerationProgress firstProgress;
    private transient EnumerationProgress secondProgress;

    private State state = State.COMPARING;

    public ProgressReporter(DataGeneratorListener listener) {
        this.listener = listener;
    }

    /**
     * Reset this progress reporter.
     *
     * @param listener the new listener to inform about progress
     */
    public void reset(DataGeneratorListener listener) {
        this.listener = listener;
        state = State.COMPARING;
        startTime = System.currentTimeMillis();
    }

    int getSuccessCount() {
        return successCount;
    }

    int getFailureCount() {
        return failureCount;
    }

    /**
     * Set the progress state for one comparing document.
     *
     * @param enumerationProgress the progress state
     * @param first               true, if its the first document
     */
    void setEnumerationProgress(EnumerationProgress enumerationProgress, boolean first) {
        if (first) {
            firstProgress = enumerationProgress;
        } else {
            secondProgress = enumerationProgress;
        }
    }

    /**
     * Record if the compare successfull or failed.
     *
     * @param success true, if it was successfull
     */
    public void recordResult(boolean success) {
        if (startTime<0) {
            startTime = System.currentTimeMillis();
        }
        if (success) {
            successCount++;
        } else {
            failureCount++;
        }
        notifyListener();
    }

    /**
     * Is called when the page count is known.
     *
     * @param indexedCount is the number of indexed pages
     * @param indexedTotal is the total pages
     */
    @Override
    public void onPagesCounted(int indexedCount, int indexedTotal) {
        if (startTime<0) {
            startTime = System.currentTimeMillis();
        }
        // A negative count means unknown and keeps the previous value instead of overwriting it.
        this.indexedCount = indexedCount >= 0 ? indexedCount : this.indexedCount;
        this.indexedTotal = indexedTotal >= 0 ? indexedTotal : this.indexedTotal;
        notifyListener();
    }

    private int getTotalCount() {
        return successCount + failureCount;
    }

    private double getOverallProgress() {
        if (firstProgress == null || secondProgress == null) {
            return 0;
        }
        // Average of both documents scaled to percent, e.g. 0.4 and 0.6 give 50.
        return (firstProgress.getProgress() + secondProgress.getProgress()) / 2 * 100;
    }

    private double computePageRatio(double overallProgress) {
        // With no recorded results the total is zero, so the double division yields infinity or
        // NaN rather than throwing.
        return (indexedCount + indexedTotal * 1d) / getTotalCount() * overallProgress;
    }

    private int computeProgress() {
        double overallProgress = getOverallProgress();
        // Averages the document progress with the page-weighted value and rounds it to a whole
        // percent.
        int progress = (int)Math.round((overallProgress + computePageRatio(overallProgress)) / 2);
        // Values below the last maximum are dropped, so the listener never sees progress decrease.
        if (maxProgress <= progress) {
            maxProgress = progress;
        }
        return maxProgress;
    }

    private void notifyListener() {
        listener.addData(new ProgressState(state, computeProgress(), startTime));
    }

    /**
     * In case of format conversion, the progress form the converter needs to be refelcted in the current progress bar
     *
     * @param chunk chunk be sent to the listener
     */
    @Override
    public void addData(Chunk chunk) {
        if (chunk instanceof ProgressState) {
            // Takes over the start time from forwarded progress chunks so later own reports share
            // the same timer.
            startTime = ((ProgressState)chunk).getStartTime();
        }
        listener.addData(chunk);
    }

    @Override
    public void progress(double value) {
        notifyListener();
    }

    /**
     * Set the current state
     *
     * @param state the new state
     */
    public void setState(State state) {
        switch (state) {
            case START:
                // START always restarts the timer, while COMPARING keeps a timer that is already
                // running.
                startTime = System.currentTimeMillis();
                break;
            case COMPARING:
                if (startTime<0) {
                    startTime = System.currentTimeMillis();
                }
                break;
            case CANCELED:
            case CANCELING:
            case ERROR:
            case FINISHED:
            case IDLE:
            case PAUSED:
            case QUEUED:
                // Every idle or terminal state clears the timer, so the next activity starts a
                // fresh one.
                startTime = -1;
                break;
        }
        this.state = state;
    }
}
